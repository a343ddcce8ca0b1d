/*
 * Backs the associate ListView with an in-memory list of Associate objects. Each mutating call
 * except clear and sort notifies the list, so callers that clear and then add items get redraws
 * through addItem. Rows come from the row_associate layout and are cached through ViewHolder tags.
 * The default associate is drawn in green, and an icon is shown for auto-connect associates.
 */
package com.ralteto.android.spotimote.Associate;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.android.spotimote.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapterAssociate extends BaseAdapter {
	/**
	 * There are two view types keyed on the default flag, so a recycled row is only reused for a
	 * row of the same kind; TYPE_MAX_COUNT must stay one past the highest type.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_DEFAULT_ITEM = 1;
	private static final int TYPE_MAX_COUNT = TYPE_DEFAULT_ITEM + 1;
	private ArrayList<Associate> m_data;
	private LayoutInflater m_inflater;
	private Context m_context;

	public ArrayAdapterAssociate(Context context) {
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_data = new ArrayList<Associate>();
		m_context = context;
	}

	public void addItem(final Associate item) {
		m_data.add(item);
		notifyDataSetChanged();
	}

	public void removeItem(int pos) {
		m_data.remove(pos);
		notifyDataSetChanged();
	}

	public void removeItem(Associate associate) {
		// Associate does not override equals, so this and getPosition match the exact instance
		// held in the list, not another object with the same id.
		m_data.remove(associate);
		notifyDataSetChanged();
	}

	public int getPosition(Associate associate) {
		return m_data.indexOf(associate);
	}

	public void clear() {
		m_data.clear();
	}

	@Override
	public int getItemViewType(int position) {
		return m_data.get(position).getDefaultAssociate() ? TYPE_DEFAULT_ITEM : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return m_data.size();
	}

	@Override
	public Associate getItem(int position) {
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is sorted or rows are removed.
		return position;
	}

	public static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = m_inflater.inflate(R.layout.row_associate, null);
			holder.textView = (TextView) convertView.findViewById(R.id.RowTextView);
			holder.imageView = (ImageView) convertView.findViewById(R.id.RowImageViewAutoConnect);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility is set in both branches because a recycled view may still carry the state of
		// a different associate.
		if (m_data.get(position).getAutoConnect()) {
			holder.imageView.setImageResource(R.drawable.auto_connect);
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}

		if (m_data.get(position).getDefaultAssociate()) {
			holder.textView.setTextColor(Color.GREEN);
			holder.textView.setText(m_data.get(position).getName());
		} else {
			holder.textView.setTextColor(Color.WHITE);
			holder.textView.setText(m_data.get(position).getName());
		}

		return convertView;
	}

	public void sort(Comparator<Associate> associateComparator) {
		Collections.sort(m_data, associateComparator);
	}
}
