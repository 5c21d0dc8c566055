/*
 * Shows a single story as HTML in a WebView, building the page from a raw article template sized
 * to the screen and exposing a JavaScript bridge named "Android". initialize creates the bridge
 * for the current story, then updateStoryView builds and loads the page, and mViewInitialized
 * records that the page was built so a restored state can rebuild it. When the superclass reports
 * that call 316 finished, a task posted to the UI thread hides the activity's progress indicator
 * and shows either the connection-error layout or the normal content.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.JavaScriptInterface;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class StoryView3 extends StoryView {
	private JavaScriptInterface jsInterface;
	/**
	 * Bundle key recording whether the page had been built when state was saved.
	 */
	private final static String SAVED_TAB_STATE = "saved_tab_state";
	
	private final static String CONTENTTYPE = "text/html";
	private final static String ENCODING = "utf-8";		
	private static final String TEXT_TITLE_PARAM = "${title}";
	private static final String TEXT_UPDATED_PARAM = "${updated}";
	private static final String TEXT_AUTHOR_PARAM = "${author}";
	private static final String TEXT_CONTENT_PARAM = "${content}"; 
	private static final String TEXT_IMGCOUNT_PARAM = "${enclosureCount}";
	private static final String TEXT_IMGSRC_PARAM = "${imageURL}";
	private static final String TEXT_FONTSIZE_PARAM = "${font_size}";
	private static final String TEXT_FONTCOLOR_PARAM = "${font_color}";
	
	public StoryView3(Context context) {
		this(context, null);
	}
	
	public StoryView3(Context context, AttributeSet attrs) {
        super(context, attrs);        
	}
		
	protected int getContentViewLayout() {
		return R.layout.story_content_3;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves mViewInitialized so onRestoreInstanceState knows whether to rebuild the page.
		outState.putBoolean(SAVED_TAB_STATE, mViewInitialized);
	}

	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Defaults to false when the key is absent, so a view that was never built before the save
		// is left empty.
		if (inState.getBoolean(SAVED_TAB_STATE, false)) {
			updateStoryView();
			mViewInitialized = true;
		}
	}
	
    public void onFinishedScroll() {
    	// Reports a full view of the story only when a story is bound.
    	if (mStory != null)
    		mStory.reportFullStoryView();
    }	

   	/**
   	 * Posted from onFinishedProgress so the view changes run on the UI thread. Any completion code
   	 * other than 200 shows the connection-error layout and hides the ad layout.
   	 */
   	final Runnable mFinishedProgressTask = new Runnable() {
    		public void run() {
    			if (Diagnostics.getInstance().isEnabled(4))
    				Diagnostics.d("StoryView", "Finished Progress:" + mStory.getId());
    			// Casts the context to BaseActivity, so this view must be hosted by one.
    			BaseActivity activity = (BaseActivity)getContext();
    			if (activity != null){
    				activity.hideProgress();  
    			}

    			if(mCompletionCode != 200){
    				connErrLayout.setVisibility(View.VISIBLE);
    				adLayout.setVisibility(View.GONE);
    			} else {
    				connErrLayout.setVisibility(View.GONE); // should be hidden initially, but just in case it isn't	

    			}
    			
    		}
    	};	
    	
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			super.onFinishedProgress(ps, completionCode);
			int id = ps.getCallId();
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d("StoryView", Integer.toString((id)));
			// Only call id 316 triggers the UI update; other ids are left to the superclass
			// handling above.
			switch (id) {
				case 316:	
					post(mFinishedProgressTask);			
					break;
				default:
					break;
			}
			
		}		
	

		/**
		 * The \\A delimiter matches only the start of input, so next() returns the whole stream as
		 * one token. An empty stream throws NoSuchElementException, which is caught so the result
		 * stays the empty string.
		 */
		public String convertStreamToString(java.io.InputStream is) {
		    String s = "";
		    java.util.Scanner scanner = new java.util.Scanner(is);
		    try {
		    	s = scanner.useDelimiter("\\A").next();
		    } 
		    catch (java.util.NoSuchElementException e) {
		    }
		    finally {
		    	// closes the stream too
		    	scanner.close();
		    }
		    return s;
		}		

		public void updateStoryView() {
			StringBuilder sbContent = new StringBuilder();									
			WebView webview = (WebView)findViewById(R.id.abstract_content);
	    	// The bridge must already exist from initialize, since it is registered here under the
	    	// name Android for the page's scripts.
	    	webview.getSettings().setJavaScriptEnabled(true);
	    	webview.addJavascriptInterface(jsInterface, "Android");	    	
			// 0x000000 has a zero alpha byte, so the WebView background is fully transparent.
			webview.setBackgroundColor(0x000000);
			webview.clearView();
			String htmlBegin = convertStreamToString(getResources().openRawResource(R.raw.template_article)); 				

			sbContent.append(htmlBegin);

			WindowManager wMgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wMgr.getDefaultDisplay().getMetrics(dm);	
			// Hands the buffer and the screen size in pixels as strings, e.g. "720" and "1280" on
			// a 720x1280 display, to updateImageDimensions before the page is loaded.
			updateImageDimensions(sbContent, Integer.toString(dm.widthPixels), Integer.toString(dm.heightPixels));
			// Loads the built string as UTF-8 HTML with an empty base URL.
			webview.loadDataWithBaseURL("", sbContent.toString(), CONTENTTYPE, ENCODING, null);
			
		}
		
	    public void initialize(String bookmarkId, String storyID, int nListItemIndex, int storiesTotal) {
			// Does nothing when no story is bound; the story is checked before super.initialize
			// runs.
			if (mStory != null) {
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d("StoryView", "init Item:" + mStory.getId());	
				super.initialize(bookmarkId, storyID, nListItemIndex, storiesTotal);
				// Created after super.initialize and before updateStoryView, which registers it
				// with the WebView.
				jsInterface = new JavaScriptInterface(getContext(), mStory);
				
				if (mFullImage != null )
					mFullImage = null;			
				WebView webview = (WebView)findViewById(R.id.abstract_content);
		    	webview.clearView();						
				mStorySplitRequired = false; // Disables splitter bar.
		    	updateStoryView();
		    	mViewInitialized = true;

		    	// If external template, change background image if included...
		    	if (Configuration.getProperty("detail_template", mBookmark).length() > 0)
		    	{	   
		    		// The template check uses mBookmark while the background name is looked up by
		    		// bookmarkId; only a non-empty name loads the drawable.
		    		String name = Configuration.getProperty("list_background_image", bookmarkId);
		    		if (name.length() > 0)
		    		{
	    				Drawable backgroundImage = Utils.getDrawable(getContext(), "list_background_image");			
	    				// Sets the drawable on the window's decor view, so it shows behind the
	    				// whole window.
	    				Activity thisActivity = (Activity) getContext();
	    				thisActivity.getWindow().getDecorView().setBackgroundDrawable(backgroundImage);		    				
		    		}
		    	}		            
			}
	    }
}
