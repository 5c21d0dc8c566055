/*
 * Server call with id 340 that sends the bookmark id as its one parameter and fills the two urls
 * from the ad element of the answer.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

import org.xml.sax.Attributes;

/**
 * Fetches a folder's house ad (/ad): the url of its image and the url its tap opens. Both stay ""
 * when the server has no ad for the folder.
 */
public class MppAd extends MppServerBase {
	private final String mBookmarkId;
	private String mImageUrl = "";
	private String mClickUrl = "";

	public MppAd(ISupportProgress listener, String bookmarkId) {
		super(listener);
		mBookmarkId = bookmarkId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getClickUrl() {
		return mClickUrl;
	}

	@Override
	public int getCallId() {
		return 340;
	}

	@Override
	protected String getPath() {
		return "ad";
	}

	@Override
	protected String getParams() {
		return param("bookmark", mBookmarkId);
	}

	@Override
	protected void onElement(String name, Attributes atts) {
		if (name.equals("ad")) {
			// A missing attribute gives null here, not the initial empty string, and a second ad
			// element would overwrite the first.
			mImageUrl = atts.getValue("u");
			mClickUrl = atts.getValue("link");
		}
	}
}
