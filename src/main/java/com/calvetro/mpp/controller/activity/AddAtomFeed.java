/*
 * Adds a user-entered feed URL and optional title to the user's feed folder, creating that folder
 * first if needed. The add button resets mBookmarkAddSent and calls addFeed. If GroupDataCache has
 * no feeds bookmark, addFeed starts an MppRSSBookmarkAdd for catalogBookmarkId; a completion with
 * call id 317 calls addFeed again, which now finds the bookmark and starts MppRSSFeedAdd. A 313
 * completion either shows the server's error or starts an MppRSS refresh of that bookmark, and a
 * 300 completion closes the screen. Server callbacks arrive on worker threads, so all view changes
 * are posted through runOnUiThread.
 */
package com.calvetro.mpp.controller.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppRSSBookmarkAdd;
import com.calvetro.mpp.server.MppRSSFeedAdd;
import com.calvetro.mpp.server.MppServerBase;
import com.quamelix.NWFDailyNews.R;

public class AddAtomFeed extends BaseActivityController {

	private String  mResponse;
	/**
	 * Limits each click to one folder-add request. If addFeed runs again while the bookmark is
	 * still missing, neither branch matches and nothing is sent.
	 */
	private boolean mBookmarkAddSent = false;
	private String catalogBookmarkId;
	/**
	 * A string resource id chosen in onStartProgress on the worker thread and read later by
	 * ShowProgress on the UI thread.
	 */
	private int res_progress;
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		
		catalogBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		
		findViewById(R.id.add_btn).setOnClickListener(addFeedListener);

		Button btn = (Button) findViewById(R.id.cancel_btn);
		btn.setOnClickListener(cancelListener);	
		
		EditText add = (EditText) findViewById(R.id.feed_url);
		// Prefills the scheme so the user only types the rest of the address.
		add.setText("http://");
				
	}
    View.OnClickListener addFeedListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			// Resetting the flag lets each new click try the folder add again.
			mBookmarkAddSent = false;
			addFeed();
		}
    };
    View.OnClickListener cancelListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View arg0)
		{
			// Cancel closes the screen.
			getActivity().finish();
		}
    };
    
    private String getFeedUrl()
    {
	   	return((EditText) findViewById(R.id.feed_url)).getText().toString();
    }
    private String getFeedTitle()
    {
    	return((EditText) findViewById(R.id.feed_title)).getText().toString();
    }

    protected void addFeed()
    {
        GroupDataCache cache = GroupDataCache.getInstance();
    	Bookmark bookmark =  cache.getMyFeedsBookmark(); 
    	if (!mBookmarkAddSent && bookmark==null)
    	{
    		mBookmarkAddSent = true;
    		MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, catalogBookmarkId);  // Add the folder.
    		new Thread(ps).start();    		
    	}
    	else if (bookmark != null)
    	{
			EventLog.trackEvent("catalog_content_add", getFeedUrl(), "feed");
	    	MppRSSFeedAdd ps = new MppRSSFeedAdd(this, getFeedUrl(), getFeedTitle());
			new Thread(ps).start();			
    	}
    }
	@Override
	public void onStartProgress(MppServerBase ps)
	{
		// Call ids 313 and 317 both show the feed-add message, and 300 shows the update message.
		// Any other id keeps the id that was last stored.
		switch (ps.getCallId())
		{
			case 300:
				res_progress = R.string.feed_update_progress;
				break;
			case 313:
			case 317:
				res_progress = R.string.feed_add_progress;
				break;
		}
        getActivity().runOnUiThread(ShowProgress);
	}
    // Thread Handling:
    private final Runnable ShowProgress = new Runnable()
    {
		public void run() 
		{
		    findViewById(R.id.verify).setVisibility(View.VISIBLE);
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
            TextView error = (TextView) findViewById(R.id.verify_text);
            error.setText(res_progress);
            error.setTextColor(Color.LTGRAY);
		}    	
    };	
	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		switch (ps.getCallId())
		{
			case 313:
				if (ps.isResponseError())
				{
					// The response is stored in the field before posting, because mAddFailed reads
					// it later on the UI thread.
					mResponse = ps.getResponseString();
		            getActivity().runOnUiThread(mAddFailed);
				}
				else
				{
					Bookmark bItem =  GroupDataCache.getInstance().getMyFeedsBookmark();
			    	// If there is still no feeds bookmark, no refresh is started and the screen
			    	// stays as it is.
			    	if (bItem != null)
			    	{
			    		// Get a remain for the feeds to get added.
			    		MppRSS psremain = new MppRSS(this, bItem.Id, false);
				    	new Thread(psremain).start();	    	
			    	}
				}
				break;
			case 317:
				addFeed();
				break;
			case 300:
				// The screen closes only after the refresh has completed, not when the add itself
				// succeeds.
				getActivity().finish();
				break;
		}
	}   
    private final Runnable mAddFailed = new Runnable()
    {
		public void run()
		{
			   // Hides only the spinner; the verify row stays visible so the red error message can
			   // be read.
			   ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			   progress.setVisibility(View.GONE); 
			   TextView error = (TextView) findViewById(R.id.verify_text);
	            error.setText(mResponse);
	            error.setTextColor(Color.RED);
		}
	};    
}
