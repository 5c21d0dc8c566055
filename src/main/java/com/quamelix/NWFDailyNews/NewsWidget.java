/*
 * Widget providers extend this class. onReceive sets the application context before any widget
 * work, and onUpdate registers each widget and redraws it with a refresh through
 * UpdateService.update. getNextItem clamps the widget's position and stores it with the item count
 * in WidgetDataCache. It may also start an MppRSS fetch, whose completion runs on the main thread,
 * clears the fetch flag, resets the position to 0 and redraws without a refresh. The static view
 * helpers write a sports match into the given RemoteViews and return it.
 */
package com.quamelix.NWFDailyNews;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.football.FootballAction;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;

import java.util.ArrayList;

/**
 * Base of the home-screen widgets: it finds the item a widget shows in its folder, fetches the
 * folder from the server, and fills the match views of sports items.
 */
public class NewsWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The widget data is read with the application context, which a fresh process lacks.
		Configuration.setApplicationContext(ctx.getApplicationContext());
		// Set before super dispatches to onUpdate, which reads WidgetDataCache.
		super.onReceive(ctx, intent);
	}

	/**
	 * A widget was added, or its update time came: it is registered under this class and shows
	 * its item again, with its folder fetched anew.
	 */
	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int widgetId : appWidgetIds) {
			// Recording the provider class lets UpdateService.removeUpdate find this class's
			// widgets.
			WidgetDataCache.getInstance().setProvider(widgetId, getClass().getName());
			// Direction 0 keeps the stored position, and refresh true asks for a fetch.
			UpdateService.update(ctx, widgetId, 0, true);
		}
	}

	/**
	 * The item at position moved by direction, kept within the folder's items; the position and
	 * the folder's item count are stored for the widget. Null when the folder has no item. With
	 * refresh the folder is fetched from the server, unless a fetch runs already; the widget then
	 * shows the folder from its newest item.
	 */
	static BaseItem getNextItem(Context ctx, final int widgetId, String groupId, int position, int direction, boolean refresh) {
		final WidgetDataCache dCache = WidgetDataCache.getInstance();
		final Context appCtx = ctx.getApplicationContext();

		// The per-widget updating flag allows one fetch at a time. A folder unknown to
		// GroupDataCache is never fetched, and its flag stays unset.
		if (refresh && !dCache.getServerUpdating(widgetId) && GroupDataCache.getInstance().getBookmarkById(groupId) != null) {
			// Set before the thread starts, so a call made while the fetch runs sees it.
			dCache.setServerUpdating(widgetId, true);
			new Thread(new MppRSS(new ISupportProgress() {
				public void onStartProgress(MppServerBase ps) {}

				public void onFinishedProgress(MppServerBase ps, int completionCode) {
					// Any completion code, success or not, clears the flag and redraws from the
					// first item on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							dCache.setServerUpdating(widgetId, false);
							dCache.setPosition(widgetId, 0);
							// refresh is false, so this redraw does not start another fetch.
							UpdateService.update(appCtx, widgetId, 0, false);
						}
					});
				}

				public void onCommandCompleted(ISupportSupercall sc) {}

				public void onCommandError(ISupportSupercall sc) {}

				public void onAccountError(MppServerBase ps) {}
			}, groupId, false)).start();
		}

		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(groupId);
		// A folder missing from ItemsDataCache is treated as empty.
		ArrayList<BaseItem> items = (bItem != null) ? bItem.getItems() : new ArrayList<BaseItem>();
		// The folder may have fewer items than when the position was stored.
		position = Math.max(0, Math.min(position + direction, items.size() - 1));
		dCache.setPosition(widgetId, position);
		// UpdateService's play step reads this count to tell when it has reached the last item.
		dCache.setCount(widgetId, items.size());
		return items.isEmpty() ? null : items.get(position);
	}

	/** The soccer match: both teams with their scores, and the half. */
	static RemoteViews getSoccerViews(Context ctx, RemoteViews views, BaseItem item, int widgetId) {
		SportsEvent event = item.getParsedContent();
		setTeams(views, event);
		views.setTextViewText(R.id.period, ctx.getString(R.string.widget_half, event.getPeriod()));
		return views;
	}

	/** The football match: both teams with their scores, the quarter and the latest play or score. */
	static RemoteViews getFootballViews(Context ctx, RemoteViews views, BaseItem item, int widgetId) {
		// The cast requires the item's parsed content to be a FootballEvent; other content throws
		// ClassCastException.
		FootballEvent event = (FootballEvent) item.getParsedContent();
		setTeams(views, event);
		views.setTextViewText(R.id.period, ctx.getString(R.string.widget_quarter, event.getPeriod()));
		ArrayList<FootballAction> actions = event.getActions();
		// The last action in the list is taken as the latest; with no actions the field is
		// blanked, so older text is replaced.
		views.setTextViewText(R.id.last_play, actions.isEmpty() ? "" : actions.get(actions.size() - 1).getActionDesc());
		return views;
	}

	private static void setTeams(RemoteViews views, SportsEvent event) {
		// Participants 0 and 1 fill the team1 and team2 fields, so the event must have at least
		// two.
		views.setTextViewText(R.id.team1_name, event.getParticipantName(0));
		views.setTextViewText(R.id.team1_score, event.getParticipantScore(0));
		views.setTextViewText(R.id.team2_name, event.getParticipantName(1));
		views.setTextViewText(R.id.team2_score, event.getParticipantScore(1));
	}
}
