// Stand-in for the xAd local-ads view (its module is not available here): it takes its calls and reports no ad.
package com.calvetro.xad;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.HashMap;

public class XadView extends LinearLayout {
	public interface XadListener {
		/** listing: the business listing shown, for setListingContent. */
		public void onReceiveAd(XadView adView, Object listing);
		public void onFailedToReceiveAd(XadView adView);
	}

	private XadListener mListener = null;

	public XadView(Context context) {
		super(context);
	}

	public void setDialEnabled(boolean enabled) {
	}

	public void setBaseUrl(String url) {
	}

	public void setTextFontColor(int color) {
	}

	public void setListingContent(Object listing) {
	}

	public void setListener(XadListener listener) {
		mListener = listener;
	}

	public void requestNewAd(HashMap<String, String> params, String partnerId) {
		if (mListener != null)
			mListener.onFailedToReceiveAd(this);
	}
}
