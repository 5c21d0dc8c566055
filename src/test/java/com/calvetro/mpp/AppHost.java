/*
 * Plays the part of Android's activity manager for tests. Activities live as ActivityControllers
 * on a stack, and start pauses and stops the top before building the next. runUntil alternates
 * between idling the main looper and step(), which handles one change per pass. Either an activity
 * the app started is built and pushed, or a finishing one is popped and destroyed, its result
 * handed to the activity that asked for it and the one below resumed. Tests call startServer or
 * startAccount first, then use click, pick, tap and text to drive and read screens.
 */
package com.calvetro.mpp;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.server.MppNewUser;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppSubscribe;

import mppserver.MppServer;

/**
 * The app's host under Robolectric: it starts the activities that the app asks for, hands results
 * back to their callers, and runs the main looper while the app's worker threads talk to the
 * server replacement. Run alone it launches the app from AccountSetup to the headlines
 * (mvn test -Dtest=AppHost), printing each screen's text and writing its screenshot to target/screens.
 * As a test's rule it stops the test's server at the test's end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends ExternalResource {
	/**
	 * Index 0 is the bottom; top() is the last entry.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Maps a child activity to the controller and request that started it. Entries are kept only
	 * for requestCode >= 0, so the child's result can be handed back when it finishes.
	 */
	private final Map<Activity, Caller> callers = new HashMap<Activity, Caller>();
	public MppServer server;

	/** Forgets the app's singletons of an earlier test, starts the server and points the app at it. */
	public AppHost startServer() throws Exception {
		// Waits for the previous test's workers before resetting, so none of them writes into the
		// fresh singletons.
		awaitWorkers();
		for (String name : new String[] { "data.Configuration", "data.GroupDataCache", "data.ItemsDataCache",
				"data.AppSettings", "data.ThemeCache", "data.WidgetDataCache", "debug.Diagnostics" }) {
			// Each class's static _SingleInstance is nulled through reflection, dropping the
			// previous test's instance.
			Field f = Class.forName("com.calvetro.mpp." + name).getDeclaredField("_SingleInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server = MppServer.start(0);
		// Configuration gets the application context before any property is set on it.
		Configuration.getInstance(RuntimeEnvironment.getApplication());
		Configuration.SetProperty("mpp-server", "http://localhost:" + server.getPort() + "/");
		return this;
	}

	/**
	 * startServer, then a new account of the app's (MppNewUser) that has these top folders too
	 * (MppSubscribe), synced (MppRSS) when sync.
	 */
	public AppHost startAccount(boolean sync, String... folders) throws Exception {
		startServer();
		// Run on the test thread rather than a new Thread, so each step has finished before the
		// next one starts.
		new MppNewUser(null, false, false).run();
		// Folder ids are sent comma-joined; for example, G003 and F051 go as G003,F051.
		if (folders.length > 0)
			new MppSubscribe(null, String.join(",", folders), true).run();
		if (sync)
			new MppRSS(null, true).run();
		return this;
	}

	@Override
	protected void after() {
		if (server != null)
			server.stop();
	}

	/** Waits for the app's worker threads (their default names are Thread-N) to end. */
	public static void awaitWorkers() throws InterruptedException {
		// Any thread with a default name is joined for up to 10 s each. The current thread is
		// skipped, since joining itself would only wait out the timeout.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-") && t != Thread.currentThread())
				t.join(10000);
	}

	public Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// As on Android, the covered activity is paused and stopped before the new one is created.
		if (!stack.isEmpty())
			top().pause().stop();
		// setup() takes the new activity through create, start and resume, and makes it visible.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		return c.get();
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** Runs the app until the condition holds or the time is up; returns the condition's value. */
	public boolean runUntil(Callable<Boolean> done, long ms) throws Exception {
		// The deadline is on the wall clock, since worker threads run in real time while the main
		// looper's clock only moves when idled.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Advances the paused main looper by 50 ms, running the tasks due in that span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			step();
			if (done.call())
				return true;
			// Gives the worker threads real time between passes.
			Thread.sleep(20);
		}
		// One last check, so a condition that came true during the final pass is still reported.
		return done.call();
	}

	private void step() throws Exception {
		// Walks down from the top and handles one change per call, then returns, because starting
		// or removing an activity alters the stack being walked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			// A plain startActivity also shows up here, with requestCode -1; that activity is
			// started but gets no caller entry.
			IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null) {
				Caller caller = new Caller();
				caller.parent = c;
				caller.call = next;
				Activity child = start(next.intent);
				if (next.requestCode >= 0)
					callers.put(child, caller);
				return;
			}
			if (a.isFinishing()) {
				stack.remove(i);
				c.pause().stop().destroy();
				Caller caller = callers.remove(a);
				// The result goes back only if the caller is still on the stack.
				if (caller != null && stack.contains(caller.parent))
					shadowOf(caller.parent.get()).receiveResult(caller.call.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				// i == stack.size() means the removed activity was the top. For example, with [A,
				// B] and B finishing at i = 1, the size becomes 1 and A is restarted and resumed,
				// unless A is finishing too.
				if (i == stack.size() && !stack.isEmpty() && !top().get().isFinishing())
					top().restart().start().resume();
				return;
			}
		}
	}

	private static class Caller {
		ActivityController<? extends Activity> parent;
		IntentForResult call;
	}

	/** Launches the app from its launcher and runs it to the headlines, as a user would. */
	@Test
	public void launch() throws Exception {
		startServer();
		start(new Intent(RuntimeEnvironment.getApplication(), AccountSetup.class));
		Activity last = null;
		// Handles at most nine screens. Each pass waits for a new screen, records it, presses
		// whichever of the accept and push buttons exist, and picks the first row on the edition
		// screen.
		for (int n = 1; n < 10 && !(current() instanceof ContentListActivity); n++) {
			final Activity seen = last;
			runUntil(new Callable<Boolean>() {
				public Boolean call() {
					return current() != seen && current() != null;
				}
			}, 20000);
			last = current();
			show(n + "-" + last.getClass().getSimpleName());
			click(com.quamelix.NWFDailyNews.R.id.accept_btn);
			click(com.quamelix.NWFDailyNews.R.id.push_yes_btn);
			if (last instanceof SelectEditionActivity)
				pick(0);
		}
		// Run as a test, AppHost is not a rule, so after() does not run and the server is stopped
		// here.
		server.stop();
	}

	/** startServer, then launches the app as after its first run (terms accepted, push asked, edition set) and runs it to the headlines. */
	public Activity launchToHeadlines() throws Exception {
		startServer();
		com.calvetro.mpp.data.AppSettings.getInstance().setTermsConditionsAccepted();
		com.calvetro.mpp.data.AppSettings.getInstance().setPushOptinShown();
		Configuration.setEdition("en-US");
		start(new Intent(RuntimeEnvironment.getApplication(), AccountSetup.class));
		org.junit.Assert.assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof ContentListActivity;
			}
		}, 20000));
		return current();
	}

	/** Clicks the view with this id on the current screen, if it has one. */
	public void click(int id) {
		View v = current().findViewById(id);
		if (v != null)
			v.performClick();
	}

	/** Runs the app a moment: layout, posted work. */
	public void idle() throws Exception {
		// The condition is never true, so this always runs the full 300 ms.
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 300);
	}

	/** The row of the list that shows this text. */
	public static View row(android.widget.AbsListView list, String text) {
		// Searches only the laid-out children, so a row scrolled out of view is not found, and the
		// error lists the visible text.
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + text(list));
	}

	/** Taps the row of the list that shows this text, and runs the app a moment. */
	public void tap(android.widget.AbsListView list, String text) throws Exception {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		idle();
	}

	/** Picks row n of the current screen's list (id content). */
	public void pick(int n) {
		android.widget.ListView list = (android.widget.ListView) current().findViewById(com.quamelix.NWFDailyNews.R.id.content);
		// n is a child index, which equals the adapter position only while the list is scrolled to
		// its top.
		list.performItemClick(list.getChildAt(n), n, n);
	}

	/** The visible text of the current screen, one view a line. */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden or gone view adds nothing, either for itself or for its children.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Prints the current screen's text and writes its screenshot to target/screens/NAME.png. */
	public void show(String name) throws Exception {
		View root = current().getWindow().getDecorView();
		System.out.println("== " + name + " (" + current().getClass().getSimpleName() + ")\n" + text(root));
		// The bitmap is at least 1 x 1, since createBitmap rejects a zero size, as a view has
		// before layout.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
