/*
 * Feeds a list view with PlaylistEntry rows, drawing playlists, folders and tracks from one row
 * layout. Callers fill it through addItem, removeItem and clear, each of which notifies the list,
 * or reorder it through sort, which does not. getView recycles row views through a ViewHolder
 * stored in the view's tag, and it tags each play button with its row position. One shared click
 * listener can then tell which row was tapped.
 */
package com.ralteto.android.spotimote.Playlists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapterPlaylist extends BaseAdapter {
	
	private Spotimote 				m_application;
	private View.OnClickListener	m_onClickListener;
	
	private ArrayList<PlaylistEntry>	m_data = new ArrayList<PlaylistEntry>();;
	private LayoutInflater				m_inflater;
	private Context						m_context;
	
	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static public class ViewHolder {
		public TextView		textView;
		public TextView		textView2;
		public ImageView	imageView;
		public ImageView	playImageView;
	}
	
	public ArrayAdapterPlaylist(Context context, Spotimote application) {
		
		m_application = application;
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_context = context;
		
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		
		m_onClickListener = onClickListener;
	
	}
	
	public void addItem(final PlaylistEntry item) {
		
		m_data.add(item);
		this.notifyDataSetChanged();
	
	}
	
	public void removeItem(int pos) {
		
		m_data.remove(pos);
		this.notifyDataSetChanged();
	
	}
	
	public void removeItem(PlaylistEntry item) {
		
		m_data.remove(item);
		this.notifyDataSetChanged();
	
	}
	
	public void clear() {
		
		m_data.clear();
		this.notifyDataSetChanged();
	
	}
	
	public int getPosition(PlaylistEntry item) {
		
		return m_data.indexOf(item);
	
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// The view type is the entry type's ordinal, from 0 to 3, which is what keeps it below
		// getViewTypeCount.
		return m_data.get(position).getType().ordinal();
	
	}

	@Override
	public int getViewTypeCount() {
		
		// Unknown's ordinal is 3, the last, so this covers view types 0..3: Playlist, Folder, Track
		// and Unknown.
		return PlaylistEntry.PlaylistEntryType.Unknown.ordinal() + 1;
	
	}

	public int getCount() {
		
		return m_data.size();
	
	}

	public PlaylistEntry getItem(int position) {
		
		return m_data.get(position);
	
	}

	public long getItemId(int position) {
		
		// The id is only the position, so it changes whenever rows are added, removed or sorted.
		return position;
	
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistEntry.PlaylistEntryType type;
		ViewHolder holder;
		PlaylistEntry playlistEntry;
		String string;
		
		
		if (convertView == null) {
			
			convertView = m_inflater.inflate(R.layout.row_playlist, null);

			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.RowTextView);
			holder.textView2 = (TextView) convertView.findViewById(R.id.RowTextView2);
			holder.imageView = (ImageView) convertView.findViewById(R.id.RowImageView);
			holder.playImageView = (ImageView) convertView.findViewById(R.id.RowImagePlay);
			// A focusable child would take focus away from the row, so the play button is made
			// non-focusable and the row itself stays clickable.
			holder.playImageView.setFocusable(false);
			holder.playImageView.setFocusableInTouchMode(false);
			
			convertView.setTag(holder);
	
		} else {
			
			holder = (ViewHolder) convertView.getTag();
	
		}
		
		// The listener is set or cleared on every bind, because a recycled view may carry the
		// listener that was set when it was bound before.
		if (m_onClickListener != null) {
			
			holder.playImageView.setClickable(true);
			holder.playImageView.setOnClickListener(m_onClickListener);
		}
		else {
			
			holder.playImageView.setClickable(false);
			holder.playImageView.setOnClickListener(null);
			
		}
		
		// Bind the data efficiently
		holder.playImageView.setBackgroundColor(m_application.getBackgroundColor());
		// Reset on each bind because Folder rows hide the play button.
		holder.playImageView.setVisibility(View.VISIBLE);
		
		playlistEntry = m_data.get(position);
		// The position is read back in the shared click listener to find the entry.
		holder.playImageView.setTag(position);

		type = playlistEntry.getType();

		switch (type) {
		
			case Playlist:
				
				holder.imageView.setImageResource(R.drawable.playlist);
				// Counts of 0 and 1 both use the singular word, so an empty playlist reads as "0"
				// followed by the singular track string.
				if (playlistEntry.getTrackCount() <= 1) {

					holder.textView2.setText(Integer.toString(playlistEntry.getTrackCount()) + " " + m_context.getString(R.string.track_l));

				} else {

					holder.textView2.setText(Integer.toString(playlistEntry.getTrackCount()) + " " + m_context.getString(R.string.tracks));

				}

				break;

			case Folder:

				holder.playImageView.setVisibility(View.INVISIBLE);
				holder.imageView.setImageResource(R.drawable.folder);

				// For folders the track count stands for the number of playlists inside. For
				// example, 3 gives the folder string, then " - 3 ", then the plural playlists
				// string.
				string = m_context.getString(R.string.folder) + " - ";

				if (playlistEntry.getTrackCount() <= 1) { 

					string += Integer.toString(playlistEntry.getTrackCount()) + " " + m_context.getString(R.string.playlist_l);

				} else {

					string += Integer.toString(playlistEntry.getTrackCount()) + " " + m_context.getString(R.string.playlists_l);

				}

				holder.textView2.setText(string);
				
				break;
				
			case Track:
				
				holder.imageView.setImageResource(R.drawable.ptrack);
				holder.textView2.setText(playlistEntry.getAlbum() + " - " + playlistEntry.getArtist());
				break;
		
		}

		holder.textView.setText(playlistEntry.getName());

		return convertView;
	
	}
	
	public void sort(Comparator<PlaylistEntry> comparator) {
		
		// No notifyDataSetChanged here, so the list shows the new order only after a later notify.
		Collections.sort(m_data, comparator);
	
	}


}
