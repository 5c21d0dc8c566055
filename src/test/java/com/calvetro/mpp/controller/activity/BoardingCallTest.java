/*
 * Tests the boarding call, which fetches every folder's items for offline reading, by recording
 * each message that ItemsDataCache sends to a Handler on the main looper. The first test empties
 * every folder in memory and on disk, runs the call through its dialog, and checks the exact
 * message sequence and that each folder's count and file come back. The second drives the cache
 * directly and checks the messages for no folders, for a start then stop then request, for no
 * network, and for a server that goes away mid-run.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class BoardingCallTest {
	@Rule
	public final AppHost host = new AppHost();
	/** The boarding call messages heard, as "what" or "what:folder cur/max". */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The handler runs on the main looper, so messages arrive only while the test runs it through
	 * host.runUntil; codes below 3 are logged with folder label and progress, so code 1 for World
	 * at 0 of 5 becomes "1:World 0/5" and a null bItem gives "0: 0/5".
	 */
	private final Handler recorder = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// The cast runs for every message, so msg.obj must be null or a BoardingCallState
			// whatever the code.
			ItemsDataCache.BoardingCallState s = (ItemsDataCache.BoardingCallState) msg.obj;
			heard.add(msg.what + (msg.what < 3 ? ":" + (s.bItem == null ? "" : s.bItem.Label) + " " + s.cur_progress + "/" + s.max_progress : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		host.startAccount(false);
	}

	private ItemsDataCache cache() {
		return ItemsDataCache.getInstance();
	}

	private boolean runUntilHeard(final String what) throws Exception {
		// Waits up to 20000 ms for the code to appear anywhere in heard, not necessarily last.
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return heard.contains(what);
			}
		}, 20000);
	}

	@Test
	public void readyOfflineFetchesEveryFoldersItems() throws Exception {
		new MppRSS(null, false).run();
		// the items are forgotten, in memory and on file
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (BookmarkItem b : cache().getAllBookmarkItems()) {
			counts.put(b.Id, b.getItemsCount());
			// Both the items in memory and the saved file are removed, so anything restored later
			// can only come from the fetch.
			b.clear();
			BookmarkItem.getFile(b.Id).delete();
		}
		// Five folders, matching the max_progress of 5 in the expected messages.
		assertEquals(5, counts.size());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDialog.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.BoardingCall");
		intent.putExtra("LAYOUT_ID", R.layout.boarding_call);
		host.start(intent);
		// The wait for "6" that follows is not asserted; the enabled button is checked instead.
		cache().requestBoardingCall(recorder);
		runUntilHeard("6");
		assertTrue(host.current().findViewById(R.id.action_btn).isEnabled());
		host.click(R.id.action_btn);
		assertTrue(runUntilHeard("3"));
		// Each folder yields a 1 and then a 2, the cur value stepping from 0 to 5 across the five
		// folders, and 3 closes the run.
		assertEquals("[6, 5, 0: 0/5, 1:World 0/5, 2:World 1/5, 1:Technology 1/5, 2:Technology 2/5, 1:Business 2/5, "
				+ "2:Business 3/5, 1:Photos 3/5, 2:Photos 4/5, 1:Search Results 4/5, 2:Search Results 5/5, 3]", heard.toString());
		// The dialog closes by itself after the run; the wait ends once no screen is current.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() == null;
			}
		}, 5000);
		assertNull(host.current());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ready_offline_complete), ShadowToast.getTextOfLatestToast());
		for (String id : counts.keySet()) {
			// Each folder gets back the same count it had before it was cleared.
			assertEquals(id, counts.get(id).intValue(), cache().getBookmarkItemById(id).getItemsCount());
			assertTrue(id, BookmarkItem.getFile(id).exists());
		}
	}

	@Test
	public void boardingCallStopsOrReportsNoNetworkOrNothingToFetch() throws Exception {
		cache().requestBoardingCall(recorder);
		cache().startBoardingCall(recorder);
		assertTrue(runUntilHeard("4")); // no folders yet

		new MppRSS(null, false).run();
		heard.clear();
		// Start, stop and request run back to back; the never-true wait then lets every queued
		// message arrive before the list is compared.
		cache().startBoardingCall(recorder);
		cache().stopBoardingCall(recorder);
		cache().requestBoardingCall(recorder);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 500);
		assertEquals("[5, 6, 6]", heard.toString());

		heard.clear();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// The original network info is kept for restoring; null makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		cache().startBoardingCall(recorder);
		assertTrue(runUntilHeard("7"));
		assertEquals("[7]", heard.toString());

		// the server gone while it runs
		heard.clear();
		shadowOf(cm).setActiveNetworkInfo(net);
		host.server.stop();
		cache().startBoardingCall(recorder);
		assertTrue(runUntilHeard("7"));
		// The run reached the first folder before failing, shown by its progress message ahead of
		// the 7.
		assertEquals("[5, 0: 0/5, 1:World 0/5, 7]", heard.toString());
		// host.server is reassigned because the old server was stopped above.
		host.server = mppserver.MppServer.start(0);
	}
}
