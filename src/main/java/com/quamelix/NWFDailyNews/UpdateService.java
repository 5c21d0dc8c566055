/*
 * Each button intent carries the widget id. onStartCommand turns the action into a direction and a
 * refresh flag and redraws through update, which rebuilds the whole widget with
 * NewsWidgetLarge.buildUpdate. Play mode is kept in WidgetDataCache, while the timer lives in
 * sPlaySteps. Turning play on starts a Runnable that reposts itself; turning it off removes that
 * Runnable, so its next run returns. removeUpdate drops the steps of one provider's widgets.
 */
package com.quamelix.NWFDailyNews;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.WidgetDataCache;

import java.util.HashMap;

/**
 * The service behind the widgets' buttons: previous and next move through the widget's folder,
 * refresh fetches it from the server, and play steps through its items by itself until pressed
 * again. A button that can't act (first or last item, a fetch running) sends ACTION_DISABLED.
 */
public class UpdateService extends Service {

	static final private String ACTION_PREV = "com.quamelix.NWFDailyNews.ACTION_PREV";
	static final private String ACTION_NEXT = "com.quamelix.NWFDailyNews.ACTION_NEXT";
	static final private String ACTION_REFRESH = "com.quamelix.NWFDailyNews.ACTION_REFRESH";
	static final private String ACTION_PLAY = "com.quamelix.NWFDailyNews.ACTION_PLAY";
	// How long a playing widget shows each item.
	static final private int PLAY_DELAY = 5000;

	// The play step of each playing widget; a step that is no longer here stops.
	static final private HashMap<Integer, Runnable> sPlaySteps = new HashMap<Integer, Runnable>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Configuration.setApplicationContext(getApplicationContext());
		String action = intent.getAction();
		// An intent without the extra falls back to INVALID_APPWIDGET_ID.
		int widgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		WidgetDataCache dCache = WidgetDataCache.getInstance();
		// Prev, next and play pass the current fetch state as refresh, so a running fetch keeps
		// its stop button and no new fetch starts.
		boolean updating = dCache.getServerUpdating(widgetId);

		if (ACTION_PREV.equals(action)) {
			update(this, widgetId, -1, updating);
		} else if (ACTION_NEXT.equals(action)) {
			update(this, widgetId, 1, updating);
		} else if (ACTION_REFRESH.equals(action)) {
			// Always passes true; getNextItem skips the fetch when one is already running.
			update(this, widgetId, 0, true);
		} else if (ACTION_PLAY.equals(action)) {
			// Each press toggles the stored mode; the mode decides, not whether a step is present
			// in sPlaySteps.
			boolean play = !dCache.isPlayMode(widgetId);
			dCache.setPlayMode(widgetId, play);
			if (play)
				play(getApplicationContext(), widgetId);
			else
				sPlaySteps.remove(widgetId);
			// Redraws in place once the mode has changed.
			update(this, widgetId, 0, updating);
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Shows the widget's item moved by direction; refresh: the stop button, and the folder is
	 * fetched unless that runs already. Runs on the main thread.
	 */
	static void update(Context ctx, int widgetId, int direction, boolean refresh) {
		Context appCtx = ctx.getApplicationContext();
		AppWidgetManager.getInstance(appCtx).updateAppWidget(widgetId,
				NewsWidgetLarge.buildUpdate(appCtx, widgetId, direction, refresh));
	}

	/** Steps the widget to its next item every PLAY_DELAY, from the last one back to the first. */
	private static void play(final Context ctx, final int widgetId) {
		Runnable step = new Runnable() {
			public void run() {
				// A step removed from the map, or replaced by a newer play call, stops here and
				// does not repost.
				if (sPlaySteps.get(widgetId) != this)
					return;
				WidgetDataCache dCache = WidgetDataCache.getInstance();
				int pos = dCache.getPosition(widgetId);
				// At the last item the direction is negative and wraps to 0: with 4 items at
				// position 3 it is -3. Before that the step is +1.
				update(ctx, widgetId, (pos < dCache.getCount(widgetId) - 1) ? 1 : -pos, dCache.getServerUpdating(widgetId));
				new Handler(Looper.getMainLooper()).postDelayed(this, PLAY_DELAY);
			}
		};
		// A new step replaces any older one for this widget, and the older one then stops at its
		// identity check.
		sPlaySteps.put(widgetId, step);
		new Handler(Looper.getMainLooper()).postDelayed(step, PLAY_DELAY);
	}

	/** Stops the play steps of the provider class's widgets. */
	public static void removeUpdate(String providerClassName) {
		// Only the map entries are removed; the widgets' play mode in WidgetDataCache is left as
		// it is.
		for (Integer widgetId : WidgetDataCache.getInstance().getWidgetIds(providerClassName))
			sPlaySteps.remove(widgetId);
	}
}
