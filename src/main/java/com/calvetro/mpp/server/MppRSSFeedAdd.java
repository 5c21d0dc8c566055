/*
 * Sends a feed URL and a title to the feedadd path. The base class adds the account parameters and
 * runs the GET, and any error text from the server comes back through getResponseString.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * Adds the RSS or Atom feed at a URL to the user's My Feeds (/feedadd), under the title given
 * ("": the feed's own). The server reads the feed; its error text says why it could not.
 */
public class MppRSSFeedAdd extends MppServerBase {
	private final String mUrl;
	private final String mTitle;

	public MppRSSFeedAdd(ISupportProgress listener, String feedUrl, String feedTitle) {
		super(listener);
		mUrl = feedUrl;
		mTitle = feedTitle;
	}

	@Override
	public int getCallId() {
		return 313;
	}

	@Override
	protected String getPath() {
		return "feedadd";
	}

	@Override
	protected String getParams() {
		// Both values go through param, so an empty title is still sent, as "&title=".
		return param("url", mUrl) + param("title", mTitle);
	}
}
