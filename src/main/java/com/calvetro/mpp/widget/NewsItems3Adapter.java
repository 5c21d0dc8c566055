/*
 * Gives the first content item of a list a larger row with a title, an age, a plain-text summary
 * and a thumbnail, and hands every other row to NewsItems1Adapter.getView. It inherits list
 * building and the background from NewsItems1Adapter, so both layouts share one list, and recycled
 * views are told apart by their root ids.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.Date;

public class NewsItems3Adapter extends NewsItems1Adapter {

	public NewsItems3Adapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}

	public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {

		// Only the first content item gets the large layout
		if (position != adapter.mFirstContentItemIndex) {
			return NewsItems1Adapter.getView(context, nItem, adapter, position, convertView, parent);
		}

		// A news_items_1 row can reach this position through recycling, so the id check forces a
		// fresh inflation of the large layout.
		if (convertView == null || convertView.getId() != R.id.news_items_3_layout) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.news_items_3, null);
		}

		TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
		titleView.setText(nItem.getTitle());

		TextView timestampView = (TextView) convertView.findViewById(R.id.headline_timestamp);
        // The same age rule as NewsItems1Adapter applies: blank when ages are hidden or the item
        // is undated, a date for schedule items, and otherwise the time since adapter.mNow.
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

        TextView storyView = (TextView) convertView.findViewById(R.id.story_summary);
		
		if (nItem.isStoryRead()) {
			titleView.setTypeface(Typeface.DEFAULT);
		} else {
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		String storyTxt = nItem.getAbstractText();
		if (storyTxt != null && storyTxt.length() > 0) {
			// Line breaks become newlines first, then every remaining tag is removed with a lazy
			// match, so "a<br/>b <i>c</i>" becomes "a", a newline, then "b c"; a null or empty
			// abstract blanks the summary.
			storyTxt = storyTxt.replaceAll("\\<br/>", "\n");
			storyTxt = storyTxt.replaceAll("\\<.*?>", "");
			storyView.setText(storyTxt);
		}
		else
			storyView.setText("");

		ThumbnailImageView iView = (ThumbnailImageView) convertView.findViewById(R.id.headline_image);
		Enclosure thumb = null;
		// A thumbnail is considered only when the image download setting is on.
		if (AppSettings.getInstance().getDownloadImages())
			thumb = nItem.getThumbnail();

		if (thumb != null) {
			iView.setThumbnail(adapter, nItem, 0);
		} else {
			// Without a thumbnail, the image's layout width is set to 0 so it takes no room in the
			// row.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iView.getLayoutParams();
			if (params != null) {
				params.width = 0;
				iView.setLayoutParams(params);
			}
		}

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
		if (savedView != null) {
			if (nItem.isSaved()) {
				savedView.setVisibility(View.VISIBLE);
			} else {
				savedView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
