/*
 * Drives the add-feed and add-stock-symbols dialogs end to end against the local server that
 * AppHost runs. Each test subscribes to a catalog folder, syncs, opens the folder's list screen,
 * taps its single action row to reach the GenericDialog, fills the form and clicks add. Adding and
 * syncing finish asynchronously, so the helpers poll the main loop through host.runUntil until the
 * current screen or a view reaches the expected state. The order is always subscribe, then sync,
 * then start the screen, then read rows. Results are read from the folder's rows as flattened text
 * and from the feeds held in GroupDataCache.
 */
package com.calvetro.mpp.controller.activity;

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
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppSubscribe;
import com.quamelix.NWFDailyNews.R;

import mppserver.MppServer;

/** Adding a feed to My Feeds (G006) and stock symbols to My Stocks (G007). */
@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {
	/**
	 * AppHost is a JUnit rule, so it wraps every test; its server field gives the port that
	 * feedUrl builds addresses from.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		// Every test starts from an account made here, before any subscribe or sync runs.
		host.startAccount(false);
	}

	/** The user takes the catalog folder, syncs, and opens its screen (as a navigator would). */
	private void open(String folder) throws Exception {
		// Subscribing has to come before the sync so that the sync brings the folder's contents;
		// run() is called directly, so both finish on the test thread before the screen starts.
		new MppSubscribe(null, folder, true).run();
		new MppRSS(null, true).run();
		// The BOOKMARKID extra selects which folder the screen lists.
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentSubActivity.class).putExtra("BOOKMARKID", folder));
	}

	/** The rows of the folder's screen, "|" after each. */
	private String rows() {
		// When the current screen has no content list, list is null and the loop guard makes
		// rows() return an empty string rather than throw.
		ListView list = (ListView) host.current().findViewById(R.id.content);
		StringBuilder sb = new StringBuilder();
		// Only the laid-out children are read, so rows outside the visible area are left out;
		// newlines are flattened so a two-line row reads as, for example, "MSFT 412.50 +1.25".
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			sb.append(AppHost.text(list.getChildAt(i)).trim().replace('\n', ' ')).append('|');
		return sb.toString();
	}

	/** Taps the action row, the folder's only row, and waits for the dialog it opens. */
	private void tapActionRow() throws Exception {
		ListView list = (ListView) host.current().findViewById(R.id.content);
		// Position 0 works because before any add the action row is the folder's only row, as the
		// tests assert with "Add a feed|".
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof GenericDialog;
			}
		}));
	}

	/**
	 * Every wait is capped at 10000 ms, and callers check the returned boolean with assertTrue.
	 */
	private boolean until(Callable<Boolean> done) throws Exception {
		return host.runUntil(done, 10000);
	}

	private boolean untilRows(final String text) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed: rows count only once the dialog has gone and the
				// folder screen is current again.
				return host.current() instanceof ContentSubActivity && rows().contains(text);
			}
		});
	}

	private TextView view(int id) {
		return (TextView) host.current().findViewById(id);
	}

	/** Waits until the view's text turns red (an error), and returns the text. */
	private String untilRed(final int id) throws Exception {
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// Only Color.RED counts as an error; the text is read after the wait, so it is the
				// message shown once the colour changed.
				return view(id).getCurrentTextColor() == Color.RED;
			}
		}));
		return view(id).getText().toString();
	}

	private String feedUrl(MppServer server, String name) {
		// The feed name becomes the last path segment after /feeds/, with the given server's own
		// port, so the same helper serves both servers.
		return "http://localhost:" + server.getPort() + "/feeds/" + name;
	}

	@Test
	public void anRssFeedOfTheServerIsAddedToMyFeeds() throws Exception {
		open("G006");
		// Before any add, the folder shows only its action row.
		assertEquals("Add a feed|", rows());
		tapActionRow();
		// The address field starts prefilled with the scheme alone.
		assertEquals("http://", view(R.id.feed_url).getText().toString());
		view(R.id.feed_url).setText(feedUrl(host.server, "news.rss"));
		host.click(R.id.add_btn);
		// the dialog closes once My Feeds is synced, and the folder lists the feed's entries
		assertTrue(rows(), untilRows("Ferry timetable changes for the winter"));
		assertTrue(rows().contains("Lighthouse opens to visitors"));
		// firstFeed() gives the id of the folder's first feed; no title was typed here, yet a
		// label is stored and checked.
		assertEquals("Harbour Gazette", GroupDataCache.getInstance().getFeedById(GroupDataCache.getInstance().getMyFeedsBookmark().firstFeed()).Label);
	}

	@Test
	public void withoutMyFeedsTheFolderIsMadeThenAnAtomFeedOfThisMachineIsAdded() throws Exception {
		// The sync runs without a G006 subscription, so the My Feeds bookmark does not exist yet,
		// as the next line asserts.
		new MppRSS(null, true).run();
		assertNull(GroupDataCache.getInstance().getMyFeedsBookmark());
		// A second server on port 0 serves the atom feed; it is stopped in finally, so a failing
		// assertion does not leave it running.
		MppServer other = MppServer.start(0);
		try {
			// started as the folder's action row starts it
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDialog.class);
			// These extras pick the controller class and layout that the GenericDialog shows,
			// opening the dialog directly instead of tapping a row.
			intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.AddAtomFeed");
			intent.putExtra("LAYOUT_ID", R.layout.add_feed);
			intent.putExtra("BOOKMARKID", "G006");
			host.start(intent);
			view(R.id.feed_url).setText(feedUrl(other, "notes.atom"));
			view(R.id.feed_title).setText("Garden");
			host.click(R.id.add_btn);
			// A null current screen means the dialog finished and nothing replaced it, since the
			// folder screen was never opened in this test.
			assertTrue(until(new Callable<Boolean>() {
				public Boolean call() {
					return host.current() == null;
				}
			}));
		} finally {
			other.stop();
		}
		// The add made the My Feeds folder by itself.
		assertEquals("My Feeds", GroupDataCache.getInstance().getMyFeedsBookmark().Label);
		// The other server is already stopped here, so the entries listed cannot be fetched afresh
		// from it.
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentSubActivity.class).putExtra("BOOKMARKID", "G006"));
		assertTrue(rows(), untilRows("Sowing beans in May"));
		assertTrue(rows().contains("Watering in dry spells"));
		// Here the label is the title typed into feed_title.
		assertEquals("Garden", GroupDataCache.getInstance().getFeedById(GroupDataCache.getInstance().getMyFeedsBookmark().firstFeed()).Label);
	}

	@Test
	public void aBadFeedAddressShowsTheServersReasonAndKeepsTheScreen() throws Exception {
		open("G006");
		tapActionRow();
		// Add is clicked with the untouched scheme-only text.
		host.click(R.id.add_btn);
		// The error message joins the address tried with the reason the server gave.
		assertEquals("Could not read http://: not a feed on this machine", untilRed(R.id.verify_text));
		// After a failure the progress view is hidden and the dialog stays open for another try.
		assertEquals(View.GONE, host.current().findViewById(R.id.progress).getVisibility());
		assertFalse(host.current().isFinishing());

		// A well-formed address on the server, naming a feed that does not exist there.
		view(R.id.feed_url).setText(feedUrl(host.server, "none.rss"));
		host.click(R.id.add_btn);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// Only the end of the message is compared, because its start carries the server's
				// port.
				return view(R.id.verify_text).getText().toString().endsWith("none.rss: no such feed");
			}
		}));
		// Neither failed attempt left a feed in My Feeds.
		assertFalse(GroupDataCache.getInstance().getMyFeedsBookmark().feedsExist());
	}

	@Test
	public void knownSymbolsBecomeQuotesOfTheStocksFolder() throws Exception {
		open("G007");
		// G007 shows its own action row label.
		assertEquals("Add stock symbols|", rows());
		tapActionRow();
		// Symbols are typed lower case and comma separated; rows show them upper case with price
		// and change.
		view(R.id.stock_symbols).setText("msft, ibm");
		host.click(R.id.stock_add);
		assertTrue(rows(), untilRows("MSFT 412.50 +1.25"));
		assertTrue(rows().contains("IBM 187.20 -0.85"));
		// The toast counts the symbols added.
		assertEquals("2 symbols added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownSymbolIsPutBackAndLeftOutOfTheCount() throws Exception {
		open("G007");
		tapActionRow();
		view(R.id.stock_symbols).setText("msft, xyz");
		host.click(R.id.stock_add);
		// The expected text is read from the app's resources, so the check follows the app's own
		// wording.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.symbolnotfound), untilRed(R.id.stock_message));
		// Only the unknown symbol is put back in the field, upper-cased, so the user can correct
		// it.
		assertEquals("XYZ", view(R.id.stock_symbols).getText().toString());
		// the sync that follows the add leaves the screen as it is
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 1000);
		assertTrue(host.current() instanceof GenericDialog);
		assertEquals("XYZ", view(R.id.stock_symbols).getText().toString());

		view(R.id.stock_symbols).setText("ibm");
		host.click(R.id.stock_add);
		assertTrue(rows(), untilRows("IBM 187.20 -0.85"));
		assertTrue(rows().contains("MSFT 412.50 +1.25"));
		// The toast says 2 after IBM alone was typed, which fits only if MSFT from the first
		// attempt is counted and XYZ left out.
		assertEquals("2 symbols added", ShadowToast.getTextOfLatestToast());
	}
}
