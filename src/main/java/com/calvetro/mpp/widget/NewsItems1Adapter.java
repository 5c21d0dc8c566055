/*
 * Builds a one-column list of headlines. updateAvailableItems shapes the item list,
 * getBackgroundDrawable picks the list background, and the static getView fills one row;
 * NewsItems3Adapter also sends all but its first content item through that getView. Rows show a
 * title, an age or date, a thumbnail and the video, paid and saved markers. They then take
 * per-folder padding, headline size and colour from Configuration properties keyed by the item's
 * bookmark id, except in SavedItemsAdapter, whose rows skip those overrides.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.Date;

public class NewsItems1Adapter extends BaseItemsAdapter {

	public NewsItems1Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
		
		// we'll insert the date separators, so disable the ads
		super.updateAvailableItems(bRefreshData, false);

		// An empty result gets one ListActionItem carrying the adapter's "no items" string, so the
		// list shows that message instead of nothing.
		if (mItems.size() == 0) {
			Context context = Configuration.getApplicationContext();
			String label = context.getResources().getString(mNoItemsStringId);
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
			mItems.add(actionNoData);
		}
		
		// Separators go in before ads, so insertAds works on the final list, including the
		// separators and any placeholder row.
		insertDateSeparators();
		
		// Ads are added when the caller asked for them or when mAds already holds some, since
		// super was told to insert none.
		if (mAds.size() > 0 || bInsertAds)
			insertAds();
	}
	
	@Override
	public Drawable getBackgroundDrawable(Context context) {

		String name = Configuration.getProperty("list_background_image", mBookmarkId);
		// An empty property means no background, and null is returned; otherwise the name is first
		// tried as a drawable resource.
		if (name.length() > 0) {
			Drawable backgroundImage = Utils.getDrawable(context, name);
			if (backgroundImage == null) {
				Drawable drawable = Utils.getDrawable(context, "list_background_image");

				// Not a resource, so load the image as an Enclosure.
				
				Enclosure brandingHeaderEnclosure = new Enclosure("image/", name , "", "", mBookmarkId);
				Bitmap headerImage = brandingHeaderEnclosure.getBitmap();
				if (headerImage == null) {
					brandingHeaderEnclosure.setImageReadyListener(this, null);

					return drawable; // Use a temporary background image
									 // until the enclosure is ready.
				}
				
				// A bitmap that is already available is wrapped and returned at once.
				return new BitmapDrawable(headerImage);
			}
			return backgroundImage;
		}

		return null;
	}

	
	
	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
		// Views are reused only if their root id is news_items_1_layout, because NewsItems3Adapter
		// mixes this layout with news_items_3 in one list and recycled views of either kind can
		// arrive here.
		if (convertView == null || convertView.getId() != R.id.news_items_1_layout) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.news_items_1, null);
		}

		TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
		
		if (nItem.isStoryRead()) {
			titleView.setTypeface(Typeface.DEFAULT);
		} else {
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}		
		
		titleView.setText(nItem.getTitle());

		TextView timestampView = (TextView) convertView.findViewById(R.id.headline_timestamp);
        // The age is blank when the adapter hides headline ages or the item has no date; schedule
        // items show their date, and others show the time since adapter.mNow.
        if (!adapter.mShowHeadlineAge || nItem.isUndated()) {
            timestampView.setText("");
        }
        else {
            String formattedTime;
            if (nItem.isSchedule()) {
                formattedTime = Utils.formatDateSeparator(context, new Date(nItem.getTimestampLong()));
            } else {
                formattedTime = Utils.formatTimeSince(context, adapter.mNow, nItem.getTimestampLong());
            }
            timestampView.setText(formattedTime);
        }

        ThumbnailImageView iView = (ThumbnailImageView) convertView.findViewById(R.id.headline_image);
        iView.setThumbnail(adapter, nItem, 0);

		View videoView = convertView.findViewById(R.id.video_image);
		if (nItem.isVideo()) {
			videoView.setVisibility(View.VISIBLE);
		} else {
			videoView.setVisibility(View.GONE);
		}
		
		View keyView = convertView.findViewById(R.id.key);
		if (nItem.isPaid()) {
			keyView.setVisibility(View.VISIBLE);
		} else {
			keyView.setVisibility(View.GONE);
		}
		
		View savedView = convertView.findViewById(R.id.story_saved);
		// The saved marker is optional in the layout, so it is toggled only when present.
		if (savedView != null) {
			if (nItem.isSaved()) {
				savedView.setVisibility(View.VISIBLE);
			} else {
				savedView.setVisibility(View.GONE);
			}
		}

		/**
		 * 
		 * Override the theme's margin, fonts and colors with "folder" specific overrides
		 *
		 **/
		String bookmarkId = nItem.getBookmarkId();

		if (!(adapter instanceof SavedItemsAdapter)) {

			// Padding starts from the view's current values, and each non-empty property replaces
			// one side.
			int marginTop = convertView.getPaddingTop();
			int marginLeft = convertView.getPaddingLeft();
			int marginRight = convertView.getPaddingRight();
	    	int marginBottom = convertView.getPaddingBottom();
			
			try {
				// First lets get the defaults from the theme for this page
				String value;

				value = Configuration.getProperty("list_item_margin_top", bookmarkId);
				if (value.length() > 0)
					marginTop = Configuration.parseThemeMeasurementValue(value);

				value = Configuration.getProperty("list_item_margin_left", bookmarkId);
				if (value.length() > 0)
					marginLeft = Configuration.parseThemeMeasurementValue(value);

				value = Configuration.getProperty("list_item_margin_right", bookmarkId);
				if (value.length() > 0)
					marginRight = Configuration.parseThemeMeasurementValue(value);

				value = Configuration.getProperty("list_item_margin_bottom", bookmarkId);
				if (value.length() > 0)
					marginBottom = Configuration.parseThemeMeasurementValue(value);

			} catch (NumberFormatException e) {
				// Ignore, keep the view's defaults
			}

			// If parseThemeMeasurementValue throws NumberFormatException, parsing stops: sides
			// parsed before it keep their new values and the rest keep the view's own, so a good
			// top value followed by a bad left value leaves left, right and bottom unchanged.
			convertView.setPadding(marginLeft, marginTop, marginRight, marginBottom);

			
			// Process the headline font 
			
			float fontSize = titleView.getTextSize();

			try {
				String sizeStr = Configuration.getProperty("list_headline_font_size", bookmarkId);
				if (sizeStr.length() > 0)
					fontSize = new Float(sizeStr);

			} catch (NumberFormatException e) {
				// Ignore, keep the view's default size
			}
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			// The colour defaults to color_selection_text_gray; a property holds hex digits
			// without "#", so "FF0000" becomes "#FF0000", which is red.
			int themeColor = context.getResources().getColor(R.color.color_selection_text_gray);

			// A focused title takes the selected-colour property, any other title the normal one.
			if (titleView.hasFocus()) {
				String colorStr = Configuration.getProperty("list_headline_font_selected_color", bookmarkId);
				if (colorStr.length() > 0)
					themeColor = Color.parseColor("#" + colorStr);
			} else {
				String colorStr = Configuration.getProperty("list_headline_font_color", bookmarkId);
				if (colorStr.length() > 0)
					themeColor = Color.parseColor("#" + colorStr);
			}

			titleView.setTextColor(themeColor);
		}

		return convertView;
	}
}
