/*
 * Builds schedule lists that split cached items into an upcoming group and a past group, each
 * headed by a GroupSeparator. getItemsOrder turns the current row order into a comma-joined id
 * string, and usesCustomSort reports true. updateAvailableItems keeps existing ad rows when
 * refreshing and then rebuilds mItems from mItemsCache. If the list is still empty, it adds a
 * no-data action row, and finally it inserts ads.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calvetro.mpp.data.AdvertisingCache;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ScheduleListAdapter extends BaseItemsAdapter {
	
	public ScheduleListAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId == 0 ? R.string.no_schedules : noItemsStringId);
    }
	
	@Override
	public String getItemsOrder() {
		// The comma is added before the type check, so a non-item row after an id adds an empty
		// entry; items 1, separator and 2 give "1,,2".
		StringBuilder sbOrder = new StringBuilder();
		for (Object item: mItems) {
			if (sbOrder.length() > 0)
				sbOrder.append(",");
			if (item instanceof BaseItem) {
				BaseItem sItem = (BaseItem) item;
				sbOrder.append(sItem.getId());
			}
		}

		return sbOrder.toString();
	}

	@Override
	public boolean usesCustomSort() {
		return true;
	}

    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {

    	Context context = Configuration.getApplicationContext();
    	// Ad rows are saved from the old list only when refreshing, because mItems is cleared
    	// next.
    	mAds.clear();
    	if (bRefreshData) {
    		for (Object item: mItems) {
    			if (item instanceof AdvertisingCache.AdvertisingItem)
    				mAds.add((AdvertisingCache.AdvertisingItem) item);
    		}
    	}
    	mFirstContentItemIndex = 0;
    	mContentItemCount = 0;
    	mItems.clear();

     	Diagnostics.d("BaseItemsAdapter", "update Available items:" + mBookmarkId);
    	if (mItemsCache != null) {
    		ArrayList<Object> upcoming = new ArrayList<Object>();
    		ArrayList<Object> inthepast = new ArrayList<Object>();
    		ArrayList<BaseItem> items = mItemsCache.getItems();
    		int count = items.size();
    		for (int i = 0; i < count; i++) {
    			Object item = items.get(i);
    			if (item instanceof BaseItem) {
    				BaseItem sItem = (BaseItem) item;
    				Date dt = new Date(sItem.getTimestampLong());
    				// Utils.isDayPast decides which group each item joins; entries that are not
    				// BaseItem are dropped.
    				if (Utils.isDayPast(dt)) 
    					inthepast.add(item);
    				else
    					upcoming.add(item);
    			}
    		}
    		String upcomingLabel = context.getString(R.string.upcoming_events);
    		// The separator is appended before the list is reversed, so it ends up on top and the
    		// upcoming items follow in reverse cache order: cache [a, b] becomes [separator, b,
    		// a].
    		upcoming.add(new GroupSeparator(upcomingLabel));
            Collections.reverse(upcoming); // list in reverse order
    		mItems.addAll(upcoming);
    		String pastLabel = context.getString(R.string.recent_events);
            mItems.add(new GroupSeparator(pastLabel));
    		mItems.addAll(inthepast);
    	}
    	// The count includes both separator rows.
    	mContentItemCount = mItems.size();

     	Diagnostics.d("BaseItemsAdapter", "update Available items:" + mItems.size());
     	// onEmptyBookmarkItem may fill the list, and the no-data row is added only if it did not.
     	if (mItems.size() == 0) {
			onEmptyBookmarkItem();
			if (mItems.size() == 0) {
				String label = context.getResources().getString(mNoItemsStringId);
				ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
				mItems.add(actionNoData);
			}
    	}

		// Ads are inserted when old ad rows were kept or when the caller asks for them.
		if ((mAds.size() > 0) || bInsertAds)
     		insertAds();

    }
    
}
