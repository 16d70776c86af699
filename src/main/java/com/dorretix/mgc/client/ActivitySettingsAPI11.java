/*
 * ActivitySettings variant whose invalidateOptionsMenu forwards to the held Activity's own
 * invalidateOptionsMenu; onCreate does nothing.
 */
package com.dorretix.mgc.client;

import android.app.Activity;

public class ActivitySettingsAPI11 extends ActivitySettings {
	Activity activity;
	
	public ActivitySettingsAPI11(Activity activity) {
		this.activity = activity;
	}
	
	public void onCreate() {
		// nothing
	}
	
	@Override
	public void invalidateOptionsMenu() {
		activity.invalidateOptionsMenu();
	}
}
