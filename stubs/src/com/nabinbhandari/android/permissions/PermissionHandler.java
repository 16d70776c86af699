/*
 * Small stand-in for the PermissionHandler of nabinbhandari's Android permissions library, which
 * no registry serves. Written from this app's callers (MainActivity, LoginActivity) with only the
 * methods they override; see Permissions for when each is called.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

	/**
	 * Every permission asked for is held.
	 */
	public abstract void onGranted();

	/**
	 * Some permissions are not held; they are listed. Does nothing unless overridden.
	 */
	public void onDenied(Context context, ArrayList<String> deniedPermissions) {
	}
}
