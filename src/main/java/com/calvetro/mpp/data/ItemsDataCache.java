/*
 * Holds every BookmarkItem in one map keyed by id and loads stored items lazily on first request.
 * It also runs two kinds of background work over them, on threads of their own. The boarding call
 * walks the bookmark tree from G000, fetches each folder through MppRSS, then requests every image
 * so it downloads. The search scans all cached items for the query words and gathers the hits in a
 * pseudo-bookmark. Both report through Handlers, and both are ended by replacing a token (bcTask
 * or searchContext) that the worker checks under the lock before each message.
 */
package com.calvetro.mpp.data;

import android.os.Handler;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The BookmarkItems of all bookmarks, by bookmark id.
 */
public class ItemsDataCache {

	private static ItemsDataCache _SingleInstance = null;

	/**
	 * A plain HashMap guarded by the instance lock. The worker threads reach it only through
	 * synchronized methods.
	 */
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
		// A null id returns null without touching storage. An id with no stored file stays a miss
		// and is not cached, so storage is checked again on the next request.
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

	/** Adds item to the saved stories (bookmark GSAVED, made when missing), newest first, and stores them. */
	public synchronized void saveItem(BaseItem item)
	{
		BookmarkItem saved = getBookmarkItemById("GSAVED");
		if(saved == null)
		{
			saved = new BookmarkItem("GSAVED");
			bookmarkItems.put(saved.Id, saved);
		}
		saved.AddItem(item);
		saved.Sort();
		saved.setLastUpdatedNow();
	}

	/** Drops item from the saved stories and stores them. */
	public synchronized void removeSavedItem(BaseItem item)
	{
		BookmarkItem saved = getBookmarkItemById("GSAVED");
		if(saved != null)
		{
			saved.RemoveItem(item.getId());
			saved.setLastUpdatedNow();
		}
	}

	/*	------------------------------------------------
	 * 		Boarding call ("ready offline"): the items and images of every folder are fetched
	 * 		on a worker thread. Its listeners get messages whose obj is a BoardingCallState:
	 * 		0 start (folder count), 1 folder being fetched, 2 folders done, 3 complete,
	 * 		4 complete with no folder to fetch, 5 running, 6 stopped, 7 no network.
	 *	------------------------------------------------
	 */

	/** The folder being fetched and the number of folders done, of max_progress. */
	public static class BoardingCallState {
		public BookmarkItem bItem = null;
		public int cur_progress = 0;
		public int max_progress = 0;
	}

	private final ArrayList<Handler> bcListeners = new ArrayList<Handler>();
	private final BoardingCallState bcState = new BoardingCallState();
	/**
	 * The token of the running boarding call, null when idle. stopBoardingCall and the final
	 * messages set it to null, after which the worker's next boardingCallStep fails.
	 */
	private BoardingCallTask bcTask = null;

	/** Adds the listener and tells it the state: running (0 then 5) or not (6). */
	public synchronized void requestBoardingCall(Handler handler)
	{
		if(!bcListeners.contains(handler))
			bcListeners.add(handler);
		if(bcTask != null)
		{
			// A late listener first gets 0 with the current counts and then 5, so it can show the
			// progress already made.
			sendBoardingCall(handler, 0);
			sendBoardingCall(handler, 5);
		}
		else
			sendBoardingCall(handler, 6);
	}

	public synchronized void removeBoardingCallListener(Handler handler)
	{
		bcListeners.remove(handler);
	}

	/** Adds the listener and starts the boarding call unless it runs; without network the listeners get 7. */
	public synchronized void startBoardingCall(Handler handler)
	{
		if(!bcListeners.contains(handler))
			bcListeners.add(handler);
		if(bcTask != null)
			return;
		// Checked before a task is made, so starting while offline leaves bcTask null and the
		// boarding call idle.
		if(!Utils.isNetworkConnected(Configuration.getApplicationContext()))
		{
			notifyBoardingCall(7);
			return;
		}
		bcTask = new BoardingCallTask();
		notifyBoardingCall(5);
		new Thread(bcTask).start();
	}

	/** The worker ends after the folder it is fetching; the listeners get 6. */
	public synchronized void stopBoardingCall(Handler handler)
	{
		// The worker thread is not interrupted. A start right after this runs a new task beside
		// the old one until the old task's next step returns false.
		bcTask = null;
		notifyBoardingCall(6);
	}

	private void notifyBoardingCall(int what)
	{
		// Only synchronized callers use this, so bcListeners and bcState cannot change during the
		// loop.
		for(Handler handler : bcListeners)
			sendBoardingCall(handler, what);
	}

	/** Each message gets its own copy of the state, as the worker goes on changing it. */
	private void sendBoardingCall(Handler handler, int what)
	{
		BoardingCallState state = new BoardingCallState();
		state.bItem = bcState.bItem;
		state.cur_progress = bcState.cur_progress;
		state.max_progress = bcState.max_progress;
		handler.obtainMessage(what, state).sendToTarget();
	}

	/**
	 * Sets the state and tells the listeners, if task is still the running boarding call; a
	 * message that ends it (3, 4, 7) also stops it. False once task was stopped.
	 */
	private synchronized boolean boardingCallStep(BoardingCallTask task, BookmarkItem bItem, int cur, int max, int what)
	{
		// Comparing with the current token silences a stopped or replaced task: its later steps
		// send nothing, and it returns.
		if(task != bcTask)
			return false;
		bcState.bItem = bItem;
		bcState.cur_progress = cur;
		bcState.max_progress = max;
		// The final codes clear the token before the listeners are told, so a listener reacting to
		// them can start a new boarding call at once.
		if(what == 3 || what == 4 || what == 7)
			bcTask = null;
		notifyBoardingCall(what);
		return true;
	}

	/** The folders under id that hold feeds, in tree order. */
	private static void addFolders(String id, ArrayList<Bookmark> folders)
	{
		// Depth first, so a folder comes before its descendants, and a folder without feeds still
		// has its subtree walked. For example, G000 → A (2 feeds) → B (0) → C (1) gives [A, C].
		for(Bookmark bookmark : GroupDataCache.getInstance().getChildBookmarks(id))
		{
			if(bookmark.getFeedCount() > 0)
				folders.add(bookmark);
			addFolders(bookmark.Id, folders);
		}
	}

	private class BoardingCallTask implements Runnable, ISupportProgress
	{
		private int completionCode = 0;

		public void run()
		{
			ArrayList<Bookmark> folders = new ArrayList<Bookmark>();
			addFolders("G000", folders);
			int max = folders.size();
			if(max == 0)
			{
				boardingCallStep(this, null, 0, 0, 4);
				return;
			}
			if(!boardingCallStep(this, null, 0, max, 0))
				return;
			for(int i = 0; i < max; i++)
			{
				Bookmark folder = folders.get(i);
				BookmarkItem bItem = getBookmarkItemById(folder.Id);
				if(bItem == null)
				{
					// Created and cached before the fetch, so the progress messages and the image
					// loop have an object even for a folder never loaded before.
					bItem = new BookmarkItem(folder.Id);
					AddBookmarkItem(bItem);
				}
				// Lets listeners show the folder's label while the item list has none of its own
				// yet.
				if(bItem.Label.length() == 0)
					bItem.Label = folder.Label;
				if(!boardingCallStep(this, bItem, i, max, 1))
					return;
				// run() is called directly on this worker thread, not on a new one, before
				// completionCode is read.
				new MppRSS(this, folder.Id, false).run();
				// No answer from the server, or none that holds the folder's items.
				if(completionCode != 200)
				{
					// 7 both reports the failure and clears the token, so one failed folder ends
					// the whole boarding call with i folders done.
					boardingCallStep(this, bItem, i, max, 7);
					return;
				}
				// The images download on Enclosure's own threads and stay in its cache.
				for(BaseItem item : bItem.getItems())
				{
					if(item.getThumbnail() != null)
						item.getThumbnail().getBitmap();
					for(Enclosure image : item.getImages())
						image.getBitmap();
				}
				// i + 1 counts this folder as done. For example, with 4 folders, finishing the
				// third sends 2 with cur 3 of 4.
				if(!boardingCallStep(this, bItem, i + 1, max, 2))
					return;
			}
			boardingCallStep(this, null, max, max, 3);
		}

		public void onStartProgress(MppServerBase ps) {}

		public void onFinishedProgress(MppServerBase ps, int code)
		{
			completionCode = code;
		}

		public void onCommandCompleted(ISupportSupercall sc) {}

		public void onCommandError(ISupportSupercall sc) {}

		public void onAccountError(MppServerBase ps) {}
	}

	/*	------------------------------------------------
	 * 		Search of the cached items on a worker thread. The listener gets 0 (start), 1 with
	 * 		each SearchResult and 3 with the SearchContext. One search runs at a time: a new
	 * 		search, or removing the listener, ends the one before, which posts nothing more.
	 *	------------------------------------------------
	 */

	/** A match: the word as the text has it, at offset. */
	public static class SearchOffset {
		public String word;
		public int offset;
	}

	/**
	 * An item whose title (mResultType 0) or else story text (1) holds every word of the query;
	 * mOffsets are the matches in that text, ascending and apart.
	 */
	public static class SearchResult {
		public BaseItem mStory;
		public int mResultType = 0;
		public List<SearchOffset> mOffsets;
	}

	public static class SearchContext {
		public String mQuery;
		public List<SearchResult> mResults = new ArrayList<SearchResult>();
	}

	/**
	 * One pseudo-bookmark reused by every search. Each request empties it and registers it again
	 * under its id.
	 */
	private final BookmarkItem searchItems = new BookmarkItem("GLOCALSEARCH");
	private Handler searchListener = null;
	private SearchContext searchContext = null;

	/** The pseudo-bookmark that holds the found items, so that the story screen finds them. */
	public BookmarkItem getBookmarkForSearch()
	{
		return searchItems;
	}

	public synchronized void requestSearch(Handler handler, String query)
	{
		final SearchContext context = new SearchContext();
		context.mQuery = query;
		// Replacing the context is what ends an earlier search: that search's next searchStep
		// fails.
		searchContext = context;
		searchListener = handler;
		searchItems.clear();
		bookmarkItems.put(searchItems.Id, searchItems);
		new Thread(new Runnable() {
			public void run() {
				search(context);
			}
		}).start();
	}

	public synchronized void removeSearchListener(Handler handler)
	{
		if(handler == searchListener)
		{
			searchListener = null;
			searchContext = null;
		}
	}

	/** Tells the listener, if context is still the running search; false once it was ended. */
	private synchronized boolean searchStep(SearchContext context, int what, Object obj)
	{
		if(context != searchContext)
			return false;
		// searchListener is never null here, because it is set together with searchContext and
		// cleared together with it.
		searchListener.obtainMessage(what, obj).sendToTarget();
		return true;
	}

	/** Each cached item once (the results' own bookmark left out), in the order of the cache. */
	private void search(SearchContext context)
	{
		if(!searchStep(context, 0, null))
			return;
		// Trims, then splits on runs of whitespace. For example, "  red  car " gives [red, car].
		// An all-blank query gives one empty word, which findWords rejects, so nothing matches.
		String[] words = context.mQuery.trim().split("\\s+");
		HashSet<String> seen = new HashSet<String>();
		for(BookmarkItem bItem : getAllBookmarkItems())
		{
			if(bItem == searchItems)
				continue;
			for(BaseItem item : bItem.getItems())
			{
				// Keyed by item id, so a story that sits in several bookmarks is tested and
				// reported once, from the first bookmark in map order.
				if(!seen.add(item.getId()))
					continue;
				SearchResult result = new SearchResult();
				result.mStory = item;
				result.mOffsets = findWords(item.getTitle(), words);
				// The story text is searched only when the title lacks some word. A title hit
				// never looks at the text.
				if(result.mOffsets == null)
				{
					result.mResultType = 1;
					result.mOffsets = findWords(item.getStoryText(), words);
				}
				if(result.mOffsets == null)
					continue;
				context.mResults.add(result);
				// Added before the message is sent, so a reported story is already in the
				// pseudo-bookmark when the listener opens it.
				searchItems.AddItem(item);
				if(!searchStep(context, 1, result))
					return;
			}
		}
		searchStep(context, 3, context);
	}

	/**
	 * Every match of the words in text, ignoring case, ascending; a match that overlaps the one
	 * before is left out. Null unless each word is found.
	 */
	private static List<SearchOffset> findWords(String text, String[] words)
	{
		ArrayList<SearchOffset> offsets = new ArrayList<SearchOffset>();
		for(String word : words)
		{
			// quote makes each word literal, so "c++" matches the text c++ rather than acting as a
			// pattern.
			Matcher m = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
			if(word.length() == 0 || !m.find())
				return null;
			do {
				SearchOffset o = new SearchOffset();
				// group() keeps the text's own case. For example, the word "news" found in "News"
				// stores "News".
				o.word = m.group();
				o.offset = m.start();
				offsets.add(o);
			} while(m.find());
		}
		// Collections.sort is stable, so matches at the same offset keep the order of the query
		// words. Offsets are string indexes, so the subtraction can't overflow.
		Collections.sort(offsets, new Comparator<SearchOffset>() {
			public int compare(SearchOffset a, SearchOffset b) {
				return a.offset - b.offset;
			}
		});
		Iterator<SearchOffset> itr = offsets.iterator();
		int end = 0;
		while(itr.hasNext())
		{
			SearchOffset o = itr.next();
			// A match that starts before the end of the last kept one is dropped. For example, in
			// "newsroom" with [news, sroom], news@0 sets end to 4, and sroom@3 is removed.
			if(o.offset < end)
				itr.remove();
			else
				end = o.offset + o.word.length();
		}
		return offsets;
	}
}
