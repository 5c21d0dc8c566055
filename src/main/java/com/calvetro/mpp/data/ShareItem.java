package com.calvetro.mpp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.calvetro.mpp.FBLoginActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.OAuthActivity;
import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.FacebookApi;
import org.scribe.builder.api.TwitterApi;

/**
 * Describes one share menu entry. Its action is a base constant (0 to 8, 99 or 100), optionally
 * plus WebEnabledService or OAuthEnabledService, chosen from configuration when the item is built.
 */
public class ShareItem implements ISupportShare {
	public static final String SharePrefix = "share_";
	public static final String ShareMethodSuffix = "_method";
	public static final String ShareIconSuffix = "_icon";
	public static final String ShareNameSuffix = "_name";
	public static final String ShareWebSuffix = "_web";
	public static final String ShareOAuthKeySuffix = "_oauth_key";
	public static final String ShareOAuthSecretSuffix = "_oauth_secret";
	public static final String ShareServicesKeyName = "share_services";
	public static final String ShareMethodOAuth = "oauth";
	public static final String ShareMethodXAuth = "xauth";
	public static final String ShareMethodWeb = "web";
	public static final String TitleReplacementToken = "${title}";
	public static final String URLReplacementToken = "${url}";

	// service names must match property setting names: i.e facebook_oauth
	public static final String[] NativeServiceNames = {
    	/*0*/	"email", "sms", "twitter", "facebook", "system",
    	/*5*/	"delicious", "linkedin", "discus", "googleplus", "custom"};
	
	/* SHARE ACTION TYPES */
	/** Send email. */
	public static final int EmailAction = 0;
	/** Send Mms or sms. */
	public static final int SMSAction = 1;
	/** Tweet */
	public static final int TwitterAction = 2;
	/** Post to Facebook */ 
	public static final int FaceBookAction = 3;
	/** Launch system share sheet implementation, which depending on Android version, 
	 * will have different overall features, and may include any of the above. */
	public static final int SystemAction = 4;
	/** To Delicious */
	public static final int DeliciousAction = 5;
	/** To LinkedIn */
	public static final int LinkedInAction = 6;
	/** To Discus */
	public static final int DiscusAction = 7;
	/**
	 * Index 8 of NativeServiceNames is "googleplus". Each base action below 9 must equal the index
	 * of its service name.
	 */
	public static final int GooglePlusAction = 8;
	/** Custom implementation, which can take the form of separate view or
	 * ISupportShare interface */
	public static final int CustomAction = 99;
	
	/* AUTHENTICATION TYPES */
	
	/** Web enablied popup serctions **/
	public static final int WebEnabledService = 0x4000;
	/**
	 * The flags add to the base action: 2 + 0x4000 = 16386 for Twitter via web, and 3 + 0x4000 =
	 * 16387 for Facebook.
	 */
	public static final int TwitterWebAction = TwitterAction + WebEnabledService;
	public static final int FaceBookWebAction = FaceBookAction + WebEnabledService;

	/** OAuth enablied popup serctions **/
	public static final int OAuthEnabledService = 0x8000;
	/**
	 * 2 + 0x8000 = 32770. The two flags are separate bits, so clearing them recovers the base
	 * action.
	 */
	public static final int TwitterOAuthAction = TwitterAction + OAuthEnabledService;
	public static final int FaceBookOAuthAction = FaceBookAction + OAuthEnabledService;
	
	/** Handles launching webview within context of parent app */
	public static final int WebAction = 100;
	
	// Fields
	private int mIcon;
	private String mTitle;
	private String mDescr;
	private int mAction = -1;
	private Intent mIntent;
	private boolean mShortenUrl = false;
	private Enclosure mEnclosure = null;
	private String mActionUrl, mIconUrl;
	
	///////////////////////////////////
	// Constructor
	///////////////////////////////////
	public ShareItem(int icon, String title, int action, boolean shorten)
	{
		mIcon = icon;
		mTitle = title;
		mAction = action;
		mShortenUrl = shorten;
		// Runs after mAction is set, and through constructor chaining for every constructor, so
		// the stored action may carry a flag once construction ends.
		checkAuthenticationMethod ();
	}

	public ShareItem(int icon, String iconUrl, String title, int action, boolean shorten) {
		this (icon, title, action, shorten);
		mIconUrl = iconUrl;
	}

	public ShareItem(Enclosure serviceImageEnclosure, String actionUrl, String 
			shareIcon, String shareName, int webaction, boolean shorten) {
		this (R.drawable.thumb, shareName, webaction, shorten);
		mEnclosure = serviceImageEnclosure;
		mActionUrl = actionUrl;
		mIconUrl = shareIcon;
	}

	/* gather authentication info; update action */
	private void checkAuthenticationMethod () {
		// allow for dynamic change to this method setting: i.e. web
		// share_facebook_method: xauth, oauth, web
		String serviceName = getServiceName (mAction);
		// The key uses the service name as spelled in share_services, e.g. "Twitter" gives
		// share_Twitter_method. An unlisted service gives an empty name and the key share__method.
		String serviceMethod =  Configuration.getProperty(SharePrefix + serviceName 
				+ ShareMethodSuffix, "G000");
		// The match is exact and case-sensitive. "xauth", any other value or a missing property
		// leaves the action unflagged.
		if ((serviceMethod != null) && serviceMethod.equals(ShareMethodOAuth)) {
			mAction += OAuthEnabledService;
		} else if ((serviceMethod != null) && serviceMethod.equals(ShareMethodWeb)) {
			mAction += WebEnabledService;
		}
	}

	@Override
	/**
	 * Get label for menu item
	 */
	public String getLabel() {
		return mTitle;
	}

	///////////////////////////////////
	// Accessors
	///////////////////////////////////
	/**
	 * Get description
	 * @return description
	 */
	public String getDescription() {
		return mDescr;
	}

	/**
	 * Get action
	 * @return one of the action constants, including authentication flags
	 */
	public int getAction() {
		return mAction;
	}
	
	public String getActionUrl () {
	    return mActionUrl;
	}
	
	/**
	 * Return resource id to be used when displaying icon
	 * @return resource id to be used when displaying icon
	 */
	public int getIconResourceId() {
		return mIcon;
	}

	/**
	 * Return bitmap to be used when displaying icon
	 * @return bitmap of the service image enclosure, or null
	 */
	public Bitmap getIconBitmap () {
		return (mEnclosure != null) ? mEnclosure.getBitmap() : null;
	}

	/**
	 * Return drawable to be used when displaying icon
	 * @return always null
	 */
	public Drawable getIconDrawable () {
		return null;
	}

	/**
	 *  Does url really need to be shortened before sharing
	 *  @return true if url needs be shortened
	 */
	public boolean shortenUrl() {
		return mShortenUrl;
	}

	/** Check if credentials are set for the service (always true for email & sms) */
	@Override
	public boolean credentialsSet() {
		boolean result;
		
		// Matches the full action including flags. Any action not listed here, such as email, SMS,
		// system or a flagged variant of another service, counts as set.
		switch (mAction) {
   	 			case FaceBookAction:
   	 			case FaceBookWebAction:
   	 			case FaceBookOAuthAction:
   	 				// With the Facebook SDK enabled, every Facebook action counts as set without
   	 				// checking stored tokens.
   	 				if (Configuration.facebookSDKEnabled ()) {
   	 					result = true;
   	 				} else if ((mAction & OAuthEnabledService) > 0) {
   	 					// Credentials count as set when the stored token or session string is
   	 					// non-empty.
   	 					result = !AppSettings.getInstance().getFBOAuthToken().equals("");
   	 				} else {
   	 					result = !AppSettings.getInstance().getFBSession().equals("");
   	 				}
   	 				break;
   	 			case TwitterAction:
   	 			case TwitterWebAction:
   	 				if ((mAction & OAuthEnabledService) > 0) {
   	 					result = !AppSettings.getInstance().getTwitterOAuthToken().equals("");
   	 				} else {
   	 					result = !AppSettings.getInstance().getTwitterUser().equals("");
   	 				}
   	 				break;
   	 			case TwitterOAuthAction:
   	 				result = !AppSettings.getInstance().getTwitterOAuthToken().equals("");
   	 				break;
   	 			case DeliciousAction:
   	 				result = !AppSettings.getInstance().getDUser().equals("");
   	 				break;   	 				
   	 			case CustomAction:   	            
   	 				result = false;
   	 				break;
   	 			default:
   	 				result = true;
   	 		}
   	return result;
	}

	/**
	 * Get intent to be used to launch activity or
	 * popup menu off share button's popup window or
	 * in ListView. If exists share implementation
	 * returns null.
	 * @return intent for the share action, or null
	 */
	public Intent getIntent(Context context) {
	        
	    // Built on the first call and cached, so the context matters only then. Later calls return
	    // the same Intent object with whatever extras callers added. Custom and unlisted actions
	    // leave it null, so every call returns null.
	    if (mIntent == null) {
	        
	        switch (mAction) {
    
	        case EmailAction:
	            mIntent = new Intent(android.content.Intent.ACTION_SEND);
	            mIntent.setType("message/rfc822");
	            break;
	        case SMSAction:
	            mIntent = new Intent(android.content.Intent.ACTION_VIEW);
	            mIntent.setType("vnd.android-dir/mms-sms");
	            break;
	        case WebAction:
	            mIntent = new Intent(context, GenericDialog.class);
	            mIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
	            mIntent.putExtra("LAYOUT_ID", R.layout.webview_dialog);
	            break;
	        case DeliciousAction:
	            mIntent = new Intent(context, GenericDialog.class);
	            mIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Delicious");
	            mIntent.putExtra("LAYOUT_ID", R.layout.delicious);
	            mIntent.setType("text/plain");
	            break;
	        case SystemAction:
	            mIntent = new Intent(android.content.Intent.ACTION_SEND);
	            mIntent.setType("text/plain");
	            break;
	        case CustomAction:
	            break;
	        case TwitterWebAction:
	        case TwitterOAuthAction:
	        case TwitterAction:
	            mIntent = new Intent(context, GenericDialog.class);
	            mIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Twitter");
	            mIntent.putExtra("LAYOUT_ID", R.layout.twitter);
	            mIntent.setType("text/plain");
	            break;
	        case FaceBookWebAction:
	        case FaceBookOAuthAction:
	        case FaceBookAction:
	    		mIntent = new Intent (context, GenericDialog.class);
	    		if (Configuration.facebookSDKEnabled()) {
		    		mIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.facebook.FacebookSimpleController");
		    		// The SDK controller takes -1 instead of a layout resource.
		    		mIntent.putExtra("LAYOUT_ID", -1);
	    		} else {
		    		mIntent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Facebook");
		    		mIntent.putExtra("LAYOUT_ID", R.layout.facebook);
	    		}
	    		mIntent.setType("text/plain");
	            break;
	        case LinkedInAction:  // Not implemented yet
	        case DiscusAction:    // Not implemented yet
	        case GooglePlusAction: // Not implemented yet
	        default:
	            break;
	        }
	    }
	    return mIntent;
	}

	/** Launches the login activity matching the service's authentication method **/
	@Override
	public void configureCredentials(Activity caller) {
		Intent intent;
    	// The OAuth flag takes precedence. Only the unflagged Facebook action uses
    	// FBLoginActivity, while Facebook via web and every other action go to LoginActivity.
    	if ((getAction () & ShareItem.OAuthEnabledService) > 0) {
    		intent = new Intent (caller, OAuthActivity.class);
    		intent.putExtra("ShareItem", mAction);
    	} else if (getAction() == ShareItem.FaceBookAction) {
    		intent = new Intent (caller, FBLoginActivity.class);
    	} else {
    		intent = new Intent (caller, LoginActivity.class);
    	}
    	intent.putExtra("action", getAction());
        // The result comes back with request code 1.
        caller.startActivityForResult(intent, 1);
	}
	
	/***************************************************************
	 * Simple data methods 
	 ***************************************************************/
	public static String getServiceName (int action) {
		String result = "";
		// Clears both flags before indexing, e.g. 0x8002 becomes 2, "twitter".
		action = action & ~OAuthEnabledService;
		action = action & ~WebEnabledService;
	    // Actions 99 and 100 fall outside the table and give an empty name.
	    if (action >= 0 && action < NativeServiceNames.length) {
	    	String[] mappedItems = Configuration.getProperty(ShareServicesKeyName, 
	    	    	"G000").split(",");
	    	for (int i = 0; i < mappedItems.length; i++) {
	    		// Entries in share_services are lowercased but not trimmed before comparison, so
	    		// surrounding spaces prevent a match. The configured spelling is returned, or an
	    		// empty string when nothing matches.
	    		if (mappedItems[i].toLowerCase().equals(NativeServiceNames[action])) {
	    			result = mappedItems[i];
	    			break;
	    		}
	    	}
	    }
	    return result;
	}   
	public static String getServiceAuthURL (int action) {
		String result = null;
	    // Only the plain and OAuth-flagged Twitter and Facebook actions have a URL. Web-flagged
	    // and all other actions log an error and return null.
	    switch (action) {
	    	case ShareItem.TwitterAction:
	    	case ShareItem.TwitterOAuthAction:
	    		result = "https://api.twitter.com/";
	    		break;
	    	case ShareItem.FaceBookAction:
	    	case ShareItem.FaceBookOAuthAction:
	    		result = "https://facebook.com/";
	    	break;
	    	default:       
	    		result = null;
	    		Diagnostics.e("ShareItem", "invalid actionType: " + action);
	    }
	    return result;
	}
	@SuppressWarnings("unchecked")
	public static Class<? extends Api> getProviderClass (int action) {
		Class<? extends Api> result = null;
	    // Covers the same cases as getServiceAuthURL. Any other action returns null without
	    // logging.
	    switch (action) {
	    	case ShareItem.TwitterAction:
	    	case ShareItem.TwitterOAuthAction:
	    		result = TwitterApi.class;
	    		break;
	    	case ShareItem.FaceBookAction:
	    	case ShareItem.FaceBookOAuthAction:
	    		result = FacebookApi.class;
	    	break;
	    	default:       
	    }
	    return result;
	}

	@Override
	public String getWebAction() {
		// Returns the same value as getActionUrl.
		return mActionUrl;
	}
	
}
