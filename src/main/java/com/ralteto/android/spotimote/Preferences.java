/*
 * Settings screen loaded from the preferences XML. The UI colour entry opens an AmbilWarna colour
 * picker, and a confirmed colour goes into the default shared preferences under that entry's key,
 * the key Spotimote.onPreference reads as the background colour. Cancelling changes nothing.
 */
package com.ralteto.android.spotimote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Preferences extends PreferenceActivity implements AmbilWarnaDialog.OnAmbilWarnaListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		Preference pref = getPreferenceScreen().findPreference(getString(R.string.preferences_ui_color));
		
		pref.setOnPreferenceClickListener(m_preferenceClickListener);		
	}
	
	Preference.OnPreferenceClickListener m_preferenceClickListener = new Preference.OnPreferenceClickListener() 
	{
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			// The picker always opens on the resource background colour, not on a colour saved
			// earlier.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(Preferences.this, getResources().getColor(R.color.background), Preferences.this);  
		    dialog.show();
		    
			// True marks the click as handled.
			return true;
		}
		
	};
	
	@Override
	public void onCancel(AmbilWarnaDialog dialog) 
	{		
	}

	@Override
	public void onOk(AmbilWarnaDialog dialog, int color) 
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(getString(R.string.preferences_ui_color), color);
		editor.commit();
	}
}
