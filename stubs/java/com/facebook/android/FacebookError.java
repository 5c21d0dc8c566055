// Stand-in for the legacy Facebook Android SDK's API error (the SDK is not available here).
package com.facebook.android;

/**
 * No message or error code here, unlike the SDK's FacebookError, which carries both.
 */
public class FacebookError extends RuntimeException {
}
