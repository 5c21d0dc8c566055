/*
 * Describes one share target of the share list: its label and one of three icon kinds for its row,
 * its action code, and the way to share through it. credentialsSet and configureCredentials go
 * together: when the first is false, the second starts the login, whose result arrives with
 * request code 1. A web service fills the fields of getWebAction, and shortenUrl tells whether the
 * link needs a short form first.
 */
package com.calvetro.mpp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One entry of the share list: its row (label and icon), the intent that shares through it, and
 * the login it needs first.
 */
public interface ISupportShare {
	public String getLabel();

	/** An icon resource, or 0 for none. */
	public int getIconResourceId();

	/** An icon drawable, or null. */
	public Drawable getIconDrawable();

	/** An icon bitmap, or null. */
	public Bitmap getIconBitmap();

	/** The share action (ShareItem's constants, with their authentication flags). */
	public int getAction();

	/** The intent that shares through this entry; the same object on every call, so extras stay on it. */
	public Intent getIntent(Context context);

	/** True when the link must be shortened before it is shared. */
	public boolean shortenUrl();

	/** True when the service's login is there. */
	public boolean credentialsSet();

	/** Starts the service's login from caller, for a result with request code 1. */
	public void configureCredentials(Activity caller);

	/** For a web service: its URL with the ${title} and ${url} fields. */
	public String getWebAction();
}
