/*
 * Only sets the empty-folder message to R.string.no_saved_stories; all other behaviour comes from
 * NewsItems1Adapter.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

import com.quamelix.NWFDailyNews.R;

/**
 * The saved stories (bookmark GSAVED). Its rows keep the row layout's own style, without the
 * folders' theme settings (NewsItems1Adapter.getView).
 */
public class SavedItemsAdapter extends NewsItems1Adapter {

	public SavedItemsAdapter(String bookmarkId, BaseAdapter parent) {
		super(bookmarkId, parent, R.string.no_saved_stories);
	}
}
