/*
 * Shows an editable form for one associate and saves it. onCreateView reads an associate id from
 * the launching activity's intent. It either loads that associate from the database or builds a
 * new one with a random unique id and port 5116, then fills the widgets from it. The OK handler
 * copies the widgets back and requires a name and an address. It then either updates the existing
 * row after a uniqueness check or passes the new associate to the associates manager to insert.
 * onAttach must run first, because it stores the activity and application that every later step
 * uses.
 */
package com.ralteto.android.spotimote.Associate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Fragment used to show the AssociateProperties activity.
 */
public class AssociatePropertiesFragment extends Fragment {

	/** **************************** PRIVATE FIELDS ***************************** */

	/** Parent activity. */
	private ActivityActionBar m_activity;

	/** Reference to the application instance. */
	private Spotimote m_application;

	/** Main view. */
	private View m_view;

	/** Edit text for associate's name. */
	private EditText m_editTextName;

	/** Edit text for associate's address. */
	private EditText m_editTextAddress;

	/** Edit text for associate's port. */
	private EditText m_editTextPort;

	/** Checkbox for auto connect. */
	private CheckBox m_checkBoxAutoConnect;

	/** Checkbox for track info. */
	private CheckBox m_checkBoxTrackInfo;

	/** Checkbox for connecting even when unavailable. */
	private CheckBox m_checkBoxForceConnect;

	/** Currently modified associate. */
	private Associate m_currentAssociate;

	/** Whether an associate is added or modified. */
	private boolean m_addAssociate;

	/** ****************************** PUBLIC METHODS *************************** */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException if the hosting activity is not an ActivityActionBar.
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.associate_properties_fragment, container, false);

		// Reset current associate.
		long assocId = m_activity.getIntent().getLongExtra(getString(R.string.associate_id), -1);
		// -1 is the getLongExtra default, so a missing extra means a new associate is being added.
		if (assocId != -1) {
			m_addAssociate = false;

			DbAdapterAssociates db = m_application.getAssociatesMgr().getAssociatesDbAdapter();
			m_currentAssociate = db.getAssociate(assocId);

			// The id is no longer in the database, so the activity finishes and the view is
			// returned without its widgets filled or its buttons wired.
			if (m_currentAssociate == null) {
				m_activity.finish();
				return m_view;
			}
		} else {
			m_addAssociate = true;
			m_currentAssociate = new Associate();
			m_currentAssociate.setAssociateUniqueId(UUID.randomUUID().toString());
			// The same value is used as the fallback when the port text fails to parse on OK.
			m_currentAssociate.setPort(5116);
		}

		// Find widgets.
		m_editTextName = (EditText) m_view.findViewById(R.id.EditTextAssociatePropertiesName);
		m_editTextAddress = (EditText) m_view.findViewById(R.id.EditTextAssociatePropertiesAddress);
		m_editTextPort = (EditText) m_view.findViewById(R.id.EditTextAssociatePropertiesPort);
		m_checkBoxAutoConnect = (CheckBox) m_view.findViewById(R.id.CheckBoxAssociatePropertiesAutoConnect);
		m_checkBoxTrackInfo = (CheckBox) m_view.findViewById(R.id.CheckBoxAssociatePropertiesTrackInfo);
		m_checkBoxForceConnect = (CheckBox) m_view.findViewById(R.id.CheckBoxAssociatePropertiesForceConnect);

		// Set initial values.
		m_editTextName.setText(m_currentAssociate.getName());
		m_editTextAddress.setText(m_currentAssociate.getAddress());
		m_editTextPort.setText(Integer.toString(m_currentAssociate.getPort()));
		m_checkBoxAutoConnect.setChecked(m_currentAssociate.getAutoConnect());
		m_checkBoxTrackInfo.setChecked(m_currentAssociate.getTrackInfo());
		m_checkBoxForceConnect.setChecked(m_currentAssociate.getConnectWhenUnavailable());

		// Hide the keyboard when the fragment starts
		m_activity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// OK Button.
		Button buttonOk = (Button) m_view.findViewById(R.id.ButtonAssociatePropertiesOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are copied before validation, so a rejected click still changes the
				// in-memory associate; only a save that gets through the checks writes it.
				m_currentAssociate.setName(m_editTextName.getText().toString());
				m_currentAssociate.setAddress(m_editTextAddress.getText().toString());
				m_currentAssociate.setAutoConnect(m_checkBoxAutoConnect.isChecked());
				m_currentAssociate.setTrackInfo(m_checkBoxTrackInfo.isChecked());
				m_currentAssociate.setConnectWhenUnavailable(m_checkBoxForceConnect.isChecked());

				// The name is checked before the address, so if both are empty only the
				// name-required toast appears.
				if (m_currentAssociate.getName() != null && m_currentAssociate.getName().length() != 0) {
					if (m_currentAssociate.getAddress() != null && m_currentAssociate.getAddress().length() != 0) {
						try {
							// Text such as "", "abc" or "99999999999" throws NumberFormatException
							// and falls back to 5116; in-range numbers like 0 or 70000 are stored
							// as typed.
							m_currentAssociate.setPort(Integer.parseInt(m_editTextPort.getText().toString()));
						} catch (Exception e) {
							m_currentAssociate.setPort(5116);
						}

						if (m_addAssociate == false) {
							// Check that name and id are unique.
							ArrayList<Associate> associates = m_application.getAssociatesMgr().getAssociatesDbAdapter()
									.getAllAssociates();
							for (int i = 0; i < associates.size(); i++) {
								// The associate's own row is skipped by id, so its unchanged name
								// is not reported as a duplicate. The unique id is tested before
								// the name, so the first conflicting row decides which toast is
								// shown.
								if (associates.get(i).getId() != m_currentAssociate.getId()) {
									if (associates.get(i).getAssociateUniqueId()
											.equals(m_currentAssociate.getAssociateUniqueId())) {
										m_activity.showToast(R.string.associate_id_already_exists);
										return;
									}
									if (associates.get(i).getName().equals(m_currentAssociate.getName())) {
										m_activity.showToast(R.string.associate_name_already_exists);
										return;
									}
								}
							}

							// If the update fails, an error toast is shown and the form stays open
							// for another try.
							if (!m_application.getAssociatesMgr().getAssociatesDbAdapter()
									.updateAssociate(m_currentAssociate)) {
								m_activity.showToast(R.string.error);
								return;
							} else {
								// The network layer is rebuilt from the in-memory list before that
								// list is reloaded from the database.
								m_application.getAssociatesMgr().resetNetworkAssociates();
								m_application.getAssociatesMgr().resetAssociates();
								// RESULT_OK tells the caller a change was saved; Cancel returns RESULT_CANCEL.
								m_activity.setResult(ActivityAssociateProperties.ASSOCIATE_PROPERTIES_RESULT_OK);
								m_activity.finish();
							}
						} else {
							// addAssociateInDb sets autoConnect and trackInfo to true, overriding
							// the checkboxes. It shows its own toast on a duplicate or a failed
							// insert, so returning here only keeps the form open.
							if (!m_application.getAssociatesMgr().addAssociateInDb(m_currentAssociate, m_activity)) {
								return;
							}
							m_activity.setResult(ActivityAssociateProperties.ASSOCIATE_PROPERTIES_RESULT_OK);
							m_activity.finish();
						}
					} else {
						m_activity.showToast(R.string.server_address_required);
					}
				} else {
					m_activity.showToast(R.string.server_name_required);
				}
			}
		});

		// Cancel Button.
		Button buttonCancel = (Button) m_view.findViewById(R.id.ButtonAssociatePropertiesCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel saves nothing; any field values already copied by a rejected OK click are
				// dropped with the fragment.
				m_activity.setResult(ActivityAssociateProperties.ASSOCIATE_PROPERTIES_RESULT_CANCEL);
				m_activity.finish();
			}
		});

		return m_view;
	}
}
