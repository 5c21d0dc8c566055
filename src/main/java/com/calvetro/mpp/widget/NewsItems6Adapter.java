/*
 * Adds nothing to BaseItemsAdapter; its type alone marks a grid layout, which
 * ContentGridLayout.showsGrid tests with instanceof.
 */
package com.calvetro.mpp.widget;

import android.widget.BaseAdapter;

/**
 * Base of the grid item layouts (NewsItems2Adapter, NewsItems4Adapter): the folder's items and
 * ads, without date separators, as the cells of a ContentGridLayout.
 */
public class NewsItems6Adapter extends BaseItemsAdapter {

	public NewsItems6Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}
}
