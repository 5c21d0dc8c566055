/*
 * Shares a link, title, message and thumbnail from the launching intent to the Facebook feed,
 * logging in first when the session is not authorized. onCreate reads the extras and either posts
 * at once or starts authorization. Every dialog result then comes back through onComplete,
 * onError, onFacebookError or onCancel. currentState is the shared switch that tells those
 * callbacks whether a result belongs to the login or to the post, so a successful login leads into
 * post() and a finished post closes the activity.
 */
package com.calvetro.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

/**
 * Prompts the user for permission and posts to his/her facebook wall. 
 */
public class FacebookSimpleController extends BaseActivityController implements Facebook.DialogListener {

	private final static String TAG = "FacebookSimpleController";

	private enum CONTROLLER_STATE {
		AUTHORIZE, POST 
	}

	
	/**
	 * Starts as AUTHORIZE and only post() moves it to POST; the callbacks read it to choose
	 * between login handling and post handling.
	 */
	private CONTROLLER_STATE currentState = CONTROLLER_STATE.AUTHORIZE;

	private String mUrl, mStoryThumb, mStoryTitle;
	private String mMsg = null;
	
	/**
	 * Permission list passed to authorization; the no-argument constructor uses the stream
	 * permissions.
	 */
	private String[] mPermissions;
	
	public FacebookSimpleController() {
		mPermissions = FacebookUtil.PERMISSIONS_STREAM;
	}
	
	public FacebookSimpleController(String[] permissions){
		mPermissions = permissions;
	}
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState){
		super.onCreate(activity, savedInstanceState);
		try{
			String appId = Configuration.facebookAppId();
			// An empty app id ends the activity before any extras are read or any dialog is
			// opened.
			if(appId.length()==0){
				Diagnostics.e(TAG, "AppId not set");
				getActivity().finish();
			}else{
				// Each extra may be absent; post() sends only the ones that are non-null.
				mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
				mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
				mMsg = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
								
				if(FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()){
					post();
				} else {
					authorizeViaController();
				}
			}
		} catch (Exception e){
			Diagnostics.e(TAG, e);
		}
	}
	
	private void authorizeViaController(){
		// Callbacks from here on are login results, so a new login after error 190 goes on to post.
		currentState = CONTROLLER_STATE.AUTHORIZE;
		FacebookSDK.authorize(getActivity(), mPermissions, this);
	}
	
	private void post(){
		currentState = CONTROLLER_STATE.POST;
		// Records whether at least one field was set. With none, e.g. an intent carrying no
		// extras, no dialog opens and onComplete(null) runs the POST branch, which finishes with
		// RESULT_OK and no toast because the post id is empty.
		boolean post = false;
		PostBundle postData = new PostBundle();
		if(mStoryTitle!=null){ postData.setTitle(mStoryTitle); post = true; }
		if(mMsg!=null){ postData.setMessage(mMsg); post = true; }
			
		if(mUrl!=null){ postData.setLink(mUrl); post = true; }
		if(mStoryThumb!=null){ postData.setThumbImage(mStoryThumb); post = true; }
		
		if(!post){
			onComplete(null);
		}else{
			FacebookSDK.postViaDialog(getActivity(), "feed", postData, this);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		// Back closes the activity at once and reports the key as handled.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			getActivity().finish();
			rc = true;
		}
		return rc;
	}
	
	//
	// [Begin] Facebook callbacks
	//
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the SDK's login callback whatever the request code, so the
		// login started in authorizeViaController can deliver its result to this listener.
		FacebookSDK.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);		
	}
	
	@Override
	public void onCancel() {
		Diagnostics.v(TAG, "Facebook dialog cancel!");
		// Cancelling either dialog finishes without setting a result.
		getActivity().finish();		
	}

	@Override
	public void onComplete(Bundle values) {
		try {
			Diagnostics.v(TAG, "FB onComplete!"+values);
			// Starts empty so a null bundle counts as success; a bundle without error_code gives
			// null, which the null check also treats as success.
			String error_code = "";
			if(values!=null){
				error_code = (String) values.get("error_code");
			}
			if(error_code!=null && error_code.length()>0){
				// error 190 while posting: authorize again
				if(error_code.equals("190") && currentState!=CONTROLLER_STATE.AUTHORIZE){
					authorizeViaController();
				}else{
					String error_msg = "";
					int errorcode = -1;
					try {
					   
					   if (values.containsKey("error_msg")) {
						   error_msg = (String) values.get("error_msg");
					   }
					   if (values.containsKey("error_code")) {
						   // If error_code is not a number the parse throws, errorcode stays -1,
						   // and the error is still reported with whatever message was read.
						   errorcode = Integer.parseInt((String) values.get("error_code"));
					   }
					} catch (Exception e) {
						Diagnostics.e(TAG, e);
					}
					onError(new DialogError(error_msg, errorcode, mUrl));
				}
			}else{
				switch(currentState){
				case AUTHORIZE:
					// After a login the session is saved and listeners are told before post()
					// switches the state to POST.
					SessionStore.save(FacebookSDK.getInstance().facebook, getActivity());
					SessionEvents.onLoginSuccess();
									
					// Now post the story
					post();
					break;
				case POST:
					String postId = "";
					if(values!=null){
						postId = (String) values.get("post_id");
						if(postId==null) postId="";
					}
					// The toast needs a non-empty post_id; with or without it the activity returns
					// RESULT_OK.
					if(postId.length()>0){
						Toast.makeText(getActivity(), 
								R.string.share_facebook_sent, Toast.LENGTH_SHORT).show();
						}						
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						break;
					default:
					break;
				}
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
			try{
				getActivity().finish();
			} catch(Exception ne){
			
			}
		}
	}
	
	@Override
	public void onError(DialogError e) {
		Diagnostics.w(TAG, "FB onError!" + e);
		// During login the failure goes to the session listeners; during posting the user sees a
		// toast. Either way the activity closes.
		if(currentState==CONTROLLER_STATE.AUTHORIZE){
			String msg = "";
			if(e!=null){
				msg = e.getLocalizedMessage();
			}
			SessionEvents.onLoginError(msg);
		} else {
			Toast.makeText(getActivity(),
					R.string.share_facebook_failed, Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}
	
	@Override
	public void onFacebookError(FacebookError e) {
		Diagnostics.w(TAG, "FB onFacebookError!" + e);
		// Same split as onError, for errors raised by the SDK itself.
		if(currentState==CONTROLLER_STATE.AUTHORIZE){
			String msg = "";
			if(e!=null){
				msg = e.getLocalizedMessage();
			}
			SessionEvents.onLoginError(msg);
		}else{
			Toast.makeText(getActivity(), 
					R.string.share_facebook_failed, Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}
		
}
