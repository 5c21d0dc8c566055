/*
 * A plain record whose public fields are set once in the constructor; BookmarkId ties the action
 * to the folder whose list shows it.
 */
package com.calvetro.mpp.widget;

/**
 * An action row of a list, such as "add a feed", "edit favorites", the search field, or the
 * "no data" line of an empty folder ("ActionNoData"). Id names the action; IconId is a drawable,
 * -1 for none.
 */
public class ListActionItem {
	public String BookmarkId;
	public String Id;
	public String Label;
	public int IconId;

	public ListActionItem(String bookmarkId, String id, String label, int iconId) {
		BookmarkId = bookmarkId;
		Id = id;
		Label = label;
		IconId = iconId;
	}
}
