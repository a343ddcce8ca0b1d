/*
 * Exercises the favourites screen, whose list the app loads from and saves to m_desktop, so every
 * check compares the screen's rows with m_desktop.favorites(). Setup stores a user name, connects,
 * opens the screen from the home List menu and waits for its first load; the help dialog from that
 * first opening is still the latest dialog when a test begins. Add, edit and delete go through the
 * screen's own dialogs and popup menu. Waiting on the row count or on the refresh item's loading
 * state is how the tests learn that the app's requests have finished.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.InternalContainer.ActivityInternalContainer;
import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import greendroid.widget.LoaderActionBarItem;

/** Jobs J47-J55: the favourites screen against the stand-in, which stores the favourites. */
public class FavoritesJobsTest extends AppTestBase {
	/**
	 * User name written into the settings by setUsername.
	 */
	static final String USER = "deskuser";
	/**
	 * Starred URI built from USER; tests also use it as the key of the queue that m_desktop keeps.
	 */
	static final String STARRED = "spotify:user:" + USER + ":starred";

	private ActivityState m_home;
	private ActivityFavorites m_favorites;

	@Before
	public void openFavorites() {
		setUsername();
		m_home = startConnected().get();
		m_favorites = openFromList(m_home, R.string.favorites, ActivityFavorites.class);
		// Waits until the first load has finished, so every test starts with a settled list.
		waitFor("favourites loaded", () -> !refreshItem(m_favorites).isLoading());
	}

	@Test
	public void j47ViewAndRefreshFavorites() {
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(m_app.getString(R.string.favorites), shadowOf(help).getTitle().toString());
		// No favourites are stored yet, so the list starts empty.
		assertEquals(0, list().getAdapter().getCount());
		help.dismiss();
		refreshAndWait();
		// After a refresh the latest dialog is still the dismissed help, showing that the help did
		// not open again.
		assertFalse("the help shows once", ShadowDialog.getLatestDialog().isShowing());

		add("Tidal Maps - Northern Lanterns", "spotify:album:tidalmaps");
		add("Mira Vale", "spotify:artist:miravale");
		refreshAndWait();
		// The row order must match the key order that m_desktop.favorites() gives.
		assertEquals(new ArrayList<>(m_desktop.favorites().keySet()), rowTexts(list()));
		// Row 1's play image has a listener, so each row can be played.
		assertTrue(rowView(list(), 1).findViewById(R.id.RowImagePlay).hasOnClickListeners());
	}

	@Test
	public void j48AddAFavorite() {
		Dialog dialog = openAddDialog();
		assertEquals(m_app.getString(R.string.add_favorite), shadowOf(dialog).getTitle().toString());
		fill(dialog, "Salt Wind - Northern Lanterns", "spotify:track:saltwind");
		// The add goes through m_desktop, so the row appears only after the reload.
		waitFor("the row", () -> list().getAdapter().getCount() == 1);
		assertEquals(Map.of("Salt Wind - Northern Lanterns", "spotify:track:saltwind"), m_desktop.favorites());
		assertEquals(List.of("Salt Wind - Northern Lanterns"), rowTexts(list()));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void j49EditAFavorite() {
		add("Glass", "spotify:album:glasshouse");
		clickMenuItem(rowMenu(0), R.string.gd_edit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(m_app.getString(R.string.edit_favorite), shadowOf(dialog).getTitle().toString());
		assertEquals("Glass", text(dialog, R.id.EditTextEditFavoriteName));
		assertEquals("spotify:album:glasshouse", text(dialog, R.id.EditTextEditFavoriteUri));
		// fill replaces both fields and presses OK, saving the edit under the new name.
		fill(dialog, "Paper Kites - Mira Vale", "spotify:album:paperkites");
		waitFor("the renamed row", () -> rowTexts(list()).equals(List.of("Paper Kites - Mira Vale")));
		assertEquals(Map.of("Paper Kites - Mira Vale", "spotify:album:paperkites"), m_desktop.favorites());
	}

	@Test
	public void j50DeleteAFavorite() {
		add("Encore", "spotify:track:encore");
		add("Crosswind", "spotify:track:crosswind");
		clickMenuItem(rowMenu(0), R.string.delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation reads the delete string, a space, the favourite's name and " ?".
		assertEquals(m_app.getString(R.string.delete) + " Encore ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the row gone", () -> list().getAdapter().getCount() == 1);
		assertEquals(Map.of("Crosswind", "spotify:track:crosswind"), m_desktop.favorites());
		assertEquals(List.of("Crosswind"), rowTexts(list()));
	}

	@Test
	public void j51PlayAFavorite() {
		add("Tidal Maps", "spotify:album:tidalmaps");
		rowView(list(), 0).findViewById(R.id.RowImagePlay).performClick();
		// Playing the album is expected to make spotify:track:tidalmaps the current track on
		// m_desktop.
		waitFor("the album playing", () -> m_desktop.isPlaying() && "spotify:track:tidalmaps".equals(m_desktop.currentTrack()));
	}

	@Test
	public void j52QueueAFavorite() {
		add("Parlour Tricks", "spotify:album:parlourtricks");
		clickMenuItem(rowMenu(0), R.string.queue);
		// The unavailable track of the album is not queued.
		waitFor("the album queued", () -> m_desktop.queue(STARRED).subList(1, m_desktop.queue(STARRED).size())
				.equals(List.of("spotify:track:sleightofhand", "spotify:track:parlourwaltz", "spotify:track:encore")));
	}

	@Test
	public void j53OpenTheInfoOfAFavorite() {
		add("Mira", "spotify:artist:miravale");
		clickMenuItem(rowMenu(0), R.string.info);
		// Info on an artist favourite must start ActivityInfoArtist, carrying the name the user
		// gave it.
		Intent intent = shadowOf(m_app).getNextStartedActivity();
		assertEquals(ActivityInfoArtist.class.getName(), intent.getComponent().getClassName());
		assertEquals("Mira", intent.getStringExtra(m_app.getString(R.string.extra_favorite_name)));
		Activity info = Robolectric.buildActivity(ActivityInfoArtist.class, intent).setup().get();
		TextView name = (TextView) info.findViewById(R.id.TextViewArtistName);
		// The name field is filled by an asynchronous lookup, hence the wait.
		waitFor("the artist looked up", () -> "Mira Vale".equals(name.getText().toString()));
	}

	@Test
	public void j54BrowseAFavoritesContent() {
		add("Night Drive", "spotify:user:deskuser:playlist:nightdrive");
		clickMenuItem(rowMenu(0), R.string.content);
		Intent intent = shadowOf(m_app).getNextStartedActivity();
		assertEquals(m_app.getString(R.string.extra_internal_container_uri),
				intent.getStringExtra(m_app.getString(R.string.extra_internal_container_type)));
		ActivityInternalContainer content = Robolectric.buildActivity(ActivityInternalContainer.class, intent).setup().get();
		// The content screen takes its title from the favourite's name.
		assertEquals("Night Drive", content.getTitle().toString());
		ListView tracks = (ListView) content.findViewById(R.id.listViewInternalContainerTracks);
		waitFor("the playlist's tracks", () -> rowTexts(tracks).equals(
				List.of("Harbour Lights", "Window Seat", "Vanishing Act", "Sunday Glass")));

		// Row 3 is Sunday Glass; playing it should start the playlist at that track.
		rowView(tracks, 3).findViewById(R.id.RowImagePlay).performClick();
		waitFor("the playlist playing from that row",
				() -> m_desktop.isPlaying() && "spotify:track:sundayglass".equals(m_desktop.currentTrack()));
	}

	@Test
	public void j55ReceiveALinkCopiedOnTheDesktop() {
		// The help is dismissed so that the dialog opened by the clipboard becomes the latest.
		ShadowDialog.getLatestDialog().dismiss();
		// A copy on the desktop should make the app open its add dialog with the copied URI.
		m_desktop.copyToClipboard("spotify:album:harbourlights");
		waitFor("the add dialog", () -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.EditTextEditFavoriteUri) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("spotify:album:harbourlights", text(dialog, R.id.EditTextEditFavoriteUri));
		// The URI is there at once; the name appears later, after a lookup.
		waitFor("the name looked up", () -> "Harbour Lights - Northern Lanterns".equals(text(dialog, R.id.EditTextEditFavoriteName)));
		dialog.findViewById(R.id.ButtonEditFavoriteOk).performClick();
		waitFor("stored", () -> m_desktop.favorites().equals(Map.of("Harbour Lights - Northern Lanterns", "spotify:album:harbourlights")));
	}

	@Test
	public void anEmptyNameOrUriIsRefused() {
		Dialog dialog = openAddDialog();
		fill(dialog, "", "spotify:track:encore");
		// An empty name is refused with the invalid_name toast, and an empty URI with invalid_uri.
		assertEquals(m_app.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
		fill(dialog, "Encore", "");
		assertEquals(m_app.getString(R.string.invalid_uri), ShadowToast.getTextOfLatestToast());
		// The dialog stays open and nothing reaches m_desktop.
		assertTrue(dialog.isShowing());
		assertTrue(m_desktop.favorites().isEmpty());
	}

	/** The stand-in refuses a second favourite of the same name; the app closes the dialog and shows nothing. */
	@Test
	public void aDuplicateNameIsRefused() {
		add("Mix", "spotify:album:glasshouse");
		// The toast count before the duplicate add, to show afterwards that no toast was added.
		int toasts = ShadowToast.shownToastCount();
		Dialog dialog = openAddDialog();
		fill(dialog, "Mix", "spotify:album:paperkites");
		// The dialog closes as if the save worked, yet m_desktop keeps the first favourite.
		assertFalse(dialog.isShowing());
		refreshAndWait();
		assertEquals(Map.of("Mix", "spotify:album:glasshouse"), m_desktop.favorites());
		assertEquals(List.of("Mix"), rowTexts(list()));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** A URI of no known kind gets the same six actions; Info refuses it and Content shows an empty list. */
	@Test
	public void aFavoriteOfAnUnknownKind() {
		add("Folk", "spotify:genre:folk");
		ListView menu = rowMenu(0);
		// A URI of unknown kind still gets six popup actions.
		assertEquals(6, menu.getAdapter().getCount());
		clickMenuItem(menu, R.string.info);
		assertEquals(m_app.getString(R.string.no_favorite_info), ShadowToast.getTextOfLatestToast());
		// No activity is started for Info.
		assertNull(shadowOf(m_app).getNextStartedActivity());

		clickMenuItem(rowMenu(0), R.string.content);
		ActivityInternalContainer content = Robolectric.buildActivity(ActivityInternalContainer.class,
				shadowOf(m_app).getNextStartedActivity()).setup().get();
		// The end of loading marks the refusal having arrived; the list then stays empty.
		waitFor("the stand-in's refusal", () -> !refreshItem(content).isLoading());
		assertEquals(0, ((ListView) content.findViewById(R.id.listViewInternalContainerTracks)).getAdapter().getCount());
	}

	// Steps

	/** Adds a favourite through the Add dialog and waits for the reloaded list to show it. */
	private void add(String name, String uri) {
		// The row count before the add, so the wait can expect exactly one more.
		int rows = list().getAdapter().getCount();
		fill(openAddDialog(), name, uri);
		waitFor("the new row", () -> list().getAdapter().getCount() == rows + 1);
	}

	private Dialog openAddDialog() {
		m_favorites.getGDActionBar().getItemFromId(R.integer.action_bar_add).getItemView().performClick();
		// The add dialog is the latest dialog right after the click.
		return ShadowDialog.getLatestDialog();
	}

	private static void fill(Dialog dialog, String name, String uri) {
		((EditText) dialog.findViewById(R.id.EditTextEditFavoriteName)).setText(name);
		((EditText) dialog.findViewById(R.id.EditTextEditFavoriteUri)).setText(uri);
		// OK only; the caller's waits check what the app stores.
		dialog.findViewById(R.id.ButtonEditFavoriteOk).performClick();
	}

	/** Refresh runs after the app's earlier requests, on the same thread. */
	private void refreshAndWait() {
		m_favorites.getGDActionBar().getItemFromId(R.integer.action_bar_refresh).getItemView().performClick();
		// Asserted at once because the click sets the loading state synchronously; otherwise the
		// wait could pass before the refresh began.
		assertTrue(refreshItem(m_favorites).isLoading());
		waitFor("refreshed", () -> !refreshItem(m_favorites).isLoading());
	}

	private ListView list() {
		return (ListView) m_favorites.findViewById(R.id.listViewFavorites);
	}

	/** Taps the row and returns the popup menu it shows. */
	private ListView rowMenu(int row) {
		return tapRow(list(), row);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// Shared with CollectionsJobsTest

	/** Stores the user name through the app's own settings screen (J65). */
	static void setUsername() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		// The preference is looked up by its localized key string.
		EditTextPreference username = (EditTextPreference) settings.getPreferenceScreen()
				.findPreference(settings.getString(R.string.preferences_username));
		// setText on an EditTextPreference stores the value in the preferences as well.
		username.setText(USER);
	}

	/** Picks the item from the home screen's List menu and starts the screen it asks for. */
	static <T extends Activity> T openFromList(ActivityState home, int item, Class<T> screen) {
		// The List menu is the action bar's playlists item.
		actionBarMenu(home, R.integer.action_bar_playlists, item);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails unless the app's intent targets the expected screen class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static LoaderActionBarItem refreshItem(ActivityActionBar activity) {
		return (LoaderActionBarItem) activity.getGDActionBar().getItemFromId(R.integer.action_bar_refresh);
	}

	static ListView tapRow(ListView list, int row) {
		// The click passes the built row view, its position and its item id, as a real tap would.
		list.performItemClick(rowView(list, row), row, list.getAdapter().getItemId(row));
		// Returns the popup the tap opened.
		return popupMenu();
	}

	static android.view.View rowView(ListView list, int row) {
		// A null convert view makes the adapter build a fresh row each call, so rows can be read
		// without the ListView laying them out.
		return list.getAdapter().getView(row, null, list);
	}

	static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) rowView(list, i).findViewById(R.id.RowTextView)).getText().toString());
		return texts;
	}
}
