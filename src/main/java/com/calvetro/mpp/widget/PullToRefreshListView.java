/*
 * onTouchEvent tracks the pull and dispatchDraw draws its feedback; the two share mStartY,
 * mPullDistance and mRefreshing. A pull counts only if the touch went down while the list was at
 * its top, and its distance is measured only while the list stays there. Letting go past
 * mRefreshDistance calls onRefresh once, unless the refreshing state is already shown. The caller
 * shows the busy band with setRefreshing and clears it with onRefreshComplete. Every event still
 * reaches ListView, so scrolling works as usual.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

/**
 * A ListView that calls its OnRefreshListener when the user pulls the list down from its top by
 * 60dp or more and lets go. The pull state is drawn over the top of the list; no header row is
 * added, so the list positions stay those of the adapter.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener = null;
	private boolean mPullEnabled = true;
	private boolean mRefreshing = false;
	// Where the pull started, or -1 when the list was not at its top when the touch went down.
	private float mStartY = -1;
	private int mPullDistance = 0;
	/**
	 * 60dp in pixels, for example 120 px at density 2. It is both the refresh threshold and the
	 * full height of the band.
	 */
	private final int mRefreshDistance;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshDistance = Utils.getPixels(context, 60);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Utils.getPixels(context, 14));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mPullEnabled = enabled;
	}

	/**
	 * Shows the refreshing state until onRefreshComplete.
	 */
	public void setRefreshing() {
		mRefreshing = true;
		invalidate();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		invalidate();
	}

	private boolean isAtTop() {
		// The list counts as at its top when the first row is showing and is not scrolled above
		// the padding; an empty list also counts.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPullEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch that starts mid-list is marked -1, so scrolling back to the top within
				// the same gesture does not start a pull.
				mStartY = isAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStartY >= 0 && isAtTop()) {
					// Moving above the start point clamps the distance to 0, which hides the band;
					// for example, a start at 100 and a finger at 250 give 150. If the list leaves
					// its top during the gesture, the last distance is kept and still counts at
					// release.
					mPullDistance = Math.max(0, (int)(ev.getY() - mStartY));
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// At density 2 the threshold is 120 px, so a 150 px pull fires and a 100 px pull
				// does not; a refresh already shown blocks a second one.
				if (mPullDistance >= mRefreshDistance && !mRefreshing && mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
				// falls through: the pull ends either way
			case MotionEvent.ACTION_CANCEL:
				mStartY = -1;
				mPullDistance = 0;
				invalidate();
				break;
			}
		}
		// The event is never consumed here, so ListView still scrolls and flings beneath the pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * While pulled or refreshing, a band at the top says what letting go does.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the rows, so the band covers them rather than pushing them down.
		super.dispatchDraw(canvas);
		if (mPullDistance > 0 || mRefreshing) {
			// The band grows with the pull up to the threshold: a pull of 80 against 120 gives 80,
			// a pull of 200 gives 120. While refreshing, the band stays at full height.
			int height = mRefreshing ? mRefreshDistance : Math.min(mPullDistance, mRefreshDistance);
			// The refreshing text wins over the others; otherwise the release text shows once the
			// threshold is reached, and the pull text shows before that.
			int resId = mRefreshing ? R.string.pull_to_refresh_refreshing
					: (mPullDistance >= mRefreshDistance ? R.string.pull_to_refresh_release : R.string.pull_to_refresh_pull);
			mPaint.setColor(Color.LTGRAY);
			canvas.drawRect(0, 0, getWidth(), height, mPaint);
			mPaint.setColor(Color.DKGRAY);
			// The text is centred across the width, with its baseline half a text size above the
			// band's bottom; for example, a 28 px size in a 120 px band puts it at 106.
			canvas.drawText(getContext().getString(resId), getWidth() / 2, height - mPaint.getTextSize() / 2, mPaint);
		}
	}
}
