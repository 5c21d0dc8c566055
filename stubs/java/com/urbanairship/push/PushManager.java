// Stand-in for the Urban Airship SDK's push manager (the SDK is not available here).
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
	private static final PushManager sInstance = new PushManager();

	private Set<String> mTags = new HashSet<String>();

	public static PushManager shared() {
		return sInstance;
	}

	/** No push service here: nothing is delivered, whether push is on or off. */
	public static void enablePush() {
	}

	public static void disablePush() {
	}

	/** The receiver of the push broadcasts, which this stand-in never sends. */
	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
	}

	/** A copy: callers change it and give it back with setTags. */
	public Set<String> getTags() {
		return new HashSet<String>(mTags);
	}

	/**
	 * Kept in memory only; the SDK's setTags also sends the tags to Urban Airship with the
	 * device's registration.
	 */
	public void setTags(Set<String> tags) {
		mTags = new HashSet<String>(tags);
	}
}
