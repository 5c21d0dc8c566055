/*
 * Posts a status text and a link through the server's twitter path, adding the stored login to the
 * account parameters that the base class sends.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;

/**
 * Tweets a message and a link through the server (/twitter) with the Twitter login kept in
 * AppSettings. The server answers a remain message, or an error when there is no login.
 */
public class MppTwitter extends MppServerBase {
	private final String mText;
	private final String mUrl;

	/** The flag is not used by this server. */
	public MppTwitter(ISupportProgress listener, boolean unused, String text, String url) {
		super(listener);
		mText = text;
		mUrl = url;
	}

	@Override
	public int getCallId() {
		return 307;
	}

	@Override
	protected String getPath() {
		return "twitter";
	}

	@Override
	protected String getParams() {
		AppSettings settings = AppSettings.getInstance();
		// run calls getParams on the call's thread, so the login read here is the one stored when
		// the call starts. All four values are URL-encoded, and an empty login is still sent as
		// empty parameters.
		return param("tuser", settings.getTwitterUser()) + param("tpass", settings.getTwitterPassword())
				+ param("status", mText) + param("url", mUrl);
	}
}
