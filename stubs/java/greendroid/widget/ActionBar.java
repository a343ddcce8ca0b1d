/*
 * Stand-in for the GreenDroid library's greendroid.widget.ActionBar (the app was built against a
 * fork of GreenDroid that is not part of this tree). Written from the app's callers only; the
 * views are built in code.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralteto.android.spotimote.R;

import java.util.ArrayList;

/**
 * A row with the home button, the title and the items in the order they were added.
 */
public class ActionBar extends LinearLayout {

	/**
	 * Only Normal exists here; GreenDroid's ActionBar also has Dashboard and Empty types.
	 */
	public enum Type {
		Normal
	}

	/**
	 * Receives the position of a clicked item, or HOME_ITEM for the home button.
	 */
	public interface OnActionBarListener {
		int HOME_ITEM = -1;

		void onActionBarItemClicked(int position);
	}

	private Type m_type = Type.Normal;
	private final TextView m_homeButton;
	private final TextView m_titleView;
	private final ArrayList<ActionBarItem> m_items = new ArrayList<ActionBarItem>();
	private OnActionBarListener m_listener;

	public ActionBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(ActionBarItem.dp(context, 48));

		m_homeButton = ActionBarItem.newButton(context);
		m_homeButton.setContentDescription("Home");
		m_homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_listener != null) {
					m_listener.onActionBarItemClicked(OnActionBarListener.HOME_ITEM);
				}
			}
		});
		addView(m_homeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setHomeButtonDrawable(ActionBarItem.loadDrawable(context, R.drawable.gd_action_bar_home));

		m_titleView = new TextView(context);
		m_titleView.setSingleLine();
		m_titleView.setPadding(ActionBarItem.dp(context, 8), 0, ActionBarItem.dp(context, 8), 0);
		addView(m_titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOnActionBarListener(OnActionBarListener listener) {
		m_listener = listener;
	}

	public void setType(Type type) {
		// Only stores the type and changes no view, whereas GreenDroid's ActionBar removes its
		// views and builds them again for the new type.
		m_type = type;
	}

	public void setTitle(CharSequence title) {
		m_titleView.setText(title);
	}

	/**
	 * A null drawable shows the word "Home" instead.
	 */
	public void setHomeButtonDrawable(Drawable drawable) {
		ActionBarItem.showIcon(m_homeButton, drawable, "Home");
	}

	public ActionBarItem addItem(ActionBarItem.Type type, int itemId) {
		final ActionBarItem item = ActionBarItem.create(getContext(), type, itemId);
		item.getItemView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_listener != null) {
					m_listener.onActionBarItemClicked(m_items.indexOf(item));
				}
			}
		});
		m_items.add(item);
		addView(item.getItemView(), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return item;
	}

	/**
	 * Positions count from 0 in the order items were added; null when out of range.
	 */
	public ActionBarItem getItem(int position) {
		if (position < 0 || position >= m_items.size()) {
			return null;
		}
		return m_items.get(position);
	}

	public ActionBarItem getItemFromId(int itemId) {
		for (ActionBarItem item : m_items) {
			if (item.getItemId() == itemId) {
				return item;
			}
		}
		return null;
	}
}
