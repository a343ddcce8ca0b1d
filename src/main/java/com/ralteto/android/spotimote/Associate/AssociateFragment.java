/*
 * Lists the stored associates and runs the actions picked for one of them from a popup menu:
 * connect, set as default, edit and delete. The list is rebuilt from the database by refreshItems,
 * which also marks the manager's default associate. The manager holds a reference to this fragment
 * so it can ask for a rebuild through notifyResetItems. An edit takes two steps: the menu records
 * the associate's id and list position and asks the host to open the properties screen, and
 * associateEdited later consumes that record. Deletions and default changes go first to the
 * database or preferences, then to the manager, then to the network layer.
 */
package com.ralteto.android.spotimote.Associate;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;

public class AssociateFragment extends Fragment {
	private OnAssociateEditListener m_listener;
	private View m_view;
	private ArrayAdapterAssociate m_associatesAdapter;
	private Associate m_associate;
	private PopupMenu m_associateMenu;
	private ActivityActionBar m_activity;
	private Spotimote m_application;
	/**
	 * -1 in either of these two fields means no edit is pending; both are set together when Edit
	 * is chosen.
	 */
	private long m_associatePropertiesId = -1;
	private int m_associatePropertiesPos = -1;

	public interface OnAssociateEditListener {
		public void onAssociateEdit(Associate associate);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnAssociateEditListener and extend ActivityActionBar, or these
		// casts throw ClassCastException on attach.
		m_listener = (OnAssociateEditListener) activity;
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.associate_fragment, container, false);
		ListView associateList = (ListView) m_view.findViewById(R.id.ListViewAssociateSelect);

		m_associatesAdapter = new ArrayAdapterAssociate(m_application);
		// Registers before the first refresh so rebuilds driven by the manager reach this
		// fragment; onDestroy clears the reference.
		m_application.getAssociatesMgr().setAssociateFragment(this);
		refreshItems();
		associateList.setAdapter(m_associatesAdapter);

		associateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				m_associate = m_associatesAdapter.getItem(position);
				if (m_associateMenu == null)
					preparePopupMenu();

				m_associateMenu.show(v, m_activity.getContentView());
			}
		});

		// No associate is selected until a row is tapped, and menu clicks with no selection are
		// ignored.
		m_associate = null;
		if (m_associatesAdapter.getCount() == 0) {
			showInfoDialog();
		}

		return m_view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_application.getAssociatesMgr().setAssociateFragment(null);
	}

	public void associateEdited(boolean success) {
		// Returns at once when no edit was recorded.
		if (m_associatePropertiesPos == -1 || m_associatePropertiesId == -1)
			return;

		m_application.getAssociatesMgr().lockAssociatesArray();
		Associate currentAssociate = m_application.getAssociatesMgr().getAssociatesDbAdapter()
				.getAssociate(m_associatePropertiesId);
		m_application.getAssociatesMgr().unlockAssociatesArray();

		// If the associate is no longer in the database, the pending id and position are left as
		// they were.
		if (currentAssociate == null)
			return;

		int associatePos = m_associatePropertiesPos;
		m_associatePropertiesPos = -1;
		m_associatePropertiesId = -1;

		if (success) {
			// The old row is swapped for the fresh copy, then refreshItems rebuilds the whole list
			// from the database and re-sorts it.
			m_associatesAdapter.removeItem(associatePos);
			m_associatesAdapter.addItem(currentAssociate);
			refreshItems();
			// An edited associate stays marked default only if it is the manager's default and
			// still auto-connects. The default id itself is written back and saved unchanged
			// before the network associates are reset.
			if (currentAssociate.getId() == m_application.getAssociatesMgr().getDefaultAssociate()
					&& currentAssociate.getAutoConnect())
				currentAssociate.setDefaultAssociate(true);
			else
				currentAssociate.setDefaultAssociate(false);
			m_application.getAssociatesMgr().setDefaultAssociate(m_application.getAssociatesMgr().getDefaultAssociate());
			m_application.getAssociatesMgr().saveDefaultAssociate();
			m_application.getAssociatesMgr().resetNetworkAssociates();
		}
	}

	private void preparePopupMenu() {
		m_associateMenu = new PopupMenu(m_activity);

		m_associateMenu.addMenuItem(getResources().getInteger(R.integer.action_connect),
				getString(R.string.connect), R.drawable.action_connected);
		m_associateMenu.addMenuItem(getResources().getInteger(R.integer.action_default),
				getString(R.string.set_default), R.drawable.action_default);
		m_associateMenu.addMenuItem(getResources().getInteger(R.integer.action_edit), getString(R.string.edit),
				R.drawable.action_edit);
		m_associateMenu.addMenuItem(getResources().getInteger(R.integer.action_delete), getString(R.string.delete),
				R.drawable.action_delete);

		m_associateMenu.setOnItemClickListener(mActionListener);
	}

	private AdapterView.OnItemClickListener mActionListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean removeDefault;

			if (m_associate == null)
				return;

			if (id == getResources().getInteger(R.integer.action_connect))
				m_application.getNetworkLayer().connectToAssociate(m_associate);
			else if (id == getResources().getInteger(R.integer.action_default)) {
				// Only auto-connect associates can be default; otherwise a toast explains and
				// nothing changes. The new default id is applied to the manager, the list and the
				// network layer, then persisted when the preferences editor is available.
				if (m_associate.getAutoConnect() == false)
					m_activity.showToast(R.string.cant_set_default_associate);
				else {
					m_application.getAssociatesMgr().setDefaultAssociate(m_associate.getId());
					refreshItems();
					m_application.getAssociatesMgr().resetNetworkAssociates();
					SharedPreferences.Editor ed = m_application.getPreferencesHandler().getPreferencesEditor();

					if (ed != null) {
						ed.putLong(getString(R.string.preferences_default_associate), m_application
								.getAssociatesMgr().getDefaultAssociate());
						ed.commit();
					}
				}
			} else if (id == getResources().getInteger(R.integer.action_edit)) {
				// The position is taken now because associateEdited swaps the row at this index
				// after the properties screen returns.
				m_associatePropertiesId = m_associate.getId();
				m_associatePropertiesPos = m_associatesAdapter.getPosition(m_associate);
				m_listener.onAssociateEdit(m_associate);
			} else if (id == getResources().getInteger(R.integer.action_delete)) {
				// The default flag is read before removal so that, once the associate is gone, the
				// manager can still be told to reset its default.
				removeDefault = false;

				if (m_associate.getDefaultAssociate())
					removeDefault = true;

				// Nothing changes in the list or the manager unless the database removal succeeds.
				if (removeAssociate(m_associate)) {
					m_associatesAdapter.removeItem(m_associate);
					boolean isEmpty = false;

					m_application.getAssociatesMgr().lockAssociatesArray();

					m_application.getAssociatesMgr().removeAssociate(m_associate);
					if (removeDefault || m_associatesAdapter.isEmpty())
						m_application.getAssociatesMgr().resetDefaultAssociate();
					// The disconnect after unlocking runs only when the last associate was
					// deleted.
					if (m_associatesAdapter.isEmpty())
						isEmpty = true;

					m_application.getAssociatesMgr().unlockAssociatesArray();
					if (isEmpty)
						m_application.getNetworkLayer().disconnect(true);
					m_application.getAssociatesMgr().resetNetworkAssociates();
				}
			}
		}
	};

	private boolean removeAssociate(Associate associate) {
		return (m_application.getAssociatesMgr().getAssociatesDbAdapter().removeAssociate(associate));
	}

	private void showInfoDialog() {
		showTextViewDialog(getString(R.string.association_process), getString(R.string.how_to_associate),
				getString(R.string.close_to_associate));
	}

	private void showTextViewDialog(String title, String text, String centerText) {
		final Dialog dialog = new Dialog(m_activity);

		dialog.setContentView(R.layout.textview_dialog);
		dialog.setTitle(title);
		dialog.setCancelable(true);

		TextView textView = (TextView) dialog.findViewById(R.id.TextViewDialog);
		// Both texts are parsed as HTML, so the string resources may use HTML tags.
		textView.setText(Html.fromHtml(text));
		TextView textViewCenter = (TextView) dialog.findViewById(R.id.TextViewDialogCenter);
		textViewCenter.setText(Html.fromHtml(centerText));
		Button cancelButton = (Button) dialog.findViewById(R.id.ButtonTextViewDialogOk);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void notifyResetItems() {
		// Runs the rebuild on the UI thread, so this method may be called from other threads.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				refreshItems();
			}
		});
	}

	private void refreshItems() {
		ArrayList<Associate> array = m_application.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates();

		m_associatesAdapter.clear();
		for (Associate associate : array) {
			// Only the associate whose id matches the manager's default id is marked here; the
			// others keep the flag they were loaded with.
			if (m_application.getAssociatesMgr().getDefaultAssociate() == associate.getId())
				associate.setDefaultAssociate(true);
			m_associatesAdapter.addItem(associate);
		}
		// Sorting is handed to the manager, which receives the adapter itself.
		m_application.getAssociatesMgr().sortAssociates(m_associatesAdapter);
	}
}
