/*
 * Keeps one bookmark's items in memory, decides when they must be fetched again, and persists them
 * to a private file. A fetch marks itself pending, adds items with AddItem, purges and sorts them,
 * and then calls setLastUpdatedNow, which saves the file. LoadBookmarkItem reads that file back
 * and merges it with whatever is already in memory. The item-list methods are synchronized on this
 * object, so one thread can change the list while another copies it with getItems. The file holds
 * a header (version, label, attributes, update time, sort mode), then a count and the serialized
 * items.
 */
package com.calvetro.mpp.data;

import android.content.Context;

import com.calvetro.mpp.debug.Diagnostics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The items of one bookmark (Id is the bookmark id). The items are kept in a file of the app's
 * files dir, written when an update completes (setLastUpdatedNow) and read by LoadBookmarkItem.
 * The TTL is in minutes.
 */
public class BookmarkItem extends Group {
	private static final String TAG = "BookmarkItem";
	private static final int VERSION = 1;
	// A fetch marked pending blocks another one for this long.
	private static final long PENDING_TIMEOUT = 60000;

	private ArrayList<BaseItem> items = new ArrayList<BaseItem>();
	private int ttl = 0;
	private long lastUpdated = 0;
	private long pendingSince = 0;
	private boolean dirty = false;
	private boolean sortByPosition = false;
	private boolean loaded = false;

	public BookmarkItem(String bookmarkId)
	{
		this.Id = bookmarkId;
	}

	@Override
	public String toString() {
		return Label + " (" + Id + ")";
	}

	public static File getFile(String bookmarkId)
	{
		Context ctx = Configuration.getApplicationContext();
		// Without an application context there is no file, and both loading and saving do nothing.
		return (ctx != null) ? ctx.getFileStreamPath("items_" + bookmarkId) : null;
	}

	public int getTTL() { return this.ttl; }
	public void setTTL(int minutes) { this.ttl = minutes; }
	public long getLastUpdated() { return this.lastUpdated; }
	public void setSortByPosition() { this.sortByPosition = true; }

	/** Marks the items as needing a refresh. */
	public void SetDirty()
	{
		this.dirty = true;
	}

	/** Marks a fetch as started, so isStale is false while it runs. */
	public void setLastUpdatedPending()
	{
		this.pendingSince = System.currentTimeMillis();
	}

	/** An update completed: the time is kept and the items are written. */
	public void setLastUpdatedNow()
	{
		this.lastUpdated = System.currentTimeMillis();
		// Clearing the pending time and the dirty flag here is what lets isStale report the items
		// as fresh until the TTL runs out.
		this.pendingSince = 0;
		this.dirty = false;
		save();
	}

	public boolean isStale()
	{
		long now = System.currentTimeMillis();
		// A fetch marked pending less than PENDING_TIMEOUT (60000 ms) ago counts as fresh even if
		// dirty. Once that time has passed, isStale can return true again and another fetch may
		// start.
		if(pendingSince > 0 && now - pendingSince < PENDING_TIMEOUT)
			return false;
		// ttl is in minutes; for example, ttl 15 gives 900000 ms, so items last updated 16 minutes
		// ago are stale. A ttl of 0 makes every check stale, and so does a bookmark never updated
		// (lastUpdated 0). The 60000L literal keeps the multiplication in long arithmetic.
		return dirty || lastUpdated == 0 || now - lastUpdated >= ttl * 60000L;
	}

	/**
	 * True when the bookmark's feeds are all exact (their channel lists complete items).
	 */
	public boolean isExact()
	{
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(this.Id);
		if(bookmark == null)
			return false;
		// This stays false until at least one listed feed is found. Ids that match no known feed
		// are skipped, so a bookmark whose ids match none is not exact.
		boolean exact = false;
		for(String id : bookmark.getContent().split(","))
		{
			Feed feed = GroupDataCache.getInstance().getFeedById(id);
			if(feed != null)
			{
				if(!feed.isExact())
					return false;
				exact = true;
			}
		}
		return exact;
	}

	/** A copy of the items, safe to walk while the parser adds more. */
	public synchronized ArrayList<BaseItem> getItems()
	{
		return new ArrayList<BaseItem>(items);
	}

	public synchronized int getItemsCount()
	{
		return items.size();
	}

	public synchronized BaseItem getItemById(String id)
	{
		for(BaseItem item : items)
		{
			if(item.getId().equals(id))
				return item;
		}
		return null;
	}

	/**
	 * Clearing also counts as loaded, so a later LoadBookmarkItem does not bring the old items
	 * back.
	 */
	public synchronized void clear()
	{
		items.clear();
		loaded = true;
	}

	/**
	 * An item with the same id, or the same title hash, is replaced and keeps its read state.
	 */
	public synchronized void AddItem(BaseItem item)
	{
		Iterator<BaseItem> itr = items.iterator();
		while(itr.hasNext())
		{
			BaseItem old = itr.next();
			// Title ids are compared only when the new item has one, so items without a title id
			// never match by title. Every match is removed, not just the first, and the new item
			// is read if any replaced copy was read.
			if(old.getId().equals(item.getId()) ||
				(item.getTitleId().length() > 0 && old.getTitleId().equals(item.getTitleId())))
			{
				item.read = item.read || old.read;
				itr.remove();
			}
		}
		// The new item goes to the end of the list, and Sort restores the order.
		items.add(item);
	}

	public synchronized void RemoveItem(String id)
	{
		Iterator<BaseItem> itr = items.iterator();
		while(itr.hasNext())
		{
			if(itr.next().getId().equals(id))
				itr.remove();
		}
	}

	/**
	 * By position, or newest first. Then the list is cut to max_items_per_folder unless the
	 * bookmark has no limit.
	 */
	public synchronized void Sort()
	{
		Collections.sort(items, new Comparator<BaseItem>() {
			public int compare(BaseItem a, BaseItem b) {
				// Ascending position: positions 3, 1, 2 become 1, 2, 3.
				if(sortByPosition)
					return a.getPosition() - b.getPosition();
				long ta = a.getTimestampLong(), tb = b.getTimestampLong();
				// Descending timestamp: 100, 300, 200 becomes 300, 200, 100. Equal times keep
				// their order, because Collections.sort is stable.
				return (ta > tb) ? -1 : ((ta < tb) ? 1 : 0);
			}
		});
		int max = Configuration.max_items_per_folder();
		if(max > 0 && !noLimit())
		{
			// Trimming from the end drops the oldest items, or the highest positions; for example,
			// max 50 with 60 items removes the last 10.
			while(items.size() > max)
				items.remove(items.size() - 1);
		}
	}

	/** Drops the items whose feed is not among the comma-separated ids. */
	public synchronized void purgeInvalidFeeds(String content)
	{
		// Ids are compared as they stand, without trimming, so the content "a, b" keeps feed "a"
		// and feed " b" but not feed "b".
		List<String> ids = Arrays.asList(content.split(","));
		Iterator<BaseItem> itr = items.iterator();
		while(itr.hasNext())
		{
			if(!ids.contains(itr.next().getFeedId()))
				itr.remove();
		}
	}

	/** Drops the items of feedId whose id is not among the comma-separated article ids. */
	public synchronized void purgeInvalidArticles(String feedId, String articles)
	{
		HashSet<String> ids = new HashSet<String>();
		for(String id : articles.split(","))
			ids.add(id.trim());
		Iterator<BaseItem> itr = items.iterator();
		while(itr.hasNext())
		{
			BaseItem item = itr.next();
			if(item.getFeedId().equals(feedId) && !ids.contains(item.getId()))
				itr.remove();
		}
	}

	/**
	 * Reads the stored items once (or again with bForce). Items already in memory are kept and
	 * replace stored ones with the same id.
	 */
	public synchronized void LoadBookmarkItem(boolean bForce)
	{
		// loaded is set before the file checks, so a missing file is not looked for again until a
		// forced load.
		if(loaded && !bForce)
			return;
		loaded = true;
		File file = getFile(this.Id);
		if(file == null || !file.exists())
			return;
		// The items already in memory are set aside and re-added after the stored ones through
		// AddItem. They therefore replace stored items with the same id or title id, and the read
		// state of either copy is kept.
		ArrayList<BaseItem> current = items;
		items = new ArrayList<BaseItem>();
		try {
			DataInputStream reader = new DataInputStream(new BufferedInputStream(Configuration.getApplicationContext().openFileInput(file.getName())));
			try {
				int version = reader.readInt();
				// Values set since this object was made win over the stored ones.
				String label = reader.readUTF();
				String attributes = reader.readUTF();
				long updated = reader.readLong();
				boolean byPosition = reader.readBoolean();
				if(this.Label.length() == 0)
					this.Label = label;
				if(this.attrs.length() == 0)
					this.setAttribute(attributes);
				this.lastUpdated = Math.max(this.lastUpdated, updated);
				this.sortByPosition |= byPosition;
				int count = reader.readInt();
				for(int i=0; i<count; i++)
				{
					// Stored items are always rebuilt as RssItem, whatever subclass they were
					// written from.
					RssItem item = new RssItem();
					// The version read from the file is passed to each item, so its reader follows
					// the format that was written.
					item.Deserialize(reader, version);
					items.add(item);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// On a read error the items already read are kept, and the in-memory items are still
			// merged below.
			Diagnostics.w(TAG, e);
		}
		for(BaseItem item : current)
			AddItem(item);
	}

	private synchronized void save()
	{
		File file = getFile(this.Id);
		if(file == null)
			return;
		try {
			DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(Configuration.getApplicationContext().openFileOutput(file.getName(), Context.MODE_PRIVATE)));
			try {
				writer.writeInt(VERSION);
				writer.writeUTF(this.Label);
				writer.writeUTF(this.attrs);
				writer.writeLong(this.lastUpdated);
				writer.writeBoolean(this.sortByPosition);
				// This layout must mirror the reads in LoadBookmarkItem field for field.
				writer.writeInt(items.size());
				for(BaseItem item : items)
					item.Serialize(writer);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Diagnostics.w(TAG, e);
		}
	}
}
