/*
 * Tests the share screen that the headlines start for a story, for the app itself and for all
 * stories of a folder, and the intents each share entry sends out. Each test asks the headlines to
 * share, takes the intent they started, starts it through AppHost and picks an entry by its label.
 * It then polls the share screen's shadow for the next intent started, since AppHost starts only
 * the app's own screens. Short links come from the test server's short-url service configured in
 * setUp, and logins run through the app's login screens before the share continues.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.FBLoginActivity;
import com.calvetro.mpp.LoginActivity;
import com.calvetro.mpp.OAuthActivity;
import com.calvetro.mpp.common.ISupportShare;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Mail bodies are expected to break lines with the platform separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	@Rule
	public final AppHost host = new AppHost();
	private Activity headlines;
	private BaseItem story;

	/** Launches the app to the headlines, where the share menus are. */
	@Before
	public void setUp() throws Exception {
		headlines = host.launchToHeadlines();
		// Short links are made by the local server; one test points this key at port 1 instead.
		Configuration.SetProperty("short_url_host", "http://localhost:" + host.server.getPort() + "/short");
		story = ItemsDataCache.getInstance().getBookmarkItemById("G011").getItemById("1001");
	}

	/** Opens the share screen that the headlines asked for; started() sees only what comes after. */
	private Activity openShare() throws Exception {
		// Taking and then clearing leaves the headlines' queue holding only intents started later.
		Intent intent = shadowOf(headlines).getNextStartedActivity();
		shadowOf(headlines).clearNextStartedActivities();
		return host.start(intent);
	}

	private static List<String> labels(Activity share) {
		ListView list = (ListView) share.findViewById(R.id.content);
		List<String> labels = new ArrayList<String>();
		// Labels come from the adapter, so every entry counts, not only those laid out; each item
		// is an ISupportShare.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.add(((ISupportShare) list.getAdapter().getItem(i)).getLabel());
		return labels;
	}

	private void pick(Activity share, String label) {
		// indexOf gives -1 for a label not on the list, and that is passed to host.pick unchecked.
		host.pick(labels(share).indexOf(label));
	}

	/** Waits for the intent that the screen starts; read here, as AppHost starts only the app's own screens. */
	private static Intent started(Activity a) throws Exception {
		// Polls at most 300 times, each advancing the main looper's clock by 50 ms and sleeping 20
		// ms for background work, so at most 15 s of looper time; the result is null if nothing
		// was started.
		for (int i = 0; i < 300 && shadowOf(a).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the share screen for the story, picks the entry and gives what it started. */
	private Intent shareStoryWith(String label) throws Exception {
		Utils.ShareStory(headlines, story);
		Activity share = openShare();
		pick(share, label);
		return started(share);
	}

	@Test
	public void storyByEmail() throws Exception {
		Utils.ShareStory(headlines, story);
		Activity share = openShare();
		assertEquals("Share this story", ((TextView) share.findViewById(R.id.dialog_title)).getText().toString());
		// Messaging is not among these entries; the tests that pick it turn on telephony first.
		assertEquals(Arrays.asList("Twitter", "Facebook", "Email", "Delicious", "Other"), labels(share));
		pick(share, "Email");
		Intent mail = started(share);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Harbour city opens new river crossing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The tagline, title, link and signature are each separated by a blank line.
		assertEquals("I thought you would like this:" + NL + NL + story.getTitle() + NL + NL + story.getItemLink()
				+ NL + NL + "Sent from NWF Daily News", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Picking Email closes the share screen.
		assertTrue(share.isFinishing());
	}

	@Test
	public void storyByMessagingGetsTheServersShortUrl() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Intent sms = shareStoryWith("Messaging");
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The server's first short link is /s/1 on its port.
		String shortUrl = "http://localhost:" + host.server.getPort() + "/s/1";
		assertEquals(story.getTitle() + " - " + shortUrl, sms.getStringExtra("sms_body"));
		// Opening the short link without following redirects shows it answers 302 pointing at the
		// story's link.
		HttpURLConnection conn = (HttpURLConnection) new URL(shortUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		assertEquals(story.getItemLink(), conn.getHeaderField("Location"));
	}

	@Test
	public void noShortUrlKeepsTheListOpen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Nothing answers short-url requests on port 1, so shortening fails.
		Configuration.SetProperty("short_url_host", "http://localhost:1/short");
		Utils.ShareStory(headlines, story);
		Activity share = openShare();
		pick(share, "Messaging");
		// Waits for any toast with the same bounded loop as started().
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// The failure shows networkunavailable, starts nothing and leaves the list open for
		// another choice.
		assertEquals(share.getString(R.string.networkunavailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());
		assertFalse(share.isFinishing());
	}

	@Test
	public void aShortUrlWithNoMessagingAppKeepsTheListOpen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Utils.ShareStory(headlines, story);
		Activity share = openShare();
		// checkActivities(true) makes starting an intent that no activity resolves fail, as on a
		// device without a messaging app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		pick(share, "Messaging");
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertEquals(share.getString(R.string.share_this_story_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
	}

	/** Sharing the app has no story title, and a story may have no link: both are taken as empty. */
	@Test
	public void noTitleOrNoUrlIsEmpty() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// The link is null, so the SMS body ends right after the title and " - ".
		Utils.ShareCustomStory(headlines, story.getTitle(), null, null, null, "");
		Activity share = openShare();
		pick(share, "Messaging");
		assertEquals(story.getTitle() + " - ", started(share).getStringExtra("sms_body"));
		// A web service named digg is added through share_services and its share_digg_ keys;
		// ${title} and ${url} are filled into its address.
		Configuration.SetProperty("share_services", "digg");
		Configuration.SetProperty("share_digg_name", "Digg");
		Configuration.SetProperty("share_digg_method", "web");
		Configuration.SetProperty("share_digg_web", "http://digg.example/?t=${title}&u=${url}");
		shadowOf(headlines).clickMenuItem(R.id.menu_share_app);
		share = openShare();
		pick(share, "Digg");
		// For the app share the title is empty and the URL is the app's share_this_app_url string.
		assertEquals("http://digg.example/?t=&u=" + share.getString(R.string.share_this_app_url), started(share).getStringExtra("WebViewUrl"));
	}

	@Test
	public void theAppFromTheHeadlinesMenu() throws Exception {
		shadowOf(headlines).clickMenuItem(R.id.menu_share_app);
		Activity share = openShare();
		assertEquals("Share this app", ((TextView) share.findViewById(R.id.dialog_title)).getText().toString());
		pick(share, "Email");
		Intent mail = started(share);
		assertEquals("Try NWF Daily News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(share.getString(R.string.share_this_app_email_tagline), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void allStoriesOfTheOpenFolderFromTheHeadlinesMenu() throws Exception {
		host.pick(1); // Business, G002, opens in place
		// Share all acts on the folder open in the headlines, here G002.
		shadowOf(headlines).clickMenuItem(R.id.menu_share_all);
		Activity share = openShare();
		// The share screen goes straight to a chooser wrapping a mail intent in EXTRA_INTENT.
		Intent chooser = started(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Stories from NWF Daily News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		StringBuilder body = new StringBuilder("I thought you would like this:" + NL + NL);
		BookmarkItem folder = ItemsDataCache.getInstance().getBookmarkItemById("G002");
		assertEquals(3, folder.getItems().size());
		for (BaseItem item : folder.getItems())
			body.append(item.getTitle()).append(NL).append(item.getItemLink()).append(NL).append(NL);
		// After the tagline each story adds title, link and a blank line; the signature follows
		// two more line breaks.
		assertEquals(body + NL + NL + "Sent from NWF Daily News", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test
	public void aLoginFirstThenTheShareGoesOn() throws Exception {
		Utils.ShareStory(headlines, story);
		// Final so the anonymous Callable can read it.
		final Activity share = openShare();
		pick(share, "Delicious");
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current() instanceof LoginActivity;
			}
		}, 5000));
		Activity login = host.current();
		assertEquals("Delicious login", ((TextView) login.findViewById(R.id.dialog_title)).getText().toString());
		((EditText) login.findViewById(R.id.user)).setText("reader");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// Cleared before OK so the wait below sees only what is started after the login.
		shadowOf(share).clearNextStartedActivities();
		host.click(R.id.ok_btn);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(share).peekNextStartedActivity() != null;
			}
		}, 5000));
		// The typed login is stored as the D user and password in AppSettings.
		assertEquals("reader", AppSettings.getInstance().getDUser());
		assertEquals("secret", AppSettings.getInstance().getDPassword());
		Intent delicious = shadowOf(share).getNextStartedActivity();
		assertEquals("com.calvetro.mpp.controller.activity.Delicious", delicious.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals(story.getTitle(), delicious.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(story.getItemLink(), delicious.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachSignInMethodHasItsLoginScreen() throws Exception {
		Intent login = shareStoryWith("Twitter");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra("action", 0));
		assertEquals(FBLoginActivity.class.getName(), shareStoryWith("Facebook").getComponent().getClassName());
		// Switching the method to oauth replaces the Facebook login screen with OAuthActivity.
		Configuration.SetProperty("share_facebook_method", "oauth");
		Intent oauth = shareStoryWith("Facebook");
		assertEquals(OAuthActivity.class.getName(), oauth.getComponent().getClassName());
		assertEquals(0x8003, oauth.getIntExtra(OAuthActivity.ShareServiceType, 0));
		// with the login there, the share goes straight on
		AppSettings.getInstance().setTwitterUser("reader");
		assertEquals("com.calvetro.mpp.controller.activity.Twitter", shareStoryWith("Twitter").getStringExtra("ACTIVITYCONTROLLER"));
	}

	@Test
	public void oauthSignInLoadsTheProvidersPageAndTakesTheRedirect() throws Exception {
		Configuration.SetProperty("share_facebook_method", "oauth");
		Configuration.SetProperty("share_facebook_oauth_key", "app-key");
		Configuration.SetProperty("share_facebook_oauth_secret", "app-secret");
		Activity oauth = host.start(shareStoryWith("Facebook"));
		// The WebView is the first child of the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Waits until a page load has been asked for.
		for (int i = 0; i < 300 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// The sign-in address carries the configured key, the encoded redirect and the touch
		// display.
		assertEquals("https://www.facebook.com/dialog/oauth?client_id=app-key&redirect_uri=http%3A%2F%2Fredirect.example%2F&display=touch",
				shadowOf(web).getLastLoadedUrl());
		// a redirect without a code (sign-in refused) leaves the page; with one, the token is asked
		// for, which the network here refuses
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://redirect.example/?error=access_denied");
		assertFalse(oauth.isFinishing());
		// With a code, the token request fails on the network and the screen then finishes; the
		// final idle runs what was posted on finishing.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://redirect.example/?code=abc");
		for (int i = 0; i < 300 && !oauth.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oauth.isFinishing());
		// The failure shows share_twitter_failed, cancels, and stores no token.
		assertEquals(oauth.getString(R.string.share_twitter_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
		assertEquals("", AppSettings.getInstance().getFBOAuthToken());
	}
}
