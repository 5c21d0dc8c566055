package com.calvetro.mpp.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The BookmarkItems of all bookmarks, by bookmark id.
 */
public class ItemsDataCache {

	private static ItemsDataCache _SingleInstance = null;

	private HashMap<String, BookmarkItem> bookmarkItems = new HashMap<String, BookmarkItem>();

	private ItemsDataCache() {}

	public static synchronized ItemsDataCache getInstance()
	{
		if(_SingleInstance == null)
			_SingleInstance = new ItemsDataCache();
		return _SingleInstance;
	}

	/**
	 * A bookmark not in memory whose items were stored before is read back; otherwise null.
	 */
	public synchronized BookmarkItem getBookmarkItemById(String id)
	{
		BookmarkItem bItem = bookmarkItems.get(id);
		if(bItem == null && id != null)
		{
			File file = BookmarkItem.getFile(id);
			if(file != null && file.exists())
			{
				bItem = new BookmarkItem(id);
				bItem.LoadBookmarkItem(false);
				bookmarkItems.put(id, bItem);
			}
		}
		return bItem;
	}

	public synchronized void AddBookmarkItem(BookmarkItem bItem)
	{
		bookmarkItems.put(bItem.Id, bItem);
	}

	public synchronized List<BookmarkItem> getAllBookmarkItems()
	{
		return new ArrayList<BookmarkItem>(bookmarkItems.values());
	}
}
