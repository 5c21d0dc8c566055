package com.calvetro.facebook;

import android.content.Context;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session's access token in the app's preferences, so that a login outlives the
 * app's process.
 */
public class SessionStore {
	private static final String PREFS_NAME = "facebook-session";
	private static final String TOKEN = "access_token";

	public static void save(Facebook session, Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(TOKEN, session.getAccessToken()).commit();
	}

	/** Gives the session the kept token; none keeps it signed out. */
	public static void restore(Facebook session, Context context) {
		session.setAccessToken(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN, null));
	}
}
