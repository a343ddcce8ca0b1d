/*
 * Shows the current queue: it sets up the queue layout and an action bar with refresh and queue
 * buttons, then takes the shared QueueMgr from the application and logs a "/Queue" page view.
 * Action bar clicks go to the QueueFragment looked up by id: refresh reloads the queue, and the
 * queue button opens the queue bar anchored to that button's view before passing the click to the
 * superclass.
 */
package com.ralteto.android.spotimote.Queue;

import android.os.Bundle;
import android.view.WindowManager;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**
 * The queue activity. This activity shows the current queue.
 */
public class ActivityQueue extends ActivityAsynchronousCallbackMgr {

	private Spotimote m_application;
	private QueueMgr m_queueMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.queue);
		setTitle(getString(R.string.queue));
		
		//Setup actionBar
		getGDActionBar().setType(ActionBar.Type.Normal);
		getGDActionBar().addItem(ActionBarItem.Type.Refresh,
				R.integer.action_bar_refresh);
		getGDActionBar().addItem(ActionBarItem.Type.Queue,
				R.integer.action_bar_queue);

		m_application = (Spotimote) getApplication();
		m_queueMgr = m_application.getQueueMgr();
		m_application.getUsageTracker().addPage("/Queue");
		// Keeps the soft keyboard hidden whenever this window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// Stays false for refresh clicks and when the fragment is missing.
		boolean ret = false;

		QueueFragment queueFragment = (QueueFragment) getSupportFragmentManager()
				.findFragmentById(R.id.queueFragment);

		// Without the fragment, no item is handled, not even by the superclass.
		if (queueFragment != null) {
			switch (item.getItemId()) {
			case R.integer.action_bar_refresh:
				queueFragment.refreshQueue();
				break;
			case R.integer.action_bar_queue:
				queueFragment.showQueueBar(item.getItemView());
				ret = super.onHandleActionBarItemClick(item, position);
				break;
			default:
				ret = super.onHandleActionBarItemClick(item, position);
				break;
			}
		}

		return ret;
	}
}
