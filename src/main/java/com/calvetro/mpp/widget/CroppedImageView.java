/*
 * Sets CENTER_CROP in the XML constructor, so the image scales evenly until it covers the whole
 * view, and the overflow on one axis is cut off equally on both sides.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that fills its view, cropped at the edges: the lead picture of the headline layout
 * (news_items_headline).
 */
public class CroppedImageView extends ImageView {

	public CroppedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
