/*
 * Holds album search results and turns each Album into a row showing the album name, the artist
 * name, a fixed album icon and a play button. Callers fill the list through the SearchAdapter
 * methods, and each mutator notifies the bound view. getView then rebinds rows, reusing recycled
 * ones through a ViewHolder kept in the row's tag. A single listener, when one is set, is shared
 * by every row's play button.
 */
package com.ralteto.android.spotimote.Search;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Album;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapterAlbum extends BaseAdapter implements SearchAdapter
{
	/**
	 * Rows in display order. An index into this list is both the adapter position and the item id.
	 */
	private ArrayList<Album> 	   m_data = new ArrayList<Album>();
	private LayoutInflater         m_inflater;
	private Spotimote              m_application;
	private View.OnClickListener   m_onClickListener;
	
	public ArrayAdapterAlbum(Context context, Spotimote application)
	{
		m_application = application;
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		m_onClickListener = onClickListener;
	}
	
	@Override
	public void clear() { m_data.clear(); notifyDataSetChanged(); }

	/**
	 * The cast to Album throws ClassCastException for any other type before the list is changed.
	 */
	public void addItem(final Object object) { m_data.add((Album)object); notifyDataSetChanged(); }
	
	/**
	 * Removes by index. The Object overload instead removes the first element equal to its
	 * argument and leaves the list unchanged if none matches.
	 */
	public void removeItem(final int position) { m_data.remove(position); notifyDataSetChanged(); }
	
	public void removeItem(final Object object) { m_data.remove(object); notifyDataSetChanged(); }
	
	/**
	 * Returns -1 when the object is not in the list.
	 */
	public int getPosition(final Object object) { return m_data.indexOf(object); }
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

	@Override
	public int getItemViewType(int position) { return TYPE_ITEM; }
	
	@Override
	public int getViewTypeCount() { return TYPE_MAX_COUNT; }
	
	@Override
	public int getCount() { return m_data.size(); }

	@Override
	public Album getItem(int position) { return m_data.get(position); }

	/**
	 * Ids are positions, so an item's id changes when an earlier item is removed or the list is
	 * sorted.
	 */
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		// Only one view type exists, so any recycled view already carries a ViewHolder tag from
		// this branch.
		if (convertView == null)
		{
			convertView = m_inflater.inflate(R.layout.row_album, null);
		
			holder = new ViewHolder();
			holder.textView = (TextView)convertView.findViewById(R.id.RowTextView);
			holder.textView2 = (TextView)convertView.findViewById(R.id.RowTextView2);
			holder.imageView = (ImageView)convertView.findViewById(R.id.RowImageView);
			holder.playImageView = (ImageView)convertView.findViewById(R.id.RowImagePlay);
			// A focusable child inside a list row stops the row itself from receiving item clicks,
			// so the play button is kept non-focusable.
			holder.playImageView.setFocusable(false);
			holder.playImageView.setFocusableInTouchMode(false);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The listener is set on every bind because a recycled row keeps whatever listener it had
		// before.
		if (m_onClickListener != null)
		{
				holder.playImageView.setClickable(true);
				holder.playImageView.setOnClickListener(m_onClickListener);
		}
		else
		{
			holder.playImageView.setClickable(false);
			holder.playImageView.setOnClickListener(null );
		}
		
		holder.playImageView.setBackgroundColor(m_application.getBackgroundColor());
		// The position tag gives the shared listener a way to find the row from the clicked view.
		// It is refreshed on every bind because recycled rows change position.
		holder.playImageView.setTag(position);
		holder.imageView.setImageResource(R.drawable.palbum);
		
		holder.textView.setTextColor(Color.WHITE);
		holder.textView.setText(m_data.get(position).m_album);
		holder.textView2.setTextColor(Color.WHITE);
		holder.textView2.setText(m_data.get(position).m_artist);
		
		return convertView;		
	}
	
	/**
	 * Sorts in place. Collections.sort is stable, so albums the comparator ranks equal keep their
	 * current order.
	 */
	public void sort(Comparator<Album> comp)
	{
		Collections.sort(m_data, comp);
	}

	public static class ViewHolder
	{
		public TextView textView;
		public TextView textView2;
		public ImageView imageView;
		public ImageView playImageView;
	}
}
