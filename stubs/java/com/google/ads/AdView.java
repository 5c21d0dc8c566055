// Stand-in for the Google Ads SDK's banner view (the SDK is not available here): it takes its calls and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	/**
	 * size and adUnitId are ignored here; the SDK's view takes its dimensions and ad unit from
	 * them.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
