/*
 * Stand-in for the GreenDroid library's greendroid.widget.ActionBarItem (the app was built against
 * a fork of GreenDroid that is not part of this tree). Written from the app's callers only; the
 * Server, Tools and Queue types are the fork's.
 */
package greendroid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralteto.android.spotimote.R;

/**
 * One action bar item: the id it was added with and the view shown in the bar. The view shows the
 * item's drawable, or the type's name when the drawable cannot be loaded.
 */
public abstract class ActionBarItem {

	/**
	 * Far fewer types than GreenDroid's ActionBarItem.Type, which also has GoHome, Share, Star and
	 * many others.
	 */
	public enum Type {
		Server(R.drawable.gd_action_bar_server),
		Search(R.drawable.gd_action_bar_search),
		List(R.drawable.gd_action_bar_list),
		Tools(R.drawable.gd_action_bar_tools),
		SortBySize(R.drawable.gd_action_bar_sort_by_size),
		Refresh(R.drawable.gd_action_bar_refresh),
		Add(R.drawable.gd_action_bar_add),
		Queue(R.drawable.gd_action_bar_queue);

		final int m_drawableId;

		Type(int drawableId) {
			m_drawableId = drawableId;
		}
	}

	private final Type m_type;
	private final int m_itemId;
	private final TextView m_iconView;
	protected final FrameLayout m_itemView;

	ActionBarItem(Context context, Type type, int itemId) {
		m_type = type;
		m_itemId = itemId;
		m_itemView = new FrameLayout(context);
		m_itemView.setMinimumWidth(dp(context, 48));
		m_iconView = newButton(context);
		m_iconView.setDuplicateParentStateEnabled(true);
		m_itemView.addView(m_iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		m_itemView.setClickable(true);
		setDrawable(type.m_drawableId);
	}

	static ActionBarItem create(Context context, Type type, int itemId) {
		if (type == Type.Refresh) {
			return new LoaderActionBarItem(context, type, itemId);
		}
		return new IconActionBarItem(context, type, itemId);
	}

	public int getItemId() {
		return m_itemId;
	}

	public View getItemView() {
		return m_itemView;
	}

	public void setDrawable(int drawableId) {
		showIcon(m_iconView, loadDrawable(m_itemView.getContext(), drawableId), m_type.name());
	}

	View getIconView() {
		return m_iconView;
	}

	static TextView newButton(Context context) {
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
		button.setClickable(false);
		return button;
	}

	static Drawable loadDrawable(Context context, int drawableId) {
		try {
			return context.getResources().getDrawable(drawableId);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * Shows the drawable alone, or the label when there is no drawable.
	 */
	static void showIcon(TextView view, Drawable drawable, String label) {
		view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		view.setText(drawable == null ? label : "");
	}

	static int dp(Context context, int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	private static final class IconActionBarItem extends ActionBarItem {
		IconActionBarItem(Context context, Type type, int itemId) {
			super(context, type, itemId);
		}
	}
}
