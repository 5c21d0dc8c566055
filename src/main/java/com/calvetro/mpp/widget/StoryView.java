/*
 * Base story page whose subclasses name the layout to inflate. The constructor finds the error and
 * ad panels and adds a scroll listener that calls onFinishedScroll at the bottom of the story.
 * showStory shows a cached story at once; otherwise it starts an MppStory fetch on a new thread
 * with this view as its progress listener, and parks a Runnable in mShowFetchedStory. On success,
 * onFinishedProgress posts that Runnable, which shows the story only if it is still the latest
 * request. The other ISupportProgress callbacks and the state hooks are empty, for subclasses to
 * fill.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppStory;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

/**
 * A story page: inflates the subclass's layout, which holds the story (abstract_content), the
 * connection-error panel (conn_error_layout) and the ad panel (ad_layout). A story that is not
 * in the cache is fetched with its folder (call 316); mCompletionCode is that call's result.
 */
public abstract class StoryView extends ItemView implements ISupportProgress {
	protected int mCompletionCode = 0;
	protected View connErrLayout;
	protected View adLayout;
	/** The story's image at full size, for layouts that show it apart from the text. */
	protected Bitmap mFullImage = null;
	/** For layouts with a splitter bar between the image and the text. */
	protected boolean mStorySplitRequired = false;
	private Runnable mShowFetchedStory = null;

	public StoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflation runs in the base constructor, so getContentViewLayout is called before a
		// subclass's field initializers have run and must not rely on them.
		LayoutInflater.from(context).inflate(getContentViewLayout(), this, true);
		connErrLayout = findViewById(R.id.conn_error_layout);
		adLayout = findViewById(R.id.ad_layout);
		// Reaching the end of the story reports it as read in full.
		findViewById(R.id.abstract_content).setOnScrollChangeListener(new View.OnScrollChangeListener() {
			public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
				// Only a downward scroll that leaves no more content below counts.
				if (y > oldY && !v.canScrollVertically(1))
					onFinishedScroll();
			}
		});
	}

	protected abstract int getContentViewLayout();

	public void onFinishedScroll() {
	}

	/**
	 * Shows the story storyID of bookmark bookmarkId (position idx of total). A story that is not
	 * in the cache (e.g. opened from a push whose sync failed) is fetched with its folder first.
	 */
	public void showStory(final String bookmarkId, final String storyID, final int idx, final int total) {
		// Clearing the field first makes any Runnable from an earlier showStory stale, so a late
		// result for that story is dropped.
		mShowFetchedStory = null;
		connErrLayout.setVisibility(View.GONE);
		mStory = findStory(bookmarkId, storyID);
		if (mStory != null) {
			initialize(bookmarkId, storyID, idx, total);
			return;
		}
		// If the fetched folder still lacks the story, mStory stays null and nothing is shown.
		mShowFetchedStory = new Runnable() {
			public void run() {
				if (mShowFetchedStory != this)
					return;
				mStory = findStory(bookmarkId, storyID);
				if (mStory != null)
					initialize(bookmarkId, storyID, idx, total);
			}
		};
		((BaseActivity) getContext()).showProgress();
		// onFinishedProgress posts the result rather than showing it directly, so the view work
		// runs on this view's thread whichever thread reports.
		new Thread(new MppStory(this, bookmarkId)).start();
	}

	/**
	 * Hooks for the host's onSaveInstanceState and onRestoreInstanceState.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle inState) {
	}

	public void onStartProgress(MppServerBase ps) {
	}

	/**
	 * Keeps the completion code; on success shows the fetched story (unless another one was
	 * asked for meanwhile).
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		mCompletionCode = completionCode;
		// Read once into a local, so the check and the post use the same Runnable even if
		// showStory replaces the field meanwhile.
		Runnable show = mShowFetchedStory;
		// Other codes only set mCompletionCode; the stored Runnable stays until the next showStory
		// replaces it.
		if (completionCode == 200 && show != null)
			post(show);
	}

	/**
	 * Fills the template's ${imageWidth} and ${imageHeight}, the largest size of the story's image
	 * in CSS pixels: the screen's width and half its height (given in pixels).
	 */
	protected void updateImageDimensions(StringBuilder html, String widthPx, String heightPx) {
		float density = getResources().getDisplayMetrics().density;
		// For example, 1080 px at density 3 gives 360; the height is also halved, so 1920 px at
		// density 3 gives 320.
		replace(html, "${imageWidth}", (int) (Utils.ParseInteger(widthPx) / density));
		replace(html, "${imageHeight}", (int) (Utils.ParseInteger(heightPx) / density / 2));
	}

	private static void replace(StringBuilder sb, String name, int value) {
		// The search resumes at i, where the inserted digits start; digits cannot begin a ${...}
		// name, so the loop ends after every occurrence has been replaced.
		for (int i = sb.indexOf(name); i >= 0; i = sb.indexOf(name, i))
			sb.replace(i, i + name.length(), Integer.toString(value));
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}

	public void onAccountError(MppServerBase ps) {
	}
}
