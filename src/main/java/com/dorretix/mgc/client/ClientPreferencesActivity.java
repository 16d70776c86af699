/*
 * Shows the client settings screen from an XML resource, stored in a shared-preferences file
 * another process can read. Each onResume re-checks whether the app is exempt from battery
 * optimizations, then either greys out the doze entry or makes it open the system request. On
 * Android 8.0 and later it also swaps the legacy notification categories for a link to the system
 * notification settings.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.dorretix.mgc.R;

public class ClientPreferencesActivity extends PreferenceActivity {
	
	private static final String LTAG = "PreferencesActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The file name matches the one PreferenceManager.getDefaultSharedPreferences uses, and
		// multi-process mode lets code in another process see changed values.
		PreferenceManager preferenceManager = getPreferenceManager();
		preferenceManager.setSharedPreferencesMode(MODE_MULTI_PROCESS);
		preferenceManager.setSharedPreferencesName(getBaseContext().getPackageName() + "_preferences");

		addPreferencesFromResource(R.xml.client_preferences);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Checked in onResume rather than onCreate so the entry reflects the state after returning
		// from the system dialog.
		Preference disableDozeModePreference = findPreference("disableDozeMode");
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
			disableDozeModePreference.setEnabled(false);
			disableDozeModePreference.setSelectable(false);
			disableDozeModePreference.setSummary(R.string.preferences_disableDozeModeMessageDisabled);
		} else {
			disableDozeModePreference.setSummary(R.string.preferences_disableDozeModeMessageEnabled);
			disableDozeModePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					// If no activity can take the intent, the exception is only printed; the click
					// still counts as handled.
					try {
						startActivity(intent);
					} catch(Exception e) {
						e.printStackTrace();
					}
					return true;
				}					
			});
		}
		
	    // Disable notifications settings for Android 8.0+ and enable notifications settings link
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	try {
				// Remove legacy notification settings categories
				PreferenceCategory backgroundNotificationsSettings = (PreferenceCategory) findPreference("backgroundNotificationsSettings");
				PreferenceCategory foregroundNotificationsSettings = (PreferenceCategory) findPreference("foregroundNotificationsSettings");
				// Both categories are removed from the parent of the background category, so they
				// must share that parent; any failure here, such as a missing key, is logged and
				// leaves the screen as loaded.
				PreferenceGroup parent = backgroundNotificationsSettings.getParent();
				parent.removePreference(backgroundNotificationsSettings);
				parent.removePreference(foregroundNotificationsSettings);
				// Create link to Android 8.0 notifications settings
				Preference hintText = findPreference("newNotificationsSettingsHintText");
				hintText.setEnabled(true);
				hintText.setSelectable(true);
				hintText.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The package goes under the app_package and app_uid extras and under the
						// standard EXTRA_APP_PACKAGE key, so settings screens reading either form
						// find this app.
						intent.putExtra("app_package", getPackageName());
						intent.putExtra("app_uid", getApplicationInfo().uid);
						intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
        	} catch (Exception e) {
        		Log.e(LTAG, e.getMessage());
        	}
        } else {
        	try {
               // Remove notifications settings hint
			    PreferenceCategory newNotificationsSettingsHint = (PreferenceCategory) findPreference("newNotificationsSettingsHint");
			    // removeAll drops the category's entries while the category itself stays on
			    // screen.
			    newNotificationsSettingsHint.removeAll();
        	} catch (Exception e) {
        		Log.e(LTAG, e.getMessage());
        	}
        }
	}
}
