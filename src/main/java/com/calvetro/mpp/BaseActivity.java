package com.calvetro.mpp;

import android.app.Activity;
import android.os.Bundle;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.widget.AdView;

/**
 * Base of the app's activities. The layout set with setActivityLayoutId is applied in onCreate.
 */
public class BaseActivity extends Activity {
	private int mLayoutId = -1;

	/**
	 * Must be called before onCreate; -1 means no layout.
	 */
	public void setActivityLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.setActivityContext(this);
		if (mLayoutId != -1)
			setContentView(mLayoutId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Server and share code reach the screen in front through Configuration.
		Configuration.setActivityContext(this);
	}

	@Override
	protected void onStop() {
		if (Configuration.getActivityContext() == this)
			Configuration.setActivityContext(null);
		super.onStop();
	}

	/**
	 * Shows the next ad of the bookmark's slot placement in the banner adId, if show, with its
	 * close button closeId when close.
	 */
	protected void startAd(String bookmarkId, int adId, int closeId, int placement, boolean show, boolean close) {
		if (show) {
			AdView ad = (AdView) findViewById(adId);
			ad.setAdPlacement(placement);
			ad.setCloseButtonView(close ? findViewById(closeId) : null);
			ad.createAdView(bookmarkId, "");
		}
	}

	public void setTitleText(int resId) {
		setTitleText(getString(resId));
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void showProgress() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
	}
}
