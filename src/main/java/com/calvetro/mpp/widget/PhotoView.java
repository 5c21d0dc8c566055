/*
 * Shows one image with an optional caption as a vertical item view. initialize chooses the image,
 * which is either an enclosure given earlier through setEnclosure or the story's first image; only
 * in the second case does a tap open the full-image viewer at index 0. If the bitmap is already
 * loaded it is shown at once. Otherwise the view registers itself as the enclosure's
 * ImageReadyListener and shows a loading placeholder, and onImageReady later posts UpdateScreen
 * through mHandler to swap in the bitmap and caption. Ready and error events are also passed to
 * the hosting ImageViewerActivity.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.ContentUtils;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;

public class PhotoView extends ItemView implements Enclosure.ImageReadyListener {
    private static final String TAG = "PhotoView";
    private Enclosure mEnclosure = null;

    /**
     * attrs is not used; the inflated image_layout supplies the R.id.image and R.id.caption views
     * that initialize and UpdateScreen look up.
     */
    public PhotoView(Context context, AttributeSet attrs) {
    	super(context);
    	setOrientation(LinearLayout.VERTICAL);
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_layout, this, true);
    }
    
    public PhotoView(Context context) {
    	this(context, null);
    }
    
    @Override
    public int getButtonBarContentId() {
    	return -1;
    }
    
    @Override
    public void updateButtonBarButtons(View actionBar) {
    }

    /**
     * Has effect only if called before initialize, which reads mEnclosure to decide the story id
     * and the image.
     */
    public void setEnclosure(Enclosure enc) {
    	mEnclosure = enc;
    }
    
    @Override
    public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
    	// With a preset enclosure, the story id comes from the enclosure itself, and -1 is passed
    	// to the superclass as the selection index.
    	if (mEnclosure != null) {
    		storyID = mEnclosure.getItemId();
    		selNdx = -1;
	    }
    	
    	super.initialize(bookmarkId, storyID, selNdx, totalcount);

    	// A null mStory after super.initialize leaves the view blank, and mViewInitialized stays
    	// false.
    	if (mStory == null)
    		return;

		Diagnostics.d(TAG, "init Item:" + mStory.getId());
    	if (mEnclosure == null) {
    		ArrayList<Enclosure> images = mStory.getImages();
    		if ((images == null) || (images.size() == 0)) {
				Diagnostics.d(TAG, "no image to show");
				return;
    		}
    		// use the first image
    		mEnclosure = images.get(0);
    		// The click listener is attached only when the image came from the story, not when it
    		// was preset.
    		setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ContentUtils.viewFullImages(getContext(), mBookmark, mStory.getId(), 0);
				}
			});
     	}
    	
    	if (mEnclosure != null) {
	        // The tag has the form "enclosureId:itemId", for example "7:42".
	        setTag(mEnclosure.getID() + ":" + mEnclosure.getItemId());
			ImageView iView = (ImageView) findViewById(R.id.image);
			TextView tView = (TextView) findViewById(R.id.caption);
			if (!AppSettings.getInstance().getShowImageCaptions()) {
				((TextView) findViewById(R.id.caption)).setVisibility(GONE);
			}
			// Detaching the old drawable's callback stops it from invalidating this view after a
			// new image replaces it.
			Drawable curDrawable = iView.getDrawable();
	    	if (curDrawable != null)
	    		curDrawable.setCallback(null);
	    	Drawable bkDrawable = tView.getBackground();
	    	// An alpha of 170 out of 255 leaves the caption background about two-thirds opaque, so
	    	// the image shows through it.
	    	if (bkDrawable != null)
	    		bkDrawable.setAlpha(170);
	    	Bitmap image = mEnclosure.getBitmap();
			if (image != null) {
			    iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iView.setImageBitmap(image);
			    String caption = mEnclosure.getContent();
		    	// Html.fromHtml(...).toString() strips markup so the caption shows as plain text.
		    	if (caption.length() > 0) {
			    	tView.setText(Html.fromHtml(caption).toString());
		    	} else
		    		tView.setText("");
			} else {
				// The caption is made visible here to show the loading text even when captions are
				// turned off; UpdateScreen hides it again once the bitmap arrives.
				mEnclosure.setImageReadyListener(this, this);
				iView.setImageResource(R.drawable.photo_loading);
			    iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			    tView.setText(R.string.loading);
			    tView.setVisibility(VISIBLE);
			}
    	}
		// Set even when no enclosure was found, after the early return for an empty image list has
		// been passed.
		mViewInitialized = true;
    }

    
	@Override
	public void onImageReady(Enclosure item) {
		// Instead of touching views directly, the screen update goes through mHandler, and the
		// host activity is told the slide is available.
		mHandler.post(new UpdateScreen());
		Context context = getContext();
		if (context instanceof ImageViewerActivity)
			((ImageViewerActivity) context).onSlideAvailable(item);
	}

	@Override
	public void onImageError(Enclosure item, int errorcode) {
		Context context = getContext();
		if (context instanceof ImageViewerActivity)
			((ImageViewerActivity) context).onSlideError(item);
	}


	/**
	 * Re-reads the bitmap when it runs and does nothing if it is still null, so an early or
	 * repeated post is harmless.
	 */
	class UpdateScreen implements Runnable {
		@Override
		public void run() {
			Bitmap image = mEnclosure.getBitmap();
			if (image == null)
				return;

			ImageView iView = (ImageView) findViewById(R.id.image);
			iView.setImageBitmap(image);
		    iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
		    String caption = mEnclosure.getContent();
		    TextView tView = (TextView) findViewById(R.id.caption);
		    if (caption.length() > 0)
		    	tView.setText(Html.fromHtml(caption).toString());
		    else
		    	tView.setText("");
			// Setting the caption text above would otherwise leave it visible; visibility is
			// re-applied here so that the captions setting wins.
			if (!AppSettings.getInstance().getShowImageCaptions()) {
				((TextView) findViewById(R.id.caption)).setVisibility(GONE);
			}

		}
	}
}
