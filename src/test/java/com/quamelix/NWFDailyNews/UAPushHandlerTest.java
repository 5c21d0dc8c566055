package com.quamelix.NWFDailyNews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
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
import com.google.android.c2dm.C2DMessaging;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

@RunWith(RobolectricTestRunner.class)
public class UAPushHandlerTest {
	private AppHost host;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		UAirship.land(); // a fresh process: the airship is not flying yet
		host = new AppHost().startServer();
		AppSettings.getInstance().setTermsConditionsAccepted();
		Configuration.setEdition("en-GB");
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	private void launchTo(Class<?> screen) throws Exception {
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

	/** The push id that the server replacement keeps for the app's user. */
	private String serverPushId() throws Exception {
		Field users = host.server.getClass().getDeclaredField("users");
		users.setAccessible(true);
		Object user = ((Map<?, ?>) users.get(host.server)).get(AppSettings.getInstance().getUser());
		Field push = user.getClass().getDeclaredField("push");
		push.setAccessible(true);
		return (String) push.get(user);
	}

	@Test
	public void launchRegistersWithC2dmAndTheNextSendsTheIdToTheServer() throws Exception {
		AppSettings.getInstance().setPushOptinShown();
		launchTo(ContentListActivity.class);
		final String regId = C2DMessaging.getRegistrationId(app);
		assertTrue(regId.startsWith(Configuration.pushSenderId() + ":"));
		assertEquals("", serverPushId());
		assertFalse(UAirship.shared().isFlying()); // C2DM, not Urban Airship

		launchTo(ContentListActivity.class);
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return regId.equals(serverPushId());
			}
		}, 10000));
	}

	/** Sends an opened alert as the push service would, to the app's intent receiver; returns the activity intent it leads to, or null. */
	private Intent openAlert(String type, String bId, String iId, String url) throws Exception {
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		Intent alert = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
		alert.setClass(app, PushManager.shared().getIntentReceiver());
		alert.putExtra("com.urbanairship.push.ALERT", "News alert");
		alert.putExtra("type", type);
		alert.putExtra("bID", bId);
		alert.putExtra("cID", "F011");
		alert.putExtra("iID", iId);
		alert.putExtra("url", url);
		app.sendBroadcast(alert);
		Intent opened = null;
		for (int i = 0; i < 100 && opened == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			opened = shadowOf(app).getNextStartedActivity();
		}
		return opened;
	}

	@Test
	public void openedAlertOpensItsStoryOrItsUrl() throws Exception {
		Configuration.SetProperty(Configuration.urbanairship_enabled, "1");
		AppSettings.getInstance().setPushOptinShown();
		launchTo(ContentListActivity.class);
		assertTrue(UAirship.shared().isFlying());
		assertTrue(PushManager.isPushEnabled());

		Intent story = openAlert("item", "G011", "1001", "");
		assertEquals(ItemViewerActivity.class.getName(), story.getComponent().getClassName());
		assertEquals("1001", story.getStringExtra("STORY_ID"));
		assertEquals("G011", story.getStringExtra("BOOKMARKID"));
		assertTrue(story.getBooleanExtra("FROMPUSHMESSAGE", false));
		assertTrue((story.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Intent page = openAlert("url", "", "", "http://localhost/pages/help.html");
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://localhost/pages/help.html", page.getDataString());

		// an item alert without its folder opens nothing
		assertNull(openAlert("item", "", "1001", ""));
	}

	@Test
	public void sayingNoToAlertsStopsPush() throws Exception {
		launchTo(SingleTaskActivity.class);
		assertTrue(UAirship.shared().isFlying()); // alerts are on until the user says no
		host.click(R.id.push_no_btn);
		runTo(ContentListActivity.class);
		assertFalse(AppSettings.getInstance().getPushAlertsEnabled());
		assertFalse(PushManager.isPushEnabled());
		assertFalse(UAirship.shared().isFlying());
		assertEquals("", C2DMessaging.getRegistrationId(app));
	}
}
