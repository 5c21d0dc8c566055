// Stand-in for the legacy Facebook Android SDK's dialog error (the SDK is not available here).
package com.facebook.android;

public class DialogError extends Throwable {
	/**
	 * Drops errorCode and failingUrl, which the SDK's DialogError returns from getErrorCode and
	 * getFailingUrl.
	 */
	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
