/*
 * Stand-in for the GreenDroid library's greendroid.app.GDActivity (the app was built against a fork
 * of GreenDroid that is not part of this tree). Written from the app's callers only: the bar's
 * getter is getGDActionBar(), GreenDroid's name for it since Activity.getActionBar() returns
 * another type, and it extends the support library's FragmentActivity because the app uses
 * support fragments.
 */
package greendroid.app;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**
 * Activity whose window holds a GreenDroid action bar above a content frame. The layout is built
 * on first need, so the bar and the title can be used before setActionBarContentView.
 */
public class GDActivity extends FragmentActivity {
	private ActionBar m_actionBar;
	private FrameLayout m_contentView;

	private final ActionBar.OnActionBarListener m_actionBarListener = new ActionBar.OnActionBarListener() {
		@Override
		public void onActionBarItemClicked(int position) {
			if (position == ActionBar.OnActionBarListener.HOME_ITEM) {
				// Home is not an item: it brings back the home activity, unless it is this one.
				Class<?> homeActivityClass = ((GDApplication) getApplication()).getHomeActivityClass();
				if (homeActivityClass != null && !homeActivityClass.equals(GDActivity.this.getClass())) {
					Intent intent = new Intent(GDActivity.this, homeActivityClass);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				onHandleActionBarItemClick(getGDActionBar().getItem(position), position);
			}
		}
	};

	private void ensureLayout() {
		if (m_actionBar != null) {
			return;
		}
		LinearLayout host = new LinearLayout(this);
		host.setOrientation(LinearLayout.VERTICAL);

		m_actionBar = new ActionBar(this);
		m_actionBar.setOnActionBarListener(m_actionBarListener);
		host.addView(m_actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		m_contentView = new FrameLayout(this);
		host.addView(m_contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(host);
	}

	public ActionBar getGDActionBar() {
		ensureLayout();
		return m_actionBar;
	}

	public FrameLayout getContentView() {
		ensureLayout();
		return m_contentView;
	}

	public void setActionBarContentView(int layoutResId) {
		ensureLayout();
		m_contentView.removeAllViews();
		getLayoutInflater().inflate(layoutResId, m_contentView);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		getGDActionBar().setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getText(titleId));
	}

	/**
	 * Called for every action bar item but home. Returns whether the click was handled.
	 */
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}
}
