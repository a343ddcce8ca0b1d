/*
 * Stand-in for the GreenDroid library's greendroid.app.GDApplication (the app was built against a
 * fork of GreenDroid that is not part of this tree). Written from the app's callers only.
 */
package greendroid.app;

import android.app.Application;

/**
 * Application base class. GDActivity asks it which activity the action bar's home button opens.
 */
public class GDApplication extends Application {

	/**
	 * The activity the home button starts, or null for none. Applications override it.
	 */
	public Class<?> getHomeActivityClass() {
		return null;
	}
}
