/*
 * Sends comma-separated folder ids to the subscribe or the unsubscribe path, depending on the
 * flag. Both directions share one call id, so their usage is counted together.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * Adds top folders of the catalog to the user's folders (/subscribe) or removes them
 * (/unsubscribe). The server then changes the root token, so the next MppRSS brings the new tree.
 */
public class MppSubscribe extends MppServerBase {
	private final String mBookmarkIds;
	private final boolean mSubscribe;

	/** bookmarkIds: comma-separated folder ids; subscribe false removes them. */
	public MppSubscribe(ISupportProgress listener, String bookmarkIds, boolean subscribe) {
		super(listener);
		mBookmarkIds = bookmarkIds;
		mSubscribe = subscribe;
	}

	@Override
	public int getCallId() {
		return 306;
	}

	@Override
	protected String getPath() {
		return mSubscribe ? "subscribe" : "unsubscribe";
	}

	@Override
	protected String getParams() {
		// The ids are URL-encoded as a single value, so their commas reach the server as %2C.
		return param("bookmark", mBookmarkIds);
	}
}
