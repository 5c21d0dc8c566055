package com.calvetro.mpp.data;

/**
 * Advertising state.
 */
public class AdvertisingCache {

	/**
	 * Called at each launch: clears what is counted per session. Nothing is counted yet.
	 */
	public static void resetSessionValues() {
	}
}
