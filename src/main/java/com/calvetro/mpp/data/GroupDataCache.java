/*
 * Keeps bookmarks and feeds in two maps keyed by id. The shared instance is created lazily and
 * filled from groups.dat in the app's private files. A temp instance starts empty, is filled while
 * a server answer is parsed, and is then swapped in by setInstance, which writes it out. The file
 * holds a version, then the bookmark count and bookmarks, then the feed count and feeds, and load
 * reads them back in that order. Most methods lock the instance, since the maps are plain
 * HashMaps.
 */
package com.calvetro.mpp.data;

import android.content.Context;

import com.calvetro.mpp.debug.Diagnostics;
import com.quamelix.NWFDailyNews.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The bookmark tree and the feeds, by id. The shared instance is read from a file of the app's
 * files dir when first used; a temporary instance holds the tree of one server answer.
 */
public class GroupDataCache {
	private static final String TAG = "GroupDataCache";
	private static final String FILENAME = "groups.dat";
	// Bookmark.Deserialize reads enclosures from 70 and properties above 90.
	private static final int VERSION = 100;

	public static final String SEARCH_BOOKMARK = "GSEARCH";
	public static final String SEARCH_FEED = "F100";

	/**
	 * Replaced wholesale by setInstance. Callers that still hold the old instance keep working on
	 * the old maps.
	 */
	private static GroupDataCache _SingleInstance = null;

	private HashMap<String, Bookmark> bookmarks = new HashMap<String, Bookmark>();
	private HashMap<String, Feed> feeds = new HashMap<String, Feed>();

	private GroupDataCache() {}

	public static synchronized GroupDataCache getInstance()
	{
		if(_SingleInstance == null)
		{
			_SingleInstance = new GroupDataCache();
			// load runs while the class lock is held, so no other thread receives the instance
			// before it is filled.
			_SingleInstance.load();
		}
		return _SingleInstance;
	}

	/** A fresh, empty cache for the tree of one server answer. */
	public static GroupDataCache getTempInstance()
	{
		return new GroupDataCache();
	}

	/** Makes cache (a parsed tree) the shared instance and stores it. */
	public static synchronized void setInstance(GroupDataCache cache)
	{
		_SingleInstance = cache;
		cache.save();
	}

	public synchronized Bookmark getBookmarkById(String id)
	{
		return bookmarks.get(id);
	}

	public synchronized Feed getFeedById(String id)
	{
		return feeds.get(id);
	}

	public synchronized void addBookmark(Bookmark bookmark)
	{
		bookmarks.put(bookmark.Id, bookmark);
	}

	public synchronized void addFeed(Feed feed)
	{
		feeds.put(feed.Id, feed);
	}

	/** The child bookmarks of id, in content order; empty if id is unknown. */
	public ArrayList<Bookmark> getChildBookmarks(String id)
	{
		Bookmark bookmark = getBookmarkById(id);
		if(bookmark == null)
			return new ArrayList<Bookmark>();
		return bookmark.getChildBookmarks();
	}

	/** True once the root holds a bookmark tree. */
	public boolean isAvailable()
	{
		// The root exists only after a load or a parsed answer. A root whose content string is
		// empty counts as not available.
		Bookmark root = getBookmarkById("G000");
		return root != null && root.getContent().length() > 0;
	}

	/** The user's feeds folder: the bookmark flagged Feed, or null while there is none. */
	public synchronized Bookmark getMyFeedsBookmark()
	{
		// Iterates in HashMap order, so if more than one bookmark has the Feed flag, which one is
		// returned is not fixed.
		for(Bookmark bookmark : bookmarks.values())
		{
			if(bookmark.isFeed())
				return bookmark;
		}
		return null;
	}

	/**
	 * The bookmark of the search feed F100, made with its feed if missing, and reset to hold just
	 * that feed under the search label.
	 */
	public synchronized Bookmark getSearchBookmark()
	{
		Feed feed = feeds.get(SEARCH_FEED);
		// The feed's BookmarkId leads to its bookmark. If the feed is missing or its BookmarkId
		// matches no bookmark, a new GSEARCH bookmark is made under the root.
		Bookmark bookmark = (feed != null) ? bookmarks.get(feed.BookmarkId) : null;
		if(bookmark == null)
		{
			bookmark = new Bookmark();
			bookmark.Id = SEARCH_BOOKMARK;
			bookmark.setParentId("G000");
			bookmark.setAttribute("[Search]");
			bookmarks.put(bookmark.Id, bookmark);
		}
		if(feed == null)
		{
			feed = new Feed();
			feed.Id = SEARCH_FEED;
			feed.setAttribute(bookmark.getAttribute());
			feeds.put(feed.Id, feed);
		}
		feed.BookmarkId = bookmark.Id;
		Context ctx = Configuration.getApplicationContext();
		bookmark.Label = (ctx != null) ? ctx.getString(R.string.search) : "Search";
		feed.Label = bookmark.Label;
		// Clearing and then adding keeps the bookmark at exactly one element, however often this
		// method is called.
		bookmark.clearElements();
		bookmark.addElement(SEARCH_FEED);
		return bookmark;
	}

	/** Forgets the feed tokens, so the next request gets the feeds in full. */
	public synchronized void clearTokens()
	{
		for(Feed feed : feeds.values())
			feed.setToken("");
	}

	public synchronized void clearBookmarks()
	{
		bookmarks.clear();
		feeds.clear();
		// Saved at once, so the file is emptied too and a restart doesn't bring the tree back.
		save();
	}

	private synchronized void load()
	{
		Context ctx = Configuration.getApplicationContext();
		// Without a context or a file, the cache simply stays empty.
		if(ctx == null || !ctx.getFileStreamPath(FILENAME).exists())
			return;
		try {
			DataInputStream reader = new DataInputStream(new BufferedInputStream(ctx.openFileInput(FILENAME)));
			try {
				int version = reader.readInt();
				int count = reader.readInt();
				for(int i=0; i<count; i++)
				{
					Bookmark bookmark = new Bookmark();
					bookmark.Deserialize(reader, version);
					bookmarks.put(bookmark.Id, bookmark);
				}
				count = reader.readInt();
				for(int i=0; i<count; i++)
				{
					Feed feed = new Feed();
					feed.Deserialize(reader, version);
					feeds.put(feed.Id, feed);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A short or unreadable file leaves nothing half-read: both maps are emptied, and the
			// app starts as if no file existed.
			Diagnostics.w(TAG, e);
			bookmarks.clear();
			feeds.clear();
		}
	}

	public synchronized void save()
	{
		Context ctx = Configuration.getApplicationContext();
		if(ctx == null)
			return;
		try {
			// MODE_PRIVATE replaces the file's contents, so each save rewrites the whole file.
			DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE)));
			try {
				writer.writeInt(VERSION);
				writer.writeInt(bookmarks.size());
				for(Bookmark bookmark : bookmarks.values())
					bookmark.Serialize(writer);
				writer.writeInt(feeds.size());
				for(Feed feed : feeds.values())
					feed.Serialize(writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Diagnostics.w(TAG, e);
		}
	}
}
