/*
 * Shows web content in a WebView in one of two ways: it loads a given URL directly, or it fetches
 * a story through MppContent on a background thread and displays that HTML wrapped in a minimal
 * page. The USENAVBAR extra shows back, forward, stop and refresh buttons. The shared
 * WebViewClient keeps their enabled state in step with page loads and hands non-web links to other
 * apps.
 */
package com.calvetro.mpp.controller.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.server.MppContent;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

public class Web extends BaseActivityController
{
	/**
	 * Intent extra keys read in onCreate: a string resource id for the title, the content URL
	 * fetched through MppContent, the URL loaded directly, and the title passed to MppContent.
	 */
	public static final String DIALOGTITLEID = "DialogTitleId";
	public static final String CONTENTURL = "ContentUrl";
	public static final String WEBVIEWURL = "WebViewUrl";
	public static final String TITLE = "Label";
	
	/**
	 * Wraps the fetched story in onFinishedProgress; it declares UTF-8 to match ENCODING.
	 */
	private static final String HTMLBegin="<html><body>"+"<meta http-equiv=\"Content-Type\""+
			"content=\"text/html; charset=UTF-8\"/>";
	private static final String HTMLEnd="</body></html>";
	private static final String CONTENTTYPE = "text/html";
	private static final String ENCODING = "utf-8";
	
	/**
	 * Each nav listener looks up the web view again on every click.
	 */
	View.OnClickListener mOnClickBack = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
    		WebView web = (WebView)findViewById(R.id.web_view);
			web.goBack();
		}
	};
	
	View.OnClickListener mOnClickForward = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
    		WebView web = (WebView)findViewById(R.id.web_view);
			web.goForward();
		}
	};	

	View.OnClickListener mOnClickStop = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
    		WebView web = (WebView)findViewById(R.id.web_view);
			web.stopLoading();
		}
	};	

	View.OnClickListener mOnClickRefresh = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
    		WebView web = (WebView)findViewById(R.id.web_view);
			web.reload();
		}
	};	
	
   WebViewClient mHandleWebClick = new WebViewClient()
   {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// Returning false lets the WebView load http and https links itself; returning true
        	// tells it the link was consumed.
        	boolean handled = false;
    		// Non-web links are handed to other apps.
    		if (!url.startsWith("http://") && !url.startsWith("https://") ) 
    		{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                try {
                    getContext().startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // No app takes this link: the page stays as it is.
                }
        	   // True is returned even when no app opens the link, so the WebView never tries to
        	   // load that scheme itself.
        	   handled = true;
            }
        	return handled;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) 
        {
    		getActivity().hideProgress();
    		
           	ImageView backButton = (ImageView)findViewById(R.id.back);
           	ImageView forwardButton = (ImageView)findViewById(R.id.forward);
           	ImageView stopButton = (ImageView)findViewById(R.id.stop);
           	ImageView refreshButton = (ImageView)findViewById(R.id.refresh);

           	// These buttons exist only in layouts that include the nav bar; the null checks let
           	// the same client serve layouts without them.
           	if(backButton != null && 
           			forwardButton != null && 
           			stopButton != null && 
           			refreshButton != null )
           	{
           		if(view.canGoBack())
           			backButton.setEnabled(true);
           		else
           			backButton.setEnabled(false);
           		if (view.canGoForward())
           			forwardButton.setEnabled(true);
           		else
           			forwardButton.setEnabled(false);

       			// Once loading ends, stop is disabled and refresh enabled; onPageStarted sets the
       			// reverse.
       			stopButton.setEnabled(false);
       			refreshButton.setEnabled(true);
           	}
    		
            super.onPageFinished(view, url);
        }
                    
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        {
        	getActivity().showProgress();
           	ImageView stopButton = (ImageView)findViewById(R.id.stop);
           	ImageView refreshButton = (ImageView)findViewById(R.id.refresh);
           	if(stopButton != null && refreshButton != null)
           	{
       			stopButton.setEnabled(true);
       			refreshButton.setEnabled(false);
           	}
             super.onPageStarted(view, url, favicon);
        }
    };

@Override
public void onCreate(BaseActivity activity, Bundle savedInstanceState)
{
  super.onCreate(activity, savedInstanceState);

   // 0 means no title resource was passed, so the dialog title is left as it is.
   int titleid = getIntent().getIntExtra(DIALOGTITLEID, 0);

   if (titleid != 0 )
   {
	   TextView title = (TextView)findViewById(R.id.dialog_title);
	   if(title != null)
	   {
		   title.setText(titleid);
	   }
   }

   if (getIntent().getBooleanExtra("USENAVBAR", false))
   {
       // The buttons start disabled and get enabled later by the page start and finish callbacks.
       findViewById(R.id.navbar_icon_container).setVisibility(View.VISIBLE);
       (findViewById(R.id.back)).setOnClickListener(mOnClickBack);
       (findViewById(R.id.back)).setEnabled(false);
       (findViewById(R.id.forward)).setOnClickListener(mOnClickForward);
       (findViewById(R.id.forward)).setEnabled(false);
       (findViewById(R.id.stop)).setOnClickListener(mOnClickStop);
       (findViewById(R.id.stop)).setEnabled(false);
       (findViewById(R.id.refresh)).setOnClickListener(mOnClickRefresh);
       (findViewById(R.id.refresh)).setEnabled(false);
   }


   WebView web = (WebView)findViewById(R.id.web_view);

   if (web != null)
   {
	   web.getSettings().setJavaScriptEnabled(true);
	   web.getSettings().setUseWideViewPort(true);
	   web.getSettings().setSupportZoom(true);
	   web.getSettings().setBuiltInZoomControls(true);

	   String url = getIntent().getStringExtra(WEBVIEWURL);
	   if (url != null && url.length() > 0)
	   {
	       // The client is attached before loading so the first page's start and finish callbacks
	       // already drive the progress indicator and buttons.
	       web.setWebViewClient(mHandleWebClick);
		   web.loadUrl(url);
	   }

		// This is checked independently of WEBVIEWURL; an empty string is treated the same as a
		// missing extra.
		url = getIntent().getStringExtra(CONTENTURL);
		if(url != null)
		{
			if (url.length() > 0)
			{
					String loadingText = getContext().getString(R.string.loading);
					// Placeholder text shown until MppContent finishes and onFinishedProgress
					// replaces it.
					web.loadData(loadingText, CONTENTTYPE, ENCODING);

					String title = getIntent().getStringExtra(TITLE);
					if (title == null) title = "";
					MppContent ps = new MppContent(this, url, title);
					if(ps != null)
					{
						new Thread(ps).start();
					}
			}
		}
	}
}

@Override
public void onFinishedProgress(MppServerBase ps, int completionCode)
{
        // Every completion is treated as an MppContent result, and completionCode is not
        // consulted.
        final String data = ((MppContent)ps).getStoryHtml();

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                WebView web = (WebView)findViewById(R.id.web_view);

                // With a base URL call the HTML is taken as it is, so '#' and '%' need no escaping.
                web.loadDataWithBaseURL(null,
                        HTMLBegin+data+HTMLEnd,
                        CONTENTTYPE, ENCODING, null);

                // Link clicks inside the fetched story then go through the same link handling.
                web.setWebViewClient(mHandleWebClick);
            }
        });
   }
}
