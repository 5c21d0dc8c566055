/*
 * Base page of the item viewers. initialize stores the folder id and looks the item up in
 * ItemsDataCache through findStory, leaving mStory null when the folder or the item is not cached.
 * Subclasses show mStory and override the button-bar hooks; getStory hands the item to the viewer.
 * The handler belongs to the thread that built the view, so its posts run there.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.ItemsDataCache;

/**
 * A page of the item viewers showing one item (story or photo) of a folder. initialize loads the
 * item; subclasses show it.
 */
public class ItemView extends LinearLayout {
	protected BaseItem mStory = null;
	/** The folder's (bookmark's) id. */
	protected String mBookmark = "";
	protected boolean mViewInitialized = false;
	/** Created with the view, so it posts to the UI thread. */
	protected Handler mHandler = new Handler();

	public ItemView(Context context) {
		super(context);
	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The layout of this page's buttons in the viewer's button bar; -1 for none.
	 */
	public int getButtonBarContentId() {
		return -1;
	}

	/**
	 * Does nothing here, matching the -1 from getButtonBarContentId.
	 */
	public void updateButtonBarButtons(View actionBar) {
	}

	/**
	 * Loads the item storyID of bookmark bookmarkId from the cache into mStory (null if it is not
	 * there). selNdx is its position among the totalcount items paged through.
	 */
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		// Only the ids are used here; selNdx and totalcount are for pages that override this
		// method.
		mBookmark = bookmarkId;
		mStory = findStory(bookmarkId, storyID);
	}

	public BaseItem getStory() {
		return mStory;
	}

	/**
	 * The item storyID of bookmark bookmarkId in the cache, or null.
	 */
	public static BaseItem findStory(String bookmarkId, String storyID) {
		// Two-step lookup: the folder by id, then the item by id within it. A missing folder gives
		// null without calling getItemById.
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		return (bItem != null) ? bItem.getItemById(storyID) : null;
	}
}
