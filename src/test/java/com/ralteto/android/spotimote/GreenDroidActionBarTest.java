package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ralteto.android.spotimote.Queue.ActivityQueue;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The action bar's home button brings back the application's home activity, on top of the stack,
 * from any other screen.
 */
public class GreenDroidActionBarTest extends AppTestBase {

	private static void clickHome(ActivityActionBar activity) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getActionBar_2().findViewsWithText(found, "Home", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void homeButtonReturnsToThePlayer() {
		ActivityQueue queue = Robolectric.buildActivity(ActivityQueue.class).setup().get();
		clickHome(queue);
		Intent intent = shadowOf(queue).getNextStartedActivity();
		assertEquals(ActivityState.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		ActivityState state = Robolectric.buildActivity(ActivityState.class).setup().get();
		clickHome(state);
		assertNull(shadowOf(state).getNextStartedActivity());
	}
}
