/*
 * Holds the display data of one folder row: a fixed id and label, an optional icon enclosure, and
 * an Expanded flag that can be changed.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.util.Utils;

/**
 * A folder row of a list: the bookmark's id and label, its icon, and whether its items are shown
 * under it (Expanded).
 */
public class GroupListItem {
	private final String mId;
	private final String mLabel;
	private Enclosure mImageEnclosure = null;
	public boolean Expanded = false;

	public GroupListItem(String id, String label) {
		mId = id;
		mLabel = label;
	}

	public String getId() {
		return mId;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setImageEnclosure(Enclosure enclosure) {
		mImageEnclosure = enclosure;
	}

	public Enclosure getImageEnclosure() {
		return mImageEnclosure;
	}

	/**
	 * The folder's category image when category images are on (mpp-categoryimages), else 0 (none).
	 */
	public int getIconResourceId() {
		if (!Configuration.categoryImagesEnabled())
			return 0;
		// The setting is checked on every call, so turning category images on or off takes effect
		// at the next call without rebuilding the item.
		return Utils.getDrawableResource(Configuration.getApplicationContext(), mId, false);
	}
}
