/*
 * Checks, under Robolectric, which items adapter and row layout each kind of folder gets and what
 * its rows show, both when a folder is expanded on the headlines screen and on a folder's own
 * screen. Each test starts from the account that setUp builds through the AppHost rule and opens a
 * screen with open. It then reads that screen's content list through list, items and rows, and
 * taps rows by their visible text. Pictures are checked with showsImage, which polls because
 * images arrive later than the rows. Every Configuration property set in a test is followed by a
 * fresh open, and the assertions are made against that new screen.
 */
package com.calvetro.mpp.widget;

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

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ContentListActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.ImageViewerActivity;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.server.MppResource;
import com.quamelix.NWFDailyNews.R;

/** The folders' item layouts, on the headlines and on a folder's own screen. */
@RunWith(RobolectricTestRunner.class)
public class ItemLayoutsTest {
	/**
	 * The rule supplies the test server and the start, idle, tap and runUntil helpers that every
	 * method here goes through.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** A launch's account with the Sports and Weather folders added, synced, and the themes. */
	@Before
	public void setUp() throws Exception {
		// G003 and G009 are the folders that later tests open by bookmark id: the schedule folder
		// and the location folder.
		host.startAccount(true, "G003", "G009");
		// run is called directly rather than started, so whatever the res_config request does
		// happens on this thread before setUp returns.
		new MppResource(null, "res_config").run();
	}

	/**
	 * A null bookmarkId opens the headlines; the idle lets the list be built before any test reads
	 * it.
	 */
	private void open(Class<?> screen, String bookmarkId) throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("BOOKMARKID", bookmarkId));
		host.idle();
	}

	private AbsListView list() {
		return (AbsListView) host.current().findViewById(R.id.content);
	}

	/**
	 * The content layout's adapter wraps the one that makes the item rows; the class of the inner
	 * adapter tells which item layout the folder got.
	 */
	private BaseItemsAdapter items() {
		return ((IContentLayout) list()).getAdapter().getItemsAdapter();
	}

	/** Every row of the list as the adapter makes it, its visible text on one line, "|" between rows. */
	private String rows() {
		// Each position gets a fresh view with no convertView, so rows outside the screen are
		// counted too, unlike reading the list's children.
		ContentLayoutAdapter adapter = ((IContentLayout) list()).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(line(adapter.getView(i, null, list()))).append('|');
		return sb.toString();
	}

	/**
	 * Joins a multi-line row into one line, so title, age and author compare as one string such as
	 * "Marathon moves 10 minutes ago".
	 */
	private static String line(View row) {
		return AppHost.text(row).trim().replace('\n', ' ');
	}

	private View row(String text) {
		return AppHost.row(list(), text);
	}

	private void tap(String text) throws Exception {
		host.tap(list(), text);
	}

	/**
	 * Polls for up to 10000 ms until the headline image holds a BitmapDrawable rather than no
	 * drawable or one of another kind.
	 */
	private boolean showsImage(final View row) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.headline_image)).getDrawable() instanceof BitmapDrawable;
			}
		}, 10000);
	}

	@Test
	public void listLayoutsShowTheirFoldersItemsOnTheHeadlines() throws Exception {
		open(ContentListActivity.class, null);

		// stories: the theme's margins, the right one its own
		tap("Business");
		assertEquals(NewsItems1Adapter.class, items().getClass());
		View story = row("Local bakery");
		// 6 and 12 are pixels: the left padding is the theme's margin and the right one the row
		// layout's own.
		assertEquals(6, story.getPaddingLeft());
		assertEquals(12, story.getPaddingRight());
		tap("Business");
		// a background image that the app has as a drawable
		Configuration.SetProperty("list_background_image", "rss_thumb");
		open(ContentSubActivity.class, "G002");
		assertEquals(R.drawable.rss_thumb, shadowOf(list().getBackground()).getCreatedFromResId());
		// Reopening the headlines gives back the expandable list that the Sports and Photos checks
		// tap.
		open(ContentListActivity.class, null);

		// a headline: the first story large with its picture and author, the others as stories
		tap("Sports");
		assertEquals(NewsItemsHeadlineAdapter.class, items().getClass());
		View lead = row("City rowing team");
		assertEquals(R.id.news_items_headline_layout, lead.getId());
		// Only the lead row carries the author after the age; the next rows use the plain story
		// layout.
		assertEquals("City rowing team wins the river cup 5 minutes ago Gus Coach", line(lead));
		assertEquals(R.id.news_items_1_layout, row("Marathon moves").getId());
		assertTrue(showsImage(lead));
		tap("Sports");

		// photos: the photo, its caption and its age
		tap("Photos");
		assertEquals(PhotosListAdapter.class, items().getClass());
		View photo = row("Autumn leaves");
		assertEquals(R.id.photo_layout, photo.getId());
		assertEquals("Autumn leaves in the old park 40 minutes ago", line(photo));
		assertTrue(showsImage(photo));
		tap("Photos");

		// a lead story: the first with its summary, the others as stories
		open(ContentSubActivity.class, "G001");
		tap("Technology");
		assertEquals(NewsItems3Adapter.class, items().getClass());
		View first = row("Phone makers");
		assertEquals(R.id.news_items_3_layout, first.getId());
		// The lead story's line runs title, age and then the summary text.
		assertEquals("Phone makers race to cut charging times 30 minutes ago New batteries fill to eighty percent in ten minutes in lab tests.", line(first));
		assertEquals(R.id.news_items_1_layout, row("Open source weather").getId());
		assertTrue(showsImage(row("Phone makers")));
	}

	@Test
	public void gridLayoutsShowTheirFoldersItemsOnTheFoldersScreen() throws Exception {
		// 150dp squares with the titles
		open(ContentSubActivity.class, "G011");
		// G011 opens as a grid, while the same folder expanded in place in the last test is a
		// list.
		assertTrue(list() instanceof ContentGridLayout);
		assertEquals(NewsItems2Adapter.class, items().getClass());
		assertEquals("Harbour city opens new river crossing|Storm season ends early on the coast|Island nations agree on fishing limits|", rows());
		// getWidth and getHeight are in pixels, so these 150s are the squares' laid-out size.
		assertEquals(150, list().getChildAt(0).getWidth());
		assertEquals(150, list().getChildAt(0).getHeight());
		assertEquals(2, ((ContentGridLayout) list()).getNumColumns());
		assertTrue(showsImage(list().getChildAt(0)));

		// the montage: squares of the photos, captions only where montage captions are on
		open(ContentSubActivity.class, "G004");
		assertEquals(NewsItems4Adapter.class, items().getClass());
		// Three rows, each adding only its separator: with montage captions off, a row has no
		// visible text.
		assertEquals("|||", rows());
		assertEquals(list().getChildAt(0).getWidth(), list().getChildAt(0).getHeight());
		Configuration.SetProperty("montage_show_captions", "1");
		// The property is set before the screen is opened again, and the captions are checked on
		// that new screen.
		open(ContentSubActivity.class, "G004");
		assertEquals("Autumn leaves in the old park|Dunes after the storm|Clear skies over the harbour|", rows());
		assertTrue(showsImage(list().getChildAt(1)));

		// a tap opens the photo
		tap("Dunes after the storm");
		// The tap starts another activity, so the wait is for the current screen to become the
		// image viewer.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ImageViewerActivity;
			}
		}, 5000));
		// 1052 is the story id of the tapped photo, the second row.
		assertEquals("1052", host.current().getIntent().getStringExtra("STORY_ID"));
	}

	@Test
	public void aLocationFolderShowsItsNewestStoryWithTheWeatherMenu() throws Exception {
		open(ContentSubActivity.class, "G009");
		// The location folder's content is a single story view, not an AbsListView, so it is read
		// here and not through list().
		View story = host.current().findViewById(R.id.content);
		assertEquals("Sunny spells, 18 degrees 25 minutes ago", line(story));
		assertTrue(story.showContextMenu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu is an alert dialog whose list has just one entry, the open-story action.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals(host.current().getString(R.string.menu_open_story), menu.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void aScheduleSplitsIntoUpcomingAndRecentAndAGridOpenedInPlaceIsAList() throws Exception {
		open(ContentSubActivity.class, "G003");
		// Before any tap, the folder's screen lists only its three subfolders.
		assertEquals("Football|Soccer|Schedule|", rows());
		tap("Schedule");
		assertEquals(ScheduleListAdapter.class, items().getClass());
		// Event rows end with a three-letter day, a month word and a day number; a pattern is used
		// so no calendar day is pinned.
		String day = " \\w{3} \\w+ \\d+\\|";
		// rows() is also the failure message, so a mismatch shows the actual text.
		assertTrue(rows(), rows().matches("Football\\|Soccer\\|Schedule\\|Upcoming events\\|Hawks at Rams" + day + "Port United v River City" + day
				+ "Recent events\\|Rams at Hawks" + day + "River City v Port United" + day));

		open(ContentSubActivity.class, "G001");
		tap("World");
		assertEquals(NewsItems1Adapter.class, items().getClass());
		// Expanded in place, World uses the plain story adapter, and its rows show title and age.
		assertTrue(rows(), rows().contains("|Harbour city opens new river crossing 20 minutes ago|"));
	}
}
