// Stand-in for the Urban Airship SDK's entry point (the SDK is not available here).
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
	private static final UAirship sInstance = new UAirship();

	private Context mContext = null;
	private boolean mFlying = false;

	public static UAirship shared() {
		return sInstance;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		// Only keeps the context and sets the flag; the SDK's takeOff also applies the options and
		// starts push and analytics.
		sInstance.mContext = application.getApplicationContext();
		sInstance.mFlying = true;
	}

	public static void land() {
		sInstance.mFlying = false;
	}

	public boolean isFlying() {
		return mFlying;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
