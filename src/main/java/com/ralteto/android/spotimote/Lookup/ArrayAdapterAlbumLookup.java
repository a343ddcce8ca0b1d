/*
 * List adapter over an in-memory list of album lookups. Each row shows the album name with its
 * release year and a fixed album icon. add, remove and clear notify the attached list after
 * changing the data, while sort only reorders it. Item ids are the row positions.
 */
package com.ralteto.android.spotimote.Lookup;

import android.content.Context;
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

public class ArrayAdapterAlbumLookup extends BaseAdapter{
	
	private static final int TYPE_ITEM = 0;
    /**
     * There is a single view type, so any recycled row can be reused for any position.
     */
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
 
    private ArrayList<UriLookupMgr.AlbumLookup> m_data = new ArrayList<UriLookupMgr.AlbumLookup>();
    private LayoutInflater m_inflater;
 
    public ArrayAdapterAlbumLookup(Context context) {
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void clear() {
    	m_data.clear();
    	notifyDataSetChanged();
    }
 
    /**
     * The item is cast to AlbumLookup, so an object of another type throws ClassCastException.
     */
    public void addItem(final Object item) {
        m_data.add((UriLookupMgr.AlbumLookup) item);
        notifyDataSetChanged();
    }
    
    /**
     * Removes by index; the overload below removes the first element equal to the given object.
     */
    public void removeItem(final int pos) {
        m_data.remove(pos);
        notifyDataSetChanged();
    }
    
    public void removeItem(final Object item){
		m_data.remove(item);
		notifyDataSetChanged();
    }
    
    public int getPosition(Object item){
    	// Returns -1 when the item is not in the list.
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
    public UriLookupMgr.AlbumLookup getItem(int position) {
        return m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
 
        // A row is inflated only when no recycled view is given; the ViewHolder stored as its tag
        // avoids repeating the findViewById calls.
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.row_info, null);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.RowTextView);
            holder.imageView = (ImageView)convertView.findViewById(R.id.RowImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
                
        // Example: an album named "Blue" from 1999 is shown as "Blue (1999)".
        holder.textView.setText(m_data.get(position).m_name + " (" + Integer.toString(m_data.get(position).m_releaseYear) + ")");
        holder.imageView.setImageResource(R.drawable.palbum);
        
        return convertView;
    }
    
    public void sort(Comparator<UriLookupMgr.AlbumLookup> comp){
    	// No notifyDataSetChanged is called here, so a shown list is redrawn in the new order only
    	// after a later notification.
    	Collections.sort(m_data, comp);
    }
}
