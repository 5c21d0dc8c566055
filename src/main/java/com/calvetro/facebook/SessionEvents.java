package com.calvetro.facebook;

import com.calvetro.mpp.debug.Diagnostics;

/**
 * Tells how a Facebook login ended. Nothing else in the app waits for it, so it goes to the log.
 */
public class SessionEvents {
	private static final String TAG = "SessionEvents";

	public static void onLoginSuccess() {
		Diagnostics.i(TAG, "Facebook login succeeded");
	}

	public static void onLoginError(String error) {
		Diagnostics.w(TAG, "Facebook login failed: " + error);
	}
}
