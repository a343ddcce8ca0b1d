/*
 * Adapter holding the tracks of one internal container, drawn as rows with a name line, an "album
 * - artist" line, a fixed track icon and a play button. Rows are kept in a list for position order
 * and in a uri-keyed map for lookup. Adding a track whose uri is already present reuses the stored
 * instance, so repeated rows share one Track object, and removals drop the map entry only when the
 * last row of that track goes. Add, remove and clear notify the view, but sort leaves notification
 * to its caller.
 */
package com.ralteto.android.spotimote.InternalContainer;

import android.content.Context;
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

public class ArrayAdapterInternalContainer extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	/**
	 * There is a single row layout, so the count of view types is one.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
	
    /**
     * Caches a row's child views on the row, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView textView;
        public TextView textView2;
        public ImageView imageView;
        public ImageView playImageView;
    }
	private View.OnClickListener m_onClickListener;
	private ArrayList<Track> m_data;
	private HashMap<String, Track> m_dataMap;
	private LayoutInflater m_inflater = null;
	private Spotimote m_application;

	public ArrayAdapterInternalContainer(Context context, Spotimote application) {
		m_data = new ArrayList<Track>();
		m_dataMap = new HashMap<String, Track>();
		m_application = application;
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		m_onClickListener = listener;
	}
	public void clear() {
		m_data.clear();
		m_dataMap.clear();
		notifyDataSetChanged();
	}
	public void addItem(Track item) {
		// A track already known by its uri is reused instead of the new instance
		if (m_dataMap.containsKey(item.m_uri)) {
			item = m_dataMap.get(item.m_uri);
		} else {
			m_dataMap.put(item.m_uri, item);
		}
		m_data.add(item);
		notifyDataSetChanged();
	}
	/**
	 * Only the lookup entry is dropped; rows for that uri stay in the list and no change is
	 * notified.
	 */
	public void removeUri(String uri) {
		m_dataMap.remove(uri);
	}
	public void removeItem(int pos) {
		// The uri entry is dropped only with the last row of its track, so getItem(uri) still finds
		// a track that appears twice.
		if (m_data.indexOf(m_data.get(pos)) == m_data.lastIndexOf(m_data.get(pos))) {
			m_dataMap.remove(m_data.get(pos).m_uri);
		}
		m_data.remove(pos);
		notifyDataSetChanged();
	}
	public void removeItem(Track item) {
		// indexOf and lastIndexOf agree only when the track occupies a single row.
		if (m_data.indexOf(item) == m_data.lastIndexOf(item)) {
			m_dataMap.remove(item.m_uri);
		}
		// List.remove(Object) takes out only the first matching row.
		m_data.remove(item);
		notifyDataSetChanged();
	}
	public int getPosition(Track item) {
		return m_data.indexOf(item);
	}
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	public int getCount() {
		return m_data.size();
	}
	public Track getItem(int position) {
		return m_data.get(position);
	}
	public Track getItem(String uri) {
		return m_dataMap.get(uri);
	}
	/**
	 * The id is just the position, so it changes whenever rows are removed or sorted.
	 */
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View view, ViewGroup parent) {
		Track track;
		ViewHolder holder;

		if(view == null) {
			view = m_inflater.inflate(R.layout.row_playlist, null);
			holder = new ViewHolder();
			holder.textView = (TextView)view.findViewById(R.id.RowTextView);
			holder.textView2 = (TextView)view.findViewById(R.id.RowTextView2);
			holder.imageView = (ImageView)view.findViewById(R.id.RowImageView);
			holder.playImageView = (ImageView)view.findViewById(R.id.RowImagePlay);
			// An unfocusable play button lets the row itself stay selectable in the list while the
			// button still takes clicks.
			holder.playImageView.setFocusable(false);
			holder.playImageView.setFocusableInTouchMode(false);
			view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        // The listener is set or cleared on every bind, because a recycled row keeps whatever it
        // was given last time.
        if (m_onClickListener != null) {
            holder.playImageView.setClickable(true);
            holder.playImageView.setOnClickListener(m_onClickListener);
        } else {
            holder.playImageView.setClickable(false);
            holder.playImageView.setOnClickListener(null);
        }
		holder.playImageView.setBackgroundColor(m_application.getBackgroundColor());
		track = m_data.get(position);

		// Stores the row position as the tag, so the one shared click listener can tell which
		// row's button was pressed.
		holder.playImageView.setTag(position);
		holder.imageView.setImageResource(R.drawable.ptrack);
		// The second line shows only when both album and artist are known; otherwise it is blanked
		// so a recycled row drops its old text.
		if (track.m_artist != null && track.m_album != null) {
			holder.textView2.setText(track.m_album + " - " + track.m_artist);
		} else {
			holder.textView2.setText("");
		}
		holder.textView.setText(track.m_name);
		return view;
	}
	public void sort(Comparator<Track> comparator) {
		// No notifyDataSetChanged is called here; sortInternalContainerTracks in
		// InternalContainerMgr calls it after sorting.
		try {
			Collections.sort(m_data, comparator);
		} catch (Exception e) {e.printStackTrace();}
	}
}
