/*
 * Tests search at two levels. Through the screens, the system search dialog or the screen's own
 * box starts SearchQueryResults, whose rows mark matched words with URLSpans. Directly on
 * ItemsDataCache.requestSearch, each message sent to a Handler is recorded as a string.
 * SystemSearch shadows SearchManager.getSearchableInfo so the menu search can open a working
 * search dialog. Messages are posted to the main looper, so results arrive only while the host
 * runs it, and every check polls through runUntil. The last two tests cover the server search row
 * of the Search folder and the screens behind the menu entries.
 */
package com.calvetro.mpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.widget.StoryView3;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SystemSearch.class)
public class SearchTest {
	@Rule
	public final AppHost host = new AppHost();

	/** The system's part of a search: the searchable of the app's default_searchable activity. */
	@Implements(SearchManager.class)
	public static class SystemSearch {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName asker) throws Exception {
			Context app = RuntimeEnvironment.getApplication();
			PackageManager pm = app.getPackageManager();
			String name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
			return SearchableInfo.getActivityMetaData(app, pm.getActivityInfo(new ComponentName(app, name), PackageManager.GET_META_DATA), 0);
		}
	}

	/** A launch's account, synced: News (World, Technology), Business, Photos, Search, Favorites. */
	@Before
	public void setUp() throws Exception {
		host.startAccount(true);
	}

	private boolean waitUntil(Callable<Boolean> done) throws Exception {
		return host.runUntil(done, 10000);
	}

	private boolean waitForTitle(final String title) throws Exception {
		return waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current().getTitle().toString().equals(title);
			}
		});
	}

	private ListView list(int id) {
		return (ListView) host.current().findViewById(id);
	}

	/** The rows as shown, each its visible text on one line, "|" between rows. */
	private String rows(int id) {
		// Reads only the children laid out on screen, each trimmed and with newlines turned into
		// spaces, so a row of title, text and age reads as one line. An empty row adds just "|".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(id).getChildCount(); i++)
			sb.append(AppHost.text(list(id).getChildAt(i)).trim().replace('\n', ' ')).append('|');
		return sb.toString();
	}

	/** The marked words of the row's text view: "start-end" each. */
	private String marks(int row, int viewId) {
		// Matched words are URLSpans, and plain text with no spans gives "". For example, "Open
		// source weather model" marks weather as 12-19, end exclusive.
		CharSequence shown = ((TextView) list(R.id.results_list).getChildAt(row).findViewById(viewId)).getText();
		StringBuilder sb = new StringBuilder();
		if (!(shown instanceof Spanned))
			return "";
		Spanned text = (Spanned) shown;
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class))
			sb.append(text.getSpanStart(span)).append('-').append(text.getSpanEnd(span)).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Setting the text alone starts nothing; the search key's editor action is what submits it.
	 */
	private void type(int id, String text) {
		EditText field = (EditText) host.current().findViewById(id);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void theMenuSearchFindsCachedStoriesByTitleAndBodyAndOpensThem() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		shadowOf(host.current()).clickMenuItem(R.id.menu_search);
		// the system's search box, where the user types the words
		TextView box = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mSearchAutoComplete");
		box.setText("Weather");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Robolectric only records the intent that the dialog's submit starts, so the test starts
		// it through the host.
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SearchQueryResults.class.getName(), search.getComponent().getClassName());
		host.start(search);

		// newest first: a body match shows the text with the word marked, a title match the title
		assertTrue(waitForTitle("2 matches for 'Weather'"));
		assertTrue(rows(R.id.results_list), rows(R.id.results_list).matches("Storm season ends early on the coast "
				+ "Forecasters say the calm weather should hold for the rest of the month. 1 hour ago\\|"
				+ "Open source weather model beats forecasts 3 hours ago\\|"));
		assertEquals("Weather", ((TextView) host.current().findViewById(R.id.search_text)).getText().toString());
		assertEquals("25-32", marks(0, R.id.extra));
		assertEquals("", marks(0, R.id.headline_title));
		assertEquals("12-19", marks(1, R.id.headline_title));
		assertEquals(View.GONE, list(R.id.results_list).getChildAt(1).findViewById(R.id.extra).getVisibility());

		// a tap opens the story, and next goes through the results in their order
		list(R.id.results_list).performItemClick(list(R.id.results_list).getChildAt(0), 0, 0);
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ItemViewerActivity;
			}
		}));
		// The results' order reaches the viewer as ITEMS_ORDER, so next goes from 1002 to 1012
		// instead of through the story's folder.
		assertEquals("1002,1012", host.current().getIntent().getStringExtra("ITEMS_ORDER"));
		assertEquals("1002", ((StoryView3) host.current().findViewById(R.id.story_view)).getStory().getId());
		host.click(R.id.next_btn);
		assertEquals("1012", ((StoryView3) host.current().findViewById(R.id.story_view)).getStory().getId());
	}

	@Test
	public void theSearchBoxSearchesAgainSaysWhenNothingMatchesAndIgnoresNoWords() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), SearchQueryResults.class));
		assertEquals("Search stories", host.current().getTitle().toString());
		// Matching ignores case and word order: "coast STORM" marks Storm at 0-5 and coast at
		// 31-36 in "Storm season ends early on the coast".
		type(R.id.search_text, "coast STORM");
		assertTrue(waitForTitle("1 matches for 'coast STORM'"));
		assertEquals("0-5 31-36", marks(0, R.id.headline_title));

		// An empty query submits nothing. The always-false condition just runs the looper for 300,
		// after which the old title and the single row remain.
		type(R.id.search_text, "");
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 300);
		assertEquals("1 matches for 'coast STORM'", host.current().getTitle().toString());
		assertEquals(1, list(R.id.results_list).getCount());

		((TextView) host.current().findViewById(R.id.search_text)).setText("zebra");
		host.click(R.id.btn_search);
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current().findViewById(R.id.matches).getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals("No matches found for 'zebra'", AppHost.text(host.current().findViewById(R.id.matches)).trim());
		assertEquals("Search stories", host.current().getTitle().toString());
		assertEquals(0, list(R.id.results_list).getCount());

		// a query from the system search of this screen comes to it again
		host.top().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bakery"));
		assertTrue(waitForTitle("1 matches for 'bakery'"));
		assertEquals(View.GONE, host.current().findViewById(R.id.matches).getVisibility());
	}

	/** What a search tells its listener: "0", "1:id type offsets" each, "3:count". */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Runs on the main looper, so messages are recorded only while the host runs that looper. A
	 * what of 1 carries a SearchResult, written as id, result type and word@offset pairs. A what
	 * of 3 carries the SearchContext, written with its result count, and any other what is written
	 * alone.
	 */
	private final Handler recorder = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ItemsDataCache.SearchResult r = (ItemsDataCache.SearchResult) msg.obj;
				StringBuilder sb = new StringBuilder("1:" + r.mStory.getId() + " " + r.mResultType);
				for (ItemsDataCache.SearchOffset o : r.mOffsets)
					sb.append(" " + o.word + "@" + o.offset);
				heard.add(sb.toString());
			}
			else
				heard.add(msg.what + (msg.what == 3 ? ":" + ((ItemsDataCache.SearchContext) msg.obj).mResults.size() : ""));
		}
	};

	/** Runs the search to its end and tells what the listener heard. */
	private String search(String query) throws Exception {
		// Clearing first keeps the previous search's messages out of this answer.
		heard.clear();
		ItemsDataCache.getInstance().requestSearch(recorder, query);
		return heardToTheEnd();
	}

	private String heardToTheEnd() throws Exception {
		// A search is over once the last message heard is a 3; after 5000 whatever was heard is
		// returned anyway.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return heard.size() > 0 && heard.get(heard.size() - 1).startsWith("3");
			}
		}, 5000);
		return heard.toString();
	}

	@Test
	public void everyWordMustMatchOnceEachStoryAndANewSearchEndsTheOneBefore() throws Exception {
		ItemsDataCache cache = ItemsDataCache.getInstance();
		// the body must hold every word too; matches inside another are left out
		assertEquals("[0, 1:1002 1 calm@20 weather@25, 3:1]", search("weather calm"));
		assertEquals("[0, 1:1001 0 river@23, 3:1]", search("river rive"));
		assertEquals("[0, 3:0]", search("  "));
		// a saved story is found once
		cache.saveItem(cache.getBookmarkItemById("G011").getItemById("1002"));
		// After 1002 is saved, the search still reports it once.
		assertEquals("[0, 1:1002 1 calm@20 weather@25, 3:1]", search("calm weather"));

		// a search replaced or whose listener is removed before it posts tells nothing more
		final List<String> first = new ArrayList<String>();
		Handler old = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				first.add("" + msg.what);
			}
		};
		heard.clear();
		// Both requests are made while the test holds the cache's monitor, so they follow each
		// other with no other holder of that lock in between. Only the second request, to
		// recorder, reports anything, and first, which collects what old hears, stays empty to the
		// end.
		synchronized (cache) {
			cache.requestSearch(old, "storm");
			cache.requestSearch(recorder, "coast storm");
		}
		assertEquals("[0, 1:1002 0 Storm@0 coast@31, 3:1]", heardToTheEnd());
		synchronized (cache) {
			// Old is removed right after its request, and after 500 of running nothing has reached
			// it.
			cache.requestSearch(old, "storm");
			cache.removeSearchListener(old);
		}
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 500);
		assertEquals("[]", first.toString());
	}

	@Test
	public void theSearchRowOfTheSearchFolderSearchesOnTheServer() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		host.tap(list(R.id.content), "Search");
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof ContentSubActivity;
			}
		}));
		// The Search folder has no stories, only its search row at child 0 with the searchterm
		// field, whose own text is empty; that row gives the leading "|".
		assertEquals("|No stories are available.|", rows(R.id.content));
		EditText field = (EditText) list(R.id.content).getChildAt(0).findViewById(R.id.searchterm);
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText("weather");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The server's answer fills the folder with date rows ahead of the stories, so only the
		// tail of the rows is matched.
		assertTrue(waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// (after the date rows)
				return rows(R.id.content).matches(".*\\|Storm season ends early on the coast 1 hour ago\\|"
						+ ".*Open source weather model beats forecasts 3 hours ago\\|");
			}
		}));
		// The results are kept in the cache under folder G101, where 1012 carries feed F100.
		assertEquals("F100", ItemsDataCache.getInstance().getBookmarkItemById("G101").getItemById("1012").getFeedId());
	}

	@Test
	public void theMenuEntriesStartTheirScreens() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), ContentListActivity.class));
		// Each entry holds a menu item, a controller class name under
		// com.calvetro.mpp.controller.activity, and a view the new screen must contain. A null
		// controller means the entry opens BrowseActivity instead.
		final Object[][] entries = { { R.id.menu_about, "About", R.id.account_info }, { R.id.menu_help, "Help", R.id.faq_btn },
				{ R.id.menu_ready_offline, "BoardingCall", R.id.action_btn }, { R.id.menu_more_apps, "Web", R.id.web_view },
				{ R.id.menu_edit_favorites, null, 0 } };
		for (final Object[] entry : entries) {
			// The headline screen is kept so each round can wait for it to be left and then for it
			// to return after finish, which leaves the same start for the next entry.
			final Context headlines = host.current();
			shadowOf(host.current()).clickMenuItem((Integer) entry[0]);
			assertTrue(waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return host.current() != headlines;
				}
			}));
			if (entry[1] == null)
				assertTrue(host.current() instanceof BrowseActivity);
			else {
				assertEquals("com.calvetro.mpp.controller.activity." + entry[1], host.current().getIntent().getStringExtra("ACTIVITYCONTROLLER"));
				assertNotNull(host.current().findViewById((Integer) entry[2]));
			}
			host.current().finish();
			assertTrue(waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return host.current() == headlines;
				}
			}));
		}
	}
}
