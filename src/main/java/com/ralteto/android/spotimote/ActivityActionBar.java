/*
 * Base activity that gives each screen an action bar with a connection-state item, hardware-key
 * handling and a shared popup menu of server actions. It registers with the application's network
 * layer in onCreate and unregisters in onDestroy, so connectedCallback and disconnectedCallback
 * reach it for its whole lifetime; both hop onto the UI thread before touching views. onStart adds
 * the state item if it is absent, and every status change goes through updateConnectionStatus,
 * which picks one of three icons. The popup menu is built lazily the first time either the menu
 * key or a tap on the state item needs it, and its item ids route to dialogs, other activities or
 * the network layer.
 */
package com.ralteto.android.spotimote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.Associate.ArrayAdapterAssociate;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Search.ActivitySearch;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;

public class ActivityActionBar extends GDActivity implements NetworkLayer.NetworkLayerInterface {
	private Spotimote m_application;
	/**
	 * One toast is reused by all showToast overloads, so a new message replaces the text on screen
	 * instead of queuing another toast.
	 */
	private Toast mToast;
	/**
	 * Null until first needed; preparePopupMenu fills it once and the same instance is then shown
	 * and dismissed repeatedly.
	 */
	private PopupMenu	m_associatesMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		m_application = (Spotimote) getApplication();
		// Created with empty text; each showToast call sets the real text (and sometimes the
		// duration) before showing.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// Register ourself as a network layer callback.
		m_application.getNetworkLayer().addCallbacks(this);
		getGDActionBar().setHomeButtonDrawable(getResources().getDrawable(R.drawable.controls));
      getGDActionBar().setBackgroundResource(R.color.background);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addCallbacks in onCreate so this activity stops receiving connection
		// callbacks once destroyed.
		m_application.getNetworkLayer().removeCallbacks(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		final ActionBar bar = getGDActionBar();
		ActionBarItem item = bar.getItemFromId(R.integer.action_bar_connection_state_item);
		
		// The item survives stop/start, so it is added only when missing; otherwise every restart
		// would add another state icon.
		if (item == null) {
			bar.addItem(ActionBarItem.Type.Server, R.integer.action_bar_connection_state_item);
		}
		updateConnectionStatus();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateConnectionStatus();
		
		// Read again on every resume, so a background colour changed while this screen was hidden
		// takes effect when it returns.
		getGDActionBar().setBackgroundColor(m_application.getBackgroundColor());
	}
	
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Handled keys keep rc true and are consumed for both down and up events; only the default
		// branch forwards to the superclass, so the volume keys drive the remote volume instead of
		// the device volume.
		boolean rc = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Acting only on ACTION_UP fires once per press even though the ACTION_DOWN event is
			// also swallowed.
			if (action == KeyEvent.ACTION_UP) {
				m_application.getStateMgr().simpleActionVolumeUp();
			}
			break;
			
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) {
				m_application.getStateMgr().simpleActionVolumeDown();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if(action == KeyEvent.ACTION_UP) {
				if (m_associatesMenu == null) {
					preparePopupMenu();
				}
				
				// The menu key toggles the popup. It is anchored to the connection-state item's
				// view, so this relies on onStart having added that item.
				if (! m_associatesMenu.isShowing()) {
					m_associatesMenu.show(getGDActionBar().getItemFromId(R.integer.action_bar_connection_state_item).getItemView(), getContentView());
				} else {
					m_associatesMenu.dismiss();
				}
			}
         break;
		case KeyEvent.KEYCODE_SEARCH:
			if(action == KeyEvent.ACTION_UP) {
				Intent intent = new Intent();
				// Marks the search as a track search using an extra whose key and value both come
				// from string resources.
				intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_track));
				intent.setClass(this.getApplicationContext(), ActivitySearch.class);
				startActivity(intent);
			}
			break;
		default:
			rc = super.dispatchKeyEvent(event);
		}
		return rc;
	}
	
	/**
	 * Picks the state icon: connected gives the connected icon; not connected with at least one
	 * saved associate gives the disconnected icon; not connected with no associates gives the
	 * plain server icon. It does nothing while the item does not exist yet. It is called from
	 * onStart, onResume and the connection callbacks.
	 */
	public void updateConnectionStatus() {
		boolean connected = m_application.getNetworkLayer().isConnected();
		ActionBarItem item = getGDActionBar().getItemFromId(R.integer.action_bar_connection_state_item);
		
		if (item != null) {
			if (connected) {
				item.setDrawable(R.drawable.gd_action_bar_connected);
			} else {
				if (m_application.getAssociatesMgr().hasAssociates()) {
					item.setDrawable(R.drawable.gd_action_bar_disconnected); 
				} else {
					item.setDrawable(R.drawable.gd_action_bar_server);
				}
			}
		}
	}
	
	/**
	 * Each entry's id is an integer resource value, and mActionListener matches the click's id
	 * against those same resources, so entries are identified by id rather than by position.
	 */
	private void preparePopupMenu() {
		m_associatesMenu = new PopupMenu(this);		
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_servers), getString(R.string.servers), R.drawable.action_server);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.gd_info), R.drawable.action_info);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_connect), getString(R.string.connect), R.drawable.action_connected);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_disconnect), getString(R.string.disconnect), R.drawable.action_disconnected);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_settings), getString(R.string.gd_settings), R.drawable.settings);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_help), getString(R.string.help), R.drawable.help);
		m_associatesMenu.addMenuItem(getResources().getInteger(R.integer.action_rate), getString(R.string.rate), R.drawable.rate);
		m_associatesMenu.setOnItemClickListener(mActionListener);
	}
	
	/**
	 * An if-chain is used because getResources().getInteger() yields runtime values, which a
	 * switch cannot use as case labels.
	 */
	private AdapterView.OnItemClickListener mActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == getResources().getInteger(R.integer.action_servers)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ActivityAssociate.class);
				startActivity(intent);
			} else if (id == getResources().getInteger(R.integer.action_info)) {
				showServerDetails();
			} else if (id == getResources().getInteger(R.integer.action_connect)) {
				selectServer();
			} else if (id == getResources().getInteger(R.integer.action_disconnect)) {
				// Disconnecting while not connected only shows a toast and leaves the network
				// layer untouched.
				if (! m_application.getNetworkLayer().isConnected()) {
					showToast(R.string.not_connected);	
				} else {
					m_application.getNetworkLayer().disconnect(false);
				}
			} else if (id == getResources().getInteger(R.integer.action_settings)) {
				startActivity(new Intent(ActivityActionBar.this, Preferences.class));
			} else if (id == getResources().getInteger(R.integer.action_help)) {
				showHelp();
			} else if (id == getResources().getInteger(R.integer.action_rate)) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				goToMarket.setData(Uri.parse("market://details?id=com.ralteto.android.spotimote"));
				// startActivity throws ActivityNotFoundException when no installed app handles the
				// market scheme; catching it keeps the menu tap from crashing the activity.
				try {
					startActivity(goToMarket);  
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * The help dialog has three buttons. Wiki and forum open a browser, and email opens a chooser
	 * for a send intent with the support address filled in. Each handler dismisses the dialog
	 * before starting its intent.
	 */
	private void showHelp() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.help);
		String msg = getString(R.string.kind_of_help);
		alertDialog.setMessage(msg);
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setButton(getString(R.string.wiki), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wiki.example/"));
				startActivity(browserIntent);
			}
		});
		
		alertDialog.setButton2(getString(R.string.forum), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/forum"));
				startActivity(browserIntent);
			}
		});

		alertDialog.setButton3(getString(R.string.email), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				String aEmailList[] = { "support@vendor.example" };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				
				startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_with)));
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Lists every saved associate from the database in the order set by the associates manager.
	 * Tapping one starts a connection to it and closes the dialog; the cancel button or back
	 * closes it without connecting.
	 */
	private void selectServer() {
		final Dialog dialog = new Dialog(ActivityActionBar.this);
		dialog.setContentView(R.layout.select_server);
		dialog.setTitle(R.string.select_server);
		dialog.setCancelable(true);
		
		ListView serverList = (ListView) dialog.findViewById(R.id.listViewServers);
		final ArrayAdapterAssociate associatesAdapter = new ArrayAdapterAssociate(m_application);
		ArrayList<Associate> associates = m_application.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates();
		
		// Every associate is added before sorting, so sortAssociates orders the complete list in
		// one pass.
		for (final Associate associate : associates) {
			associatesAdapter.addItem(associate);
		}

		m_application.getAssociatesMgr().sortAssociates(associatesAdapter);
		
		serverList.setAdapter(associatesAdapter);
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the adapter, which is in sorted order, not the database list.
				Associate associate = associatesAdapter.getItem(position);
	
				m_application.getNetworkLayer().connectToAssociate(associate);
				dialog.dismiss();
			}
		}); 
		
		Button cancelButton = (Button)dialog.findViewById(R.id.buttonDismiss);
      cancelButton.setOnClickListener(new View.OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    		  dialog.dismiss();
	    	  }
      });
      
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      	@Override
      	public void onCancel(DialogInterface dialog) {
      		dialog.dismiss();
      	}
      });
		
		dialog.show();
	}
	
	/**
	 * Fills the server-info dialog from the network layer's current state. Each optional value
	 * that is null hides its whole table row, so only known fields appear.
	 */
	private void showServerDetails() {
		final Dialog dialog = new Dialog(ActivityActionBar.this);
		dialog.setContentView(R.layout.server_info);
		dialog.setTitle(R.string.server_info);
		dialog.setCancelable(true);
		TextView connectionState = (TextView) dialog.findViewById(R.id.TextViewConnectionState);
		TextView connectionAddress = (TextView) dialog.findViewById(R.id.TextViewConnectionAddress);
		TextView serverAddress = (TextView) dialog.findViewById(R.id.TextViewServerAddress);
		TextView serverId = (TextView) dialog.findViewById(R.id.TextViewServerId);
		TextView serverName = (TextView) dialog.findViewById(R.id.TextViewServerName);
		TextView connectionError = (TextView) dialog.findViewById(R.id.TextViewLastConnectionError);
		TableRow rowConnectedToAddress = (TableRow) dialog.findViewById(R.id.tableRowConnectedToAddress);
		TableRow rowServerAddress = (TableRow) dialog.findViewById(R.id.tableRowServerAddress);
		TableRow rowServerId = (TableRow) dialog.findViewById(R.id.tableRowServerId);
		TableRow rowServer = (TableRow) dialog.findViewById(R.id.tableRowServer);
		TableRow rowLastError = (TableRow) dialog.findViewById(R.id.tableRowLastError);
		String serverIdValue;
		String serverAddressValue;
		String serverPortValue;
		String connectionAddressValue;
		String serverNameValue;
		boolean connected = m_application.getNetworkLayer().isConnected();
		
		if (connected) {
			connectionState.setText(R.string.connected);
		} else {
			connectionState.setText(R.string.not_connected);
		}
		
		Exception exception = m_application.getNetworkLayer().getLastConnectionException();
		if (exception != null) {
			// Show the root cause
			Throwable cause = exception;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			
			connectionError.setText(cause.toString());
		} else {
			rowLastError.setVisibility(View.GONE);
		}
		
		serverAddressValue = m_application.getNetworkLayer().getCurrentPeerAddress();
		serverPortValue = m_application.getNetworkLayer().getCurrentPeerPort();
		
		// The port is shown only together with an address: address A and port P give "A:P",
		// address without port gives "A", and with no address the row is hidden even if a port is
		// known.
		if (serverAddressValue != null) {
			if (serverPortValue != null) {
				serverAddressValue += ":" + serverPortValue;
			}
			serverAddress.setText(serverAddressValue);
		} else {
			rowServerAddress.setVisibility(View.GONE);
		}
		
		serverIdValue = m_application.getNetworkLayer().getCurrentPeerId();
		if (serverIdValue != null) {
			serverId.setText(serverIdValue);
		} else {
			rowServerId.setVisibility(View.GONE);
		}
		
		connectionAddressValue = m_application.getNetworkLayer().getCurrentPeerConnectionAddress();
		if (connectionAddressValue != null) {
			connectionAddress.setText(connectionAddressValue);
		} else {
			rowConnectedToAddress.setVisibility(View.GONE);
		}
		
		serverNameValue = m_application.getNetworkLayer().getCurrentPeerName();
		if (serverNameValue != null) {
			serverName.setText(serverNameValue);
		} else {
			rowServer.setVisibility(View.GONE);
		}
		
		Button okButton = (Button)dialog.findViewById(R.id.buttonDismiss);
      okButton.setOnClickListener(new View.OnClickListener() {
	    	  @Override
	    	  public void onClick(View v) {
	    		  dialog.dismiss();
	    	  }
      });
		
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      	@Override
      	public void onCancel(DialogInterface dialog) {
      		dialog.dismiss();
      	}
      });

		dialog.show();
	}
	

	/**
	 * Changes only the text, so the toast keeps whatever duration the last showToast(int, boolean)
	 * call set.
	 */
	public void showToast(CharSequence s) {
		mToast.setText(s);
		mToast.show();
	}
	
	/**
	 * Always short duration; see the overload below.
	 */
	public void showToast(int id) {
		showToast(id, false);
	}
	
	/**
	 * The duration is set on every call because the toast is shared; otherwise one long request
	 * would make all later int-id toasts long too.
	 */
	public void showToast(int id, boolean longDuration) {
		if (longDuration) {
			mToast.setDuration(Toast.LENGTH_LONG);
		} else {
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.setText(id);
		mToast.show();
	}

	/**
	 * Launches only when not already launched and the network layer is connected; in any other
	 * case it returns silently without a toast.
	 */
	public void launchSpotify() {
		if (! m_application.getStateMgr().isSpotifyLaunched())
		{ 
			if (m_application.getNetworkLayer().isConnected()) {
				m_application.getStateMgr().launchSpotify();
				showToast(R.string.launching_spotify);
			}
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean rc = true;
		
		// Here the id is the compile-time resource constant used in addItem, so a switch works,
		// unlike the runtime values compared in mActionListener.
		switch (item.getItemId()) {
		case R.integer.action_bar_connection_state_item:
			if (m_associatesMenu == null) {
				preparePopupMenu();
			}
			// Unlike the menu key, a tap on the state item always shows the popup and never
			// toggles it closed.
			m_associatesMenu.show(item.getItemView(), getContentView());
			break;
			
		default:
			rc = super.onHandleActionBarItemClick(item, position);
			break;
		}
		
		return rc;
	}

	@Override
	public void connectedCallback(final Associate associate) {
		// Network callbacks may arrive off the main thread; runOnUiThread moves the icon and toast
		// updates onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateConnectionStatus();
				// A null associate, as passed by disconnectedCallback, or one without a name only
				// refreshes the icon and shows no toast.
				if (associate != null && associate.getName() != null) {
					showToast(m_application.getString(R.string.connected_to) + " " + associate.getName()); 
				}
			}
		});
	}


	@Override
	public void disconnectedCallback() {
		// Reuses the connected path with null, so a disconnect refreshes the icon without showing
		// a toast.
		connectedCallback(null);
	}
}
