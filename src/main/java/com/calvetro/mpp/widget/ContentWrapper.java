/*
 * A mutable row model for the browse screen, built either from an id looked up in the bookmark and
 * feed caches or directly as a custom action row. Type and LayoutId decide which row layout is
 * inflated, and Level carries the nesting depth given by the caller.
 */
package com.calvetro.mpp.widget;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Feed;
import com.calvetro.mpp.data.GroupDataCache;
import com.quamelix.NWFDailyNews.R;

public class ContentWrapper {
	
	public enum ItemType {Group, Feed, Custom, Leaf};
	
	public ItemType Type;
	public int LayoutId;
	public String Label;
	public String Id;
	public String Link;
	public String Attrs;
	public int Level = 0;
	public int IconRes = 0;
	public boolean Expanded = false;
	public boolean IsFavorite = false;
	public boolean IsRequestedAdd = false;
	public boolean IsRequestedDelete = false;
	public boolean IsFeed = false;

	
	/**
	 * The bookmark is looked up in the given cache, then in the global one, and the feed lookup
	 * runs only when neither has it. If neither a bookmark nor a feed matches, Type stays null and
	 * every string field stays null.
	 */
	public ContentWrapper(GroupDataCache feedCache, String id, int level) {
		boolean foundIt = false;
		Bookmark book = feedCache.getBookmarkById(id);
		if (book == null)
			book = GroupDataCache.getInstance().getBookmarkById(id);
		if (book != null) {
			foundIt = true;
			Feed feed = feedCache.getFeedById(book.getContent());
			// A bookmark pointing at a known feed is shown as that feed when it is not itself a
			// feed and the browse-single-feed flag is set. The label comes from the bookmark, but
			// Id, Link and Attrs come from the feed.
			if (feed != null && !book.isFeed() && Configuration.getBrowseSingleFeedFlag()) {
				Type = ItemType.Feed;
				LayoutId = R.layout.browse_category;
				IsFavorite = feed.Subscribed;
				IsFeed = book.isFeed();
				Label = book.Label;
				Link = feed.Link;
				Id = feed.Id;
				Level = level;
				Attrs = feed.getAttribute();
			} else if (book.isCatLeaf()) {
				Type = ItemType.Leaf;
				LayoutId = R.layout.browse_category;
				IsFavorite = book.Subscribed;
				IsFeed = book.isFeed();
				Id = book.Id;
				Label = book.Label;
				Level = level;
				Attrs = book.getAttribute();
			}
			else {
				Type = ItemType.Group;
				LayoutId = R.layout.browse_group;
				IsFavorite = book.Subscribed;
				IsFeed = book.isFeed();
				Id = book.Id;
				Label = book.Label;
				Level = level;
				Attrs = book.getAttribute();
			}
		}
		
		if (!foundIt) {
			Feed feed = feedCache.getFeedById(id);
			if (feed == null)
				feed = GroupDataCache.getInstance().getFeedById(id);
			if (feed != null) {
				Type = ItemType.Feed;
				LayoutId = R.layout.browse_category;
				// A bare feed counts as a favorite when it is subscribed or is itself a feed.
				IsFavorite = feed.Subscribed || feed.isFeed();
				IsFeed = feed.isFeed();
				Label = feed.Label;
				Link = feed.Link;
				Id = feed.Id;
				Level = level;
				Attrs = feed.getAttribute();
			}			
		}
	}
	
	/**
	 * Custom rows use the action layout with the given icon, and set Link and Attrs to empty
	 * strings rather than null.
	 */
	public ContentWrapper(String id, String p_Label, int iconId, int level) {
		Type = ItemType.Custom;
		LayoutId = R.layout.action_item;
		IconRes = iconId;
		Label = p_Label;
		Id = id;
		Level = level;
		Link = "";
		Attrs = "";
	}
}
