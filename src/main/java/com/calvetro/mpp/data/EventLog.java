/*
 * Writes tracked events to the diagnostics log as one tab-separated line each, but only while
 * Diagnostics has level 3 enabled. Events registered through addPageViewEvent get a "page view "
 * prefix. Session start and end are ordinary events whose one detail is the context's simple class
 * name.
 */
package com.calvetro.mpp.data;

import android.content.Context;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.HashSet;

/**
 * Analytics of this run: each tracked event is a line of the diagnostics log (level 3), marked as
 * a page view when its event was registered with addPageViewEvent.
 */
public class EventLog {
	private static final String TAG = "EventLog";

	/**
	 * Shared by all threads, and both methods that touch it are synchronized on the class, so
	 * registering an event and looking it up never overlap.
	 */
	private static final HashSet<String> sPageViewEvents = new HashSet<String>();

	public static synchronized void addPageViewEvent(String event) {
		sPageViewEvents.add(event);
	}

	/** Page views are not counted here, so there is nothing to reset. */
	public static void resetPageViewCount() {
	}

	/**
	 * The event name, then its details (e.g. url and kind, or bookmark, item and label).
	 */
	public static synchronized void trackEvent(String event, String... details) {
		if (!Diagnostics.getInstance().isEnabled(3))
			return;
		// For example, trackEvent("open", "u", "k") logs "open\tu\tk", or "page view open\tu\tk"
		// once "open" has been registered.
		StringBuilder line = new StringBuilder(sPageViewEvents.contains(event) ? "page view " : "").append(event);
		for (String detail : details)
			line.append('\t').append(detail);
		Diagnostics.i(TAG, line.toString());
	}

	public static void startSession(Context ctx) {
		trackEvent("session_start", ctx.getClass().getSimpleName());
	}

	public static void endSession(Context ctx) {
		trackEvent("session_end", ctx.getClass().getSimpleName());
	}
}
