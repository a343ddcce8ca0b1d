/*
 * Stand-in for the GreenDroid library's greendroid.widget.LoaderActionBarItem (the app was built
 * against a fork of GreenDroid that is not part of this tree). Written from the app's callers only.
 */
package greendroid.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Action bar item that shows a spinner in place of its icon while loading.
 */
public class LoaderActionBarItem extends ActionBarItem {
	private final ProgressBar m_progressBar;
	private boolean m_loading;

	LoaderActionBarItem(Context context, Type type, int itemId) {
		super(context, type, itemId);
		m_progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		m_progressBar.setIndeterminate(true);
		m_progressBar.setVisibility(View.GONE);
		m_itemView.addView(m_progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setLoading(boolean loading) {
		m_loading = loading;
		m_progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		getIconView().setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	public boolean isLoading() {
		return m_loading;
	}
}
