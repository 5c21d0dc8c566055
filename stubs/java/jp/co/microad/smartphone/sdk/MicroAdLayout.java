// Stand-in for the MicroAd SDK's banner layout (the SDK is not available here): it takes its calls and shows no ad.
package jp.co.microad.smartphone.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class MicroAdLayout extends LinearLayout {
	public MicroAdLayout(Context context) {
		super(context);
	}

	public void init(Activity activity) {
	}

	public void reload() {
	}
}
