/*
 * Tests the headlines screen, ContentListActivity, and the screens it opens, against a synced
 * account. The helpers read the list as text: rows joins each row's visible text with | between
 * rows. They also find rows by text, long-press them for the item menu and choose entries by
 * label. Expectations rest on the server stub's sample items and their relative ages, and
 * server.addItem adds an item mid-test to check each way of refreshing.
 */
package com.calvetro.mpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.server.MppRSS;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A launch's account: News, Business, Photos, Search and the saved stories, synced. */
	@Before
	public void setUp() throws Exception {
		// sync is true, so the items are cached before the screen opens.
		host.startAccount(true);
	}

	private void open() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		// The result is not asserted; each test checks the rows it needs.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list().getChildCount() > 0;
			}
		}, 5000);
	}

	private ListView list() {
		return (ListView) host.current().findViewById(R.id.content);
	}

	/** The rows as shown, each its visible text on one line, "|" between rows. */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++)
			sb.append(AppHost.text(list().getChildAt(i)).trim().replace('\n', ' ')).append('|');
		return sb.toString();
	}

	private View row(String text) {
		return AppHost.row(list(), text);
	}

	private void tap(String text) throws Exception {
		host.tap(list(), text);
	}

	private boolean waitFor(final String text) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Matches against the whole joined text, so the text may span rows, as in "dawn 1
				// minute ago|Markets close higher".
				return rows().contains(text);
			}
		}, 10000);
	}

	/** Long-presses the row and returns its item menu. */
	private AlertDialog menu(String text) {
		assertTrue(list().showContextMenuForChild(row(text)));
		// The item menu shows as an AlertDialog, so the latest one is the menu just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String entries(AlertDialog menu) {
		StringBuilder sb = new StringBuilder();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			sb.append(entries.getItem(i)).append('|');
		return sb.toString();
	}

	private void choose(String text, String entry) throws Exception {
		AlertDialog menu = menu(text);
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Every entry with exactly this label is clicked; an unknown label clicks nothing and
			// fails only in later checks.
			if (entries.getItem(i).toString().equals(entry))
				menu.getListView().performItemClick(null, i, i);
		}
		// Lets the choice's posted work and the list refresh run.
		host.idle();
	}

	private TextView title(String text) {
		return (TextView) row(text).findViewById(R.id.headline_title);
	}

	@Test
	public void foldersListAndOpenInPlaceOrInTheirScreen() throws Exception {
		open();
		assertEquals("News|Business|Photos|Search|Favorites|", rows());

		// Business holds feeds: its items show under it, newest first, unread in bold, and the
		// list scrolls to it
		tap("Business");
		String rows = rows();
		// a date row starts each day (near midnight the items span two)
		String day = "(\\w{3} \\w+ \\d+\\|)?";
		// News may have scrolled off above Business. One date row must follow Business, further
		// date rows may fall between items, and anything may follow Photos; rows is the failure
		// message.
		assertTrue(rows, rows.matches("(News\\|)?Business\\|\\w{3} \\w+ \\d+\\|"
				+ "Markets close higher on strong retail data 10 minutes ago\\|" + day
				+ "Local bakery chain expands to five towns 15 minutes ago\\|" + day
				+ "Shipping costs fall as ports clear backlog 4 hours ago\\|(Photos\\|.*)?"));
		assertEquals(Typeface.BOLD, title("Local bakery").getTypeface().getStyle());
		final ImageView thumb = (ImageView) row("Local bakery").findViewById(R.id.headline_image);
		// The thumbnail loads in the background, so this polls until a BitmapDrawable is set.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() instanceof BitmapDrawable;
			}
		}, 10000));

		// News holds folders: it opens in a screen of its own
		list().setSelection(0);
		host.idle();
		tap("News");
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ContentSubActivity;
			}
		}, 5000));
		assertEquals("G001", host.current().getIntent().getStringExtra("BOOKMARKID"));
		assertEquals(1, host.current().getIntent().getIntExtra("NAVIGATOR", 0));
		assertEquals("World|Technology|", rows());
		tap("World");
		assertTrue(waitFor("Harbour city opens new river crossing"));

		// back on the headlines, Business is folded, and opens again, then folds
		host.current().finish();
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ContentListActivity;
			}
		}, 5000));
		assertEquals("News|Business|Photos|Search|Favorites|", rows());
		tap("Business");
		assertTrue(rows().matches("(News\\|)?Business\\|.*"));
		assertTrue(rows().contains("Local bakery"));
		tap("Business");
		assertEquals("News|Business|Photos|Search|Favorites|", rows());
	}

	@Test
	public void pullToRefreshFetchesTheFolderAgain() throws Exception {
		open();
		tap("Business");
		list().setSelection(0);
		host.idle();
		// The server gains an item in the stub's line format for feed F021; the app has not
		// fetched it yet.
		host.server.addItem("item|1023|F021|1|Eve Ledger|||Harbour market opens at dawn|Stalls open at five.");
		// All events share down time t, and each move is stamped y ms later. The drag runs down
		// the list's middle from y 10 to 400 in 50 px steps before the lift.
		long t = SystemClock.uptimeMillis();
		float x = list().getWidth() / 2;
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 50; y <= 400; y += 50)
			list().dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, 400, 0));
		// The new item lands above the previous newest one.
		assertTrue(waitFor("Harbour market opens at dawn 1 minute ago|Markets close higher"));
	}

	@Test
	public void aStaleFolderRefreshesWhenShown() throws Exception {
		host.server.addItem("item|1023|F021|1|Eve Ledger|||Harbour market opens at dawn|Stalls open at five.");
		// Marked stale in the cache. Opening the screen alone does not fetch the folder, as the
		// next check shows, but showing the folder does.
		ItemsDataCache.getInstance().getBookmarkItemById("G002").SetDirty();
		open();
		assertFalse(rows().contains("Harbour market"));
		tap("Business");
		assertTrue(waitFor("Harbour market opens at dawn"));
	}

	@Test
	public void savedStoriesShowInTheSavedFolder() throws Exception {
		open();
		tap("Business");
		String entries = entries(menu("Local bakery"));
		assertEquals("Save story|Share|Mark as read|", entries);
		// Closed before the next long press, so no earlier menu stays open over the list.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		choose("Local bakery", "Save story");
		// Only the saved row shows the marker.
		assertEquals(View.VISIBLE, row("Local bakery").findViewById(R.id.story_saved).getVisibility());
		assertEquals(View.GONE, row("Markets close").findViewById(R.id.story_saved).getVisibility());
		assertEquals("Remove from saved|Share|Mark as read|", entries(menu("Local bakery")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Folds Business, so the list below is back to the top folders.
		tap("Business");
		// the folder tree sent again (as after an edition change) keeps the saved stories
		AppSettings.getInstance().setRootToken("");
		// Run on the test thread, so the tree is resent before Favorites opens.
		new MppRSS(null, true).run();
		tap("Favorites");
		// Favorites opens in place, with a date row and the one saved story.
		assertTrue(rows(), rows().matches("News\\|Business\\|Photos\\|Search\\|Favorites\\|\\w{3} \\w+ \\d+\\|Local bakery chain expands to five towns 15 minutes ago\\|"));
		choose("Local bakery", "Remove from saved");
		// With nothing saved, the folder shows its empty message as a row.
		assertEquals("News|Business|Photos|Search|Favorites|No saved stories. Long-press a story to save it.|", rows());
	}

	@Test
	public void markReadAndUnreadAndPlayAudioAndVideo() throws Exception {
		open();
		tap("Business");
		choose("Local bakery", "Mark as read");
		assertEquals(Typeface.NORMAL, title("Local bakery").getTypeface().getStyle());
		assertEquals(Typeface.BOLD, title("Markets close").getTypeface().getStyle());
		assertEquals("Save story|Share|Mark as unread|", entries(menu("Local bakery")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose("Local bakery", "Mark as unread");
		assertEquals(Typeface.BOLD, title("Local bakery").getTypeface().getStyle());

		// the sample data's audio story plays its sound, and its video story opens the video
		String media = "http://localhost:" + host.server.getPort() + "/media/";
		// Robolectric's media player only prepares sources it has info for; this one is 1000 ms
		// long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "briefing.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		choose("Shipping costs", "Play audio");
		// While the audio plays, the entry reads Pause audio, and this menu has no read entry.
		assertEquals("Pause audio|Save story|Share|", entries(menu("Shipping costs")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AlertDialog video = menu("Markets close");
		assertEquals("Save story|Share|Mark as read|Play video|", entries(video));
		// Position 3 is Play video, the fourth entry checked above.
		video.getListView().performItemClick(null, 3, 3);
		// The video URL is the started intent's data; taking the intent here also keeps AppHost
		// from starting it.
		assertEquals(media + "harbour.mp4", shadowOf(host.current()).getNextStartedActivity().getDataString());
	}

	@Test
	public void theMenuRefreshesMailsAndChangesTheEdition() throws Exception {
		open();
		host.server.addItem("item|1023|F021|1|Eve Ledger|||Harbour market opens at dawn|Stalls open at five.");
		// The refresh fetches the new item; tapping Business then shows it.
		shadowOf(host.current()).clickMenuItem(R.id.menu_refresh);
		tap("Business");
		assertTrue(waitFor("Harbour market opens at dawn"));

		shadowOf(host.current()).clickMenuItem(R.id.menu_feedback);
		// The feedback mail is started for a result and taken here, so AppHost never starts it.
		Intent mail = shadowOf(host.current()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// a new edition: its folders, from the root again
		shadowOf(host.current()).clickMenuItem(R.id.menu_edition);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof SelectEditionActivity;
			}
		}, 5000));
		// Picks the first edition row; the app is expected back on the headlines with en-US.
		host.pick(0);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ContentListActivity && rows().equals("News|Business|Photos|Search|Favorites|");
			}
		}, 10000));
		assertEquals("en-US", Configuration.getEdition());
	}

	@Test
	public void emptyFoldersShowTheirActionRow() throws Exception {
		// Each entry holds a folder id, its attribute, and the one row the empty folder is
		// expected to show.
		String[][] folders = { { "G901", "[Feed]", "Add a feed" }, { "G902", "[Stock]", "Add stock symbols" }, { "G903", "", "Edit favorites" } };
		for (String[] folder : folders) {
			Bookmark bookmark = new Bookmark(folder[0], "Empty", "");
			bookmark.setAttribute(folder[1]);
			// Added straight to the group cache rather than fetched from the server.
			GroupDataCache.getInstance().addBookmark(bookmark);
			// Each sub-screen is started on top of the last, and rows() reads the newest.
			host.start(new Intent(RuntimeEnvironment.getApplication(), ContentSubActivity.class).putExtra("BOOKMARKID", folder[0]));
			assertEquals(folder[2] + "|", rows());
		}
		// Taps the action row of the last screen, G903's; the tap's idle lets AppHost start
		// BrowseActivity.
		tap("Edit favorites");
		assertEquals(BrowseActivity.class.getName(), host.current().getClass().getName());
	}
}
