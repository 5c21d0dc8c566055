/*
 * Lazily created singleton that rebuilds its list of extra share entries on each count request and
 * then hands them out by index. The index must come from the count just taken, since the next
 * count clears and refills the list.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.common.ISupportShare;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;

/**
 * The share entries that the settings add to those the share screen makes itself: Delicious
 * when share_delicious is on. The share screen asks for the count as it builds its list, so the
 * entries are made then, from the settings of that moment.
 */
public class ShareManager {
	private static ShareManager _SingleInstance = null;
	private final ArrayList<ISupportShare> mItems = new ArrayList<ISupportShare>();

	public static synchronized ShareManager getInstance() {
		if (_SingleInstance == null) {
			_SingleInstance = new ShareManager();
		}
		return _SingleInstance;
	}

	public synchronized int getShareItemsCount() {
		// Clearing first keeps repeated counts from stacking duplicate Delicious entries.
		mItems.clear();
		if (Configuration.deliciousEnabled()) {
			mItems.add(new ShareItem(R.drawable.delicious, Configuration.getApplicationContext().getString(R.string.share_delicious), ShareItem.DeliciousAction, false));
		}
		return mItems.size();
	}

	public synchronized ISupportShare getShareItemByIndex(int index) {
		return mItems.get(index);
	}
}
