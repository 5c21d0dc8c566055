/*
 * Tests the favorites editor, BrowseActivity, over the account startAccount makes. open starts the
 * screen and waits for its rows, rows renders the visible list as one string, tick clicks a row's
 * check box, and leave presses back and waits until no screen is left. folders then reads the top
 * folders from the group cache. Each test thus compares what the screen showed with what the app
 * kept after leaving, including when the server is down.
 */
package com.calvetro.mpp;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.widget.ContentWrapper;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A launch's account: News, Business, Photos and Search. */
	@Before
	public void setUp() throws Exception {
		// sync is true, so the account's folders are already fetched when each test opens the
		// screen.
		host.startAccount(true);
	}

	private ListView list() {
		// Looked up on every call, because the current activity changes between steps.
		return (ListView) host.current().findViewById(R.id.content);
	}

	/** Opens edit favorites and waits for the catalog. */
	private void open() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class));
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list().getChildCount() > 0;
			}
		}, 20000));
	}

	/** The rows as shown: "[x] News" ticked, "[ ] Sports" not, "World" without a box. */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			CheckBox check = (CheckBox) row.findViewById(R.id.browse_check);
			if (check.getVisibility() == View.VISIBLE)
				sb.append(check.isChecked() ? "[x] " : "[ ] ");
			sb.append(((TextView) row.findViewById(R.id.browse_label)).getText()).append('|');
		}
		return sb.toString();
	}

	private void tick(String label) throws Exception {
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			// The whole label must match, and every matching row's box is clicked.
			if (((TextView) row.findViewById(R.id.browse_label)).getText().toString().equals(label))
				row.findViewById(R.id.browse_check).performClick();
		}
		// Runs the app for 100 ms so the click's posted work and redraw happen.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 100);
	}

	private void leave() throws Exception {
		host.current().onBackPressed();
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// An empty stack means BrowseActivity, the only screen started here, has closed.
				return host.current() == null;
			}
		}, 20000));
	}

	private String folders() {
		StringBuilder sb = new StringBuilder();
		for (Bookmark bookmark : GroupDataCache.getInstance().getChildBookmarks("G000"))
			sb.append(bookmark.Label).append('|');
		return sb.toString();
	}

	@Test
	public void tickingAndUntickingChangesTheSyncedFolders() throws Exception {
		open();
		// Uses startsWith, since more rows follow below.
		assertTrue(rows().startsWith("[x] News|[x] Business|[ ] Sports|[x] Photos|"));
		tick("Sports");
		tick("Business");
		assertTrue(rows().startsWith("[x] News|[ ] Business|[x] Sports|[x] Photos|"));
		leave();
		assertTrue(folders().contains("Sports|"));
		assertFalse(folders().contains("Business|"));
		// The cache itself follows the change, not only the labels: the ticked folder's feed is
		// now known and the unticked folder is gone.
		assertNotNull(GroupDataCache.getInstance().getFeedById("F031"));
		assertNull(GroupDataCache.getInstance().getBookmarkById("G002"));

		// the next visit shows the new set
		open();
		assertTrue(rows().startsWith("[x] News|[ ] Business|[x] Sports|[x] Photos|"));
	}

	@Test
	public void untickingEveryFolderEmptiesTheHeadlines() throws Exception {
		open();
		// substring(4) drops the four-character prefix of a ticked row.
		for (String row : rows().split("\\|"))
			if (row.startsWith("[x] "))
				tick(row.substring(4));
		leave();
		assertEquals("", folders());
	}

	@Test
	public void aOneFeedFolderShowsAsItsFeedWithTheFlag() throws Exception {
		Configuration.SetProperty("browse.singlefeedflag", "1");
		open();
		ContentWrapper stocks = (ContentWrapper) list().getAdapter().getItem(4);
		assertEquals("Stocks", stocks.Label);
		assertEquals(ContentWrapper.ItemType.Feed, stocks.Type);
		assertEquals("F051", stocks.Id);
		assertEquals(ContentWrapper.ItemType.Feed, ((ContentWrapper) list().getAdapter().getItem(3)).Type);
		assertTrue(rows().startsWith("[x] News|[x] Business|[ ] Sports|[x] Photos|[ ] Stocks|"));
		host.pick(4); // a tap on a feed row ticks it
		// Photos, row 3, also shows as a feed and starts ticked, so this tap unticks it.
		host.pick(3);
		leave();
		assertTrue(folders().contains("Stocks|"));
		assertFalse(folders().contains("Photos|"));
	}

	@Test
	public void aFolderOpensToItsSubFoldersAndNoChangeSendsNothing() throws Exception {
		// Recorded before any change; the same token after leaving is what shows nothing was sent.
		String token = AppSettings.getInstance().getRootToken();
		open();
		// A tap on a folder row opens it in place, with its sub-folders following it without
		// boxes; the second pick folds it again.
		host.pick(0);
		// Polled for up to 2 s, since the rows change only after posted work runs.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows().startsWith("[x] News|World|Technology|[x] Business|");
			}
		}, 2000));
		host.pick(0);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows().startsWith("[x] News|[x] Business|");
			}
		}, 2000));
		leave();
		assertEquals(token, AppSettings.getInstance().getRootToken());
	}

	@Test
	public void aServerFailureOnLeavingSaysSoAndKeepsTheFolders() throws Exception {
		open();
		tick("Sports");
		// The server is stopped after the tick and before leaving, so only the save on leaving
		// fails.
		host.server.stop();
		leave();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.networkunavailable), ShadowToast.getTextOfLatestToast());
		assertNull(GroupDataCache.getInstance().getBookmarkById("G003"));
		assertNotNull(GroupDataCache.getInstance().getBookmarkById("G002"));
	}
}
