/*
 * Backs a list view with an in-memory list of track lookups, showing each as one row with the
 * track's name and a fixed track icon. The add and remove methods change the list and then notify
 * observers so the attached list redraws. getView reuses recycled rows through a holder kept in
 * each row's tag.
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

//
// An adapter that lists tracks
//
public class ArrayAdapterTrackLookup extends BaseAdapter {
    private LayoutInflater m_inflater;
    private ArrayList<UriLookupMgr.TrackLookup> m_data = new ArrayList<UriLookupMgr.TrackLookup>();
    private static final int TYPE_ITEM = 0;
    /**
     * Every row uses the single type value 0, so the type count is one more than that value.
     */
    private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

    public ArrayAdapterTrackLookup(Context context) {
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {
        m_data.clear();
        notifyDataSetChanged();
    }

    /**
     * The item must be a TrackLookup; any other type fails the cast with ClassCastException before
     * the list changes.
     */
    public void addItem(final Object item) {
        m_data.add((UriLookupMgr.TrackLookup)item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        m_data.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first element equal to item; if none matches, the list is unchanged but
     * observers are still notified.
     */
    public void removeItem(Object item) {
        m_data.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when no element equals the item.
     */
    public int getPosition(Object item) {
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
    public UriLookupMgr.TrackLookup getItem(int position) {
        return m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when an earlier item is removed
        // or the list is sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // two child views are found once and cached in the tag for later reuse.
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.row_info, null);

            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.RowTextView);
            holder.imageView = (ImageView)convertView.findViewById(R.id.RowImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textView.setText(m_data.get(position).m_name);
        holder.imageView.setImageResource(R.drawable.ptrack);

        return convertView;
    }

    public static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    /**
     * Sorts the backing list in place with the given comparator; unlike the add and remove
     * methods, it sends no change notification itself.
     */
    public void sort(Comparator<UriLookupMgr.TrackLookup> comparator) {
        Collections.sort(m_data, comparator);
    }
}
