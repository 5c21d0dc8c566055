package com.calvetro.mpp.data;

import android.content.Context;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Analytics of this run, kept in memory: a log of the tracked events (one line each) and a count
 * of the page views, i.e. of the tracked events registered with addPageViewEvent.
 */
public class EventLog {
	private static final String TAG = "EventLog";

	private static final ArrayList<String> sLog = new ArrayList<String>();
	private static final HashSet<String> sPageViewEvents = new HashSet<String>();
	private static int sPageViewCount = 0;

	public static synchronized void addPageViewEvent(String event) {
		sPageViewEvents.add(event);
	}

	public static synchronized void resetPageViewCount() {
		sPageViewCount = 0;
	}

	/**
	 * The event name, then its details (e.g. url and kind, or bookmark, item and label).
	 */
	public static synchronized void trackEvent(String event, String... details) {
		StringBuilder line = new StringBuilder(event);
		for (String detail : details)
			line.append('\t').append(detail);
		sLog.add(line.toString());
		if (sPageViewEvents.contains(event))
			sPageViewCount++;
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, line.toString());
	}

	public static void startSession(Context ctx) {
		trackEvent("session_start", ctx.getClass().getSimpleName());
	}

	public static void endSession(Context ctx) {
		trackEvent("session_end", ctx.getClass().getSimpleName());
	}
}
