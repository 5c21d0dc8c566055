/*
 * Fills an ImageView with a list item's picture, falling back to category, feed or default icons,
 * and registers for an asynchronous image when the bitmap isn't loaded yet. setThumbnail tags the
 * view with the item id, picks the full article image for NewsItems4Adapter and the thumbnail
 * otherwise, and routes an already loaded full image through onImageReady. onImageReady scales
 * that image to the view size and recycles the source bitmap whenever it is not the one displayed.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class ThumbnailImageView extends ImageView  {
	
	private static final String TAG = "ThumbnailImageView";
			
	public ThumbnailImageView(Context context)
	{
		super(context);
		
	}
	

	public ThumbnailImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
    /**
     * Returns true only when a bitmap was already available and set; placeholders and hidden views
     * return false, as does an OutOfMemoryError, which is logged before garbage collection is
     * requested.
     */
    public  boolean setThumbnail(BaseItemsAdapter adapter, BaseItem nItem, int resThumb)
    {	
    	boolean ret = false;
    	boolean bUseFullImage = false;
    	// The id tag lets an asynchronous image callback check that this recycled view still shows
    	// the same item.
    	setTag(nItem.getId());
    	if (adapter instanceof NewsItems4Adapter)
    		bUseFullImage = true;
    	
    	// A resThumb of 0 means the caller gave no default, so the generic thumb drawable is used.
    	if (resThumb == 0)
    		resThumb = R.drawable.thumb;
    	
    	Enclosure thumb = null;
    	// With image downloads off in the settings, thumbnails are not fetched at all, leaving
    	// thumb null and the fallback icons in use.
    	if (bUseFullImage)
    		thumb = nItem.getArticleImage();
    	else if (AppSettings.getInstance().getDownloadImages())
    		thumb = nItem.getThumbnail();

    	try {
    		Drawable d = getDrawable();
    		// Detaches the old drawable from this view before it is replaced.
    		if (d != null)
    			d.setCallback(null);
	    	if (thumb != null)
	    	{
	    		Bitmap bitmap = thumb.getBitmap();
	    		// Records the item id on the enclosure so it can be matched against the view's tag
	    		// when the image arrives.
	    		thumb.setItemId(nItem.getId());
	    		if (bitmap != null)
	    		{
	    			if (bUseFullImage)
	    				onImageReady(this, bitmap);
	    			else
	    				setImageBitmap(bitmap);
	    			ret = true;
	    		}
    			else
    			{
    				// Check if adapter supports category images, and if this item has category
    				if (adapter != null && adapter.getDisplayCatImages())
    				{
    					Drawable cImg = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
    					if (cImg != null)
    						setImageDrawable(cImg);
    					else
    						setImageResource(resThumb); // category doesn't exist, use default image
    					
    	    			// The placeholder is shown now; the adapter is registered to receive the
    	    			// image once it is ready.
    	    			adapter.initHandler();
    	    			thumb.setImageReadyListener(adapter, this);    	    			
    				}
    				else
    				{
    					// Full-image lists show a loading picture instead of the thumbnail
    					// default.
    					if (adapter instanceof NewsItems4Adapter)
    						setImageResource(R.drawable.photo_loading);
    					else
    						setImageResource(resThumb);
    					if (adapter != null)
    						adapter.initHandler();
    					thumb.setImageReadyListener(adapter, this);    					
    				}    		        	
	    		}
				setVisibility(VISIBLE);
	    	}				
	    	// Enclosure doesn't exist, display default icon
	    	else
	    	{
				if (adapter != null && adapter.getDisplayCatImages())
				{
					Drawable cImg = Utils.getDrawableFromCategory(getContext(), nItem.getFeedId(), true);
					if (cImg != null)
						setImageDrawable(cImg);
					else if (nItem.isFeed())
						setImageResource(R.drawable.rss_thumb);
					else
						setImageResource(resThumb); // default image
					setVisibility(VISIBLE);
										
				}
	    		else if (nItem.isNoThumb())
	    		{
	    			// Items flagged as having no thumbnail hide the view, so the row lays out
	    			// without image space.
	    			setVisibility(GONE);
	    		}
	    		else
	    		{
	    			if (nItem.isFeed())
	    				setImageResource(R.drawable.rss_thumb);		    				
	    			else
	    				setImageResource(resThumb);
	    			setVisibility(VISIBLE);
	    		}	    	
	    	}    	
    	} 
    	catch (OutOfMemoryError err) 
		{
			Diagnostics.e(TAG, err);
			System.gc();
		}
		
		return ret;
    }
    

    
    /**
     * Scales the bitmap to the view's width for portrait images, or to its height for landscape
     * and square ones, keeping the aspect ratio, with a further 25% reduction off tablets.
     * Example: a 600x800 portrait bitmap in a 300x200 phone view gives w=300, h=400, then 225x300,
     * which is smaller than the source, so a scaled copy is shown and the original is recycled.
     */
    protected void onImageReady(ImageView imageView, Bitmap bitmap) {
		boolean isLargeDevice = Configuration.isTabletLayout();
		boolean bNoRecycle = false;
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		// May not have been sized yet, use original bitmap size
		if (width == 0 ||  height == 0)
		{
			width = bw;
			height = bh;
		}

		try {
			int w,h;
			if (bh > bw) // portrait image
			{
				if (width == 0)
					width = (int)(bw * 0.50);				
				w = width;
				h = (int)(((double)bh/bw) * width);
				// When non-tablet, scale the image down by additional 25%
				if (!isLargeDevice)
				{
					w = (int)(w * 0.75);
					h = (int)(h * 0.75);				
				}
				// If either target side reaches the source size, the original is shown unscaled
				// and kept; this happens on a tablet with an unsized view, where w and h equal the
				// source dimensions.
				if (h >= bh || w >= bw) // don't scale up bitmap, and don't recycle it
				{
					imageView.setImageBitmap(bitmap);
					bNoRecycle = true;
				}
				else
				{
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
					imageView.setImageBitmap(scaledBitmap);
				}				
			}
			else // landscape image
			{
				if (height == 0)
					height = (int)(bh * 0.50);				
				h = height;
				w = (int)(((double)bw/bh) * height);
				// When non-tablet, scale the image down by additional 25%
				if (!isLargeDevice)
				{
					w = (int)(w * 0.75);
					h = (int)(h * 0.75);				
				}
				if (h >= bh || w >= bw) // don't scale up bitmap, and don't recycle it
				{
					imageView.setImageBitmap(bitmap);
					bNoRecycle = true;
				}
				else
				{
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
					imageView.setImageBitmap(scaledBitmap);					
				}						
			}
		} 
		catch (OutOfMemoryError err) 
		{
			Diagnostics.e(TAG, err);
			System.gc();
		}
		finally 
		{
			// The source is recycled whenever it isn't displayed, including after an
			// OutOfMemoryError from createScaledBitmap.
			if (!bNoRecycle)
				bitmap.recycle();
		}
	}
		
}
