// Stand-in for the Nexage SDK's settings (the SDK is not available here).
package com.nexage.android;

public class NexageAdManager {
	public static void setMediationURL(String url) {
	}

	public static void addCustomAttribute(String name, String value) {
	}
}
