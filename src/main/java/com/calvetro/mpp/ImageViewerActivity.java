package com.calvetro.mpp;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.widget.PhotoView;
import com.quamelix.NWFDailyNews.R;

import java.util.ArrayList;

/**
 * The photo viewer: pages through photos, one PhotoView slide each, with their captions as the
 * settings say. With the IMAGE_INDEX extra it shows the images of the story STORY_ID of the
 * folder BOOKMARKID from that index; otherwise the first photo of each item of the folder (in the
 * ITEMS_ORDER extra's order if given) from STORY_ID's, and a tap on one opens its item's images.
 */
public class ImageViewerActivity extends BaseActivity {
	private final ArrayList<Enclosure> mSlides = new ArrayList<Enclosure>();
	private String mBookmarkId;
	private int mIndex = 0;
	private boolean mStoryImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityLayoutId(R.layout.image_viewer);
		super.onCreate(savedInstanceState);
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		String storyId = getIntent().getStringExtra("STORY_ID");
		mStoryImages = getIntent().hasExtra("IMAGE_INDEX");
		int imageIndex = getIntent().getIntExtra("IMAGE_INDEX", 0);
		for (BaseItem item : ItemViewerActivity.getItems(getIntent())) {
			ArrayList<Enclosure> images = item.getImages();
			boolean isStory = item.getId().equals(storyId);
			if (isStory)
				mIndex = mSlides.size() + imageIndex;
			// The story's images, or each item's first (its slide opens the item's images).
			if (mStoryImages && isStory)
				mSlides.addAll(images);
			else if (!mStoryImages && images.size() > 0)
				mSlides.add(images.get(0));
		}
		findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSlide(mIndex - 1);
			}
		});
		findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSlide(mIndex + 1);
			}
		});
		if (mIndex < mSlides.size())
			showSlide(mIndex);
		else
			finish();
	}

	private void showSlide(int index) {
		mIndex = index;
		Enclosure slide = mSlides.get(index);
		PhotoView view = new PhotoView(this);
		if (mStoryImages)
			view.setEnclosure(slide);
		view.initialize(mBookmarkId, slide.getItemId(), index, mSlides.size());
		FrameLayout container = (FrameLayout) findViewById(R.id.slide_container);
		container.removeAllViews();
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (view.getStory() != null)
			view.getStory().setStoryRead(true);
		if (slide.getBitmap() == null)
			showProgress();
		ItemViewerActivity.updatePager(this, index, mSlides.size());
	}

	/**
	 * A slide's photo arrived (called on a worker thread).
	 */
	public void onSlideAvailable(Enclosure slide) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgress();
			}
		});
	}

	/**
	 * A slide's photo could not be loaded (called on a worker thread): its caption says so.
	 */
	public void onSlideError(final Enclosure slide) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgress();
				View view = findViewById(R.id.slide_container).findViewWithTag(slide.getID() + ":" + slide.getItemId());
				if (view != null)
					((TextView) view.findViewById(R.id.caption)).setText(R.string.photo_error);
			}
		});
	}
}
