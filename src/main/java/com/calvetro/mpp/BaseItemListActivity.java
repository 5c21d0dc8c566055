package com.calvetro.mpp;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.calvetro.mpp.widget.ContentGridLayout;
import com.calvetro.mpp.widget.ContentLayoutAdapter;
import com.calvetro.mpp.widget.ContentLinearLayout;
import com.calvetro.mpp.widget.ContentListLayout;
import com.calvetro.mpp.widget.DrawerAdapter;
import com.calvetro.mpp.widget.IContentLayout;
import com.calvetro.mpp.widget.NavigatorAdapter;
import com.calvetro.mpp.widget.NavigatorLayout9;
import com.calvetro.mpp.widget.NavigatorLayoutBase;
import com.calvetro.mpp.widget.NavigatorWebLayout;
import com.quamelix.NWFDailyNews.R;

/**
 * Base of the screens that show a bookmark's folders and items: the navigator that the screen's
 * navigator number asks for, above the content layout, a ContentListLayout or, for a location
 * folder, a ContentLinearLayout that shows one item at a time, or for a folder of grid items a
 * ContentGridLayout; a navigator that shows folders
 * also lists them in the drawer. As ISupportProgress it hears the
 * server calls that the list starts (pull to refresh, a stale folder) and refreshes the list when
 * they end. The list, group and adapter positions that the content layouts report are kept across
 * a restart of the screen.
 */
public class BaseItemListActivity extends BaseActivity implements ISupportProgress {
	private static final String LIST_POSITION = "ListPosition";
	private static final String GROUP_POSITION = "GroupPosition";

	protected String mBookmarkId = "";
	protected IContentLayout mContentLayout = null;
	protected NavigatorLayoutBase mNavigator = null;
	// The navigator's folders over the left of the screen, opened by the title bar's home button;
	// null when the navigator shows none.
	private ListView mDrawer = null;
	private int mListPosition = -1;
	private int mGroupPosition = -1;
	private final Handler mHandler = new Handler();

	/**
	 * Sets the screen up for bookmarkId; subclasses call it from onCreate.
	 */
	protected void initialize(Bundle savedInstanceState, String bookmarkId, int navigator, boolean isSubNavigator) {
		mBookmarkId = bookmarkId;
		if (savedInstanceState != null) {
			mListPosition = savedInstanceState.getInt(LIST_POSITION, -1);
			mGroupPosition = savedInstanceState.getInt(GROUP_POSITION, -1);
		}
		setContentView(R.layout.item_list);

		mNavigator = createNavigator(navigator);
		((ViewGroup)findViewById(R.id.navigator_frame)).addView(mNavigator);
		mNavigator.onCreate(savedInstanceState, isSubNavigator, bookmarkId);
		NavigatorAdapter navAdapter = new NavigatorAdapter(mNavigator);
		if (navAdapter.getCount() > 0) {
			getLayoutInflater().inflate(R.layout.drawer, (ViewGroup)findViewById(android.R.id.content));
			mDrawer = (ListView)findViewById(R.id.drawer_list);
			mDrawer.setAdapter(new DrawerAdapter(this, navAdapter));
			mDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mDrawer.setVisibility(View.GONE);
					ContentUtils.viewFolder(BaseItemListActivity.this, (Bookmark)parent.getItemAtPosition(position));
				}
			});
			getActionBar().setHomeButtonEnabled(true);
		}

		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		View content = (bookmark != null && bookmark.isLocation()) ? new ContentLinearLayout(this)
				: ContentGridLayout.showsGrid(bookmark) ? new ContentGridLayout(this) : new ContentListLayout(this);
		content.setId(R.id.content);
		((ViewGroup)findViewById(R.id.content_frame)).addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mContentLayout = (IContentLayout)content;
		initContent();
		if (savedInstanceState != null)
			mContentLayout.getAdapter().onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The navigator for its number: 9 lists the folder's folders, 10 is the HTML navigator; the
	 * base navigator shows nothing.
	 */
	protected NavigatorLayoutBase createNavigator(int navigator) {
		switch (navigator) {
		case 9:
			return new NavigatorLayout9(this);
		case 10:
			return new NavigatorWebLayout(this, null);
		}
		return new NavigatorLayoutBase(this, null);
	}

	/**
	 * The title bar's home button opens and closes the drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mDrawer != null) {
			mDrawer.setVisibility(mDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the folders and items of the screen's bookmark, opens the group that was open and
	 * places the ads.
	 */
	protected void initContent() {
		mContentLayout.initialize(mBookmarkId, true);
		ContentLayoutAdapter adapter = mContentLayout.getAdapter();
		if (mGroupPosition >= 0)
			adapter.ToggleGroupItem(mGroupPosition);
		adapter.insertAds();
		adapter.refreshAdapterOffsets();
		mContentLayout.invalidateViews();
		if (mListPosition >= 0)
			mContentLayout.setSelectionFromTop(mListPosition, 0);
	}

	/**
	 * Builds the rows again from the caches: the folders, the open folder's items and the ads.
	 */
	protected void refreshList() {
		ContentLayoutAdapter adapter = mContentLayout.getAdapter();
		adapter.initAdapter();
		adapter.insertAds();
		adapter.refreshAdapterOffsets();
		adapter.notifyDataSetChanged();
		mContentLayout.invalidateViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mNavigator.onResume();
		// Back from a story or another screen: read marks, saved stories and synced items show.
		refreshList();
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if (bookmark != null) {
			boolean close = Configuration.ads_show_close_button_list();
			startAd(mBookmarkId, R.id.ad_layout_top, R.id.ad_close_top, 0, bookmark.ads_show_list_top(), close);
			startAd(mBookmarkId, R.id.ad_layout_bottom, R.id.ad_close_bottom, 1, bookmark.ads_show_list_bottom(), close);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LIST_POSITION, mListPosition);
		outState.putInt(GROUP_POSITION, mGroupPosition);
		mContentLayout.getAdapter().onSaveInstanceState(outState);
	}

	/**
	 * An entry of an item's long-press menu: the list's row (or the item shown) does it, then the
	 * list shows the change.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		ContentLayoutAdapter adapter = mContentLayout.getAdapter();
		ContextMenu.ContextMenuInfo info = menuItem.getMenuInfo();
		int position = (info instanceof AdapterView.AdapterContextMenuInfo) ? ((AdapterView.AdapterContextMenuInfo)info).position : mContentLayout.getItemPosition();
		if (adapter.onMenuItemSelected(menuItem, adapter.getItem(position))) {
			refreshList();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	public NavigatorLayoutBase getNavigator() {
		return mNavigator;
	}

	public int getListPosition() {
		return mListPosition;
	}

	public void setListPosition(int position) {
		mListPosition = position;
	}

	public void setGroupPosition(int position) {
		mGroupPosition = position;
	}

	/** The tapped row's position in its folder's items; the screen keeps none. */
	public void setAdapterPosition(int position) {
	}

	/**
	 * Fetches the items of the folder bookmarkId again from the server, "" for the folder the list
	 * shows (the open group, else the screen's bookmark). The list is refreshed when the call ends.
	 */
	public void getMoreStories(String bookmarkId) {
		if (bookmarkId.length() == 0)
			bookmarkId = mContentLayout.getAdapter().getItemsBookmark();
		new Thread(new MppRSS(this, bookmarkId, false)).start();
	}

	private final Runnable mFinishedProgress = new Runnable() {
		public void run() {
			hideProgress();
			refreshList();
		}
	};

	public void onStartProgress(MppServerBase ps) {
		mHandler.post(new Runnable() {
			public void run() {
				showProgress();
			}
		});
	}

	/**
	 * A sync ended: the list shows what it brought; no answer at all says the network is down.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		if (completionCode == 0)
			mHandler.post(Utils.getNetworkUnavailableToast(this));
		mHandler.post(mFinishedProgress);
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onAccountError(MppServerBase ps) {
	}
}
