/*
 * Reads the navigator's mTopBookmarks on every call, so the count and items follow the list as it
 * changes; ArrayList.get throws for a position outside it.
 */
package com.calvetro.mpp.widget;

/**
 * The folders (bookmarks) that a navigator shows, for lists that mirror them, such as the drawer.
 */
public class NavigatorAdapter {
	private final NavigatorLayoutBase mNavigator;

	public NavigatorAdapter(NavigatorLayoutBase navigator) {
		mNavigator = navigator;
	}

	public int getCount() {
		return mNavigator.mTopBookmarks.size();
	}

	/**
	 * The Bookmark at position.
	 */
	public Object getItem(int position) {
		return mNavigator.mTopBookmarks.get(position);
	}
}
