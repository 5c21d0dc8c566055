/*
 * Shows the child bookmarks of one bookmark as a single-choice list of titled rows with small
 * icons, and opens a ContentSubActivity for the tapped bookmark. onCreate must run first: it fills
 * mTopBookmarks from GroupDataCache, and both the adapter and the click listener read that list by
 * position. Icons that are not loaded yet come through an Enclosure listener. It posts the bitmap
 * onto the row's ImageView on the UI thread, and the view's tag guards against rows that were
 * recycled in the meantime.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

public class NavigatorLayout9 extends NavigatorLayoutBase {

	private static final String TAG = "NavigatorLayout9";

	public NavigatorLayout9(Context context) {
		this(context, null);
	}
	public NavigatorLayout9(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	ListView mListview;

	@Override
	public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkid) {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onCreate");

		// The cached child list goes into the shared mTopBookmarks field, which the adapter and
		// click listener both index into, so it has to be set before the adapter is attached
		// below.
		mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks(bookmarkid);
		
		mListview = new ListView(getContext());
		mListview.setItemsCanFocus(false);
		mListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListview.setVerticalScrollBarEnabled(false);
		// A cache color hint of 0 (transparent) keeps the list from painting a solid color behind
		// its rows while scrolling, so the layout's own background shows through.
		mListview.setCacheColorHint(0);

		mListview.setOnItemClickListener(mOnItemClickListener);
		mListview.setAdapter(new ListAdapter());
		addView(mListview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// mInitialized is set only after the list has been added, so the flag marks a fully built
		// view.
		mInitialized = true;
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The adapter's rows are exactly mTopBookmarks in order, so the clicked position
			// indexes the same list; a null entry does nothing.
			Bookmark bookmark = mTopBookmarks.get(position);
			if (bookmark != null) {
				
				Context context = NavigatorLayout9.this.getContext();

				Intent intent = new Intent(context, ContentSubActivity.class);
				intent.putExtra("BOOKMARKID", bookmark.Id);
				// The new screen opens as a top-level navigator (SUBNAVIGATOR false), using the
				// navigator layout the bookmark names for itself.
				intent.putExtra("SUBNAVIGATOR", false);
				intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
				context.startActivity(intent);
			}
		}
	};

	class localImageListener implements Enclosure.ImageReadyListener {
		View view;

		public localImageListener(View view) {
			this.view = view;
		}

		/**
		 * The view update goes through post(), so it runs on the UI thread whatever thread
		 * delivers this callback.
		 */
		public void onImageReady(final Enclosure item) {
			if (item == null) {
				Diagnostics.e(TAG, "onImageReady... item==null");
			} else if (view.getTag()==null || item.getItemId().equals(view.getTag())) {
				Diagnostics.e(TAG, "onImageReady..." + item.getItemId());
				post(new Runnable() {
					@Override
					public void run() {
						try {
							if (view instanceof ImageView) {
								ImageView iv = (ImageView) view;
								iv.setImageBitmap(item.getBitmap());
								iv.setVisibility(View.VISIBLE);
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				Diagnostics.w(TAG, " view id=" + view.getTag() + " enclosure id=" + item.getItemId());
			}
		}

		@Override
		public void onImageError(Enclosure item, int errorcode) {
			Diagnostics.w(TAG, "BAD: onImageError..." + item.getItemId() + " err:" + errorcode);
		}
	}
	
	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTopBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mTopBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Bookmark nItem = mTopBookmarks.get(position);
			if (nItem != null) {
				Context context = parent.getContext();
				// A recycled row is reused only when its root id shows it was inflated from
				// nav9_list_item; any other view is replaced by a fresh inflation.
				if (convertView == null || convertView.getId() != R.id.nav9_list_item) {
					LayoutInflater inflater = LayoutInflater.from(context);
					convertView = inflater.inflate(R.layout.nav9_list_item, null);
				}

				TextView tv = (TextView) convertView.findViewById(R.id.folder_title);
				tv.setText(nItem.Label);

				ImageView iView = (ImageView) convertView.findViewById(R.id.folder_image);
				// The view tag is the row's bookmark id, so onImageReady's id check drops an image
				// that a recycled row's earlier bookmark still loads.
				iView.setTag(nItem.Id);
				Enclosure thumb = nItem.getDefaultIcon();
				if (thumb != null) {
					// The icon is requested square, at the size Utils.getPixels returns for 40,
					// before its bitmap is read.
					int size = Utils.getPixels(context, 40);
					thumb.setImageSize(size, size);
					Bitmap bitmap = thumb.getBitmap();
					iView.setImageBitmap(bitmap);

					// With no bitmap yet, the item id is set to the bookmark id, as the view tag is.
					// This lets onImageReady's id check match this row.
					if (bitmap == null) {

						thumb.setItemId(nItem.Id);

						thumb.setImageReadyListener(new localImageListener(iView), null);
						// The image stays invisible until localImageListener sets the bitmap and
						// makes it visible.
						iView.setVisibility(View.INVISIBLE);
					} else {
						iView.setVisibility(View.VISIBLE);
					}
				} else {
					// A bookmark without a default icon keeps an invisible image slot, so the row
					// still keeps that space in its layout.
					iView.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
	}

}
