// Stand-in for the AdMarvel SDK's banner view (the SDK is not available here): it takes its calls and reports no ad.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout {
	public interface AdMarvelViewListener {
		public void onReceiveAd(AdMarvelView adMarvelView);
		public void onFailedToReceiveAd(AdMarvelView adMarvelView);
	}

	private AdMarvelViewListener mListener = null;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void setTextFontColor(int color) {
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId, Activity activity) {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this);
	}
}
