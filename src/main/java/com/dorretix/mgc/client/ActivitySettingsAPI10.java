/*
 * ActivitySettings variant that keeps its Activity, but whose onCreate and invalidateOptionsMenu
 * both do nothing.
 */
package com.dorretix.mgc.client;

import android.app.Activity;

public class ActivitySettingsAPI10 extends ActivitySettings {
	Activity activity;
	
	public ActivitySettingsAPI10(Activity activity) {
		this.activity = activity;
	}
	
	public void onCreate() {
		// nothing
	}
	
	@Override
	public void invalidateOptionsMenu() {
		// nothing
	}
}
