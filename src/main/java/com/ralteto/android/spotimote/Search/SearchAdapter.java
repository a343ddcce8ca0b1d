/*
 * The shared contract through which callers fill, empty, query and wire click handling for any
 * typed search result list.
 */
package com.ralteto.android.spotimote.Search;

import android.view.View;

public interface SearchAdapter
{
	 void setOnClickListener(View.OnClickListener onClickListener);

	 void clear();
	 
	 void addItem(final Object object);
	 
	 void removeItem(final int position);
	 
	 void removeItem(final Object object);
	 
	 int getPosition(final Object object);
	 
	 int getCount();

	 Object getItem(int position);
}
