/*
 * Tests sharing a story to Facebook by each method the configuration allows: posting through the
 * app's own server after a user and password login, opening a configured web address, OAuth, and
 * the bundled Facebook SDK with its feed dialog. setUp launches to the headlines and asks to share
 * story 1001 of folder G011, so every test begins at the share screen. facebookScreen and
 * sdkScreen pick the Facebook entry there and wait for the screen that follows. Results are read
 * from toasts, Robolectric's log and the posts the test server recorded for the current user. The
 * SDK tests clear FacebookSDK's single instance by reflection between shares.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.calvetro.facebook.FacebookSDK;
import com.calvetro.facebook.FacebookSimpleController;
import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.FBLoginActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.util.Utils;
import com.facebook.android.Facebook;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Both are set in setUp; story is the item whose title and link every share must carry.
	 */
	private Activity headlines;
	private BaseItem story;

	/** Launches the app to the headlines and shares their first story. */
	@Before
	public void setUp() throws Exception {
		headlines = host.launchToHeadlines();
		story = ItemsDataCache.getInstance().getBookmarkItemById("G011").getItemById("1001");
		// Sharing is asked before any test body runs, yet configuration that a test sets
		// afterwards still takes effect, as the web and OAuth tests rely on.
		Utils.ShareStory(headlines, story);
	}

	/** Runs the app until the current screen holds the view, and gives that screen. */
	private Activity screenWith(final int id) throws Exception {
		// host.current() is read on every poll, so the check follows whichever screen is on top;
		// it assumes a screen is always current, and a timeout after 20000 ms fails the assert.
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.current().findViewById(id) != null;
			}
		}, 20000));
		return host.current();
	}

	/** Picks Facebook on the share screen and gives the Facebook screen (signing in first with user and pass). */
	private Activity facebookScreen(String user, String pass) throws Exception {
		screenWith(R.id.dialog_title);
		// Position 1 is Facebook in the share list's order.
		host.pick(1);
		// A null user skips the login screen, for methods where no login is asked.
		if (user != null) {
			Activity login = screenWith(R.id.user);
			assertTrue(login instanceof FBLoginActivity);
			((EditText) login.findViewById(R.id.user)).setText(user);
			((EditText) login.findViewById(R.id.password)).setText(pass);
			host.click(R.id.ok_btn);
		}
		Activity fb = screenWith(R.id.story_url);
		// The Facebook screen must show the story's title and link before anything is sent.
		assertEquals(story.getTitle(), ((TextView) fb.findViewById(R.id.story_title)).getText().toString());
		assertEquals(story.getItemLink(), ((TextView) fb.findViewById(R.id.story_url)).getText().toString());
		return fb;
	}

	private void sendAndWaitForToast(final String last) throws Exception {
		host.click(R.id.send_btn);
		// The result of runUntil is ignored; callers assert the toast afterwards, so a timeout
		// shows up as a wrong toast text.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return last.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
	}

	@Test
	public void postsTheStoryThroughTheServerAsTheUsersFacebookLogin() throws Exception {
		Activity fb = facebookScreen("reader", "secret");
		sendAndWaitForToast("Posted to Facebook.");
		assertEquals("Posted to Facebook.", ShadowToast.getTextOfLatestToast());
		assertTrue(fb.isFinishing());
		String thumb = story.getThumbnail().getUrl();
		// The server records each post per user as one string: the Facebook login after a prefix,
		// then title, link, an empty field and the thumbnail address, joined by " | ".
		assertEquals(Arrays.asList("Facebook reader: " + story.getTitle() + " | " + story.getItemLink() + " |  | " + thumb),
				host.server.posts(AppSettings.getInstance().getUser()));
	}

	@Test
	public void theServersRefusalIsShownAndTheFormStays() throws Exception {
		// An empty password reaches the server, whose refusal comes back as the toast.
		Activity fb = facebookScreen("reader", "");
		String refusal = "No Facebook login: choose Edit login in the menu and sign in";
		sendAndWaitForToast(refusal);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		// The form stays open and the server recorded nothing.
		assertFalse(fb.isFinishing());
		assertTrue(host.server.posts(AppSettings.getInstance().getUser()).isEmpty());
	}

	@Test
	public void theWebMethodOpensTheConfiguredAddressWithTheStory() throws Exception {
		Configuration.SetProperty("share_facebook_method", "web");
		Configuration.SetProperty("share_facebook_web", "http://share.example/post?t=${title}&u=${url}");
		Activity share = screenWith(R.id.dialog_title);
		host.pick(1);
		// The web method opens no Facebook screen; the next started intent runs the app's Web
		// controller with the filled address.
		Intent web = shadowOf(share).getNextStartedActivity();
		assertEquals("com.calvetro.mpp.controller.activity.Web", web.getStringExtra("ACTIVITYCONTROLLER"));
		// The title is URL-encoded into ${title}, while the link goes into ${url} unchanged.
		assertEquals("http://share.example/post?t=" + Uri.encode(story.getTitle()) + "&u=" + story.getItemLink(), web.getStringExtra("WebViewUrl"));
	}

	/** The signed post goes to Facebook itself, which can't be reached here: nothing goes through the server. */
	@Test
	public void theOAuthMethodGetsTheStoryAndPostsToFacebookItself() throws Exception {
		Configuration.SetProperty("share_facebook_method", "oauth");
		Configuration.SetProperty("share_facebook_oauth_key", "app-key");
		Configuration.SetProperty("share_facebook_oauth_secret", "app-secret");
		AppSettings.getInstance().setFBOAuthToken("token");
		Activity fb = facebookScreen(null, null);
		// The wait ends on either an OAuthActivity log entry or any toast, since the post cannot
		// succeed; only the absence of a server post is asserted.
		host.click(R.id.send_btn);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("OAuthActivity").isEmpty() || ShadowToast.getLatestToast() != null;
			}
		}, 20000));
		assertTrue(host.server.posts(AppSettings.getInstance().getUser()).isEmpty());
	}

	/** Forgets the Facebook session held in memory, as a new start of the app does. */
	private static void newProcess() throws Exception {
		// Reflection reaches the private static field, and clearing it drops the instance and the
		// session it held.
		Field f = FacebookSDK.class.getDeclaredField("_SingleInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Picks Facebook on the share screen and gives the screen of the SDK's controller. */
	private Activity sdkScreen() throws Exception {
		screenWith(R.id.dialog_title);
		host.pick(1);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return FacebookSimpleController.class.getName().equals(host.current().getIntent().getStringExtra("ACTIVITYCONTROLLER"));
			}
		}, 5000));
		return host.current();
	}

	@Test
	public void withTheSdkTheUserSignsInOnceAndTheFeedDialogPostsTheStory() throws Exception {
		Configuration.SetProperty("facebook_app_id", "4242");
		newProcess();
		// Two shares run: the first from setUp's share, the second after a reset and through
		// ShareCustomStory with a description; a single SessionEvents entry afterwards shows the
		// sign-in happened once.
		for (int n = 0; n < 2; n++) {
			if (n > 0) {
				newProcess();
				Utils.ShareCustomStory(headlines, story.getTitle(), null, "Trams from today", story.getItemLink(), story.getThumbnail().getUrl());
			}
			Activity fb = sdkScreen();
			assertTrue(fb.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
			assertEquals("Posted to Facebook.", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, ShadowLog.getLogsForTag("SessionEvents").size());
		List<LogItem> done = ShadowLog.getLogsForTag("FacebookSimpleController");
		assertEquals(3, done.size()); // sign-in, post, post
		String post = done.get(2).msg;
		// The last log entry is the second post; it must carry the name, link, picture, the
		// description given to ShareCustomStory and a post id beginning with the app id.
		for (String param : new String[] { "name=" + story.getTitle(), "link=" + story.getItemLink(), "picture=" + story.getThumbnail().getUrl(),
				"description=Trams from today", "post_id=4242_" })
			assertTrue(post, post.contains(param));
	}

	@Test
	public void withTheSdkAnExpiredSessionSignsInAgainAndPostsTheStory() throws Exception {
		Configuration.SetProperty("facebook_app_id", "4242");
		newProcess();
		// A one-element array lets the anonymous subclass count its dialog calls.
		final int[] dialogs = new int[1];
		Field f = FacebookSDK.class.getField("facebook");
		f.setAccessible(true);
		// The SDK's facebook field is replaced by a subclass whose first dialog call answers at
		// once with error code 190, while later calls go to the real dialog.
		f.set(FacebookSDK.getInstance(), new Facebook("4242") {
			@Override
			public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
				if (dialogs[0]++ > 0) {
					super.dialog(context, action, parameters, listener);
					return;
				}
				Bundle expired = new Bundle();
				expired.putString("error_code", "190");
				listener.onComplete(expired);
			}
		});
		// A token is set so the SDK starts as signed in, and the error from the first dialog then
		// sends it through signing in again.
		FacebookSDK.getInstance().facebook.setAccessToken("4242|expired");
		Activity fb = sdkScreen();
		assertTrue(fb.isFinishing());
		// Exactly two dialog calls reach the subclass: the one answered with the error and one
		// passed on.
		assertEquals(2, dialogs[0]);
		assertEquals("Posted to Facebook.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowLog.getLogsForTag("SessionEvents").size());
	}
}
