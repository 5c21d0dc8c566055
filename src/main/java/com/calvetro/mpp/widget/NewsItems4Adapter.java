/*
 * Lays out items as a montage grid of square image cells on a ContentGridLayout, with optional
 * captions. The column count and cell width are computed once at class load from the display
 * width. getView reapplies spacing, zero padding, overlay scrollbars and the column width to the
 * grid before it fills each cell.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class NewsItems4Adapter extends NewsItems6Adapter {

    private static final String TAG = "NewsItems4Adapter";

    private static int spacing = 4;
    private static int magicWidth = 500;
    private static int currentWidth = Utils.getDisplayWidth();
    private static int possibleColumns = currentWidth / 200;
    /**
     * Allows one column per 200 of display width, but the count is 2 unless the display is wider
     * than 500 and more than one column fits; for example 1080 gives 5, 480 gives 2 and 300 gives
     * 2.
     */
    private static int recommendedColumns = (currentWidth > magicWidth && possibleColumns > 1) ? possibleColumns : 2;
    /**
     * The width left after the gaps between columns is split evenly, minus 1: 1080 with 5 columns
     * gives (1080 - 16) / 5 - 1 = 211, using integer division.
     */
    private static int defaultWidth = (currentWidth - (spacing * (recommendedColumns - 1))) / recommendedColumns - 1;
    
    /**
     * mColumnWidth converts defaultWidth through Utils.getPixels, while getView sizes the grid and
     * the cells with defaultWidth itself.
     */
    private static int mColumnWidth = Utils.getPixels(Configuration.getApplicationContext(), defaultWidth);

	public NewsItems4Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
	    
		ContentGridLayout grid = (ContentGridLayout) parent;
		
        grid.setVerticalSpacing(spacing);
        grid.setHorizontalSpacing(spacing);
        grid.setPadding(0, 0, 0, 0);
        grid.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    
	    Diagnostics.i(TAG, "currentWidth: " + currentWidth + " possibleColumns: " + possibleColumns + " recommendedColumns: " + recommendedColumns + " defaultWidth: " + defaultWidth + " mColumnWidth: " + mColumnWidth);
	    
		grid.setColumnWidth(defaultWidth);

		if (convertView == null || convertView.getId() != R.id.news_items_4_layout) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.news_items_4, null);
		}

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(defaultWidth, defaultWidth);
		convertView.setLayoutParams(params);
		
		// Captions are filled in only when enabled, and their size goes through
		// setTextSize(float), which takes scaled pixels.
		if (Configuration.showMontageCaptions()) {
    		TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
    		float fontSize = Configuration.getMontageCaptionFontSize();
    		titleView.setTextSize(fontSize);
    		titleView.setText(nItem.getTitle());
		}
		ThumbnailImageView iView = (ThumbnailImageView) convertView.findViewById(R.id.headline_image);
		iView.setThumbnail(adapter, nItem, 0);


		return convertView;
	}
}
