/*
 * A single shared manager is created lazily under the class lock. Its hooks do nothing: initialize
 * has no body and requestDataUpdate always returns false, so callers always take their normal
 * fetch path.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.common.ISupportProgress;

/**
 * Data of custom bookmarks (attribute Custom) from sources other than the server's feeds. This
 * build has no such source, so their data is fetched like that of any other bookmark.
 */
public class CustomDataManager {
	private static CustomDataManager _SingleInstance = null;

	private CustomDataManager() {}

	public static synchronized CustomDataManager getInstance() {
		if (_SingleInstance == null)
			_SingleInstance = new CustomDataManager();
		return _SingleInstance;
	}

	/**
	 * Called at each launch before the server calls; there is no source to set up.
	 */
	public void initialize() {
	}

	/**
	 * True when a custom source fetches the bookmark's data; false leaves it to MppRSS.
	 */
	public boolean requestDataUpdate(String bookmarkAttribute, ISupportProgress listener) {
		return false;
	}
}
