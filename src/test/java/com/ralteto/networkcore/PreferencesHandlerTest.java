/*
 * Checks that PreferencesHandler calls each PreferenceClient with firstCallFlag true once
 * preferences are bound, and with false on every later change, whether that change is made through
 * the handler's editor or directly on the SharedPreferences.
 */
package com.ralteto.networkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class PreferencesHandlerTest {

	/**
	 * Records each firstCallFlag in call order, plus the last preferences passed, so the asserts
	 * can compare whole call sequences.
	 */
	private static class Client implements PreferencesHandler.PreferenceClient {
		final List<Boolean> m_calls = new ArrayList<>();
		SharedPreferences m_last;

		public void onPreference(SharedPreferences sharedPreferences, boolean firstCallFlag) {
			m_calls.add(firstCallFlag);
			m_last = sharedPreferences;
		}
	}

	@Test
	public void clientsHearTheBindingFirstThenEachChange() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("a", Context.MODE_PRIVATE);
		PreferencesHandler handler = new PreferencesHandler();
		Client early = new Client();
		handler.addPreferencesClient(early);
		// Before binding there is no editor and clients get no call.
		assertNull(handler.getPreferencesEditor());
		assertEquals(List.of(), early.m_calls);

		handler.setSharedPreferences(prefs);
		assertEquals(List.of(true), early.m_calls);
		assertSame(prefs, early.m_last);

		handler.getPreferencesEditor().putString("username", "bob").commit();
		assertEquals(List.of(true, false), early.m_calls);

		// A second binding is ignored: no new first call, and edits still go to the first file.
		handler.setSharedPreferences(context.getSharedPreferences("b", Context.MODE_PRIVATE));
		handler.getPreferencesEditor().putString("username", "ann").commit();
		assertEquals(List.of(true, false, false), early.m_calls);
		assertEquals("ann", prefs.getString("username", null));

		Client late = new Client();
		handler.addPreferencesClient(late);
		// A client added after binding gets its true call at once, with no change needed.
		assertEquals(List.of(true), late.m_calls);
		// A commit made directly on the preferences, not through the handler, still reaches both
		// clients with false.
		prefs.edit().putBoolean("auto", true).commit();
		assertEquals(List.of(true, false), late.m_calls);
		assertEquals(List.of(true, false, false, false), early.m_calls);
	}
}
