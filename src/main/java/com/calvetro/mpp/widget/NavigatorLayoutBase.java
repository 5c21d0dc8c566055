/*
 * Base navigator that holds the top folders in mTopBookmarks, which NavigatorAdapter reads, and
 * marks itself initialized in onCreate. The screen calls onCreate, then onResume, and passes each
 * list click to onItemClicked. Because the base returns false, the list opens the item itself.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calvetro.mpp.data.Bookmark;

import java.util.ArrayList;

/**
 * The navigator of a list screen: the view above the folders and items that the bookmark's
 * navigator_layout asks for. This base shows nothing and leaves every click to the list; the
 * numbered navigators extend it.
 */
public class NavigatorLayoutBase extends LinearLayout {

	/**
	 * Starts empty and this base never adds to it, so subclasses fill it.
	 */
	protected ArrayList<Bookmark> mTopBookmarks = new ArrayList<Bookmark>();
	protected boolean mInitialized = false;

	public NavigatorLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Called by the screen's onCreate with the bookmark the screen shows. isSubNavigator is false
	 * when a navigator opened the screen for one of its folders.
	 */
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkid) {
		// This is the only place the flag turns true, and nothing here resets it.
		mInitialized = true;
	}

	/**
	 * Called by the screen's onResume.
	 */
	public void onResume() {
	}

	/**
	 * A click on a list row; true when the navigator handled it.
	 */
	public boolean onItemClicked(Object item) {
		return false;
	}
}
