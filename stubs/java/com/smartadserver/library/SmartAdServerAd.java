// Stand-in for the SmartAdServer (YOC) SDK's ad request (the SDK is not available here): every request reports no ad.
package com.smartadserver.library;

import android.app.Activity;
import android.location.Location;

public class SmartAdServerAd {
	public enum SmartAdServerAdType {
		BANNER;

		public int getValue() {
			return ordinal();
		}
	}

	public static void setLocation(Location location) {
	}

	public void setCreativeType(int type) {
	}

	public void setTextColor(int color) {
	}

	public void refresh(SmartAdServerAdBannerView view, Activity activity, String siteId, String pageId, String formatId,
			String master, String target, Object options) {
		if (view.mDelegate != null)
			view.mDelegate.onFailedToReceiveAd(view);
	}
}
