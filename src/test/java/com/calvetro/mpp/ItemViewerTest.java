/*
 * Drives the story screens end to end under Robolectric. Each test starts from the headline list
 * or from an intent, taps rows in the laid-out ListView, and waits for the next activity through
 * AppHost.runUntil. It then checks the shown story, its WebView page and the read flags kept in
 * ItemsDataCache. The WebView gets a template whose placeholders stay unfilled, and the story's
 * values are read back through the JavaScript bridge registered as "Android". Every wait is a
 * polling condition with a limit, so a screen that never appears fails its assertion instead of
 * hanging.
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

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.JavaScriptInterface;
import com.calvetro.mpp.widget.StoryView3;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class ItemViewerTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		host.startAccount(true);
	}

	/**
	 * Polls until the foremost activity is an instance of screen, with a limit of 10000; callers
	 * assert the returned flag.
	 */
	private boolean runTo(final Class<?> screen) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(host.current());
			}
		}, 10000);
	}

	private ListView list() {
		return (ListView) host.current().findViewById(R.id.content);
	}

	/** Taps the list row that shows this text, after the app has laid it out. */
	private void tap(final String text) throws Exception {
		// First waits until the list's text shows the row, because rows exist only once the
		// adapter has been laid out. Only the children on screen are then searched, so a row
		// scrolled out of view ends in fail.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.text(list()).contains(text);
			}
		}, 10000);
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			if (AppHost.text(row).contains(text)) {
				// getPositionForView turns the child into its adapter position, which is passed as
				// both the position and the id.
				int position = list().getPositionForView(row);
				list().performItemClick(row, position, position);
				return;
			}
		}
		fail("no row " + text);
	}

	/** Opens the story from the World folder of News. */
	private ItemViewerActivity openWorldStory(String title) throws Exception {
		// The path runs from the headlines to the News row, then to the ContentSubActivity of
		// News, its World row and finally the story row. tap waits for each list by itself, so
		// only the two screen changes need runTo.
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		tap("News");
		assertTrue(runTo(ContentSubActivity.class));
		tap("World");
		tap(title);
		assertTrue(runTo(ItemViewerActivity.class));
		return (ItemViewerActivity) host.current();
	}

	private BaseItem story() {
		return ((StoryView3) host.current().findViewById(R.id.story_view)).getStory();
	}

	private WebView page() {
		return (WebView) host.current().findViewById(R.id.abstract_content);
	}

	private JavaScriptInterface bridge() {
		return (JavaScriptInterface) shadowOf(page()).getJavascriptInterface("Android");
	}

	@Test
	public void aStoryFromTheListShowsItsPageAndIsThenRead() throws Exception {
		openWorldStory("Storm season ends early on the coast");
		// The page holds the raw template: ${title} and ${content} are still in it and
		// ${imageWidth} is not. The real values come from the bridge's getField.
		String html = shadowOf(page()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>${title}</h1>") && html.contains("${content}"));
		assertFalse(html.contains("${imageWidth}"));
		assertEquals("Storm season ends early on the coast", bridge().getField("title"));
		assertEquals("Ben Reporter", bridge().getField("author"));
		assertEquals("Forecasters say the calm weather should hold for the rest of the month.", bridge().getField("content"));
		// The date must read like three word characters, a space, and later an hour, two-digit
		// minutes and AM or PM, as in "Mon ... 9:05 PM".
		assertTrue(bridge().getField("updated").matches("\\w{3} .*\\d+:\\d\\d [AP]M.*"));
		assertTrue(bridge().getField("imageURL").endsWith("/images/photo-sky.png"));
		// Opening the story marks it read in the cache, under folder G011 and item 1002.
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G011").getItemById("1002").isStoryRead());

		// Back on the folder list, the read story's title turns from bold to normal only once the
		// list redraws, which is why it is polled. The unopened Harbour city story stays bold.
		host.current().finish();
		assertTrue(runTo(ContentSubActivity.class));
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return style("Storm season") == Typeface.NORMAL;
			}
		}, 5000));
		assertEquals(Typeface.BOLD, style("Harbour city"));
	}

	/** The style of the title of the list row that shows this text. */
	private int style(String text) {
		// Looks only at rows on screen and returns -1 when none shows the text; no Typeface style
		// equals -1.
		for (int i = 0; i < list().getChildCount(); i++) {
			if (AppHost.text(list().getChildAt(i)).contains(text))
				return ((TextView) list().getChildAt(i).findViewById(R.id.headline_title)).getTypeface().getStyle();
		}
		return -1;
	}

	@Test
	public void nextAndPreviousMoveThroughTheFolder() throws Exception {
		openWorldStory("Storm season ends early on the coast");
		// From 1002, next reaches 1003, the folder's last story, so next is disabled. Two steps
		// back reach 1001, the first story, which disables prev.
		host.click(R.id.next_btn);
		assertEquals("1003", story().getId());
		assertEquals("Island nations agree on fishing limits", bridge().getField("title"));
		assertFalse(host.current().findViewById(R.id.next_btn).isEnabled());
		host.click(R.id.prev_btn);
		host.click(R.id.prev_btn);
		assertEquals("1001", story().getId());
		assertFalse(host.current().findViewById(R.id.prev_btn).isEnabled());
		// 1003 counts as read only from being shown through next.
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G011").getItemById("1003").isStoryRead());

		// recreated, the screen shows the story it showed
		host.top().recreate();
		// After recreate the screen keeps 1001, the story reached by paging, not 1002 from the
		// intent that opened it.
		assertEquals("1001", story().getId());
	}

	@Test
	public void fullStoryLoadsThePageThroughTheServer() throws Exception {
		openWorldStory("Harbour city opens new river crossing");
		// The menu item with id 3 leads to a GenericActivity whose page arrives later, so the
		// loaded HTML is polled until it holds the story's heading.
		shadowOf(host.current()).clickMenuItem(3);
		assertTrue(runTo(GenericActivity.class));
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.navbar_icon_container).getVisibility());
		final WebView web = (WebView) host.current().findViewById(R.id.web_view);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null
						&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Harbour city opens new river crossing</h1>");
			}
		}, 10000));
		// a link that no app takes leaves the page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that no activity resolves throws. The client
		// still returns true, so the WebView does not load the geo link itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "geo:0,0?q=harbour"));
	}

	@Test
	public void aPhotoOpensTheViewerWithItsCaptionAndPagesOn() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		// A Photos row opens ImageViewerActivity directly, with no folder list in between, and
		// opening 1052 in G004 marks it read.
		tap("Photos");
		tap("Dunes after the storm");
		assertTrue(runTo(ImageViewerActivity.class));
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G004").getItemById("1052").isStoryRead());
		assertTrue(showsPhoto("Dunes after the storm"));
		// Next moves to 1053, the last photo, so next is disabled.
		host.click(R.id.next_btn);
		assertTrue(showsPhoto("Clear skies over the harbour"));
		assertFalse(host.current().findViewById(R.id.next_btn).isEnabled());

		// a tap on the photo opens its story's images
		final ImageViewerActivity folder = (ImageViewerActivity) host.current();
		((ViewGroup) folder.findViewById(R.id.slide_container)).getChildAt(0).performClick();
		// Clicking the first child of slide_container starts another screen. That screen gets
		// image index 0 and story 1053, the photo that was showing.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() != folder;
			}
		}, 5000));
		assertEquals(0, host.current().getIntent().getIntExtra("IMAGE_INDEX", -1));
		assertEquals("1053", host.current().getIntent().getStringExtra("STORY_ID"));
		assertTrue(showsPhoto("Clear skies over the harbour"));
	}

	/**
	 * A photo counts as shown only once its ImageView holds a BitmapDrawable and the caption
	 * matches, so the poll also waits for the image to load.
	 */
	private boolean showsPhoto(final String caption) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				View slide = host.current().findViewById(R.id.slide_container);
				return ((ImageView) slide.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable
						&& caption.equals(((TextView) slide.findViewById(R.id.caption)).getText().toString());
			}
		}, 10000);
	}

	@Test
	public void aStoryMissingFromTheCacheIsFetchedOrShowsTheConnectionError() throws Exception {
		// The push intent names folder G002 and story 1021. Clearing the folder first means the
		// story is not in the cache, so the screen must fetch it.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), ItemViewerActivity.class)
				.putExtra("BOOKMARKID", "G002").putExtra("STORY_ID", "1021").putExtra("FROMPUSHMESSAGE", true);
		ItemsDataCache.getInstance().getBookmarkItemById("G002").clear();
		host.start(push);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return story() != null;
			}
		}, 10000));
		assertEquals("Local bakery chain expands to five towns", bridge().getField("title"));
		assertEquals(View.GONE, host.current().findViewById(R.id.conn_error_layout).getVisibility());

		ItemsDataCache.getInstance().getBookmarkItemById("G002").clear();
		// With the server stopped, the same intent gets no story: the error layout appears within
		// the 20000 limit and story() stays null.
		host.server.stop();
		host.start(push);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current().findViewById(R.id.conn_error_layout).getVisibility() == View.VISIBLE;
			}
		}, 20000));
		assertNull(story());
	}
}
