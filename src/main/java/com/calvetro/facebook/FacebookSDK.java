package com.calvetro.facebook;

import android.app.Activity;

import com.calvetro.mpp.data.Configuration;
import com.facebook.android.Facebook;

/**
 * The app's one Facebook session, for Configuration.facebookAppId(); it starts with the login that
 * SessionStore kept.
 */
public class FacebookSDK {
	private static FacebookSDK _SingleInstance = null;

	public final Facebook facebook;

	private FacebookSDK() {
		facebook = new Facebook(Configuration.facebookAppId());
		SessionStore.restore(facebook, Configuration.getApplicationContext());
	}

	public static synchronized FacebookSDK getInstance() {
		if (_SingleInstance == null)
			_SingleInstance = new FacebookSDK();
		return _SingleInstance;
	}

	/** True once the user has let the app in: the session has a token. */
	public static boolean isAuthorized() {
		return getInstance().facebook.getAccessToken() != null;
	}

	/** True while that token is still good. */
	public static boolean isLoggedIn() {
		return getInstance().facebook.isSessionValid();
	}

	/** Asks the user to log in and grant the permissions; the listener hears the outcome. */
	public static void authorize(Activity activity, String[] permissions, Facebook.DialogListener listener) {
		getInstance().facebook.authorize(activity, permissions, listener);
	}

	/** Opens Facebook's dialog for the action (e.g. "feed") with the post; the listener hears the outcome. */
	public static void postViaDialog(Activity activity, String action, PostBundle post, Facebook.DialogListener listener) {
		getInstance().facebook.dialog(activity, action, post.getBundle(), listener);
	}
}
