/*
 * Drives the home screen through the app's own menus, dialogs and keys on top of AppTestBase's
 * setup. It then reads back what Robolectric recorded: started intents, toasts, the killed pid and
 * notifications, plus the GoogleAnalyticsTracker instance's counters, variables and page views.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Help, rating, quitting and usage analytics (J67-J70), from the home screen. */
public class AppJobsTest extends AppTestBase {

	/** Connection popup → Help, then the dialog's button; returns the intent the app fires. */
	private Intent help(ActivityState home, int button) {
		// Opens the Help dialog from the connection popup and presses one of its buttons; idling
		// the main looper runs the click's posted work before the started intent is read.
		connectionMenu(home, R.string.help);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity removes the intent it returns, so each call sees only its own
		// button's intent.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void j67HelpOpensWikiForumAndMail() {
		ActivityState home = startHome().get();
		Intent wiki = help(home, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, wiki.getAction());
		assertEquals("http://wiki.example/", wiki.getDataString());
		assertEquals("http://www.vendor.example/forum", help(home, AlertDialog.BUTTON_NEGATIVE).getDataString());
		Intent chooser = help(home, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The neutral button starts a chooser; the SEND intent it wraps sits in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void j68RateOpensTheStorePage() {
		ActivityState home = startHome().get();
		connectionMenu(home, R.string.rate);
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.ralteto.android.spotimote", market.getDataString());
	}

	@Test
	public void rateWithNoStoreAppDoesNothing() {
		ActivityState home = startHome().get();
		// No activity resolves market: URIs, so startActivity throws ActivityNotFoundException.
		shadowOf(m_app).checkActivities(true);
		connectionMenu(home, R.string.rate);
		// With no intent recorded and the screen not finishing, the thrown exception did not
		// escape the app's rate handling.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	/**
	 * A full press, down then up, followed by idling so the app's handling of it has run.
	 */
	private static void pressBack(ActivityState home) {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void j69DoubleBackQuits() {
		ActivityState home = startConnected().get();
		// Waits for the desktop's globalState pushes to start, so their stop after quitting can be
		// observed.
		waitFor("globalState pushes asked", () -> m_desktop.notifiesGlobalState());
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Quitting must dispatch the tracker exactly once more than before.
		int dispatches = tracker.getDispatchCount();

		pressBack(home);
		assertEquals(m_app.getString(R.string.back_to_quit), ShadowToast.getTextOfLatestToast());
		pressBack(home);
		assertEquals(dispatches + 1, tracker.getDispatchCount());
		assertFalse(tracker.isStarted());
		// Robolectric's Process.killProcess only records the pid.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Quitting also leaves no notification showing.
		assertEquals(0, shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		waitFor("globalState pushes stopped", () -> !m_desktop.notifiesGlobalState());
	}

	@Test
	public void singleBackOnlyWarnsAndLeavingRearms() {
		ActivityController<ActivityState> controller = startHome();
		ActivityState home = controller.get();
		pressBack(home);
		// Pausing and resuming between the two presses rearms the warning, so the second press
		// warns again instead of quitting.
		controller.pause().resume();
		pressBack(home);
		assertEquals(m_app.getString(R.string.back_to_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(GoogleAnalyticsTracker.getInstance().isStarted());
		assertFalse(home.isFinishing());
	}

	@Test
	public void j70PagesAndVariablesReachTheTracker() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		ActivityState home = startHome().get();
		// Setting up the home screen must already have configured the tracker's account and custom
		// variables 1 to 4.
		assertEquals(UsageTracker.WEBSITE_ID, tracker.getAccountId());
		assertEquals("Mobile App", tracker.getCustomVar(1).value);
		assertEquals("Screen", tracker.getCustomVar(2).name);
		assertEquals(Build.MODEL, tracker.getCustomVar(3).value);
		assertEquals(Build.VERSION.RELEASE, tracker.getCustomVar(4).value);

		connectionMenu(home, R.string.servers);
		// Builds the Associate screen from the intent the Servers row started, as Android would.
		Robolectric.buildActivity(ActivityAssociate.class, shadowOf(home).getNextStartedActivity()).setup();
		List<String> pages = tracker.getPageViews();
		// Only the last two page views are compared, so views logged earlier do not matter.
		assertEquals(List.of("/State", "/Associate"), pages.subList(pages.size() - 2, pages.size()));
	}
}
