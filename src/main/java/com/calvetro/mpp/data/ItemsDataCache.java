package com.calvetro.mpp.data;

import android.os.Handler;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;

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
	private BoardingCallTask bcTask = null;

	/** Adds the listener and tells it the state: running (0 then 5) or not (6). */
	public synchronized void requestBoardingCall(Handler handler)
	{
		if(!bcListeners.contains(handler))
			bcListeners.add(handler);
		if(bcTask != null)
		{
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
		bcTask = null;
		notifyBoardingCall(6);
	}

	private void notifyBoardingCall(int what)
	{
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
		if(task != bcTask)
			return false;
		bcState.bItem = bItem;
		bcState.cur_progress = cur;
		bcState.max_progress = max;
		if(what == 3 || what == 4 || what == 7)
			bcTask = null;
		notifyBoardingCall(what);
		return true;
	}

	/** The folders under id that hold feeds, in tree order. */
	private static void addFolders(String id, ArrayList<Bookmark> folders)
	{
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
					bItem = new BookmarkItem(folder.Id);
					AddBookmarkItem(bItem);
				}
				if(bItem.Label.length() == 0)
					bItem.Label = folder.Label;
				if(!boardingCallStep(this, bItem, i, max, 1))
					return;
				new MppRSS(this, folder.Id, false).run();
				// No answer from the server at all: the network is gone.
				if(completionCode == 0)
				{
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
}
