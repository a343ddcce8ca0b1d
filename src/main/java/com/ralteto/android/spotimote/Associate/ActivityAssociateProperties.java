/*
 * Shows the edit screen for one associate from the associate_properties layout and logs the page
 * with the usage tracker. Its two result constants are what ActivityAssociate compares against
 * after an edit.
 */
package com.ralteto.android.spotimote.Associate;

import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgrNoSave;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

public class ActivityAssociateProperties extends ActivityAsynchronousCallbackMgrNoSave {
	public static final int ASSOCIATE_PROPERTIES_RESULT_OK = 1;
	public static final int ASSOCIATE_PROPERTIES_RESULT_CANCEL = 0;
	private Spotimote m_application;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.associate_properties);

		setTitle(R.string.edit_server_info);

		m_application = (Spotimote) getApplication();

		m_application.getUsageTracker().addPage("/AssociateProperties");

	}
}
