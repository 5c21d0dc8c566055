// Stand-in for the Nexage SDK's banner view (the SDK is not available here): it takes its calls and reports no ad.
package com.nexage.android;

import android.content.Context;
import android.widget.LinearLayout;

public class NexageAdView extends LinearLayout {
	public interface NexageListener {
		public void onReceiveAd(NexageAdView adView);
		public void onFailedToReceiveAd(NexageAdView adView);
	}

	private NexageListener mListener = null;

	public NexageAdView(String position, Context context) {
		super(context);
	}

	public void setListener(NexageListener listener) {
		mListener = listener;
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setAnimationType(String type) {
	}

	public void rollover() {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this);
	}
}
