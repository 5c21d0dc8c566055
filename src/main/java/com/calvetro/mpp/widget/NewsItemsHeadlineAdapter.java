/*
 * Renders the first content row of a news list as a larger headline card and hands every other row
 * to NewsItems1Adapter's static getView. The card shows the title, the item's age, the author, a
 * font that marks read state, an optional article image and a saved marker. The article image
 * appears only when image downloads are enabled in AppSettings. Without an image, the image slot's
 * height is set to a fixed 100.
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

public class NewsItemsHeadlineAdapter extends NewsItems1Adapter {

	public NewsItemsHeadlineAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(bookmarkId, parent, noItemsStringId);
	}
	
    /**
     * Static, so the caller passes the adapter whose mFirstContentItemIndex picks the headline row
     * and whose mNow is the reference time for ages.
     */
    public static View getView(Context context, BaseItem nItem, BaseItemsAdapter adapter, int position, View convertView, ViewGroup parent) {
    	if (position != adapter.mFirstContentItemIndex)
    		return NewsItems1Adapter.getView(context, nItem, adapter, position, convertView, parent);
    	// A recycled view from an ordinary row has a different root id and lacks the headline ids,
    	// so it is replaced rather than reused.
    	if ((convertView == null) || (convertView.getId() != R.id.news_items_headline_layout))
    		convertView = LayoutInflater.from(context).inflate(R.layout.news_items_headline, null);
    		
     	// Title
        TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
        titleView.setText(nItem.getTitle());
        
        // Age
        String formattedTime;
        TextView timestampView = (TextView) convertView.findViewById(R.id.headline_timestamp);
        
        // Schedule items show a date separator, and other dated items show time elapsed since
        // adapter.mNow, so every row rendered in one pass measures from the same moment; undated
        // items get the literal text "Recently".
        if (!nItem.isUndated()) {
            if (nItem.isSchedule())
            	formattedTime = Utils.formatDateSeparator(context, new Date(nItem.getTimestampLong()));
            else
            	formattedTime = Utils.formatTimeSince(context, adapter.mNow, nItem.getTimestampLong());

    	    timestampView.setText(formattedTime);
        } else
            timestampView.setText("Recently");
            
        // Author
        TextView authorView = (TextView) convertView.findViewById(R.id.headline_author);
        // The null check lets a headline layout leave out the author view.
        if (authorView != null)
        	authorView.setText(nItem.getAuthor());
        
        // Story read / Story not Read - fonts are different
        if (nItem.isStoryRead()) {
            titleView.setTypeface(Typeface.DEFAULT);
        } else {
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        
        CroppedImageView iView = (CroppedImageView) convertView.findViewById(R.id.headline_image);
		Enclosure image = null;
		// The article image is fetched only when the download setting is on, so with the setting
		// off the no-image branch runs even for items that have images.
		if (AppSettings.getInstance().getDownloadImages())
			image = nItem.getArticleImage();

		if (image != null)
			iView.setImageBitmap(image.getBitmap());
		else {
		    // The cast requires the image view's parent to be a RelativeLayout; the height of 100
		    // is in pixels, because that is the unit LayoutParams uses.
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iView.getLayoutParams() ;
		    if (params != null) {
		    	params.height = 100;
		    	iView.setLayoutParams(params);
		    }
		}
        View savedImage = convertView.findViewById(R.id.story_saved);
        if (savedImage != null) {
	        if (nItem.isSaved())
	        	savedImage.setVisibility(View.VISIBLE);
	        else
	        	savedImage.setVisibility(View.GONE);
        }
        
        return convertView;    
    }
}
