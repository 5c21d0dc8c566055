// Stand-in for the Google Ads SDK's banner sizes (the SDK is not available here).
package com.google.ads;

public class AdSize {
	/**
	 * Holds no size; the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
