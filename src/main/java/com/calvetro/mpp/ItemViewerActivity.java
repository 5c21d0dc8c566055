/*
 * Shows one story of a folder at a time and steps through the folder's stories with the previous
 * and next buttons. onCreate builds mStoryIds from getItems and puts the requested story in front
 * when the folder lacks it. It then calls showStory, which every later step also goes through, so
 * mIndex, the story view and the pager bar always move together. onSaveInstanceState stores the
 * current id so that a recreated screen finds the story again in the rebuilt list. onResume
 * restarts the folder's top and bottom ads each time the screen comes forward.
 */
package com.calvetro.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.calvetro.mpp.controller.activity.Web;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.StoryView3;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;

/**
 * The story screen: the story STORY_ID of the folder BOOKMARKID, with previous and next through
 * the folder's items (in the order of the ITEMS_ORDER extra, comma-separated ids, when the list
 * sorts them its own way). Showing a story marks it read. When the screen is recreated it shows
 * the story it showed, unless the restoreState extra is false (the widget's).
 */
public class ItemViewerActivity extends BaseActivity {
	/**
	 * Item ids of the options menu; onOptionsItemSelected matches on them, so they must stay
	 * distinct.
	 */
	private static final int MENU_SHARE = 1;
	private static final int MENU_SAVE = 2;
	private static final int MENU_FULL_STORY = 3;
	/**
	 * Bundle key for the current story id, read back by onCreate when the screen is recreated.
	 */
	private static final String SAVED_STORY_ID = "viewer_story_id";

	private String mBookmarkId;
	/**
	 * Story ids in display order, filled once in onCreate; mIndex points into it.
	 */
	private final ArrayList<String> mStoryIds = new ArrayList<String>();
	/**
	 * The current position, set only by showStory.
	 */
	private int mIndex = 0;
	private StoryView3 mStoryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No setContentView is called here; the views looked up below come from this layout once
		// super.onCreate has run.
		setActivityLayoutId(R.layout.item_viewer);
		super.onCreate(savedInstanceState);
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		String storyId = getIntent().getStringExtra("STORY_ID");
		// savedInstanceState is null at first creation, so the intent's STORY_ID is used then.
		if (savedInstanceState != null && getIntent().getBooleanExtra("restoreState", true))
			storyId = savedInstanceState.getString(SAVED_STORY_ID);
		// getItems returns an empty list for an unknown folder, which leaves only the requested
		// story below.
		for (BaseItem item : getItems(getIntent()))
			mStoryIds.add(item.getId());
		// A story missing from the cache is fetched by the story view.
		if (!mStoryIds.contains(storyId))
			mStoryIds.add(0, storyId);
		mStoryView = (StoryView3) findViewById(R.id.story_view);
		findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// updatePager disables this button at index 0, so the index never drops below 0.
				showStory(mIndex - 1);
			}
		});
		findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// updatePager disables this button at the last index, so the index stays inside
				// the list.
				showStory(mIndex + 1);
			}
		});
		// indexOf always finds storyId here, because it was added above when it was absent; for
		// example, items a,b,c with storyId b open at index 1 with both buttons enabled, while
		// storyId x gives x,a,b,c at index 0.
		showStory(mStoryIds.indexOf(storyId));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up on every resume; when the folder is unknown, no ads are started.
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if (bookmark != null) {
			boolean close = Configuration.ads_show_close_button_detail();
			// The fourth argument numbers the slot: 0 for the top ad layout, 1 for the bottom one.
			startAd(mBookmarkId, R.id.ad_layout_top, R.id.ad_close_top, 0, bookmark.ads_show_detail_top_fixed(), close);
			startAd(mBookmarkId, R.id.ad_layout_bottom, R.id.ad_close_bottom, 1, bookmark.ads_show_detail_bottom_fixed(), close);
		}
	}

	/**
	 * The story view resolves the id itself; getStory is null when it has no story for the id, and
	 * then nothing is marked read.
	 */
	private void showStory(int index) {
		mIndex = index;
		mStoryView.showStory(mBookmarkId, mStoryIds.get(index), index, mStoryIds.size());
		BaseItem story = mStoryView.getStory();
		if (story != null)
			story.setStoryRead(true);
		// Runs after the view update so the buttons match the new index; for example, index 2 of 3
		// disables next.
		updatePager(this, index, mStoryIds.size());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as an id rather than an index because onCreate rebuilds the list from the cache,
		// where positions may shift.
		outState.putString(SAVED_STORY_ID, mStoryIds.get(mIndex));
		mStoryView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Uses the same restoreState test as onCreate, so a screen opened with false does not
		// restore the story view's old state either.
		if (getIntent().getBooleanExtra("restoreState", true))
			mStoryView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SHARE, 0, R.string.menu_share_story);
		menu.add(0, MENU_SAVE, 0, R.string.menu_save_story);
		if (Configuration.isFullStorySupported())
			menu.add(0, MENU_FULL_STORY, 0, R.string.story_menu_full);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When no story is shown, every item falls through to the base class.
		BaseItem story = mStoryView.getStory();
		if (story != null) {
			switch (item.getItemId()) {
				case MENU_SHARE:
					Utils.ShareStory(this, story);
					return true;
				case MENU_SAVE:
					ItemsDataCache.getInstance().saveItem(story);
					return true;
				case MENU_FULL_STORY:
					// The story's page, fetched through the server (MppContent).
					Intent intent = new Intent(this, GenericActivity.class);
					// GenericActivity builds its controller from this class name.
					intent.putExtra("ACTIVITYCONTROLLER", Web.class.getName());
					intent.putExtra("LAYOUT_ID", R.layout.webview_dialog);
					intent.putExtra(Web.CONTENTURL, story.getItemLink());
					intent.putExtra(Web.TITLE, story.getTitle());
					intent.putExtra("USENAVBAR", true);
					startActivity(intent);
					return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The items of the intent's folder BOOKMARKID, in its ITEMS_ORDER if given (else the folder's).
	 */
	static ArrayList<BaseItem> getItems(Intent intent) {
		// Always returns a non-null list.
		ArrayList<BaseItem> items = new ArrayList<BaseItem>();
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(intent.getStringExtra("BOOKMARKID"));
		String order = intent.getStringExtra("ITEMS_ORDER");
		// An unknown folder yields a new, empty list.
		if (bItem == null)
			return items;
		// Without an order, the folder's own list is returned as it is, without being copied here.
		if (order == null)
			return bItem.getItems();
		// Ids not found in the folder are skipped and a repeated id appears twice; for example,
		// order "7,9,3" with 9 gone gives 7 then 3.
		for (String id : order.split(",")) {
			BaseItem item = bItem.getItemById(id);
			if (item != null)
				items.add(item);
		}
		return items;
	}

	/**
	 * The viewers' bar: previous and next enabled where there is one, the page indicator at index.
	 */
	static void updatePager(Activity activity, int index, int count) {
		activity.findViewById(R.id.prev_btn).setEnabled(index > 0);
		// With count 1, both buttons are disabled; with count 0 as well, since 0 < -1 is false.
		activity.findViewById(R.id.next_btn).setEnabled(index < count - 1);
		Utils.setProgressBar((LinearLayout) activity.findViewById(R.id.page_indicator), index, count, activity);
	}
}
