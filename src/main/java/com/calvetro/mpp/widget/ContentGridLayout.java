package com.calvetro.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid form of the content layout, the container of the grid item layouts
 * (NewsItems2Adapter, NewsItems4Adapter), which set its columns and spacing.
 */
public class ContentGridLayout extends GridView {

	public ContentGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
