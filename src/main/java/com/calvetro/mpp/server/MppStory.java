/*
 * An MppRSS sync of one folder that differs only in its call id, so its traffic is counted
 * separately in the session usage.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * The items of the folder of a story that the story page did not find in the cache (e.g. a
 * story opened from a push whose sync failed): an RSS sync of that folder.
 */
public class MppStory extends MppRSS {

	public MppStory(ISupportProgress listener, String bookmarkId) {
		super(listener, bookmarkId, false);
	}

	@Override
	public int getCallId() {
		return 316;
	}
}
