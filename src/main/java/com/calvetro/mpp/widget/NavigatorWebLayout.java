/*
 * Shows a navigator page as a WebView that loads a bundled HTML template instead of a native list.
 * onCreate inflates the WebView, sends JavaScript console output to the debug log and creates the
 * JavaScriptInterface. onResume then calls updateMainView, which sets up the WebView settings,
 * exposes that interface to page scripts as "Android" and reloads the template each time. onCreate
 * must run before onResume, since updateMainView uses both mWebview and jsInterface.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.JavaScriptInterface;
import com.quamelix.NWFDailyNews.R;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class NavigatorWebLayout extends NavigatorLayoutBase {

	private static final String TAG = "NavigatorWebLayout";
	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING = "utf-8";
	private WebView mWebview;
	private JavaScriptInterface jsInterface;
	
	public NavigatorWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Reads the whole stream into one String: the "\A" delimiter matches only at the start of the
     * input, so next() returns everything as a single token. An empty stream has no token, so
     * next() throws NoSuchElementException and "" is returned.
     */
    public String convertStreamToString(InputStream is) {
        String s = "";
        Scanner scanner = new Scanner(is);
        try {
            s = scanner.useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            return s;
        } finally {
            // closes the stream too
            scanner.close();
        }
        return s;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkid) {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onCreate");
		
		mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkid);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mWebview = (WebView) inflater.inflate(R.layout.navigator_web_layout, null);
		
		mWebview.setWebChromeClient(new WebChromeClient() {
			// Each console message is logged with its source and line, and returning true marks it
			// as handled.
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("MyApplication", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return true;
			}
		});

		jsInterface = new JavaScriptInterface(getContext(), "");

		mInitialized = true;
		addView(mWebview);
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		}
	};

	@Override
	public void onResume() {
		updateMainView();
	}

	public void updateMainView() {
		WebSettings settings = mWebview.getSettings();
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
	    mWebview.addJavascriptInterface(jsInterface, "Android");

		mWebview.setBackgroundColor(Color.TRANSPARENT);

		// The old page is cleared before the template loads again, since updateMainView runs on
		// every resume.
		mWebview.clearView();
		
		String htmlBegin = convertStreamToString(getResources().openRawResource(R.raw.template_global));
		
		// The page is the raw template_global resource, read whole and loaded as UTF-8 HTML text.
		mWebview.loadDataWithBaseURL("",  htmlBegin + "", CONTENTTYPE, ENCODING, null);
	}
}
