/*
 * Redraws a widget from the main thread once an item's image is ready, passing on whether the
 * widget's folder is still being fetched.
 */
package com.quamelix.NWFDailyNews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.WidgetDataCache;

/**
 * Shows a widget again once the thumbnail of its item is downloaded; until then, and if the
 * download fails, the widget shows its folder's icon.
 */
public class WidgetImageListener implements Enclosure.ImageReadyListener {
	private final Context mContext;
	private final int mWidgetId;

	public WidgetImageListener(Context ctx, int widgetId) {
		// The application context is kept, so a pending download holds no activity.
		mContext = ctx.getApplicationContext();
		mWidgetId = widgetId;
	}

	public void onImageReady(Enclosure item) {
		// The image callback may arrive off the main thread, so the update is posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UpdateService.update(mContext, mWidgetId, 0, WidgetDataCache.getInstance().getServerUpdating(mWidgetId));
			}
		});
	}

	public void onImageError(Enclosure item, int errorcode) {
	}
}
