/*
 * Checks the About screen, which GenericActivity shows with the About controller and the about
 * layout, against a running server and the user "user7" set in setUp. Its buttons open nothing
 * under Robolectric: their intents are only recorded and read back with getNextStartedActivity.
 * Diagnostics are switched by a long press on the splash and a Yes in the prompt. The first round
 * turns them on and the second turns them off, which adds and then removes the settings list and
 * the usage button. Configuration and ThemeCache values set before about() show up in what the
 * screen draws.
 */
package com.calvetro.mpp.controller.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvetro.mpp.AppHost;
import com.calvetro.mpp.GenericActivity;
import com.calvetro.mpp.GenericDialog;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.ThemeCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;
import com.quamelix.NWFDailyNews.R;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() throws Exception {
		host.startServer();
		AppSettings.getInstance().setUser("user7");
	}

	private Activity about() throws Exception {
		// The controller is named by its class name in ACTIVITYCONTROLLER, and LAYOUT_ID gives the
		// about layout.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class);
		intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.About");
		intent.putExtra("LAYOUT_ID", R.layout.about);
		return host.start(intent);
	}

	private String text(int id) {
		return AppHost.text(host.current().findViewById(id));
	}

	/** Clicks id and returns the screen it asked for. */
	private Intent clickFor(int id) {
		// A click only records its intent. getNextStartedActivity takes that intent off the queue,
		// so each call sees the intent of its own click.
		host.click(id);
		return shadowOf(host.current()).getNextStartedActivity();
	}

	/** Long-presses the splash and answers Yes to the diagnostics prompt; returns the prompt. */
	private String toggleDiagnostics() {
		host.current().findViewById(R.id.splash).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String prompt = ((TextView) dialog.findViewById(R.id.simple_text)).getText().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the Yes answer posted before the test looks at the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return prompt;
	}

	@Test
	public void aboutShowsAccountAndItsLinksOpenTheWebDialog() throws Exception {
		about();
		// Each line is a label and a value: dist shows nothing after its label, and Device comes
		// from Build.MODEL.
		assertEquals("Version 1.0\nAccount user7\nDevice " + Build.MODEL + "\ndist \n\n", text(R.id.account_info));
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.termstext).getVisibility());

		// Both link buttons start GenericDialog with the Web controller, a title string id and a
		// URL from Configuration.
		Intent web = clickFor(R.id.content_btn);
		assertEquals(GenericDialog.class.getName(), web.getComponent().getClassName());
		assertEquals("com.calvetro.mpp.controller.activity.Web", web.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals(R.string.content_licenses, web.getIntExtra("DialogTitleId", 0));
		assertEquals(Configuration.getContentLiscenseLink(), web.getStringExtra("WebViewUrl"));
		web = clickFor(R.id.terms_btn);
		assertEquals(R.string.terms_conditions, web.getIntExtra("DialogTitleId", 0));
		assertEquals(Configuration.getTermsConditionsLink(), web.getStringExtra("WebViewUrl"));
	}

	@Test
	public void linkButtonsAreGoneWithoutTheirLinkOrWhenTermsAreOffInAbout() throws Exception {
		// An empty content license link hides only its own button. An empty
		// termsconditions.aboutenabled then hides the terms button and its text as well.
		Configuration.SetProperty("contentliscense.link", "");
		about();
		assertEquals(View.GONE, host.current().findViewById(R.id.content_btn).getVisibility());
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.terms_btn).getVisibility());

		Configuration.SetProperty("termsconditions.aboutenabled", "");
		about();
		assertEquals(View.GONE, host.current().findViewById(R.id.terms_btn).getVisibility());
		assertEquals(View.GONE, host.current().findViewById(R.id.termstext).getVisibility());
	}

	@Test
	public void diagnosticsToggleListsSettingsAndSendsUsage() throws Exception {
		// Set before the screen opens, this behavior is listed under Theme res_config and global
		// once diagnostics are on.
		ThemeCache.getInstance().setBehavior("global", "list_headline_font_size", "18");
		about();
		assertEquals("Enable application diagnostics?", toggleDiagnostics());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("diagnostics", 0).getBoolean("enabled", false));
		String list = text(R.id.aboutList);
		assertTrue(list, list.contains("mpp-version=1.0\n"));
		assertTrue(list, list.contains("Behaviors found:\nTheme res_config:\nglobal\nlist_headline_font_size=18\n"));
		assertTrue(text(R.id.account_info).contains("Data Used since launch " + MppServerBase.getSessionUsage()));

		ViewGroup bar = (ViewGroup) host.current().findViewById(R.id.button_bar);
		// The usage button is found by its tag DATA. The intent it starts wraps, in EXTRA_INTENT,
		// a message/rfc822 mail whose text is the detailed session usage.
		bar.findViewWithTag("DATA").performClick();
		Intent mail = shadowOf(host.current()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(MppServerBase.getSessionUsageDetailed(), mail.getStringExtra(Intent.EXTRA_TEXT));

		// off again: the prompt says so, and the rows and the usage button go
		assertEquals("Disable application diagnostics?", toggleDiagnostics());
		// Turning diagnostics off empties the settings list and removes the DATA button from the
		// same bar found earlier.
		assertFalse(Diagnostics.getInstance().isEnabled());
		assertEquals(0, ((ViewGroup) host.current().findViewById(R.id.aboutList)).getChildCount());
		assertNull(bar.findViewWithTag("DATA"));
	}

	@Test
	public void helpShowsTheHelpPageAndItsFaq() throws Exception {
		// showHelp only records the help screen's intent, which the host then starts. The page
		// loads help_url, and the FAQ button loads help_faq_url in the same WebView.
		Utils.showHelp(about(), "");
		host.start(shadowOf(host.current()).getNextStartedActivity());
		WebView web = (WebView) host.current().findViewById(R.id.web_view);
		assertEquals(Configuration.help_url(), shadowOf(web).getLastLoadedUrl());
		host.click(R.id.faq_btn);
		assertEquals(Configuration.help_faq_url(), shadowOf(web).getLastLoadedUrl());
	}
}
