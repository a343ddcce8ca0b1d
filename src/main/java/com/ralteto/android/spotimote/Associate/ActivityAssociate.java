/*
 * Hosts the server list screen: its layout holds an AssociateFragment, and its action bar offers
 * Add and Refresh. Add opens ActivityAssociateProperties with id -1, while an edit request from
 * the fragment opens it with the chosen associate's id. Each launch uses its own request code so
 * onActivityResult can tell them apart. After an edit returns, the result is handed back to the
 * fragment, which reloads that associate. The activity is also registered as a preferences client
 * for its whole lifetime.
 */
package com.ralteto.android.spotimote.Associate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgrNoSave;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.PreferencesHandler;

import greendroid.widget.ActionBarItem;
import greendroid.widget.LoaderActionBarItem;

public class ActivityAssociate extends ActivityAsynchronousCallbackMgrNoSave implements
		PreferencesHandler.PreferenceClient, AssociateFragment.OnAssociateEditListener {
	private static final int ASSOCIATE_PROPERTIES_AFTER_EDIT = 1;
	private static final int ASSOCIATE_PROPERTIES_AFTER_ADD = 2;
	private LoaderActionBarItem m_refreshItem;
	private Spotimote m_application;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.associate);

		setTitle(R.string.servers);
		getGDActionBar().addItem(ActionBarItem.Type.Add, R.integer.action_bar_add);
		getGDActionBar().addItem(ActionBarItem.Type.Refresh, R.integer.action_bar_refresh);
		// Index 1 is the second item added above, the Refresh button, kept so its loader state can
		// be set on click.
		m_refreshItem = (LoaderActionBarItem) getGDActionBar().getItem(1);
		m_application = (Spotimote) getApplication();

		m_application.getUsageTracker().addPage("/Associate");

		// Paired with the removal in onDestroy so the handler holds no reference after the
		// activity is gone.
		m_application.getPreferencesHandler().addPreferencesClient(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_application.getPreferencesHandler().removePreferencesClient(this);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.integer.action_bar_add:
			addAssociate();
			break;

		case R.integer.action_bar_refresh:
			m_application.getNetworkLayer().refreshAssociates();
			m_refreshItem.setLoading(false);
			break;

		// Unhandled items fall through to the base action bar handling, while handled ones return
		// true.
		default:
			return super.onHandleActionBarItemClick(item, position);
		}
		return true;
	}

	@Override
	public void onPreference(SharedPreferences sharedPreferences, boolean firstCall) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean success = false;

		switch (requestCode) {
		// An add result needs no follow-up here.
		case ASSOCIATE_PROPERTIES_AFTER_ADD:
			break;

		case ASSOCIATE_PROPERTIES_AFTER_EDIT:
			AssociateFragment frag = (AssociateFragment) getSupportFragmentManager().findFragmentById(
					R.id.associateFragment);
			if (frag != null) {
				// Any result code other than ASSOCIATE_PROPERTIES_RESULT_OK counts as failure, so
				// the fragment puts nothing new into the list.
				if (resultCode == ActivityAssociateProperties.ASSOCIATE_PROPERTIES_RESULT_OK)
					success = true;
				frag.associateEdited(success);
			}
		}
	}

	@Override
	public void onAssociateEdit(Associate associate) {
		editAssociate(associate);

	}

	private void editAssociate(Associate associate) {
		Intent i = new Intent();

		i.setClass(getApplicationContext(), ActivityAssociateProperties.class);
		i.putExtra(getString(R.string.associate_id), associate.getId());

		startActivityForResult(i, ASSOCIATE_PROPERTIES_AFTER_EDIT);
	}

	private void addAssociate() {
		Intent i = new Intent();

		i.setClass(getApplicationContext(), ActivityAssociateProperties.class);
		i.putExtra(getString(R.string.associate_id), -1);

		startActivityForResult(i, ASSOCIATE_PROPERTIES_AFTER_ADD);
	}
}
