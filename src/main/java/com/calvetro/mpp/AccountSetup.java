/*
 * Runs the launch sequence. It applies upgrade resets, gates entry behind terms acceptance and an
 * optional pluggable authenticator, then makes sure a server account and folder data exist before
 * opening the content list. onCreate does the one-time setup. onResume repeats the gates every
 * time the activity returns, so screens started for a result lead back into setupMppAccount.
 * Network requests run on their own threads and report to MyHandler, which chains the next step by
 * call id. launchHeadlines and mLaunchHeadlines guard against opening headlines twice or after
 * back was pressed.
 */
package com.calvetro.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.common.IAuthenticate;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.ThemeCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppNewUser;
import com.calvetro.mpp.server.MppPushRegistration;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppResource;
import com.calvetro.mpp.server.MppServerBase;
import com.google.android.c2dm.C2DMessaging;
import com.quamelix.NWFDailyNews.R;
import com.quamelix.NWFDailyNews.UAPushHandler;
import com.webtrends.mobile.android.WebtrendsActivity;

public class AccountSetup extends WebtrendsActivity {

	private static final String TAG = "AccountSetup";

	/**
	 * Single handler given to every request; completions and the runnables posted to it run on the
	 * main thread, where the activity and this field are created.
	 */
	private final MyHandler mHandler = new MyHandler();
	
	/**
	 * Set once headlines open, so a second run of mLaunchHeadlines does nothing.
	 */
	private boolean bHeadlinesStarted = false;
	/**
	 * Back pressed during the splash wait cancels the pending headlines launch.
	 */
	private boolean bBackKeyPressed = false;
	/**
	 * True only when onCreate found an upgrade; createAccount uses it to ask the server to clear
	 * bookmarks.
	 */
	private boolean mUpgrading = false;
	private boolean mCreatingAccount = false;
	
	/**
	 * Time headlines were scheduled; zero means not yet, the only state in which launchHeadlines
	 * acts.
	 */
	private long mLaunchedAt = 0;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Configuration.setApplicationContext(getApplicationContext());
	    Configuration.setActivityContext(this);
	    
	    if(Diagnostics.getInstance().isEnabled(4)){
	    	Diagnostics.d(TAG, "onCreate");
	    }
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		AppSettings settings = AppSettings.getInstance();
		EventLog.addPageViewEvent("channel_view");
	    EventLog.addPageViewEvent("item_detail_view");
	    EventLog.resetPageViewCount();
	    
	    AdvertisingCache.resetSessionValues();
	    
		// On upgrade, reset_user empties the stored user so setupMppAccount creates a new account,
		// and clear_cache resets terms acceptance and the push prompt so both are shown again.
		if( settings.isUpgrade() ){
			mUpgrading = true;
			
			if(Diagnostics.getInstance().isEnabled(4)){
		    	Diagnostics.d(TAG, "UPGRADE detected");
		    }
			if(Configuration.upgradeResetPromptToRate()){
				settings.resetLaunchCount();
			}
			if(settings.upgrade_reset_user()){
				if(Diagnostics.getInstance().isEnabled(4)){
					Diagnostics.d(TAG, "upgrade_reset_user detected");
				}
				settings.setAuthUser("");
				settings.setUser("");
				settings.setPassword("");
			}
			if(settings.upgrade_clear_cache()){
				if(Diagnostics.getInstance().isEnabled(4)){
					Diagnostics.d(TAG, "upgrade_clear_cache detected");
				}
				settings.resetTermsConditionsAccepted();
				settings.resetPushOptinShown();
				settings.setRootToken("");
				Configuration.clearEdition();
				Configuration.resetUserInterface();
				GroupDataCache.getInstance().clearTokens();
				GroupDataCache.getInstance().clearBookmarks();
				CacheFileTool.clearSDcard();
			}
		}
		
		UAPushHandler.StartUrbanAirship(getApplication());
	}

	@Override
	protected void onResume() {
		if(Diagnostics.getInstance().isEnabled(4)){
	    	Diagnostics.d(TAG, "onResume");
	    }
		Configuration.setActivityContext(this);
		// Until terms are accepted the rest of onResume is skipped. Cancelling the terms screen
		// finishes this activity through onActivityResult; any other result brings control back
		// here on the next resume.
		if(Configuration.termsConditionsLaunchEnabled() && !AppSettings.getInstance().getTermsConditionsAccepted()){
			Intent intent = new Intent(this, SingleTaskActivity.class);
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.TermsConditions");
			intent.putExtra("LAYOUT_ID", R.layout.terms_conditions);
			startActivityForResult(intent,0);
			// super.onResume still runs before each early return, as Android requires of every
			// onResume.
			super.onResume();
			return;
		}
		
		if( Configuration.userRegistrationEnabled() 
				|| !Configuration.launchScreen().equals("off")){
			if(Diagnostics.getInstance().isEnabled(4)){
		    	Diagnostics.d(TAG, "Configuration.userRegistrationEnabled()");
		    }
			// The authenticator is an optional class named in configuration and created by
			// reflection; an empty name skips this step.
			String classname = Configuration.getProperty("authenticate_client");
			if(classname.length()>0){
				try {
					if(Diagnostics.getInstance().isEnabled(4)){
				    	Diagnostics.d(TAG, "authenticate_client="+classname);
				    }
    	
					Class<?> theclass= Class.forName(classname);
					if(theclass!=null){
						Object instance = theclass.newInstance();
						    
						if(instance instanceof IAuthenticate) {
						    	
							IAuthenticate iAuth = (IAuthenticate) instance;
							// When not authenticated the authenticator takes over, and setup waits
							// for the next resume.
							if(!iAuth.isAuthenticated()){
							   	if(Diagnostics.getInstance().isEnabled(2)){
							   		Diagnostics.w(TAG, "iAuth.isAuthenticated()=false");
							   	}
							    	
								iAuth.doAuthentication(this);
							    super.onResume();
							    return;
							}else{
								EventLog.trackEvent("authenticated");
								if(Diagnostics.getInstance().isEnabled(4)){
						    		Diagnostics.d(TAG, "iAuth.isAuthenticated()=true");
						    	}
							}
						}
					  }
					} catch (ClassNotFoundException e) {
						// A missing, inaccessible or uninstantiable class is only logged, and
						// setup goes ahead as if no authenticator were set.
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					}
			    }
			}
		
		// onResume runs on the UI thread, so runOnUiThread runs setupMppAccount immediately,
		// before super.onResume.
		runOnUiThread(new Runnable() {
				public void run() {
					
					setupMppAccount();
				}
			});

		super.onResume();
	}
	
	@Override
	protected void onStart() { 
		EventLog.startSession(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if(Diagnostics.getInstance().isEnabled(4)){
	    	Diagnostics.d(TAG, "onStop");
	    }
		
    	// Clears the shared context only if it still points at this class, so one set by a later
    	// activity is kept.
    	if( Configuration.getActivityContext() instanceof AccountSetup ){
    		Configuration.setActivityContext(null);
    	}
    	
    	stopHandimation();
		
		EventLog.endSession(this);
		super.onStop();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Any focus change, gained or lost, restarts the hand animation.
		startHandimation();
	}

	protected void onActivityResult(int requestCode, int resultCode,  Intent intent) {
		// Cancelling a screen started for a result ends the launch; other results leave onResume
		// to run setup again.
		if(  resultCode == RESULT_CANCELED ){
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			// Only records the press; mLaunchHeadlines reads it, and the default key handling
			// still runs.
			bBackKeyPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog=null;
	    LayoutInflater factory = LayoutInflater.from(this);
	        
	    switch (id) {
	        // 106 is the connection error dialog shown by mFinishedProgressTask.
	        case 106:{
	        	View textEntryView = factory.inflate(R.layout.account_connection_error, null);

				dialog = new AlertDialog.Builder(AccountSetup.this)
				.setTitle(R.string.no_connection)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(textEntryView)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
						dialog.dismiss();
					}})
				.create();
					
			// Any dismissal, by the button or otherwise, finishes the activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}});
			
			break;
	        }	       
	    }
	    return dialog;
	}

	protected void setupMppAccount() {
		CustomDataManager.getInstance().initialize();
		
		Configuration.getUserAgent();
		MppServerBase.clearSessionUsage();
		
		// An empty stored user means no account yet, e.g. a first launch or an upgrade that reset
		// the user.
		if( AppSettings.getInstance().getUser().equals("") ){
			
			// Edition selection comes first; after it returns, onResume calls this again and, with
			// the edition set, the account is created.
			if( Configuration.supportsEditions() && !Configuration.isEditionSet() ){
				Intent intent = new Intent(this, SelectEditionActivity.class);
				intent.putExtra("InitialSetup", true);
				startActivityForResult(intent, 0);
				
			}else{
				if(Diagnostics.getInstance().isEnabled(3)){
					Diagnostics.i(TAG, "User does not exist in shared preferences - creating account");
				}
				createAccount(true);
			}
			
		}else{
			AppSettings.getInstance().incrementLaunchCount();
			
			// With cached groups, headlines open after the splash wait while an RSS refresh runs;
			// its later completion calls launchHeadlines(0), which does nothing once mLaunchedAt
			// is set.
			if( GroupDataCache.getInstance().isAvailable() ){
				launchHeadlines(Configuration.splash_screen_wait());
				
				MppRSS mf = new MppRSS(mHandler, true); 
				new Thread(mf).start();
			
			}else{
				Diagnostics.e(TAG, "GroupDataCache appears to be empty - re-creating account");
				createAccount(true);
			}
		}	
	}


	private final Runnable mFinishedProgressTask = new Runnable(){
	 	public void run(){
	 		try{
	 			// Exceptions from showing the dialog are logged instead of escaping onto the
	 			// handler.
	 			showDialog(106);
	 		}catch(Exception e){
	 			Diagnostics.e(TAG, e);
	 		}
	 	}};

	private final Runnable mUpdateResources = new Runnable(){
	 	public void run() {
	 		if(Diagnostics.getInstance().isEnabled(3)){
				Diagnostics.i(TAG, "mUpdateResources.run()");
			}
	 		
	 		MppResource res = new MppResource(mHandler, "res_config");	  
	 		// Resource and catalog requests retry 3 times with a 5000 connect timeout.
	 		res.setRetryCount(3);
	 		res.setConnectTimeout(5000);
		 	new Thread(res).start();	
	 	}};

	
	private final Runnable mUpdateCatalog = new Runnable(){
	 	public void run() {
	 		if(Diagnostics.getInstance().isEnabled(3)){
				Diagnostics.i(TAG, "mUpdateCatalog.run()");
			}
	 		MppCatalog mb = new MppCatalog(mHandler, true);
	 		mb.setRetryCount(3);
	 		mb.setConnectTimeout(5000);
		 	new Thread(mb).start(); 
	 	}};
	 	 	
	private final Runnable mLaunchHeadlines = new Runnable(){
	 	public void run() {
	 		if(Diagnostics.getInstance().isEnabled(3)){
				Diagnostics.i(TAG, "mLaunchHeadlines.run()");
			}
	 		
	        // Runs even when the launch below is suppressed.
	        AppSettings.getInstance().updateSavedVersion();
	        	        
	 		// Opens the content list only once, and not after back was pressed, then finishes so
	 		// the launch screen leaves the back stack.
	 		if(!bHeadlinesStarted && !bBackKeyPressed){
	 			EventLog.trackEvent("launchapp");
	 			bHeadlinesStarted = true;	 			
	 			Intent intent = new Intent(AccountSetup.this, ContentListActivity.class);
	 			startActivity(intent);
	 			finish(); 			
	 		} 		
	 	}};
		 	
	/*
	 * 
	 * NETWORK REQUEST HANDLER
	 *  
	 */

	private class MyHandler extends Handler implements ISupportProgress {

		/**
		 * Last completion code received; only checked for call 305, where anything other than 200
		 * counts as failure.
		 */
		public int mCompletionCode = 0;
		
		public void onStartProgress(MppServerBase ps) {
		}
		
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			
			int id = ps.getCallId();
			mCompletionCode = completionCode;
			
			// new user request failed: show the connection error dialog
			if( mHandler.mCompletionCode != 200 
					&& id == 305 ){
				
				post(mFinishedProgressTask);
			}
			
			// The call id selects the next step. 305 (new user) requests resources, and 328 saves
			// the theme cache and fetches folders. 300 (RSS) refreshes an expired catalog, then
			// opens headlines or, with no folders, shows the connection error.
			switch (id) {
				case 305:
					if(Diagnostics.getInstance().isEnabled(3)){
						Diagnostics.i(TAG, "MppNewUser complete");
					}
					EventLog.trackEvent("newuser");
	
					// An empty user after the new-user call stops the chain here; the error
					// dialog, when posted above, is the way out.
					if( AppSettings.getInstance().getUser().equals("") ){
						Diagnostics.e(TAG, "No user defined");
						
					}else{	
						mHandler.post(mUpdateResources);
					}
					break;		
					
				case 304:
					if(Diagnostics.getInstance().isEnabled(3)){
						Diagnostics.i(TAG, "MppCatalog complete");
					}
					break;		
				
				case 328:					
					ThemeCache.SaveToCache();
					
					requestFolders();
					break;
					
				case 300:
					if(Diagnostics.getInstance().isEnabled(3)){
						Diagnostics.i(TAG, "MppRSS complete");
					}
					// An expired catalog is refreshed in the background; the launch decision below
					// does not wait for it.
					if( AppSettings.getInstance().isCatalogExpired() ){
						mHandler.post(mUpdateCatalog);
					}					
					// Folders present: open headlines with no delay. None: show the connection
					// error dialog, whose dismissal finishes.
					if( GroupDataCache.getInstance().isAvailable() ){
						launchHeadlines(0);
					}else{
						post(mFinishedProgressTask);
					}					
					break;	
			}	
		}

		public void onCommandCompleted(ISupportSupercall sc) {}
		public void onCommandError(ISupportSupercall sc) {}
		public void onAccountError(MppServerBase ps) {}
	}
	
	private void createAccount(boolean bClearSD){
		if(Diagnostics.getInstance().isEnabled(4)){
			Diagnostics.i(TAG, "createAccount");
		}
		// One account a launch: a resume while its requests run does not start another.
		if( mCreatingAccount ){
			return;
		}
		mCreatingAccount = true;

		// Both callers pass true, so the SD card cache is cleared before the caches are rebuilt.
		if( bClearSD ){
		    CacheFileTool.clearSDcard();
		}
		
	    ItemsDataCache.getInstance();
		// Bookmarks restart with only the root group G000, labelled All Bookmarks.
		GroupDataCache.getInstance().clearBookmarks();
			
		Bookmark rootBookmark = new Bookmark();
		rootBookmark.Label = "All Bookmarks";
		rootBookmark.Id = "G000";
		GroupDataCache.getInstance().addBookmark(rootBookmark);
			
		AppSettings.getInstance().setRootToken("");
		
		// Server-side bookmark clearing is asked for only when this launch is an upgrade whose
		// settings reset the user.
		boolean clearBookmarks = mUpgrading && AppSettings.getInstance().upgrade_reset_user();
		MppNewUser ps = new MppNewUser(mHandler, false, clearBookmarks);
		ps.setConnectTimeout(5000);
		ps.setRetryCount(3);
		
		new Thread(ps).start();		
	}

	private void launchHeadlines(int delay){
		// Returning from the push opt-in branch leaves mLaunchedAt at zero, so a later call, e.g.
		// from setupMppAccount on the next resume, runs this again.
		if( mLaunchedAt <= 0 ){
						 
			if(Configuration.pushEnabled()){				
				
				if(Configuration.pushPromptEnabled() && !AppSettings.getInstance().getPushOptinShown()){
					Intent intent = new Intent(this, SingleTaskActivity.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.PushOptin");
					intent.putExtra("LAYOUT_ID", R.layout.push_optin);
					startActivity(intent);
					return;
					
				}else if(AppSettings.getInstance().getPushAlertsEnabled()){
					
					// Push goes through Urban Airship or through C2DM; every other branch stops
					// Urban Airship.
					if(AppSettings.getInstance().getUseUrbanAirshipPush()){
						UAPushHandler.StartUrbanAirship(getApplication());
						
					} else {	
						UAPushHandler.StopUrbanAirship();
						String regId = C2DMessaging.getRegistrationId(this);
						// An existing C2DM registration id is sent to the server on a background
						// thread; without one, registration with the sender id is requested.
						if (regId != null && regId.length() > 0) {							
							new Thread(new MppPushRegistration(regId, false)).start();
						} 
						else {
							C2DMessaging.register(this, Configuration.pushSenderId());	
						}
					}
					
				} else {
					UAPushHandler.StopUrbanAirship();	
					
				}
			}else{
				UAPushHandler.StopUrbanAirship();
			}
			
			// A positive delay, the splash wait, postpones the launch; zero or less posts it at
			// once.
			if( delay > 0 ){
		 		mHandler.postDelayed(mLaunchHeadlines, delay);
		 		
		 	}else{
		 		mHandler.post(mLaunchHeadlines);
		 	}
			// Stamped after scheduling, so any later call is ignored.
			mLaunchedAt = System.currentTimeMillis();
		}
	}	
	
	private void startHandimation(){		
		ImageView progress = (ImageView)findViewById(R.id.hand_layout);
		if( progress != null ){
			progress.setVisibility(View.VISIBLE);
			// setVisible with restart true starts the frame animation from its first frame, and
			// the callback lets frames redraw the view.
			AnimationDrawable frameAnimation = (AnimationDrawable)progress.getDrawable();
			frameAnimation.setCallback(progress);
			frameAnimation.setVisible(true, true);
		}
	}
	
	private void stopHandimation(){
		ImageView img = (ImageView)findViewById(R.id.hand_layout);
		if( img != null ){
			AnimationDrawable frameAnimation = (AnimationDrawable)img.getDrawable();
			frameAnimation.stop();	
			// Clearing the callback drops the drawable's link to the view when the activity stops.
			frameAnimation.setCallback(null);
		}
	}
	
	private void requestFolders(){
		// Unlike the other requests, the folder request sets no retry count.
		MppRSS mf = new MppRSS(mHandler, true);
		mf.setConnectTimeout(5000);
		new Thread(mf).start();
	}
}
