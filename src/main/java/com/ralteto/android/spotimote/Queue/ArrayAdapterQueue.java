package com.ralteto.android.spotimote.Queue;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * An array adapter which is able to create rows within the queue ListView. The
 * data which is wrapped by this class is of type Track.
 */
public class ArrayAdapterQueue extends BaseAdapter {

	/**
	 * All items which are available during runtime.
	 */
	private ArrayList<Track> m_data = new ArrayList<Track>();

	/**
	 * Map containing all items with tracks as data type. The key is the URI of
	 * the owning track.
	 */
	private HashMap<String, Track> m_dataMap = new HashMap<String, Track>();

	/**
	 * The application.
	 */
	private Spotimote m_application;

	/**
	 * The layout inflater is able to create views by a given layout XML file.
	 */
	private LayoutInflater m_inflater;

	/**
	 * The TYPE_ITEM represents an item in the queue ListView.
	 */
	private static final int TYPE_ITEM = 0;

	/**
	 * The TYPE_MAX_COUNT represents the total number of different items
	 * available in the queue ListView, so far this value is 1.
	 */
	private static final int TYPE_MAX_COUNT = 1;

	/**
	 * The OnClickListener set on the play image of each row.
	 */
	private View.OnClickListener m_onClickListener;

	/**
	 * Constructor of this class.
	 * 
	 * @param context The context used to get the layout inflater.
	 * @param application The application.
	 */
	public ArrayAdapterQueue(Context context, Spotimote application) {
		m_application = application;
		this.m_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Set the OnClickListener
	 * 
	 * @param onClickListener
	 *            New OnClickListener
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		m_onClickListener = onClickListener;
	}

	/**
	 * Clear all items from the ArrayList.
	 */
	public void clear() {

		m_data.clear();
		m_dataMap.clear();
		// Tell the listener that something changed
		notifyDataSetChanged();
	}

	/**
	 * Add a new item to the queue.
	 * 
	 * @param item
	 *            The item to add.
	 */
	public void addItem(Track item) {

		// Determine item. If item with same URI already in queue, take this
		// one. If not use newly added item.
		Track mapItem = item;
		// Duplicate URIs share one Track instance, so the list can hold the same object at several
		// positions while the map keeps one entry per URI.
		if (m_dataMap.containsKey(item.m_uri)) {
			mapItem = m_dataMap.get(item.m_uri);
		}
		else {
			m_dataMap.put(item.m_uri, item);
		}

		// Add item to list
		m_data.add(mapItem);
		// Tell the listener that something has changed here.
		notifyDataSetChanged();
	}

	/**
	 * Remove an item from the queue.
	 * 
	 * @param pos
	 *            Position of the item at the queue ListView.
	 */
	public void removeItem(int pos) {

		// Remove item from map, unless another copy of it stays in the list, and from list.
		if (m_data.indexOf(m_data.get(pos)) == m_data.lastIndexOf(m_data.get(pos))) {
			m_dataMap.remove(m_data.get(pos).m_uri);
		}
		// Must run after the map removal, which reads the URI at pos. An out-of-range pos throws
		// before either collection changes.
		m_data.remove(pos);
		// Tell listener that something has changed here.
		notifyDataSetChanged();
	}

	/**
	 * Remove an item from the queue.
	 * 
	 * @param item The item to remove.
	 */
	public void removeItem(Track item) {

		// Remove item from map, unless another copy of it stays in the list, and from list.
		if (m_data.indexOf(item) == m_data.lastIndexOf(item)) {
			m_dataMap.remove(item.m_uri);
		}
		// List.remove(Object) removes only the first matching entry. Further copies of a shared
		// instance stay in the list.
		m_data.remove(item);
		// Tell listener that something has changed here
		notifyDataSetChanged();
	}

	/**
	 * Get index of item.
	 * 
	 * @param item
	 *            The item to determine the index for.
	 * @return The index of this item {@code item}.
	 */
	public int getPosition(Track item) {
		// Returns the first matching position, or -1 if the track is absent.
		return m_data.indexOf(item);
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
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
	public Track getItem(int position) {
		return m_data.get(position);
	}

	/**
	 * Get an item based on its URI.
	 * 
	 * @param uri
	 *            The URI of the track.
	 * @return The corresponding Track object.
	 */
	public Track getItem(String uri) {
		return m_dataMap.get(uri);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change after removal or sorting.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// If the convertView is empty, build a new one.
		ViewHolder holder;
		if (convertView == null) {

			// Inflate the view based on its XML description.
			convertView = m_inflater.inflate(R.layout.row_track, null);

			// Set the View
			holder = new ViewHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.RowTextView);
			holder.textView2 = (TextView) convertView
					.findViewById(R.id.RowTextView2);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.RowImageView);
			holder.playImageView = (ImageView) convertView
					.findViewById(R.id.RowImagePlay);
			// A focusable child would take the touch from the ListView row, so row clicks would
			// stop working.
			holder.playImageView.setFocusable(false);
			holder.playImageView.setFocusableInTouchMode(false);
			convertView.setTag(holder);
		}
		// Else, if already available, use it and make modifications.
		else {
			// Retrieve the views.
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the new OnClickListener if set
		if (m_onClickListener != null) {
			holder.playImageView.setClickable(true);
			holder.playImageView.setOnClickListener(m_onClickListener);
		}
		else {
			holder.playImageView.setClickable(false);
			holder.playImageView.setOnClickListener(null);
		}
		holder.playImageView.setBackgroundColor(m_application
				.getBackgroundColor());
		// The position is stored in the tag so the shared listener can tell which row was tapped.
		// It is rewritten on each bind because rows are recycled.
		holder.playImageView.setTag(position);

		// Fill the views with life
		Track track = m_data.get(position);
		holder.textView.setTextColor(Color.WHITE);
		holder.textView.setText(track.m_name);
		holder.imageView.setImageResource(R.drawable.ptrack);
		// The second line is filled only when both album and artist are non-null. Otherwise it is
		// cleared so a recycled row shows no stale text.
		if ((track.m_artist != null) && (track.m_album != null)) {
			holder.textView2.setTextColor(Color.WHITE);
			holder.textView2.setText(track.m_album + " - " + track.m_artist);
		}
		else {
			holder.textView2.setText("");
		}

		return convertView;
	}

	/**
	 * View holder builder class. Holds all information about each row.
	 */
	public static class ViewHolder {

		/**
		 * Bottom TextView of the row.
		 */
		public TextView textView2;

		/**
		 * Top TextView of the row.
		 */
		public TextView textView;

		/**
		 * The left ImageView of the row.
		 */
		public ImageView imageView;

		/**
		 * The ImageView on the right hand side which serves as a click
		 * listener.
		 */
		public ImageView playImageView;
	}

	/**
	 * Sorts only the list and does not call notifyDataSetChanged, so the caller must refresh the
	 * view. The map is unaffected.
	 */
	public void sort(Comparator<Track> comparator) {

		Collections.sort(m_data, comparator);
	}
}
