/*
 * Gets the catalog's feeds folder for the user as an MppRSS call that changes only the path and
 * the call id, so its bytes are counted on their own in the session usage.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * Makes the user's My Feeds folder from the catalog's feeds folder (/feedfolder). The answer is
 * the user's new folder tree, as a first /rss gives it, and becomes GroupDataCache's.
 */
public class MppRSSBookmarkAdd extends MppRSS {

	public MppRSSBookmarkAdd(ISupportProgress listener, String catalogBookmarkId) {
		super(listener, catalogBookmarkId, false);
	}

	@Override
	public int getCallId() {
		return 317;
	}

	@Override
	protected String getPath() {
		return "feedfolder";
	}
}
