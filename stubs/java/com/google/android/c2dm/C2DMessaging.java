// Stand-in for Google's C2DM client helper (the push service is not available here).
package com.google.android.c2dm;

import android.content.Context;

import java.util.UUID;

public class C2DMessaging {
	private static final String PREFS_NAME = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	/** "" while not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS_NAME, 0).getString(REGISTRATION_ID, "");
	}

	/** Makes the registration id here and stores it, as the service's reply would. */
	public static void register(Context context, String senderId) {
		// The id is stored before register returns. The C2DM helper only sends a REGISTER intent
		// to Google's service, and the id arrives later in a broadcast to the app's receiver.
		String regId = senderId + ":" + UUID.randomUUID().toString();
		context.getSharedPreferences(PREFS_NAME, 0).edit().putString(REGISTRATION_ID, regId).commit();
	}
}
