/*
 * Runs the app's first-launch flow under Robolectric through AppHost. Each test sets the stored
 * state it needs, launches AccountSetup and waits with runTo for a given screen class to reach the
 * top, clicking buttons in between. Assertions then read what the flow stored in AppSettings,
 * Configuration and GroupDataCache. The server stub started in setUp supplies accounts and
 * folders; two tests stop or replace it to reach the no_connection dialog, whose positive button
 * must close the app.
 */
package com.calvetro.mpp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.google.android.c2dm.C2DMessaging;
import com.quamelix.NWFDailyNews.R;

import mppserver.MppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
	/**
	 * As a rule, AppHost stops whichever server it holds after each test.
	 */
	@Rule
	public final AppHost host = new AppHost();
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// This also drops the app's singletons, so each test begins as a fresh install with the
		// server up.
		host.startServer();
	}

	private void launch() throws Exception {
		host.start(new Intent(RuntimeEnvironment.getApplication(), AccountSetup.class));
	}

	/**
	 * A null screen means the stack is empty, that is, the app closed. After 20 s this returns
	 * false rather than throwing, so callers wrap it in assertTrue.
	 */
	private boolean runTo(final Class<?> screen) throws Exception {
		return host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen == null ? host.current() == null : screen.isInstance(host.current());
			}
		}, 20000);
	}

	@Test
	public void firstLaunchAcceptsTermsPicksEditionAndOpensHeadlines() throws Exception {
		Configuration.SetProperty("upgrade_clear_cache", "1"); // a first run is an upgrade: its resets run once
		launch();
		assertTrue(runTo(SingleTaskActivity.class));
		host.click(R.id.accept_btn);
		assertTrue(runTo(SelectEditionActivity.class));
		// Picks the second edition row; the edition check below expects en-GB.
		host.pick(1);
		assertTrue(runTo(SingleTaskActivity.class)); // the push prompt, once
		host.click(R.id.push_yes_btn);
		assertTrue(runTo(ContentListActivity.class));
		assertTrue(AppSettings.getInstance().getTermsConditionsAccepted());
		assertEquals("en-GB", Configuration.getEdition());
		assertTrue(AppSettings.getInstance().getUser().length() > 0);
		assertEquals("News", GroupDataCache.getInstance().getBookmarkById("G001").Label);
		assertTrue(AppSettings.getInstance().getPushAlertsEnabled());
		assertTrue(C2DMessaging.getRegistrationId(RuntimeEnvironment.getApplication()).length() > 0);

		// a second launch goes straight to the headlines
		launch();
		assertTrue(runTo(ContentListActivity.class));
	}

	@Test
	public void termsLinkOpensThePageAndExitEndsTheLaunch() throws Exception {
		launch();
		assertTrue(runTo(SingleTaskActivity.class));
		host.click(R.id.tc_link);
		assertTrue(runTo(GenericDialog.class));
		assertEquals(Configuration.getTermsConditionsLink(), host.current().getIntent().getStringExtra("WebViewUrl"));
		// Finishing only marks the page; the next runTo lets AppHost pop it and resume the terms
		// screen.
		host.current().finish();
		assertTrue(runTo(SingleTaskActivity.class));
		host.click(R.id.exit_btn);
		assertTrue(runTo(null));
		assertFalse(AppSettings.getInstance().getTermsConditionsAccepted());
		assertEquals("", AppSettings.getInstance().getUser());
	}

	@Test
	public void backAtTheEditionChoiceEndsTheLaunch() throws Exception {
		// With the terms already accepted, the launch starts at the edition choice.
		AppSettings.getInstance().setTermsConditionsAccepted();
		launch();
		assertTrue(runTo(SelectEditionActivity.class));
		host.current().onBackPressed();
		assertTrue(runTo(null));
		assertFalse(Configuration.isEditionSet());
	}

	@Test
	public void resumingWhileTheAccountIsMadeMakesOneAccount() throws Exception {
		AppSettings.getInstance().setTermsConditionsAccepted();
		AppSettings.getInstance().setPushOptinShown();
		Configuration.setEdition("en-US");
		Diagnostics.getInstance().setEnabled(true, false);
		launch();
		// Pauses and resumes while the account is still being made; a resume that began a second
		// account would log a second completion.
		host.top().pause().resume(); // the screen goes off and on
		assertTrue(runTo(ContentListActivity.class));
		// Joins the worker threads first, so a late second account is still counted.
		AppHost.awaitWorkers();
		int made = 0;
		for (LogItem log : ShadowLog.getLogsForTag("AccountSetup"))
			made += log.msg.equals("MppNewUser complete") ? 1 : 0;
		assertEquals(1, made);
	}

	@Test
	public void serverDownShowsTheConnectionErrorAndEnds() throws Exception {
		AppSettings.getInstance().setTermsConditionsAccepted();
		Configuration.setEdition("en-US");
		// The server is stopped before launch, so the very first request fails.
		host.server.stop();
		launch();
		connectionErrorEndsTheLaunch();
	}

	@Test
	public void noFoldersFromTheServerShowTheConnectionError() throws Exception {
		AppSettings.getInstance().setTermsConditionsAccepted();
		Configuration.setEdition("en-US");
		File data = tmp.newFolder();
		String catalog = new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog.txt")), StandardCharsets.UTF_8);
		// Flips the fourth field after "folder" from 1 to 0 on every folder line:
		// folder|a|b|c|1|rest becomes folder|a|b|c|0|rest.
		Files.write(new File(data, "catalog.txt").toPath(), catalog.replaceAll("(?m)^(folder(\\|[^|]*){3})\\|1\\|", "$1|0|").getBytes(StandardCharsets.UTF_8));
		host.server.stop();
		host.server = new MppServer(0, data); // new users get no folders
		// The new server's port is read back, and the app is pointed at it before launch.
		Configuration.SetProperty("mpp-server", "http://localhost:" + host.server.getPort() + "/");
		launch();
		connectionErrorEndsTheLaunch();
	}

	/**
	 * Waits for a showing dialog titled no_connection, presses its positive button and expects the
	 * app to close.
	 */
	private void connectionErrorEndsTheLaunch() throws Exception {
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The latest dialog is null until one has been shown, and an earlier dismissed one
				// is not showing, so both checks are needed.
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		}, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current().getString(R.string.no_connection), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(runTo(null));
	}
}
