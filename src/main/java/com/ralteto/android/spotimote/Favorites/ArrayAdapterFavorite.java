/*
 * List adapter that shows Favorite items as rows with a name, a type icon and a play button. Rows
 * are recycled through ViewHolder tags. Each play button's tag holds its row position, so the one
 * shared click listener can tell which favorite was pressed. The mutators call
 * notifyDataSetChanged so the list redraws, but sort does not.
 */
package com.ralteto.android.spotimote.Favorites;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Favorite;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapterFavorite
extends BaseAdapter
{
	private ArrayList<Favorite> m_data;
	private LayoutInflater m_inflater;
	private View.OnClickListener m_onClickListener;
	private Spotimote m_application;
	
	private static final int TYPE_ITEM = 0;
	/**
	 * There is one row layout, so every position reports TYPE_ITEM and the view type count is 1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

	public static class ViewHolder 
	{
		public TextView textView;
		public ImageView imageView;
		public ImageView playImageView;
	}
	
	public ArrayAdapterFavorite (Context context, Spotimote application)
	{
		m_data = new ArrayList<Favorite>();
		m_application = application;
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		m_onClickListener = onClickListener;
	}
	
	public void clear()
	{
		m_data.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * The list is not checked for duplicates, so the same Favorite can appear twice.
	 */
	public void addItem(Favorite item)
	{
		m_data.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * removeItem(int) removes by index, while removeItem(Favorite) removes the first element equal
	 * to the argument.
	 */
	public void removeItem(int pos)
	{
		m_data.remove(pos);
		notifyDataSetChanged();
	}
	
	public void removeItem(Favorite item)
	{
		m_data.remove(item);
		notifyDataSetChanged();
	}
	
	public int getPosition(Favorite item)
	{
		return m_data.indexOf(item);
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		return TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() 
	{
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() 
	{
		return m_data.size();
	}

	@Override
	public Favorite getItem(int position)
	{
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so it changes when items are added, removed or sorted.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		int type = getItemViewType(position);
		
		if (convertView == null)
		{
			switch(type)
			{
			case TYPE_ITEM:
				convertView = m_inflater.inflate(R.layout.row_favorite, null);
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.RowTextView);
				holder.imageView = (ImageView)convertView.findViewById(R.id.RowImageView);
				holder.playImageView = (ImageView)convertView.findViewById(R.id.RowImagePlay);
				// The play button is made unfocusable so the row itself can still receive list
				// item clicks.
				holder.playImageView.setFocusable(false);
				holder.playImageView.setFocusableInTouchMode(false);				
				break;
			default:
				holder = null;
				break;
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();			
		}

		Favorite favorite = m_data.get(position);
		
		if (m_onClickListener != null)
		{
			holder.playImageView.setClickable(true);			
			holder.playImageView.setOnClickListener(m_onClickListener);
		}
		else
		{
			holder.playImageView.setClickable(false);						
			holder.playImageView.setOnClickListener(null);			
		}
		holder.playImageView.setBackgroundColor(m_application.getBackgroundColor());			
		// The row position is stored in the tag so the shared listener can look it up with
		// getItem.
		holder.playImageView.setTag(position);
		holder.textView.setTextColor(Color.WHITE);				
		holder.textView.setText(favorite.getName());
		// The icon is chosen by URI prefix. For example, "spotify:album:..." shows palbum and
		// "spotify:user:..." shows playlist. Any unmatched URI falls back to the track icon.
		if (favorite.getURI().startsWith("spotify:track"))
		{
			holder.imageView.setImageResource(R.drawable.ptrack);
		}
		else if (favorite.getURI().startsWith("spotify:album"))
		{
			holder.imageView.setImageResource(R.drawable.palbum);			
		}
		else if (favorite.getURI().startsWith("spotify:user:"))
		{
			holder.imageView.setImageResource(R.drawable.playlist);
		}
		else if (favorite.getURI().startsWith("spotify:artist"))
		{
			holder.imageView.setImageResource(R.drawable.partist);					
		}
		else
		{
			holder.imageView.setImageResource(R.drawable.ptrack);			
		}
		
		return convertView;
	}

	public void sort(Comparator<Favorite> comparator)
	{
		// The items are reordered in place without notifyDataSetChanged, unlike clear, addItem and
		// removeItem.
		Collections.sort(m_data, comparator);
	}
}
