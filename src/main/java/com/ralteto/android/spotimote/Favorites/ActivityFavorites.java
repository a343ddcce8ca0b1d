/*
 * Screen that hosts the favorites fragment under a GreenDroid action bar with Refresh and Add
 * buttons. onCreate inflates the layout, registers the page with the application's usage tracker
 * and keeps the soft keyboard hidden. Button clicks are passed to the fragment found by id, which
 * does the real work.
 */
package com.ralteto.android.spotimote.Favorites;

import android.os.Bundle;
import android.view.WindowManager;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class ActivityFavorites 
extends ActivityAsynchronousCallbackMgr
{
	private Spotimote m_application;
	private FavoritesMgr m_favoritesMgr;
	
//Override=========================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.favorites);
		setTitle(getString(R.string.favorites));
		getGDActionBar().setType(ActionBar.Type.Normal);
		// The R.integer resource ids serve as the item ids that onHandleActionBarItemClick
		// switches on.
		getGDActionBar().addItem(ActionBarItem.Type.Refresh, R.integer.action_bar_refresh);
		getGDActionBar().addItem(ActionBarItem.Type.Add, R.integer.action_bar_add);
		
		m_application = (Spotimote)getApplication();
		m_favoritesMgr = m_application.getFavoritesMgr();
		m_application.getUsageTracker().addPage("/Favorites");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public  boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		boolean ret = false;
		// When the fragment is not attached, no branch runs and the click is reported as
		// unhandled.
		FavoritesFragment fragment = (FavoritesFragment) getSupportFragmentManager().findFragmentById(R.id.favoritesFragment);

		// Refresh and Add leave ret false, so only the default branch, through the superclass, can
		// return true.
		if (fragment != null)
		{
			switch(item.getItemId())
			{
			case R.integer.action_bar_refresh:
				fragment.refresh();	
				break;
			case R.integer.action_bar_add:
				fragment.addFavorite();
				break;				
			default:
				ret = super.onHandleActionBarItemClick(item, position);
			}
		}
		
		return ret;		
	}
}
