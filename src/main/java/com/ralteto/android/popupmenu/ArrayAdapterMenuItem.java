/*
 * Backs a list view with an ordered list of popup menu items. Every method that adds or removes an
 * item calls notifyDataSetChanged, so an attached list redraws. getView inflates one row layout
 * per item and keeps its text and image views in a ViewHolder stored as the row's tag, so recycled
 * rows skip the lookups. Only one row type exists.
 */
package com.ralteto.android.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapterMenuItem extends BaseAdapter
{
  private static final int TYPE_ITEM = 0;
  private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;

  private ArrayList<PopupMenuItem> m_data = new ArrayList<PopupMenuItem>();
  private LayoutInflater m_inflater;
  
  public ArrayAdapterMenuItem(Context p_context)
  {
	  m_inflater = (LayoutInflater)p_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  //clear all entries
  public void clear()
  {
	  m_data.clear();
	  //refresh
	  notifyDataSetChanged();
  }

  public void addItem(final PopupMenuItem p_item)
  {
    m_data.add(p_item);
    //refresh
    notifyDataSetChanged();
  }
  
  public void pushFront(final PopupMenuItem p_item)
  {
    m_data.add(0, p_item);
    //refresh
    notifyDataSetChanged();
  }
  
  public void removeItem(int p_pos)
  {
    // Throws IndexOutOfBoundsException when p_pos is outside 0..getCount()-1.
    m_data.remove(p_pos);
    //refresh
    notifyDataSetChanged();
  }
  
  public void removeItem(PopupMenuItem p_item)
  {
    // Removes only the first equal item and does nothing if the item is absent.
    m_data.remove(p_item);
    //refresh
    notifyDataSetChanged();
  }
  
  public int getPosition(PopupMenuItem p_item)
  {
	  // Returns -1 when the item is not in the list.
	  return m_data.indexOf(p_item);
  }
  
  public ArrayList<PopupMenuItem> getItems()
  {
	  // Returns the live list; changes made through it do not trigger a refresh.
	  return m_data; 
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
  public PopupMenuItem getItem(int position)
  {
    return m_data.get(position);
  }

  @Override
  public long getItemId(int position)
  {
	  // Uses the item's own id rather than its position, so ids stay stable when items are
	  // reordered.
	  return m_data.get(position).getItemId();
  }

  public static class ViewHolder
  {
    public TextView textView;
    public ImageView imageView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder = null;
    if (convertView == null)
    {
      holder = new ViewHolder();
      convertView = m_inflater.inflate(R.layout.popup_menu_item, null);
      //set background to be transparent
      convertView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      holder.textView = (TextView)convertView.findViewById(R.id.itemText);
      holder.imageView = (ImageView)convertView.findViewById(R.id.itemImage);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
    }
    // Text, colour and image are set on every call because a recycled row still shows the previous
    // item's content.
    PopupMenuItem popupMenuItem = m_data.get(position);
    
    holder.textView.setTextColor(Color.BLACK);
    holder.textView.setText(popupMenuItem.getText());
    holder.textView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // A resource id of 0 means no resource, so the item's drawable is shown instead.
    if (popupMenuItem.getImageResourceId() != 0)
    {
        holder.imageView.setImageResource(popupMenuItem.getImageResourceId());
    }
    else
    {
        holder.imageView.setImageDrawable(popupMenuItem.getDrawable());
    }
    
    //set background to be transparent
    holder.imageView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    return convertView;
  }
  
  public void sort(Comparator<PopupMenuItem> comp)
  {
	  // Does not refresh the view; callers must call notifyDataSetChanged afterwards.
	  Collections.sort(m_data, comp);
  }
}
