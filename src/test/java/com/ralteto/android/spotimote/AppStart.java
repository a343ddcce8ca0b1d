/*
 * Runs a single test that finds the launcher activity through the package manager instead of
 * naming it. It waits through AppTestBase.waitFor for the connection and a track title, then dumps
 * the visible text depth-first and renders the content view into a bitmap.
 */
package com.ralteto.android.spotimote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app inside Robolectric as Android starts it (the manifest's Application,
 * then its launcher activity) on a loopback Wi-Fi, with the stand-in servers running. The app
 * discovers, pairs with and connects to the stand-in by itself; then the home screen's visible
 * text is printed and a PNG of it saved to target/home.png. Run it with the README's command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Limiting the query to the app's package keeps other apps' launchers out; the first match
		// is taken.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(m_app.getPackageName());
		List<ResolveInfo> found = m_app.getPackageManager().queryIntentActivities(launcher, 0);
		Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setClassName makes the launcher intent explicit for that class before the activity is
		// built and set up.
		Activity home = Robolectric.buildActivity(launcherClass, launcher.setClassName(m_app, launcherClass.getName())).setup().get();
		waitFor("connected to the stand-in", () -> m_app.getNetworkLayer().isConnected());
		waitFor("the playing track shown", () -> ((TextView) home.findViewById(R.id.stateCurrentTrack)).getText().length() > 0);

		View root = home.findViewById(android.R.id.content);
		System.out.println("Home screen (" + home.getClass().getSimpleName() + ", " + (home instanceof ActivityState ? "launcher" : "?") + "):");
		printText(root);
		// The bitmap takes the size the content view was laid out with; NATIVE graphics mode is
		// what lets draw paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "home.png");
		// Creates target if it is missing, so FileOutputStream can open the file.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order, skipping any view that is not VISIBLE together
	 * with its whole subtree, and prints each non-empty TextView, buttons included as TextView
	 * subclasses.
	 */
	private static void printText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
