/*
 * Shows photo items in a list and opens the full-image viewer when a row is tapped. The static
 * getView fills each row. It shows an optional age, then a thumbnail scaled to the view while
 * keeping its aspect ratio, and a saved marker. The caption comes from the thumbnail's content or,
 * when that is empty, from the item title. When a thumbnail bitmap is not loaded yet, the row
 * shows a placeholder and registers the adapter as the enclosure's listener, with the image view
 * as the target to update later.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

import java.util.Date;

public class PhotosListAdapter extends NewsItems1Adapter {
    private static final String TAG = "PhotosListAdapter";

	public PhotosListAdapter(String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		// Passing 0 as noItemsStringId selects the default "no photos" string.
		super(bookmarkId, parent, noItemsStringId == 0 ? R.string.no_photos : noItemsStringId);
    }

	// This method is called when the item is clicked
	@Override
	public boolean onItemClicked(Object item) {
		// Only BaseItem clicks are handled; returning false for anything else leaves the click to
		// the caller.
		if (item instanceof BaseItem) {
			ContentUtils.viewFullImages(Configuration.getApplicationContext(), item, this);
			return true;
		} else
			return false;
	}

    public static View getView(Context context, Object item, BaseItemsAdapter adapter, View convertView, int position) {
    	BaseItem nItem = (BaseItem) item;
    	if ((convertView == null) || (convertView.getId() != R.id.photo_layout))
    		convertView = LayoutInflater.from(context).inflate(R.layout.photo_item, null);

     	// Age
        TextView timestampView = (TextView) convertView.findViewById(R.id.headline_timestamp);
        // Age is measured from the current clock here, not from adapter.mNow, and is hidden when
        // ages are turned off or the item is undated.
        if (adapter.mShowHeadlineAge && !nItem.isUndated()) {
        	String formattedTime = Utils.formatTimeSince(context, new Date().getTime(), nItem.getTimestampLong());
    	    timestampView.setText(formattedTime);
    	    timestampView.setVisibility(View.VISIBLE);
        } else
        	timestampView.setVisibility(View.GONE);

        // Title
        String caption = "";
        TextView titleView = (TextView) convertView.findViewById(R.id.headline_title);
        
        ImageView iView = (ImageView) convertView.findViewById(R.id.headline_image);
    	// Detaching the previous drawable's callback keeps a recycled view's old image from
    	// invalidating it.
    	Drawable curDrawable = iView.getDrawable();
    	if (curDrawable != null)
    		curDrawable.setCallback(null);
    	
        Enclosure thumb = nItem.getArticleImage();
    	iView.setTag(nItem.getId());
    	if (thumb != null) {
    		try {
	            Bitmap bitmap = thumb.getBitmap();
	            if (bitmap != null) {
		            int width = iView.getWidth();
		            int height = iView.getHeight();
		            // Before layout, the view's width and height are 0, so the bitmap is shown
		            // unscaled.
		            if ((width != 0) && (height != 0)) {
		            	int bw = bitmap.getWidth();
		            	int bh = bitmap.getHeight();
		            	// A tall bitmap keeps the view's width and scales height by bh/bw; a wide
		            	// or square bitmap keeps the view's height and scales width by bw/bh. For
		            	// a 200x150 view, a 300x600 bitmap becomes 200x400 and a 600x300 bitmap
		            	// becomes 300x150.
		            	if (bh > bw) {
							// shorter horizontal size, not wide
							height = (int) (width * ((double) bh / (double) (bw)));
		            		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
							iView.setImageBitmap(scaledBitmap);
							// The source is recycled only when createScaledBitmap returned a new
							// bitmap; when no resize is needed it can return the same object,
							// which is still being displayed.
							if (scaledBitmap != bitmap)
								bitmap.recycle();
		            	} else {
							// wide horizontal
							width = (int) (height * ((double) (bw) / (double) (bh)));
		            		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
							iView.setImageBitmap(scaledBitmap);
							if (scaledBitmap != bitmap)
								bitmap.recycle();
		            	}
		            } else
		            	iView.setImageBitmap(bitmap);
	            } else {
	                // initHandler is called on the adapter before it is registered as the
	                // listener, with the image view and item id that identify the row to update
	                // later.
	                if (adapter != null)
	                	adapter.initHandler();
	        		iView.setImageResource(R.drawable.photo_loading);
	        		iView.setTag(nItem.getId());
	        		// check on image
	                thumb.setImageReadyListener(adapter, iView);
	                thumb.setItemId(nItem.getId());
	            }
				// The caption is read whether the bitmap was ready or pending.
				caption = thumb.getContent();

            } catch (OutOfMemoryError oome) {
	        	Diagnostics.e(TAG, "not enough memory to create scaledBitmap");
            } catch (IllegalArgumentException iae) {
	        	Diagnostics.e(TAG, "invalid arguments for scaledBitmap");
            }
    	} else {
    		iView.setImageResource(R.drawable.photo_loading);
   	     	Diagnostics.w(TAG, "no image enclosure");
    	}

    	// Saved indicator
        ImageView savedImage = (ImageView) convertView.findViewById(R.id.story_saved);
        if (nItem.isSaved())
        	savedImage.setVisibility(View.VISIBLE);
        else
        	savedImage.setVisibility(View.GONE);
    	
    	// caption is empty
    	if (caption.length() == 0)
    		caption = nItem.getTitle();
    	
    	// remove any html linefeeds
    	caption = caption.replace("<br/>","");
     	
        titleView.setText(caption);
 
        return convertView;
    
    }

}
