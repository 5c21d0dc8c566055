// Stand-in for the Urban Airship SDK's push manager (the SDK is not available here).
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
	private static final PushManager sInstance = new PushManager();

	private boolean mPushEnabled = false;
	private Class<? extends BroadcastReceiver> mIntentReceiver = null;
	private Set<String> mTags = new HashSet<String>();

	public static PushManager shared() {
		return sInstance;
	}

	public static void enablePush() {
		sInstance.mPushEnabled = true;
	}

	public static void disablePush() {
		sInstance.mPushEnabled = false;
	}

	public static boolean isPushEnabled() {
		return sInstance.mPushEnabled;
	}

	/** The receiver of the push broadcasts. */
	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mIntentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return mIntentReceiver;
	}

	/** A copy: callers change it and give it back with setTags. */
	public Set<String> getTags() {
		return new HashSet<String>(mTags);
	}

	public void setTags(Set<String> tags) {
		mTags = new HashSet<String>(tags);
	}
}
