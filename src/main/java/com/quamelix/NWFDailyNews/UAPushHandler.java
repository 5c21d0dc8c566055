/*
 * Starts and stops Urban Airship push and acts on push broadcasts. StartUrbanAirship runs only
 * when push alerts are enabled: it takes off if needed, gives an untagged device a live or test
 * tag from the server endpoint, registers this receiver and enables push. onReceive logs incoming
 * pushes. When a notification is opened, it copies the payload fields into instance fields and
 * runs an MppRSS request on a new thread. The inner handler's completion callback for call id 300
 * reads those fields to open either the item viewer or a URL.
 */
package com.quamelix.NWFDailyNews;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UAPushHandler extends BroadcastReceiver   {
	/**
	 * Passed to MppRSS as its progress listener; its completion callback opens the pushed target.
	 */
	private final UpdateResponseHandler mHandler = new UpdateResponseHandler();

	private static final String TAG = "UAPushReceiver";

	/**
	 * Values of the "type" extra; only item and url lead to a screen.
	 */
	private static final String PushTypeBookmark  = "bookmark";
	private static final String PushTypeItem      = "item";
	private static final String PushTypeUrl       = "url";

	private static final String EnvTest           = "test";
	private static final String EnvLive           = "live";

	/**
	 * Extra keys read from an opened notification's payload.
	 */
	private static final String PushType             = "type";
	private static final String PushBookmarkId       = "bID";
	private static final String PushChannelId        = "cID";
	private static final String PushItemId           = "iID";
	private static final String PushUrlId            = "url";

	/**
	 * Set in onReceive for NOTIFICATION_OPENED and read by UpdateResponseHandler; getStringExtra
	 * yields null for absent keys, so these may be null after that.
	 */
	private String     mPushType          = "";
	private String     mBookmarkId        = "";
	private String     mChannelId         = "";
	private String     mStoryId           = "";
	private String     mPushUrl           = "";
	
	public static void StartUrbanAirship(Application application) {
		try {
			Diagnostics.i(TAG, "StartUrbanAirship()");
			if (AppSettings.getInstance().getPushAlertsEnabled()) {
				AirshipConfigOptions options =  AirshipConfigOptions.loadDefaultOptions(application);

				// takeOff runs only when Urban Airship isn't already flying.
				if (UAirship.shared().isFlying() == false) {
					Diagnostics.i(TAG, "Urban Airship takeOff()");
					UAirship.takeOff(application, options);
				}

				Set<String> tags = PushManager.shared().getTags();
				
				if (tags == null) {
        	tags = new HashSet<String>();
        }
				
				if (tags.size() ==0) {

					if (MppServerBase.getServerEndpoint().startsWith("http://live")) {
						tags.add(EnvLive);
					} else {
						tags.add(EnvTest);
					}
				}

				Diagnostics.i(TAG, "PushManager.enablePush()");
				// This receiver and the tags are registered before enablePush is called.
				PushManager.shared().setIntentReceiver(UAPushHandler.class);

				PushManager.shared().setTags(tags);
				PushManager.enablePush();
			}
		} 
		catch (Exception e) 
		{
			Diagnostics.e(TAG, "Urban Airship threw an exception");	
		}
	}

	/**
	 * Disables push and lands Urban Airship, whatever the push alerts setting (it is called when
	 * they are turned off). Exceptions while stopping are ignored.
	 */
	public static void StopUrbanAirship() 
	{
		Diagnostics.i(TAG, "Urban Airship land()");
		
		try 
		{
			PushManager.disablePush();
			
			if (UAirship.shared().isFlying())
			{
				UAirship.land();
			}
			else
			{
				Diagnostics.i(TAG, "Urban Airship was not flying");
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Diagnostics.d(TAG, "OnReceive()");
		Diagnostics.i(TAG, "received intent: " + intent.toString());

		String action = intent.getAction();
		
		// A received push is only logged; nothing opens until the user opens the notification.
		if (action.equals("com.urbanairship.push.PUSH_RECEIVED")) 
		{
			int id = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
			Diagnostics.i(TAG, "received push notification, id: " + id + " info: " + intent.getStringExtra("com.urbanairship.push.ALERT"));
			dumpPushData(intent);
		} 
		else if (action.equals("com.urbanairship.push.NOTIFICATION_OPENED")) 
		{
			// The notification text and payload are dumped only when diagnostics level 4 is
			// enabled.
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.i(TAG, "notification activated, message: " + intent.getStringExtra("com.urbanairship.push.ALERT"));
				dumpPushData(intent);
			}
			mPushType     = intent.getStringExtra(PushType);
			mBookmarkId   = intent.getStringExtra(PushBookmarkId);
			mChannelId    = intent.getStringExtra(PushChannelId);
			mStoryId      = intent.getStringExtra(PushItemId);
			mPushUrl      = intent.getStringExtra(PushUrlId);
			
			// The target is opened once the RSS request completes
			MppRSS ps = new MppRSS(mHandler, false);
			// The request runs on its own thread, and mHandler's onFinishedProgress picks up the
			// stored payload when it completes.
			new Thread(ps).start();

		} 
		else if (action.equals("com.urbanairship.push.REGISTRATION_FINISHED")) 
		{
			Diagnostics.i(TAG, "registration finished");
		}
	}
	
	private class UpdateResponseHandler extends Handler implements ISupportProgress {
		public  int mCompletionCode = 0;

		@Override
		public void onStartProgress(MppServerBase ps) {
		}

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			int             cmdType = ps.getCallId(); 

			mCompletionCode = completionCode;

		  // Only the completion of call id 300 acts on the push; every other call id is ignored.
		  switch (cmdType) {

			  case 300:

					if (Diagnostics.getInstance().isEnabled(3)) 
					{
						Diagnostics.i(TAG, "MppRSS complete");
					}
					
					Intent intent =  new Intent();
					
					if (PushTypeItem.equals(mPushType)) 
					{
						// An item push needs both a story id and a bookmark id; a null or empty
						// value in either abandons the push.
						if (mStoryId == null ||mStoryId.length()== 0 || mBookmarkId == null || mBookmarkId.length() == 0) 
						{
							Diagnostics.w(TAG, "malformed push payload");
							return;
						}
						
						GroupDataCache.getInstance().getBookmarkById(mBookmarkId);

						intent.putExtra("STORY_ID", mStoryId);
						intent.putExtra("BOOKMARKID", mBookmarkId);
						intent.putExtra("FROMPUSHMESSAGE",  true);
						intent.setClass(UAirship.shared().getApplicationContext(), ItemViewerActivity.class);
					}
					else if (PushTypeUrl.equals(mPushType)) 
					{
						// A URL push opens through ACTION_VIEW; an exception while parsing or
						// setting it abandons the push.
						try 
						{
							intent.setData(Uri.parse(mPushUrl));
							intent.setAction("android.intent.action.VIEW");
						} 
						catch (Exception e) 
						{
							Diagnostics.w(TAG, "malformed push URL" + mPushUrl);
							return;
						}
					}
					else
					{
						// Only an item or a URL has a screen to open.
						Diagnostics.w(TAG, "no screen for push type " + mPushType);
						return;
					}
					
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					UAirship.shared().getApplicationContext().startActivity(intent);
				break;

			  default:
				break;
		  }
		}	

		@Override
		public void onAccountError(MppServerBase ps) {
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc) {
		}

		@Override
		public void onCommandError(ISupportSupercall sc) {
		}
	}
	
	/**
	 * Logs every extra of the intent as a string, except the routing keys and the id and alert
	 * keys already logged by onReceive.
	 */
	private void dumpPushData(Intent intent) {
		if (intent!=null) 
		{
			Set<String>       keys    = intent.getExtras().keySet();
			
			for (String key: keys) 
			{
				List<String>    ignore = Arrays.asList("collapse_key", "from", "com.urbanairship.push.NOTIFICATION_ID", "com.urbanairship.push.PUSH_ID", "com.urbanairship.push.ALERT" );
				
				if (ignore.contains(key)==false) 
				{
					Diagnostics.i(TAG, "Push Notification dump: [" + key + " : " + intent.getStringExtra(key) + "]" );
				}
			}
		}
	}
	
}
