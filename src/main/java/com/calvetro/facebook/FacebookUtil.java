package com.calvetro.facebook;

/**
 * What the app asks Facebook for.
 */
public class FacebookUtil {
	/** The permission to post to the user's wall. */
	public static final String[] PERMISSIONS_STREAM = { "publish_stream" };
}
