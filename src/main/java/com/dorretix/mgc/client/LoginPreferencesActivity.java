/*
 * Screen of login preferences covering the grid name, a custom grid URI, the start location type
 * and a custom start location. Each preference has a change listener that updates its summary. The
 * grid and location listeners also enable or disable the dependent custom field. The two
 * custom-field listeners check the input against a pattern; on a mismatch they show an error
 * dialog and return false, which rejects the new value. onCreate attaches the listeners and then
 * calls each one directly with a null preference and the stored value, so summaries and enabled
 * states reflect the saved settings. The null preference skips validation.
 */
package com.dorretix.mgc.client;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dorretix.mgc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginPreferencesActivity extends PreferenceActivity {

	private Preference gridNamePref;
	private Preference gridCustomUriPref;
	private Preference startLocationTypePref;
	private Preference startLocationCustomPref;
	/**
	 * Loaded in onCreate before any listener is called. Its last entry is the one that enables the
	 * custom grid URI.
	 */
	private String [] gridNames;
	
	Preference.OnPreferenceChangeListener onGridNameChanged = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			gridNamePref.setSummary(newValue.toString());
			// For example, if gridNames holds three names, only choosing the third enables the
			// custom URI field.
			if (newValue.toString().equals(gridNames[gridNames.length-1]))
				gridCustomUriPref.setEnabled(true);
			else
				gridCustomUriPref.setEnabled(false);
			return true;
		}
	}; 	
	
	Preference.OnPreferenceChangeListener onGridCustomUriChanged = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// validate
			if (preference==null){
				//always valid
				gridCustomUriPref.setSummary(newValue.toString().trim());
				return true;
			}
			final String regex_customUri = "^ *https?://.+ *$";
			final Pattern pattern_customUri = Pattern.compile(regex_customUri);
			Matcher matcher = pattern_customUri.matcher(newValue.toString());
			if (!matcher.find()) {
			    LinkifiedAlertDialog.show(LoginPreferencesActivity.this,R.string.loginPreferences_gridCustomUriDialogTitle, R.string.loginPreferences_gridCustomUriErrorDialogMessage);
			    return false;
			}
			else{
				gridCustomUriPref.setSummary(newValue.toString().trim());
				return true;
			}				
		}
	}; 	
	

	Preference.OnPreferenceChangeListener onStartLocationTypeChanged = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,Object newValue) {
			// change the summary
			
			String titles [] = getResources().getStringArray(R.array.loginPreferences_startLocationTypeListEntries);
			String values [] = getResources().getStringArray(R.array.loginPreferences_startLocationTypeListEntryValues);
			for(int i=0;i<values.length;i++)
			{
				// The summary shows the display title at the same index as the matching value. If
				// no value matches, the summary is left unchanged.
				if (values[i].equals(newValue.toString()))
					{
						startLocationTypePref.setSummary(titles[i]);
						break;
					}
			}
			// Only the value "custom" enables the custom start location field.
			if (newValue.toString().equals("custom"))
				startLocationCustomPref.setEnabled(true);
			else
				startLocationCustomPref.setEnabled(false);
			return true;
		}
	}; 	
	Preference.OnPreferenceChangeListener onStartLocationCustomChanged = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// validate
			if (preference==null){
				//always valid
				startLocationCustomPref.setSummary(newValue.toString().trim());
				return true;
			}
			// Requires "uri:", a name that starts with a letter and ends with a letter or digit,
			// and then three '&'-separated numbers. For example, "uri:Region&128&128&30" matches,
			// while "uri:Region&128&128" is rejected.
			final String regex_startLocationCustom = "^ *uri:[a-zA-Z].*?[a-zA-Z0-9]&[0-9]+&[0-9]+&[0-9]+ *$";
			final Pattern pattern_startLocationCustom = Pattern.compile(regex_startLocationCustom);
			Matcher matcher = pattern_startLocationCustom.matcher(newValue.toString());
			if (!matcher.find()) {
			    LinkifiedAlertDialog.show(LoginPreferencesActivity.this,R.string.loginPreferences_startLocationCustomDialogTitle, R.string.loginPreferences_startLocationCustomErrorDialogMessage);
			    return false;
			}
			else{
				startLocationCustomPref.setSummary(newValue.toString().trim());
				return true;
			}				
		}
	}; 	
		

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gridNames = getResources().getStringArray(R.array.grid_names);
		// The preferences must be inflated before the findPreference calls below can find them.
		addPreferencesFromResource(R.xml.login_preferences);
		
		startLocationTypePref = findPreference("startLocationType");
		
		
		
		startLocationCustomPref = findPreference("startLocationCustom");

		// set event for check value before leaving the preferences
		startLocationCustomPref.setOnPreferenceChangeListener(onStartLocationCustomChanged);

		// set event for check value before leaving the preferences
		Preference pref = findPreference("startLocationType");
		pref.setOnPreferenceChangeListener(onStartLocationTypeChanged);
		// set initial state type
		String startLocation=pref.getSharedPreferences().getString("startLocationType", getResources().getStringArray(R.array.loginPreferences_startLocationTypeListEntryValues)[0]);
		onStartLocationTypeChanged.onPreferenceChange(null, startLocation);
		
		// set initial custom 
		String startLocationCustom=startLocationCustomPref.getSharedPreferences().getString("startLocationCustom","");
		onStartLocationCustomChanged.onPreferenceChange(null, startLocationCustom);
				
		
		gridNamePref = findPreference("gridName");
		gridCustomUriPref = findPreference("gridCustomUri");

		// set event for check value before leaving the preferences
		gridCustomUriPref.setOnPreferenceChangeListener(onGridCustomUriChanged);

		// set event for check value before leaving the preferences
		findPreference("gridName").setOnPreferenceChangeListener(onGridNameChanged);

		// set initial state
		String name=pref.getSharedPreferences().getString("gridName", gridNames[0]);
		onGridNameChanged.onPreferenceChange(null, name);
		
		// set initial customUri
		String customUri=gridCustomUriPref.getSharedPreferences().getString("gridCustomUri","");
		// Called last so that the custom URI summary is set after the field's enabled state.
		onGridCustomUriChanged.onPreferenceChange(null, customUri);
		
	}

	

}
