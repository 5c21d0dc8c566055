/*
 * Shows a folder's items as a grid whose column count fits the width, fed by a
 * ContentLayoutAdapter that initialize builds. initialize must run before the first tap, since
 * onItemClick reads mAdapter. A tap on an enabled cell goes to the activity's navigator first. If
 * the navigator declines it, the activity records the item's adapter position and then the adapter
 * opens the item.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvetro.mpp.BaseItemListActivity;
import com.calvetro.mpp.data.Bookmark;

/**
 * The grid form of the content layout, for a folder whose items show in a grid item layout
 * (NewsItems2Adapter, NewsItems4Adapter), which set its columns and spacing as they bind the
 * cells. Its context must be a BaseItemListActivity.
 */
public class ContentGridLayout extends GridView implements IContentLayout, AdapterView.OnItemClickListener {

	protected ContentLayoutAdapter mAdapter = null;

	public ContentGridLayout(Context context) {
		super(context);
		// as many columns as the column width the item layout sets allows
		setNumColumns(AUTO_FIT);
		setOnItemClickListener(this);
	}

	/**
	 * True when the folder's own screen shows its items in a grid: it holds feeds and its items
	 * layout is a grid one.
	 */
	public static boolean showsGrid(Bookmark bookmark) {
		// createItemsAdapter is called with a null first argument only to learn which adapter
		// class the bookmark's layout picks, and that adapter is then dropped; both grid adapters
		// extend NewsItems6Adapter, so either one passes the instanceof test.
		return bookmark != null && bookmark.feedsExist() && BaseItemsAdapter.createItemsAdapter(null, bookmark) instanceof NewsItems6Adapter;
	}

	public void initialize(String topBookmark, boolean bInitialAd) {
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		setAdapter(mAdapter);
	}

	public ContentLayoutAdapter getAdapter() {
		return mAdapter;
	}

	public int getItemPosition() {
		return getSelectedItemPosition();
	}

	/**
	 * A tap on a cell: the navigator gets the first chance, then the item opens.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on positions the adapter reports as disabled are ignored.
		if (mAdapter.isEnabled(position)) {
			BaseItemListActivity app = (BaseItemListActivity)getContext();
			Object item = mAdapter.getItem(position);
			if (app.getNavigator().onItemClicked(item))
				return;
			// The position is stored before the adapter acts on the item; a click that the
			// navigator handled leaves the stored position unchanged.
			app.setAdapterPosition(mAdapter.getItemAdapterPosition(item));
			mAdapter.onItemClicked(item);
		}
	}
}
