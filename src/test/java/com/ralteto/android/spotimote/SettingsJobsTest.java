/*
 * Changes settings the way a user reaches them from the home screen, then checks what the change
 * did to stored preferences, the app, the home window or the search results. openSettings and
 * closeSettings follow the activity life cycle: home pauses before Preferences is built, and on
 * the way back settings pauses, home resumes, and only then is settings stopped and destroyed. A
 * looper run follows so that anything posted during the switch has taken effect before the
 * asserts. tap finds a settings row by its key and clicks it, while setCountry and toggle wrap one
 * tap in a full open, change and close round. j63 runs on real time for more than eleven seconds.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings and what they change (J60-J66), from the home screen's own popups and dialogs. */
public class SettingsJobsTest extends AppTestBase {

	private SharedPreferences preferences() {
		// The app's default SharedPreferences, where the settings screen writes its values and the
		// tests read them back.
		return PreferenceManager.getDefaultSharedPreferences(m_app);
	}

	/** Connection popup → Settings: the home screen pauses and the settings screen opens from the intent sent. */
	private ActivityController<Preferences> openSettings(ActivityController<ActivityState> home) {
		connectionMenu(home.get(), R.string.gd_settings);
		// Home is paused before the settings screen is built, as happens when a new screen comes
		// to the front.
		home.pause();
		// The Preferences activity is built from the intent the Settings item sent, so it sees the
		// app's own extras.
		return Robolectric.buildActivity(Preferences.class, shadowOf(home.get()).getNextStartedActivity()).setup();
	}

	/** Back from the settings screen to the home screen. */
	private static void closeSettings(ActivityController<Preferences> settings, ActivityController<ActivityState> home) {
		// The leaving screen pauses before home resumes, and is stopped and destroyed only after
		// that.
		settings.pause();
		home.resume();
		settings.stop().destroy();
		// Runs what was posted during the switch, so its effects are visible to the asserts that
		// follow.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the settings row of that key. */
	private Preference tap(ActivityController<Preferences> settings, int keyId) {
		ListView list = settings.get().getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the adapter items, which are Preference objects, comparing each key with the
		// string resource.
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference preference = (Preference) adapter.getItem(i);
			if (string(keyId).equals(preference.getKey())) {
				// Clicks the row view the adapter builds, which opens that setting's dialog or
				// flips its checkbox; the looper run after it lets that happen before returning.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return preference;
			}
		}
		// An unknown key fails the test instead of returning null.
		throw new AssertionError("no setting " + string(keyId));
	}

	private Preference find(ActivityController<Preferences> settings, int keyId) {
		// Looks the preference up in the screen's hierarchy without clicking it, so its stored
		// state is read unchanged.
		return settings.get().getPreferenceScreen().findPreference(string(keyId));
	}

	/** Settings → Country, the code typed in its dialog, OK. */
	private void setCountry(ActivityController<ActivityState> home, String country) {
		ActivityController<Preferences> settings = openSettings(home);
		EditTextPreference preference = (EditTextPreference) tap(settings, R.string.preferences_country);
		preference.getEditText().setText(country);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		closeSettings(settings, home);
	}

	private void toggle(ActivityController<ActivityState> home, int keyId) {
		ActivityController<Preferences> settings = openSettings(home);
		tap(settings, keyId);
		closeSettings(settings, home);
	}

	/** Home Search → Search tracks, types the words, presses Search and returns the tracks listed. */
	private List<String> searchTracks(ActivityController<ActivityState> home, String words) {
		actionBarMenu(home.get(), R.integer.action_bar_search, R.string.search_track);
		ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, shadowOf(home.get()).getNextStartedActivity())
				.setup().get();
		((EditText) search.findViewById(R.id.EditTextKeywords)).setText(words);
		search.findViewById(R.id.ButtonSearch).performClick();
		ListView list = (ListView) search.findViewById(R.id.listViewSearch);
		// Waits for at least one row, so this helper suits only searches that return something.
		waitFor("search results", () -> list.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(list.getAdapter().getItem(i).toString());
		return names;
	}

	@Test
	public void j60SettingsShowWhatIsStored() {
		ActivityController<Preferences> settings = openSettings(startHome());
		// The settings screen lists six rows.
		assertEquals(6, settings.get().getListView().getAdapter().getCount());
		assertTrue(((CheckBoxPreference) find(settings, R.string.preferences_automatic_server_detection)).isChecked());
		assertFalse(((CheckBoxPreference) find(settings, R.string.preferences_keep_screen_on)).isChecked());
		// The country stored on first start is the one the settings screen offers to edit.
		EditTextPreference country = (EditTextPreference) tap(settings, R.string.preferences_country);
		// The country stored at first start, from the app, fills the edit field.
		assertEquals(m_app.getCountry(), country.getEditText().getText().toString());
	}

	@Test
	public void j61ChosenColourPaintsTheActionBar() {
		ActivityController<ActivityState> home = startHome();
		ActivityController<Preferences> settings = openSettings(home);
		tap(settings, R.string.preferences_ui_color);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> bars = new ArrayList<SeekBar>();
		// The picker's SeekBars are collected from its window in layout order, so index 0 is the
		// first bar.
		collect(picker.getWindow().getDecorView(), SeekBar.class, bars);
		bars.get(0).setProgress(120);
		bars.get(1).setProgress(100);
		bars.get(2).setProgress(100);
		// The positive button applies the colour set on the three bars; the looper run lets it be
		// stored.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		closeSettings(settings, home);

		assertEquals(0xFF00FF00, preferences().getInt(string(R.string.preferences_ui_color), 0));
		// Back on home, the action bar's background ColorDrawable carries the same stored colour.
		assertEquals(0xFF00FF00, ((ColorDrawable) home.get().getGDActionBar().getBackground()).getColor());
	}

	/**
	 * Depth-first walk that adds every view of the type, the root included, visiting children in
	 * index order.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	@Test
	public void j62SearchHidesWhatCannotPlayInTheChosenCountry() {
		ActivityController<ActivityState> home = startHome();
		setCountry(home, "US");
		// With country US the search for "mira vale" lists four tracks.
		assertEquals(Arrays.asList("Glass House", "Window Seat", "Greenhouse Hymn", "Sunday Glass"), searchTracks(home, "mira vale"));
		setCountry(home, "GB");
		// With GB three more are listed after the same four, in the same order, so the country
		// setting filters the results.
		assertEquals(Arrays.asList("Glass House", "Window Seat", "Greenhouse Hymn", "Sunday Glass", "Paper Kites",
				"Kite String", "Crosswind"), searchTracks(home, "mira vale"));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void firstStartStoresTheLocaleCountry() {
		// Before the first start no country is stored; afterwards it is the locale's country,
		// "FR", both in preferences and from getCountry.
		assertFalse(preferences().contains(string(R.string.preferences_country)));
		startHome();
		assertEquals("FR", preferences().getString(string(R.string.preferences_country), null));
		assertEquals("FR", m_app.getCountry());
	}

	@Test
	public void j63DetectionOffStopsDiscoveryAndOnStartsIt() throws InterruptedException {
		ActivityController<ActivityState> home = startConnected();
		// Automatic detection starts on (see j60), so this toggle turns it off.
		toggle(home, R.string.preferences_automatic_server_detection);
		connectionMenu(home.get(), R.string.disconnect);
		waitFor("disconnected", () -> !m_app.getNetworkLayer().isConnected());
		// Discovery broadcasts every 10 s and auto-connect tries every second: neither happens.
		int broadcasts = m_desktop.broadcasts();
		// Eleven seconds runs past one full broadcast interval, idling the looper every 100 ms and
		// checking that neither a reconnection nor a new broadcast happened.
		long until = System.currentTimeMillis() + 11000;
		while (System.currentTimeMillis() < until) {
			ShadowLooper.idleMainLooper();
			assertFalse(m_app.getNetworkLayer().isConnected());
			assertEquals(broadcasts, m_desktop.broadcasts());
			Thread.sleep(100);
		}

		// Toggling again turns detection on; a new broadcast and a reconnection must then follow.
		toggle(home, R.string.preferences_automatic_server_detection);
		waitFor("discovery broadcast", () -> m_desktop.broadcasts() > broadcasts);
		waitFor("connected again", () -> m_app.getNetworkLayer().isConnected());
	}

	@Test
	public void j64KeepScreenOnFlagsTheHomeWindow() {
		ActivityController<ActivityState> home = startHome();
		toggle(home, R.string.preferences_keep_screen_on);
		// The flag is tested with a bit mask, because other window flags may be set too.
		assertTrue((home.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void keepScreenOnAfterARotationReachesOnlyTheNewHomeScreen() {
		ActivityController<ActivityState> home = startHome();
		ActivityState before = home.get();
		// recreate swaps in a new activity; home.get() returns the new one while before still
		// holds the old.
		home.recreate();
		toggle(home, R.string.preferences_keep_screen_on);
		assertTrue((home.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The old instance keeps the keep-screen-on flag cleared.
		assertEquals(0, before.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Home List item with no user name stored: the dialog it opens, the name typed, OK. */
	private Dialog enterUserName(ActivityController<ActivityState> home, String name) {
		// The playlists item of the action bar is the List item; with no user name stored it shows
		// the name dialog.
		home.get().getGDActionBar().getItemFromId(R.integer.action_bar_playlists).getItemView().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.spotify_username), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.EditTextEditUsername)).setText(name);
		((Button) dialog.findViewById(R.id.ButtonEditUsernameOk)).performClick();
		// OK closes the dialog once the name is taken.
		assertFalse(dialog.isShowing());
		return dialog;
	}

	@Test
	public void j65UserNameIsStoredTrimmed() {
		ActivityController<ActivityState> home = startHome();
		// Trailing spaces are dropped before the name is kept and stored.
		Dialog dialog = enterUserName(home, "deskuser  ");
		assertEquals("deskuser", m_app.getIdentityMgr().getUsername());
		assertEquals("deskuser", preferences().getString(string(R.string.preferences_username), null));
		// With a name stored, List no longer asks for it.
		home.get().getGDActionBar().getItemFromId(R.integer.action_bar_playlists).getItemView().performClick();
		// The latest dialog is still the earlier one, so no new dialog was shown.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void blankUserNameIsStoredEmptySoListAsksAgain() {
		ActivityController<ActivityState> home = startHome();
		Dialog dialog = enterUserName(home, "   ");
		// A name of only spaces is trimmed to an empty string, and that empty string is stored.
		assertEquals("", preferences().getString(string(R.string.preferences_username), null));
		home.get().getGDActionBar().getItemFromId(R.integer.action_bar_playlists).getItemView().performClick();
		// An empty stored name counts as none, so List shows a new name dialog.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "large")
	public void j66LargeHomeKeepsTheChosenPanel() {
		ActivityController<ActivityState> home = startConnected();
		// The favourites panel's fetch ends with its "how to add" dialog (the stand-in has none yet).
		// Recreating the screen while that fetch is pending crashes FavoritesFragment.getFavorites.
		waitFor("favourites fetched", () -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> string(R.string.favorites).equals(String.valueOf(shadowOf(dialog).getTitle()))));
		// The ScreenTools popup picks the main panel; choosing Favorites stores the integer
		// action_favorites under preferences_main_screen, with 0 as the fallback.
		home.get().findViewById(R.id.ScreenTools).performClick();
		clickMenuItem(R.string.favorites);
		assertEquals(m_app.getResources().getInteger(R.integer.action_favorites),
				preferences().getInt(string(R.string.preferences_main_screen), 0));

		// After recreate the stored choice is read back: the option label reads Favorites, the
		// favourites layout is visible and the search layout is gone.
		home.recreate();
		ShadowLooper.idleMainLooper();
		ActivityState activity = home.get();
		assertEquals(string(R.string.favorites), ((TextView) activity.findViewById(R.id.textViewMainScreenOption)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favoritesLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
	}
}
