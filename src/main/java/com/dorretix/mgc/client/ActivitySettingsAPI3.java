/*
 * ActivitySettings variant that stores its Activity while both onCreate and invalidateOptionsMenu
 * are left empty.
 */
package com.dorretix.mgc.client;

import android.app.Activity;

public class ActivitySettingsAPI3 extends ActivitySettings {
	Activity activity;
	
	public ActivitySettingsAPI3(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreate() {
		// nothing
	}
	
	@Override
	public void invalidateOptionsMenu() {
		// nothing
	}
}
