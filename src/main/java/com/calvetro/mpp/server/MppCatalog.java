/*
 * Reuses MppRSS's response handler to build a separate folder cache, but overrides parse so that
 * MppRSS's replacement of the user's GroupDataCache never runs. A successful answer swaps the
 * static catalog and records the update in AppSettings.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;

import org.xml.sax.Attributes;

import java.io.InputStream;

/**
 * Fetches the catalog (/catalog): every folder the user may have, read as the folders of /rss
 * are, each Subscribed when the user has it. It is kept apart from the user's folders.
 */
public class MppCatalog extends MppRSS {
	private static GroupDataCache sCatalog = GroupDataCache.getTempInstance();

	/** The flag is not used by this server. */
	public MppCatalog(ISupportProgress listener, boolean unused) {
		// false turns off the feed tokens, and getParams below sends no parameters anyway.
		super(listener, false);
	}

	/** The last catalog fetched; empty before. */
	public static GroupDataCache getCatalog() {
		return sCatalog;
	}

	@Override
	public int getCallId() {
		return 304;
	}

	@Override
	protected String getPath() {
		return "catalog";
	}

	@Override
	protected String getParams() {
		return "";
	}

	@Override
	protected void parse(InputStream in) throws Exception {
		MppRSSHandler handler = new MppRSSHandler(this) {
			@Override
			public void startElement(String uri, String name, String qName, Attributes atts) {
				// The base handler runs first, so the bookmark or feed is already in the new cache
				// when it is looked up here; only an exact "1" counts as subscribed.
				super.startElement(uri, name, qName, atts);
				if (name.equals("bookmark"))
					getNewCache().getBookmarkById(atts.getValue("id")).Subscribed = "1".equals(atts.getValue("s"));
				else if (name.equals("feed")) {
					// a feed is the user's when its folder is (browse shows a one-feed folder as its feed)
					Feed feed = getNewCache().getFeedById(atts.getValue("id"));
					feed.Subscribed = getNewCache().getBookmarkById(feed.BookmarkId).Subscribed;
				}
			}
		};
		parse(in, handler);
		// On an error answer, the previous catalog stays.
		if (!isResponseError()) {
			sCatalog = handler.getNewCache();
			AppSettings.getInstance().setCatalogUpdated();
		}
	}
}
