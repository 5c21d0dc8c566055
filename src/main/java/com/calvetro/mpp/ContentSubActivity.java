package com.calvetro.mpp;

import android.os.Bundle;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.GroupDataCache;

/**
 * A folder in a screen of its own: the bookmark of the BOOKMARKID extra, with the navigator of
 * NAVIGATOR (default: the app's). SUBNAVIGATOR false says a navigator opened it for one of its
 * folders.
 */
public class ContentSubActivity extends BaseItemListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bookmarkId = getIntent().getStringExtra("BOOKMARKID");
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if (bookmark != null)
			setTitleText(bookmark.Label);
		initialize(savedInstanceState, bookmarkId, getIntent().getIntExtra("NAVIGATOR", AppSettings.getInstance().navigator_layout()),
				getIntent().getBooleanExtra("SUBNAVIGATOR", true));
	}
}
