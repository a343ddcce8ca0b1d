/*
 * Shows one internal track list (starred, personal, library, inbox, downloads or an arbitrary
 * uri), chosen by a string extra on the launching intent. When that extra is missing, the last
 * type, uri and title stored in InternalContainerMgr are restored and written back into the
 * intent, and starred is the final fallback. Each recognized type records a usage page, sets the
 * title and saves itself as the last type. Then the layout and the refresh and sort action bar
 * items are set up, and clicks on those items are forwarded to the container fragment.
 */
package com.ralteto.android.spotimote.InternalContainer;

import android.os.Bundle;
import android.view.WindowManager;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class ActivityInternalContainer extends ActivityAsynchronousCallbackMgr {
	private Spotimote m_application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String internalContainerType;
		
		m_application = (Spotimote) getApplication();
		internalContainerType = getIntent().getStringExtra(getString(R.string.extra_internal_container_type));
		// Restored values are put back into the intent, so any code that reads the intent
		// afterwards sees the same choice.
		if (internalContainerType == null) {
			internalContainerType = m_application.getInternalContainerMgr().getLastInternalContainerType();
			getIntent().putExtra(getString(R.string.extra_internal_container_type), internalContainerType);
			// The uri and title are restored only for the uri type, because
			// setLastInternalContainerType(type) clears them for the fixed types.
			if (internalContainerType != null && internalContainerType.equals(getString(R.string.extra_internal_container_uri))) {
				getIntent().putExtra(getString(R.string.extra_internal_container_target_uri),
						m_application.getInternalContainerMgr().getLastInternalContainerUri());
				getIntent().putExtra(getString(R.string.extra_internal_container_title),
						m_application.getInternalContainerMgr().getLastInternalContainerTitle());
			}
		}
		// This is reached when nothing has been opened yet (the last type is null), so a first
		// launch shows starred.
		if (internalContainerType == null) {
			internalContainerType = getString(R.string.extra_internal_container_starred);
			getIntent().putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_starred));
		}
		// A type that matches no branch still gets the layout and the action bar, but its title is
		// not changed, no page is recorded and it is not saved as the last type.
		if (internalContainerType.equals(getString(R.string.extra_internal_container_starred))) {
			m_application.getUsageTracker().addPage("/Starred");
			setTitle(getString(R.string.starred));
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType);
		} else if (internalContainerType.equals(getString(R.string.extra_internal_container_personal))) {
			m_application.getUsageTracker().addPage("/Personal");
			setTitle(getString(R.string.personal));
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType);
		} else if (internalContainerType.equals(getString(R.string.extra_internal_container_library))) {
			setTitle(getString(R.string.library));
			m_application.getUsageTracker().addPage("/Library");
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType);
		} else if (internalContainerType.equals(getString(R.string.extra_internal_container_inbox))) {
			m_application.getUsageTracker().addPage("/Inbox");
			setTitle(getString(R.string.inbox));
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType);
		} else if (internalContainerType.equals(getString(R.string.extra_internal_container_downloads))) {
			m_application.getUsageTracker().addPage("/Downloads");
			setTitle(getString(R.string.downloads));
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType);
		} else if (internalContainerType.equals(getString(R.string.extra_internal_container_uri))) {
			String containerTitle = getIntent().getStringExtra(getString(R.string.extra_internal_container_title));
			String containerUri = getIntent().getStringExtra(getString(R.string.extra_internal_container_target_uri));
			m_application.getUsageTracker().addPage("/Uri");
			// A uri opened without a title extra shows the app name as its title.
			if (containerTitle != null) {
				setTitle(containerTitle);
			} else {
				setTitle(getString(R.string.app_name));
			}
			// The uri and title are saved with the type, so the missing-extra path above can
			// reopen the same uri.
			m_application.getInternalContainerMgr().setLastInternalContainerType(internalContainerType, containerUri, containerTitle);
		}
		setActionBarContentView(R.layout.internal_container);

		getGDActionBar().setType(ActionBar.Type.Normal);
		// The item ids are integer resource ids, and onHandleActionBarItemClick matches on them.
		getGDActionBar().addItem(ActionBarItem.Type.Refresh, R.integer.action_bar_refresh);
		getGDActionBar().addItem(ActionBarItem.Type.SortBySize, R.integer.action_bar_sort);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean result = false;
		// The fragment is looked up under the starredFragment id for every container type.
		InternalContainerFragment starredFragment = (InternalContainerFragment)getSupportFragmentManager().findFragmentById(R.id.starredFragment);

		// If the fragment isn't found, the click is not passed to the superclass and false is
		// returned.
		if (starredFragment != null) {
	        switch (item.getItemId()) {
	        	case R.integer.action_bar_sort:
	        		starredFragment.showSortBar(item.getItemView());
	        		break;
	        	case R.integer.action_bar_refresh:
	        		starredFragment.refreshInternalContainer();
	        		break;
	        	default:
	        		result = super.onHandleActionBarItemClick(item, position);
	        		break;
	        }
		}
		return result;
	}
}
