/*
 * Server call with id 300 whose parameters carry the root token, an optional folder and, when
 * asked, each feed's channel token. parse compares the root token before and after the answer to
 * choose between replacing and saving the folder cache. MppCatalog reuses its handler but
 * overrides both methods.
 */
package com.calvetro.mpp.server;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;

import java.io.InputStream;

/**
 * Syncs the user's folders and feeds (/rss). When the account's folders changed (the root token
 * sent is not the server's), the answer's folder tree replaces GroupDataCache's; its channels
 * fill ItemsDataCache.
 */
public class MppRSS extends MppServerBase {
	private final String mBookmarkId;
	private final boolean mSendTokens;

	/** sendTokens: send the feeds' channel tokens, so only changed channels come back (false: all again). */
	public MppRSS(ISupportProgress listener, boolean sendTokens) {
		this(listener, "", sendTokens);
	}

	/** Only the feeds under folder bookmarkId. */
	public MppRSS(ISupportProgress listener, String bookmarkId, boolean sendTokens) {
		super(listener);
		mBookmarkId = bookmarkId;
		mSendTokens = sendTokens;
	}

	@Override
	public int getCallId() {
		return 300;
	}

	@Override
	protected String getPath() {
		return "rss";
	}

	@Override
	protected String getParams() {
		String params = param("token", AppSettings.getInstance().getRootToken());
		if (mBookmarkId.length() > 0)
			params += param("bookmark", mBookmarkId);
		// Without a folder the scope is the bookmark G000; when that bookmark is not in the cache,
		// no feeds parameter is sent.
		Bookmark scope = GroupDataCache.getInstance().getBookmarkById(mBookmarkId.length() > 0 ? mBookmarkId : "G000");
		if (mSendTokens && scope != null) {
			StringBuilder feeds = new StringBuilder();
			// Two feeds f1 and f2 with tokens t1 and t2 give "f1:t1,f2:t2".
			for (Feed feed : scope.getChildFeeds())
				feeds.append(feeds.length() > 0 ? "," : "").append(feed.Id).append(':').append(feed.getToken());
			params += param("feeds", feeds.toString());
		}
		return params;
	}

	@Override
	protected void parse(InputStream in) throws Exception {
		// Read before parsing, because the answer may change it.
		String sentToken = AppSettings.getInstance().getRootToken();
		MppRSSHandler handler = new MppRSSHandler(this);
		// After this, a changed token installs the handler's new cache, while an unchanged token
		// keeps the current cache and saves it.
		parse(in, handler);
		// A new root token comes with the account's folder tree, empty or not. An account
		// recreation also counts as changed, but brings no token and no tree to put in place.
		if (!AppSettings.getInstance().getRootToken().equals(sentToken))
			GroupDataCache.setInstance(handler.getNewCache());
		else
			GroupDataCache.getInstance().save();
	}
}
