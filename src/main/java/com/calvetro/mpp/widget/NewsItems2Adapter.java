/*
 * Lays out items as fixed square grid cells, each with a title and thumbnail, for a
 * ContentGridLayout parent. The column width is computed once when the class loads and applied to
 * the grid again on every getView call. Each cell gets the same value for width and height, so the
 * cells are square.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class NewsItems2Adapter extends NewsItems6Adapter {

	/**
	 * Being static, this is computed once at class load with the application context and shared by
	 * all instances.
	 */
	private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), 150);

	public NewsItems2Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {

		// The parent must be a ContentGridLayout; any other parent throws ClassCastException here.
		ContentGridLayout grid = (ContentGridLayout) parent;
		
		grid.setColumnWidth(mColumnWidth);

		if (convertView == null || convertView.getId() != R.id.news_items_2_layout) {
			LayoutInflater inflater = LayoutInflater.from(context);

			convertView = inflater.inflate(R.layout.news_items_2, null);
		}
		
		// Uses the same 150 as mColumnWidth, but converted with the passed context, and serves as
		// both the width and the height of the cell.
		int width = Utils.getPixels(context, 150);
		
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width);
		convertView.setLayoutParams(params);

		TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
		
		if (nItem.isStoryRead()) {
			titleView.setTypeface(Typeface.DEFAULT);
		} else {
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		titleView.setText(nItem.getTitle());
		
		ThumbnailImageView iView = (ThumbnailImageView) convertView.findViewById(R.id.headline_image);
		iView.setThumbnail(adapter, nItem, 0);

		return convertView;
	}
}
