// Stand-in for the SmartAdServer (YOC) SDK's banner view (the SDK is not available here): it reports no ad.
package com.smartadserver.library;

import android.content.Context;
import android.widget.LinearLayout;

public class SmartAdServerAdBannerView extends LinearLayout {
	public interface Delegate {
		public void onReceiveAd(SmartAdServerAdBannerView view);
		public void onFailedToReceiveAd(SmartAdServerAdBannerView view);
	}

	Delegate mDelegate = null;

	public SmartAdServerAdBannerView(Context context) {
		super(context);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
}
