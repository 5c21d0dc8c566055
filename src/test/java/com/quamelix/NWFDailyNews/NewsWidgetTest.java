/*
 * Drives the large home-screen widget under Robolectric's AppWidgetManager shadow: setting its
 * folder, stepping through items with previous, next and play, refreshing from the test server,
 * and showing empty, loading and match states. widget creates a widget, records its folder in
 * WidgetDataCache, asks UpdateService to build it, and waits through updated until the cache stops
 * marking a server fetch. press clicks a button and then runs the started UpdateService by hand,
 * since Robolectric only records the service start. setUp swaps Configuration's property map for
 * one that keeps the test server's mpp-server value, and tearDown puts back a plain copy so later
 * tests can change the server again.
 */
package com.quamelix.NWFDailyNews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.GroupListItem;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.WidgetDataCache;
import com.calvetro.mpp.widget.StoryView3;
import com.calvetro.mpp.widget.WidgetConfigureAdapter;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {
	@Rule
	public final AppHost host = new AppHost();
	private Application app;
	private ShadowAppWidgetManager widgets;
	/**
	 * Reflective handle on Configuration's static config_properties, replaced in setUp and again
	 * in tearDown.
	 */
	private Field properties;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		host.startAccount(true, "G003");
		// buildUpdate reloads properties.xml, whose mpp-server is port 8380: the test server's stays.
		properties = Configuration.class.getDeclaredField("config_properties");
		properties.setAccessible(true);
		// The subclass copies the current entries and ignores any later put of mpp-server once the
		// key exists, returning the kept value; any other key, or a first mpp-server, is stored as
		// usual.
		properties.set(null, new HashMap<String, String>((HashMap<String, String>) properties.get(null)) {
			public String put(String name, String value) {
				return (name.equals("mpp-server") && containsKey(name)) ? get(name) : super.put(name, value);
			}
		});
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	@SuppressWarnings("unchecked")
	public void tearDown() throws Exception {
		// A plain HashMap copy keeps the entries but drops the override, so later puts of
		// mpp-server take effect again.
		properties.set(null, new HashMap<String, String>((HashMap<String, String>) properties.get(null)));
	}

	/** A widget of folder groupId, as picked before. */
	private int widget(String groupId) throws Exception {
		int id = widgets.createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		WidgetDataCache.getInstance().setCategoryId(id, groupId);
		// The last argument is false here; the empty-folder test passes true and first sees the
		// loading text.
		UpdateService.update(app, id, 0, false);
		AppHost.awaitWorkers();
		// The result of updated is not checked here; tests that rely on a finished fetch assert it
		// themselves.
		updated(id);
		return id;
	}

	private String text(int id) {
		return AppHost.text(widgets.getViewFor(id));
	}

	private int image(int id, int viewId) {
		// getCreatedFromResId gives -1 for a drawable not made from a resource, which the
		// thumbnail check below relies on.
		return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the button; the service it starts runs the command. */
	private void press(int id, int viewId) {
		widgets.getViewFor(id).findViewById(viewId).performClick();
		// The click only records the service intent; running it through a built UpdateService with
		// start id 1 carries out the command before press returns.
		Intent command = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, command).create().startCommand(0, 1);
	}

	private boolean updated(final int id) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The fetch is over once the cache stops marking this widget as updating from the
				// server.
				return !WidgetDataCache.getInstance().getServerUpdating(id);
			}
		}, 10000);
	}

	@Test
	public void aNewWidgetIsSetToAFolderAndOpensItsStory() throws Exception {
		final int id = widgets.createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		assertTrue(text(id).contains("Show the news of one folder"));
		// as in a fresh process, no folder's items are in memory: the screen fetches them
		Field items = ItemsDataCache.class.getDeclaredField("_SingleInstance");
		items.setAccessible(true);
		items.set(null, null);
		// The config button records an activity start, which host.start then launches as the
		// current screen.
		widgets.getViewFor(id).findViewById(R.id.widget_config).performClick();
		Activity config = host.start(shadowOf(app).getNextStartedActivity());
		assertTrue(config instanceof WidgetConfigureActivity);
		final ListView list = (ListView) config.findViewById(R.id.content);
		// The list fills only after the screen has fetched the folders, so the test waits for more
		// than one row.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 1;
			}
		}, 10000));
		String rows = "";
		for (int i = 0; i < list.getCount(); i++)
			rows += AppHost.text(list.getAdapter().getView(i, null, list));
		// score folders have their own section; football and saved folders are not offered
		assertTrue(rows, rows.startsWith("News\nBusiness\nNews - Technology\nNews - World\nPhotos\n") && rows.endsWith("\nScores\nSports - Soccer\n"));
		assertFalse(rows, rows.contains("Football") || rows.contains("Saved"));
		// The adapter gives G011's position, and the click passes no view, just that position.
		int world = ((WidgetConfigureAdapter) list.getAdapter()).getItemPosition("G011");
		list.performItemClick(null, world, world);
		// Picking a folder ends the configuration with RESULT_OK and stores the folder for this
		// widget.
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals("G011", WidgetDataCache.getInstance().getCategoryId(id));

		// the newest item, with the stop button while the folder is fetched, then its thumbnail
		assertEquals(R.drawable.widget_stop_dark, image(id, R.id.refresh));
		assertTrue(updated(id));
		assertEquals("World\nHarbour city opens new river crossing\n20 minutes ago\n"
				+ "The bridge links the old town with the port district and carries trams, bikes and walkers.\n", text(id));
		assertEquals(R.drawable.widget_refresh, image(id, R.id.refresh));
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// -1 means the image is no longer a resource drawable but a downloaded bitmap.
				return image(id, R.id.headline_image) == -1;
			}
		}, 10000));

		widgets.getViewFor(id).findViewById(R.id.story_layout).performClick();
		Activity story = host.start(shadowOf(app).getNextStartedActivity());
		assertTrue(story instanceof ItemViewerActivity);
		// 1001 is the story the widget showed, the folder's newest item.
		assertEquals("1001", ((StoryView3) story.findViewById(R.id.story_view)).getStory().getId());
	}

	@Test
	public void aFolderRowReusedForAFolderWithItsIconKeepsThatIcon() throws Exception {
		WidgetConfigureAdapter adapter = new WidgetConfigureAdapter(app);
		final Enclosure business = ((GroupListItem) adapter.getItem(adapter.getItemPosition("G002"))).getImageEnclosure();
		final Enclosure world = ((GroupListItem) adapter.getItem(adapter.getItemPosition("G011"))).getImageEnclosure();
		// Binding Business first starts its icon load, and the wait makes sure that bitmap is
		// ready before the row is reused.
		adapter.getView(adapter.getItemPosition("G002"), null, null);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return business.getBitmap() != null;
			}
		}, 10000));
		// a row whose World icon is still loading shows Business
		View row = adapter.getView(adapter.getItemPosition("G011"), null, null);
		// The row made for World, whose icon is still loading, is rebound to Business.
		adapter.getView(adapter.getItemPosition("G002"), row, null);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return world.getBitmap() != null;
			}
		}, 10000));
		// Idling runs anything the World load posted, so the check sees what that late bitmap left
		// in the row.
		host.idle();
		// The same Business bitmap, not World's, must be in the reused row.
		assertSame(business.getBitmap(), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.group_image)).getDrawable()).getBitmap());
	}

	@Test
	public void nextPreviousAndPlayMoveThroughTheFolderUntilTheWidgetIsRemoved() throws Exception {
		int id = widget("G011");
		// At the first item, previous shows its disabled icon.
		assertEquals(R.drawable.widget_previous_disabled, image(id, R.id.left));
		press(id, R.id.right);
		assertTrue(text(id).contains("Storm season ends early on the coast"));
		press(id, R.id.right);
		assertTrue(text(id).contains("Island nations agree on fishing limits"));
		// At the third and last item, next is disabled, and the next press leaves the item
		// unchanged.
		assertEquals(R.drawable.widget_next_disabled, image(id, R.id.right));
		press(id, R.id.right);
		assertTrue(text(id).contains("Island nations agree on fishing limits"));
		press(id, R.id.left);
		assertTrue(text(id).contains("Storm season ends early on the coast"));

		// play goes on to the last item, then starts again at the first
		press(id, R.id.play);
		// While play runs, its button shows the pause icon.
		assertEquals(R.drawable.widget_pause, image(id, R.id.play));
		// Five seconds moves one item, from the second to the third; the next five wrap round to
		// the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(id).contains("Island nations agree on fishing limits"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(id).contains("Harbour city opens new river crossing"));

		// removing the last widget stops the service and the play, and forgets the widget
		widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The widget's folder is forgotten, so its category id comes back empty.
		assertEquals("", WidgetDataCache.getInstance().getCategoryId(id));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After another five seconds the item is still the first, so play has stopped moving.
		assertTrue(text(id), text(id).contains("Harbour city opens new river crossing"));
	}

	@Test
	public void refreshGetsTheFoldersNewItemFromTheServer() throws Exception {
		int id = widget("G011");
		press(id, R.id.right);
		// A fourth item joins the folder on the test server, on top of the three shown so far.
		host.server.addItem("item|1004|F011|1|Ann Writer|||Ferry service resumes after repairs|The harbour ferry runs again from Monday.");
		press(id, R.id.refresh);
		assertTrue(updated(id));
		assertTrue(text(id).contains("Ferry service resumes after repairs"));
		// The count includes the fetched item, 3 + 1 = 4.
		assertEquals(4, WidgetDataCache.getInstance().getCount(id));
	}

	@Test
	public void aFolderWithoutItemsSaysSoOrThatItIsLoading() throws Exception {
		int id = widget("G100");
		assertEquals("Search\nNo stories are available.\n", text(id));
		// Passing true shows the loading text at once, before the fetch finishes.
		UpdateService.update(app, id, 0, true);
		assertEquals("Search\nLoading headlines...\n", text(id));
		assertTrue(updated(id));
		assertTrue(text(id).contains("No stories are available."));
	}

	@Test
	public void sportsFoldersShowTheirMatch() throws Exception {
		// A match shows both teams with their scores, then the period; football adds the last
		// play.
		assertEquals("Soccer\nPort United\n2\nRiver City\n1\nHalf 2\n", text(widget("G032")));
		assertEquals("Football\nHarbour Hawks\n13\nValley Rams\n5\nQuarter 3\nTwo-point conversion\n", text(widget("G031")));
	}
}
