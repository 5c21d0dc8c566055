/*
 * Server call with id 303 that sends the page url and keeps the text of the answer's content
 * element as the story body.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * A story page's body HTML, fetched through the server (/content).
 */
public class MppContent extends MppServerBase {
	private final String mUrl;
	private String mStoryHtml = "";

	/** The title is not sent: the page has its own. */
	public MppContent(ISupportProgress listener, String contentUrl, String title) {
		super(listener);
		mUrl = contentUrl;
	}

	/** The page's body HTML; "" until fetched. */
	public String getStoryHtml() {
		return mStoryHtml;
	}

	@Override
	public int getCallId() {
		return 303;
	}

	@Override
	protected String getPath() {
		return "content";
	}

	@Override
	protected String getParams() {
		return param("url", mUrl);
	}

	@Override
	protected void onElementText(String name, String text) {
		// Other elements are ignored, and an answer without a content element leaves getStoryHtml
		// at its initial value.
		if (name.equals("content"))
			mStoryHtml = text;
	}
}
