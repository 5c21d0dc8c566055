/*
 * Server call with id 308 that sends the stored Facebook session and password together with the
 * story's title, link, message and picture. The answer is left to MppServerBase.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;

/**
 * Posts a story to Facebook through the server (/facebook) as the user's Facebook login kept in
 * AppSettings. The server answers with a remain message, or an error (e.g. without a login).
 */
public class MppFacebook extends MppServerBase {
	private final String mMessage;
	private final String mUrl;
	private final String mTitle;
	private final String mThumbUrl;

	/** The two numbers are not used by this server; message and thumbUrl may be null. */
	public MppFacebook(ISupportProgress listener, int unused1, int unused2, String message, String url, String title, String thumbUrl) {
		// The null checks for message and thumbUrl happen in getParams, so these fields may stay
		// null.
		super(listener);
		mMessage = message;
		mUrl = url;
		mTitle = title;
		mThumbUrl = thumbUrl;
	}

	@Override
	public int getCallId() {
		return 308;
	}

	@Override
	protected String getPath() {
		return "facebook";
	}

	@Override
	protected String getParams() {
		AppSettings settings = AppSettings.getInstance();
		// The session goes in the fbuser parameter, and a null message or picture is sent as an
		// empty value.
		return param("fbuser", settings.getFBSession()) + param("fbpass", settings.getFBPassword())
				+ param("title", mTitle) + param("link", mUrl)
				+ param("message", mMessage != null ? mMessage : "") + param("picture", mThumbUrl != null ? mThumbUrl : "");
	}
}
