/*
 * Screens call initialize first. getAdapter, invalidateViews and the position methods work on the
 * adapter that initialize builds.
 */
package com.calvetro.mpp.widget;

/**
 * A view that shows a bookmark's folders and items through a ContentLayoutAdapter: a list
 * (ContentListLayout), a grid (ContentGridLayout) or one item at a time (ContentLinearLayout).
 */
public interface IContentLayout {
	/**
	 * Builds the adapter for the bookmark; bInitialAd asks for a folder ad row.
	 */
	public void initialize(String topBookmark, boolean bInitialAd);

	public ContentLayoutAdapter getAdapter();

	/**
	 * Rebuilds the shown rows from the adapter.
	 */
	public void invalidateViews();

	/**
	 * In ContentGridLayout this comes from AbsListView; it scrolls so that position lies y pixels
	 * below the top edge.
	 */
	public void setSelectionFromTop(int position, int y);

	/**
	 * The row shown or selected.
	 */
	public int getItemPosition();
}
