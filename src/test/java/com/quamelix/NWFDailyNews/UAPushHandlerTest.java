/*
 * Checks how push messaging is set up on launch and how opened alerts are routed, through C2DM or
 * Urban Airship. setUp lands UAirship, starts the test server, accepts the terms and sets the
 * edition, so each test goes through AccountSetup from the start with launchTo. launchTo waits up
 * to 20000 ms for the expected screen. openAlert broadcasts a NOTIFICATION_OPENED intent straight
 * to UAPushHandler and polls for the activity it starts. serverAnsweredPush searches the session
 * usage log for call 302.
 */
package com.quamelix.NWFDailyNews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calvetro.mpp.AccountSetup;
import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.ContentListActivity;
import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.SingleTaskActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.server.MppServerBase;
import com.google.android.c2dm.C2DMessaging;
import com.urbanairship.UAirship;

@RunWith(RobolectricTestRunner.class)
public class UAPushHandlerTest {
	@Rule
	public final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		UAirship.land(); // a fresh process: the airship is not flying yet
		host.startServer();
		AppSettings.getInstance().setTermsConditionsAccepted();
		Configuration.setEdition("en-GB");
	}

	private void launchTo(Class<?> screen) throws Exception {
		// Every launch goes through AccountSetup, which then moves on by itself to the screen the
		// test waits for.
		host.start(new Intent(app, AccountSetup.class));
		runTo(screen);
	}

	private void runTo(final Class<?> screen) throws Exception {
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(host.current());
			}
		}, 20000));
	}

	/** True once the server answered a push registration (call 302) of this session. */
	private static boolean serverAnsweredPush() {
		return MppServerBase.getSessionUsageDetailed().contains("call 302:");
	}

	@Test
	public void launchRegistersWithC2dmAndTheNextSendsTheIdToTheServer() throws Exception {
		// Clearing the usage log means that call 302 found later belongs to this test.
		MppServerBase.clearSessionUsage();
		// With the opt-in marked as shown, the launch goes straight to the headlines.
		AppSettings.getInstance().setPushOptinShown();
		launchTo(ContentListActivity.class);
		// The registration id starts with the configured sender id and a colon.
		assertTrue(C2DMessaging.getRegistrationId(app).startsWith(Configuration.pushSenderId() + ":"));
		// The first launch only registers; the id reaches the server on the second.
		assertFalse(serverAnsweredPush());
		assertFalse(UAirship.shared().isFlying()); // C2DM, not Urban Airship

		launchTo(ContentListActivity.class);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return serverAnsweredPush();
			}
		}, 10000));
	}

	/** Sends an opened alert as the push service would, to the app's intent receiver; returns the activity intent it leads to, or null. */
	private Intent openAlert(String type, String bId, String iId, String url) throws Exception {
		// Drains the activities already started, so the loop below can only see one this alert
		// opens.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		Intent alert = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
		alert.setClass(app, UAPushHandler.class);
		alert.putExtra("com.urbanairship.push.ALERT", "News alert");
		alert.putExtra("type", type);
		alert.putExtra("bID", bId);
		alert.putExtra("cID", "F011");
		alert.putExtra("iID", iId);
		alert.putExtra("url", url);
		app.sendBroadcast(alert);
		Intent opened = null;
		// Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so work
		// posted there runs.
		for (int i = 0; i < 100 && opened == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			opened = shadowOf(app).getNextStartedActivity();
		}
		return opened;
	}

	@Test
	public void openedAlertOpensItsStoryOrItsUrl() throws Exception {
		// Enabling Urban Airship before the launch makes it the push service instead of C2DM.
		Configuration.SetProperty(Configuration.urbanairship_enabled, "1");
		AppSettings.getInstance().setPushOptinShown();
		launchTo(ContentListActivity.class);
		assertTrue(UAirship.shared().isFlying());

		Intent story = openAlert("item", "G011", "1001", "");
		assertEquals(ItemViewerActivity.class.getName(), story.getComponent().getClassName());
		assertEquals("1001", story.getStringExtra("STORY_ID"));
		assertEquals("G011", story.getStringExtra("BOOKMARKID"));
		assertTrue(story.getBooleanExtra("FROMPUSHMESSAGE", false));
		// The story is started from a receiver, not an activity, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((story.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Intent page = openAlert("url", "", "", "http://localhost/pages/help.html");
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost/pages/help.html", page.getDataString());

		// an item alert without its folder, or an alert of another type or none, opens nothing
		final Throwable[] crash = new Throwable[1];
		// The handler records any exception thrown on another thread while the three alerts below
		// are handled; the last check needs none.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash[0] = e;
			}
		});
		assertNull(openAlert("item", "", "1001", ""));
		assertNull(openAlert("bookmark", "G011", "", ""));
		assertNull(openAlert(null, "G011", "1001", ""));
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}

	@Test
	public void sayingNoToAlertsStopsPush() throws Exception {
		// Without the opt-in marked as shown, the launch stops on SingleTaskActivity, the screen
		// with the push buttons.
		launchTo(SingleTaskActivity.class);
		assertTrue(UAirship.shared().isFlying()); // alerts are on until the user says no
		host.click(R.id.push_no_btn);
		runTo(ContentListActivity.class);
		assertFalse(AppSettings.getInstance().getPushAlertsEnabled());
		assertFalse(UAirship.shared().isFlying());
		// Saying no also clears the C2DM registration id to an empty string.
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}
}
