package com.dorretix.mgc.client;

import android.app.Activity;
import android.os.Build;

/**
 * Per-API behaviour of the main activity. createInstance picks the variant for the running
 * platform.
 */
public abstract class ActivitySettings {

	public static ActivitySettings createInstance(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new ActivitySettingsAPI11(activity);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new ActivitySettingsAPI10(activity);
		}
		return new ActivitySettingsAPI3(activity);
	}

	public abstract void onCreate();

	public abstract void invalidateOptionsMenu();
}
