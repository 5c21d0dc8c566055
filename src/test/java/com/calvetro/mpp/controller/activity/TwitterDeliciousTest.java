/*
 * Drives the share flow end to end under Robolectric: each test opens the headlines through the
 * host rule, shares one cached story, picks Twitter or Delicious from the share list, and checks
 * the form, the toast and what the local server records as posted. The helpers poll the current
 * activity through the host for up to 20 seconds, so a wait that never comes true fails its
 * assertion instead of hanging. Setup writes both service logins into the shared AppSettings
 * singleton. Tests that need another login or send method change settings or Configuration before
 * or during the share.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.scribe.exceptions.OAuthConnectionException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class TwitterDeliciousTest {
	/**
	 * Supplies current(), click(), pick() and the server whose recorded posts are checked after
	 * each send.
	 */
	@Rule
	public final AppHost host = new AppHost();
	private Activity headlines;
	private BaseItem story;
	private AppSettings settings;

	/** Launches the app to the headlines, with a Twitter and a Delicious login. */
	@Before
	public void setUp() throws Exception {
		headlines = host.launchToHeadlines();
		settings = AppSettings.getInstance();
		// Story 1001 of folder G011 is shared in every test, and its title and link are what the
		// forms prefill and the server records.
		story = ItemsDataCache.getInstance().getBookmarkItemById("G011").getItemById("1001");
		settings.setTwitterUser("reader");
		settings.setTwitterPassword("secret");
		settings.setDUser("dreader");
		settings.setDPassword("dsecret");
	}

	private boolean until(Callable<Boolean> done) throws Exception {
		// Polls done until it returns true or 20000 ms pass; callers assert on the false result.
		return host.runUntil(done, 20000);
	}

	/** Shares the story from the headlines with row n of the share list (0 Twitter, 3 Delicious). */
	private Activity shareWith(int row, final String controller) throws Exception {
		Utils.ShareStory(headlines, story);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// The share screen is recognised by the controller name carried in the current
				// activity's intent.
				return host.current().getIntent().getStringExtra("ACTIVITYCONTROLLER").endsWith(".Share");
			}
		}));
		// Choosing a row starts the service's own screen, which is found the same way by its
		// controller suffix.
		host.pick(row);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return host.current().getIntent().getStringExtra("ACTIVITYCONTROLLER").endsWith(controller);
			}
		}));
		return host.current();
	}

	private boolean finishes(final Activity a) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	private boolean toast(final String text) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				// Only the most recent toast is compared, so the expected text must be the last
				// toast shown.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Setting the text fires the field's change listeners, which is how the count and the send
	 * button update in the tests below.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void tweetAStoryThroughTheServer() throws Exception {
		Activity tweet = shareWith(0, ".Twitter");
		assertEquals(story.getTitle(), ((EditText) tweet.findViewById(R.id.message)).getText().toString());
		// The counter starts at 119 minus the prefilled title's length, so a 40-character title,
		// for example, shows 79.
		assertEquals("" + (119 - story.getTitle().length()), ((TextView) tweet.findViewById(R.id.count)).getText().toString());
		type(tweet, R.id.message, "Worth a read");
		host.click(R.id.send_btn);
		assertTrue(finishes(tweet));
		assertEquals("Sent to Twitter.", ShadowToast.getTextOfLatestToast());
		// The server keys posts by the app's own user and records the service, the Twitter login,
		// and the message followed by the story link.
		assertEquals(Collections.singletonList("Twitter reader: Worth a read " + story.getItemLink()),
				host.server.posts(settings.getUser()));
	}

	@Test
	public void aTweetWithTheServerStoppedShowsWhyAndStays() throws Exception {
		Activity tweet = shareWith(0, ".Twitter");
		// The server is stopped after the screen is open, so only the send itself meets the
		// stopped server.
		host.server.stop();
		host.click(R.id.send_btn);
		assertTrue(toast(tweet.getString(R.string.networkunavailable)));
		assertFalse(tweet.isFinishing());
		// Replaces the stopped server with a newly started one, so host.server is running again
		// when the test ends.
		host.server = mppserver.MppServer.start(0);
	}

	/** 119 characters are left for the message (140 less the link); past that send is off. A longer title is cut to fit. */
	@Test
	public void theCharacterCount() throws Exception {
		Activity tweet = shareWith(0, ".Twitter");
		TextView count = (TextView) tweet.findViewById(R.id.count);
		// 119 copies of one letter fill the allowance exactly, giving 119 - 119 = 0 with send
		// still on; one more letter gives -1 in red with send off.
		char[] text = new char[119];
		Arrays.fill(text, 'a');
		type(tweet, R.id.message, new String(text));
		assertEquals("0", count.getText().toString());
		assertTrue(tweet.findViewById(R.id.send_btn).isEnabled());
		type(tweet, R.id.message, new String(text) + "b");
		assertEquals("-1", count.getText().toString());
		assertEquals(Color.RED, count.getCurrentTextColor());
		assertFalse(tweet.findViewById(R.id.send_btn).isEnabled());

		// A title of 122 characters, 3 over the limit, is cut to its first 116 characters plus
		// three dots, 119 in all.
		Intent i = new Intent(tweet.getIntent()).putExtra(Intent.EXTRA_TITLE, new String(text) + "bcd");
		EditText message = (EditText) host.start(i).findViewById(R.id.message);
		assertEquals(new String(text, 0, 116) + "...", message.getText().toString());
	}

	/** Without a password the server refuses and its message shows; edit login stores one for the next send. */
	@Test
	public void aPostWithoutALoginIsRefusedUntilEditLogin() throws Exception {
		settings.setTwitterPassword("");
		final Activity tweet = shareWith(0, ".Twitter");
		host.click(R.id.send_btn);
		assertTrue(toast("No Twitter login: choose Edit login in the menu and sign in"));
		assertFalse(tweet.isFinishing());
		// The refused send leaves nothing recorded for the app user.
		assertEquals(Collections.emptyList(), host.server.posts(settings.getUser()));

		// Edit login is a menu item of the tweet screen and opens the Twitter login dialog on top
		// of it.
		shadowOf(tweet).clickMenuItem(R.id.edit_login);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof LoginActivity;
			}
		}));
		assertEquals("Twitter login", ((TextView) host.current().findViewById(R.id.dialog_title)).getText().toString());
		type(host.current(), R.id.user, "other");
		type(host.current(), R.id.password, "pw");
		host.click(R.id.ok_btn);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// A successful login returns to the very same tweet activity, not a new one.
				return host.current() == tweet;
			}
		}));
		host.click(R.id.send_btn);
		assertTrue(finishes(tweet));
		// No message was typed, so the post carries the prefilled title, now under the login
		// entered in the dialog.
		assertEquals(Collections.singletonList("Twitter other: " + story.getTitle() + " " + story.getItemLink()),
				host.server.posts(settings.getUser()));
	}

	/** The method is read at send time (set before the share list is made, the list offers the web page itself). */
	@Test
	public void theWebMethodOpensTheServicesPage() throws Exception {
		Activity tweet = shareWith(0, ".Twitter");
		Configuration.SetProperty("share_twitter_method", "web");
		// ${title} is filled with the typed message, not the story title, and ${url} is filled
		// with the story link.
		Configuration.SetProperty("share_twitter_web", "http://tweet.example/share?text=${title}&url=${url}");
		type(tweet, R.id.message, "Trams & bikes #bridge");
		host.click(R.id.send_btn);
		Intent web = shadowOf(tweet).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The message is percent-encoded, so spaces become %20, & becomes %26 and # becomes %23,
		// while the link is inserted as it is.
		assertEquals("http://tweet.example/share?text=Trams%20%26%20bikes%20%23bridge&url=" + story.getItemLink(), web.getDataString());
		// The page opens without history, and the tweet screen finishes right after starting it.
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertTrue(tweet.isFinishing());
	}

	/** The "oauth" method signs the tweet for Twitter itself, which this machine can't reach: a log line and the failure toast. */
	@Test
	public void theOAuthMethodPostsToTwitterItself() throws Exception {
		Configuration.SetProperty("share_twitter_method", "oauth");
		Configuration.SetProperty("share_twitter_oauth_key", "app-key");
		Configuration.SetProperty("share_twitter_oauth_secret", "app-secret");
		settings.setTwitterOAuthToken("token");
		settings.setTwitterOAuthSecret("token-secret");
		Activity tweet = shareWith(0, ".Twitter");
		// The log is cleared after the share, so the wait below sees only logs from this send.
		ShadowLog.clear();
		host.click(R.id.send_btn);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("OAuthActivity").isEmpty();
			}
		}));
		// signed, then refused at the connection: the host is unknown here
		Throwable t = ShadowLog.getLogsForTag("OAuthActivity").get(0).throwable;
		assertTrue(t instanceof OAuthConnectionException);
		// Walks to the innermost cause, whose message names the host.
		while (t.getCause() != null)
			t = t.getCause();
		assertEquals("api.twitter.com", t.getMessage());
		assertFalse(tweet.isFinishing());
		// A failed OAuth send neither finishes the screen nor reaches the local server.
		assertEquals(Collections.emptyList(), host.server.posts(settings.getUser()));
	}

	@Test
	public void postToDelicious() throws Exception {
		Activity d = shareWith(3, ".Delicious");
		assertEquals(story.getTitle(), ((TextView) d.findViewById(R.id.story_title)).getText().toString());
		// The form shows the story's title and link before anything is typed.
		assertEquals(story.getItemLink(), ((TextView) d.findViewById(R.id.url)).getText().toString());
		type(d, R.id.tag, "city bridges");
		type(d, R.id.note, "opens today");
		((CheckBox) d.findViewById(R.id.share)).setChecked(true);
		// The recorded entry joins title, link, an empty field, tags and note with " | ", and ends
		// with shared=1 from the checked box.
		host.click(R.id.send_btn);
		assertTrue(finishes(d));
		assertEquals("Saved to Delicious.", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("Delicious dreader: " + story.getTitle() + " | " + story.getItemLink()
				+ " |  | city bridges | opens today | shared=1"), host.server.posts(settings.getUser()));
	}
}
