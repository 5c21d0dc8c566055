/*
 * Checks the navigators that a folder of folders shows: navigator 9 lists its subfolders with
 * icons from the server, navigator 10 is an HTML page that talks to the app through a JavaScript
 * interface, and the home button opens a drawer of the same folders. Screens are opened with
 * BOOKMARKID and NAVIGATOR extras through open. tap clicks a row and then waits until AppHost
 * reports a different current activity, so it returns the screen the tap opened. The navigator
 * view is the first child of navigator_frame, and for both navigators its own first child is the
 * list or the web view. rows reads only the rows the list has laid out.
 */
package com.calvetro.mpp.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ContentListActivity;
import com.calvetro.mpp.ContentSubActivity;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.util.JavaScriptInterface;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
	@Rule
	public final AppHost host = new AppHost();

	/** A launch's account that also has Travel (navigator 9), with Cities and Coasts (the HTML navigator). */
	@Before
	public void setUp() throws Exception {
		// G008 is Travel, the folder of folders that every test here opens.
		host.startAccount(true, "G008");
	}

	private Activity open(Class<?> screen, String bookmarkId, int navigator) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Both extras are added only with a bookmark id, so the headlines screen gets neither
		// BOOKMARKID nor NAVIGATOR.
		if (bookmarkId != null)
			intent.putExtra("BOOKMARKID", bookmarkId).putExtra("NAVIGATOR", navigator);
		host.start(intent);
		host.idle();
		return host.current();
	}

	/**
	 * Uses the list's attached children, so only rows already laid out on screen are read.
	 */
	private static String rows(ListView list) {
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++)
			rows += AppHost.text(list.getChildAt(i)).trim() + "|";
		return rows;
	}

	/** Taps the row of the list that shows text, then waits for the screen it opens. */
	private Activity tap(ListView list, String text) throws Exception {
		// The screen before the tap is kept so the wait can tell when a new one has started; if no
		// row matches, nothing changes and the assertion fails after 5000 ms.
		final Activity from = host.current();
		// Every row that contains text is clicked, not only the first; the position is passed as
		// both position and id.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.text(list.getChildAt(i)).contains(text))
				list.performItemClick(list.getChildAt(i), i, i);
		}
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() != from;
			}
		}, 5000));
		return host.current();
	}

	private static View navigator(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.navigator_frame)).getChildAt(0);
	}

	@Test
	public void aFolderOfFoldersOpensWithNavigator9AndATapOpensTheNextLevel() throws Exception {
		Activity headlines = open(ContentListActivity.class, null, 0);
		Activity travel = tap((ListView) headlines.findViewById(R.id.content), "Travel");
		assertTrue(travel instanceof ContentSubActivity);
		assertEquals("G008", travel.getIntent().getStringExtra("BOOKMARKID"));
		// The headlines hand navigator 9 to the Travel screen they open.
		assertEquals(9, travel.getIntent().getIntExtra("NAVIGATOR", 0));

		final ListView folders = (ListView) ((ViewGroup) navigator(travel)).getChildAt(0);
		assertEquals("Cities|Coasts|", rows(folders));
		// the folders' icons come from the server
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				ImageView icon = (ImageView) folders.getChildAt(1).findViewById(R.id.folder_image);
				return icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof BitmapDrawable;
			}
		}, 10000));

		Activity coasts = tap(folders, "Coasts");
		assertEquals("G082", coasts.getIntent().getStringExtra("BOOKMARKID"));
		// The lookup defaults to true, so a false result means the extra was set to false.
		assertFalse(coasts.getIntent().getBooleanExtra("SUBNAVIGATOR", true));
		assertEquals(10, coasts.getIntent().getIntExtra("NAVIGATOR", 0));
		// NAVIGATOR 10 gives the web layout as the navigator.
		assertTrue(navigator(coasts) instanceof NavigatorWebLayout);
	}

	@Test
	public void aRowReusedForAFolderWithoutIconKeepsNoImageOfItsEarlierFolder() throws Exception {
		Activity travel = open(ContentSubActivity.class, "G008", 9);
		ListView folders = (ListView) ((ViewGroup) navigator(travel)).getChildAt(0);
		((Bookmark) folders.getAdapter().getItem(1)).enclosures = null; // Coasts has no icon
		Bookmark cities = (Bookmark) folders.getAdapter().getItem(0);
		cities.enclosures = null;
		// The image on the test server has not been fetched yet, so its load is still pending when
		// the row is first made.
		cities.addImageEnclosure("http://localhost:" + host.server.getPort() + "/images/red.png"); // not loaded yet
		final Enclosure icon = cities.getDefaultIcon();
		View row;
		// the icon is handed over only after its row has been reused for Coasts
		synchronized (icon) {
			row = folders.getAdapter().getView(0, null, folders);
			// Passing row as the convert view rebinds that same view, made for Cities, to position
			// 1, Coasts.
			folders.getAdapter().getView(1, row, folders);
		}
		// Waits until the late Cities bitmap has arrived, then idles so any update it posted to
		// the main thread runs before the check.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getBitmap() != null;
			}
		}, 10000));
		host.idle();
		// INVISIBLE means the reused row shows no image for Coasts, although a Cities image
		// arrived for that view.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.folder_image).getVisibility());
	}

	@Test
	public void theHtmlNavigatorLoadsItsPageWhoseInterfaceListsAndOpensFolders() throws Exception {
		Activity coasts = open(ContentSubActivity.class, "G082", 10);
		ShadowWebView page = shadowOf((WebView) ((ViewGroup) navigator(coasts)).getChildAt(0));
		// The \A delimiter matches only at the start of the input, so next() returns the whole raw
		// resource as one string.
		String template = new Scanner(coasts.getResources().openRawResource(R.raw.template_global)).useDelimiter("\\A").next();
		assertEquals(template, page.getLastLoadDataWithBaseURL().data);

		// what the page's script calls: the top folders, and a tap on one
		JavaScriptInterface js = (JavaScriptInterface) page.getJavascriptInterface("Android");
		// getFolders returns a JSON array of id and label pairs for the top folders; the message
		// shows the full array on failure.
		assertTrue(js.getFolders(), js.getFolders().startsWith("[{\"id\":\"G001\",\"label\":\"News\"},{\"id\":\"G002\",\"label\":\"Business\"},"));
		assertTrue(js.getFolders().endsWith("{\"id\":\"G008\",\"label\":\"Travel\"}]"));
		// openFolder leads to the same screen as tapping Travel on the headlines: G008 with
		// navigator 9.
		js.openFolder("G008");
		host.idle();
		assertEquals("G008", host.current().getIntent().getStringExtra("BOOKMARKID"));
		assertEquals(9, host.current().getIntent().getIntExtra("NAVIGATOR", 0));
	}

	@Test
	public void theDrawerListsTheNavigatorsFoldersWithTheirImagesAndOpensOne() throws Exception {
		// Category images are switched on before the screen opens, so the drawer rows are made
		// with their images.
		Configuration.SetProperty("mpp-categoryimages", "true");
		Activity travel = open(ContentSubActivity.class, "G008", 9);
		ListView drawer = (ListView) travel.findViewById(R.id.drawer_list);
		assertEquals(View.GONE, drawer.getVisibility());
		// The home menu item shows the drawer, which stays GONE until then.
		shadowOf(travel).clickMenuItem(android.R.id.home);
		host.idle();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals("Cities|Coasts|", rows(drawer));
		assertNotNull(((ImageView) drawer.getChildAt(0).findViewById(R.id.category_image)).getDrawable());

		Activity cities = tap(drawer, "Cities");
		assertEquals("G081", cities.getIntent().getStringExtra("BOOKMARKID"));
		// Opening a folder from the drawer hides the drawer again.
		assertEquals(View.GONE, drawer.getVisibility());
	}

	@Test
	public void withoutCategoryImagesTheDrawerShowsNamesOnlyAndANavigatorWithoutFoldersHasNone() throws Exception {
		Activity travel = open(ContentSubActivity.class, "G008", 9);
		shadowOf(travel).clickMenuItem(android.R.id.home);
		host.idle();
		ListView drawer = (ListView) travel.findViewById(R.id.drawer_list);
		// Without the category images property, a drawer row's image view is GONE.
		assertEquals(View.GONE, drawer.getChildAt(0).findViewById(R.id.category_image).getVisibility());

		Activity headlines = open(ContentListActivity.class, null, 0);
		// The headlines have no drawer, and false means their home item is not handled.
		assertNull(headlines.findViewById(R.id.drawer_list));
		assertFalse(headlines.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
	}
}
