// Stand-in for the Google Ads SDK's DFP banner view (the SDK is not available here): it shows no ad.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {
	public DfpAdView(Activity activity, AdSize size, String adUnitId) {
		super(activity, size, adUnitId);
	}
}
