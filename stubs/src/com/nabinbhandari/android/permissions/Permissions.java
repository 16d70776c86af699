/*
 * Small stand-in for nabinbhandari's Android permissions library, which no registry serves.
 * Written from this app's callers (MainActivity, LoginActivity) with only the members they call.
 *
 * check() calls onGranted at once when every permission is already held. Otherwise, when the
 * context is an Activity on API 23+, it shows the rationale (if one is given) and asks the
 * platform. The platform answers the activity, not a library, so the request is made through a
 * small headless android.app.Fragment added to the activity, which hears the answer and calls
 * onGranted or onDenied. If the activity is recreated while the platform asks, the answer is lost
 * and neither is called. Permissions denied with "don't ask again" lead, unless
 * sendDontAskAgainToSettings(false), to a dialog offering the app's settings page; onDenied follows
 * when it closes. Without an Activity, or before API 23 (where the permissions are granted at
 * install or not at all), missing permissions go straight to onDenied.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;

public class Permissions {

	private static final String FRAGMENT_TAG = "com.nabinbhandari.android.permissions.request";

	private static final int REQUEST_CODE = 6739;

	public static class Options {

		String rationaleDialogTitle = null;

		String settingsDialogTitle = null;

		String settingsDialogMessage = null;

		boolean sendDontAskAgainToSettings = true;

		public Options setRationaleDialogTitle(String rationaleDialogTitle) {
			this.rationaleDialogTitle = rationaleDialogTitle;
			return this;
		}

		public Options setSettingsDialogTitle(String settingsDialogTitle) {
			this.settingsDialogTitle = settingsDialogTitle;
			return this;
		}

		public Options setSettingsDialogMessage(String settingsDialogMessage) {
			this.settingsDialogMessage = settingsDialogMessage;
			return this;
		}

		/**
		 * Whether permissions denied with "don't ask again" lead to the settings dialog (default
		 * true).
		 */
		public Options sendDontAskAgainToSettings(boolean send) {
			this.sendDontAskAgainToSettings = send;
			return this;
		}
	}

	public static void check(final Context context, String[] permissions, String rationale, Options options, final PermissionHandler handler) {
		final Options opts = (options == null) ? new Options() : options;
		final ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			handler.onGranted();
			return;
		}
		if (!(context instanceof Activity) || (Build.VERSION.SDK_INT < 23)) {
			handler.onDenied(context, missing);
			return;
		}

		final Activity activity = (Activity) context;
		if (rationale == null) {
			request(activity, missing, opts, handler);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(opts.rationaleDialogTitle);
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				request(activity, missing, opts, handler);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.onDenied(activity, missing);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.onDenied(activity, missing);
			}
		});
		builder.show();
	}

	@SuppressWarnings("deprecation")
	private static void request(Activity activity, ArrayList<String> permissions, Options options, PermissionHandler handler) {
		RequestFragment fragment = new RequestFragment();
		fragment.permissions = permissions.toArray(new String[permissions.size()]);
		fragment.options = options;
		fragment.handler = handler;
		activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
	}

	/**
	 * Asks the platform once it is attached, hears the answer, passes it on and removes itself.
	 * A copy the platform recreates has no handler and removes itself at once.
	 */
	@SuppressWarnings("deprecation")
	public static class RequestFragment extends Fragment {

		String[] permissions;

		Options options;

		PermissionHandler handler;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (handler == null) {
				remove();
				return;
			}
			requestPermissions(permissions, REQUEST_CODE);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] answered, int[] grantResults) {
			if ((requestCode != REQUEST_CODE) || (handler == null)) {
				return;
			}
			final Activity activity = getActivity();
			final ArrayList<String> denied = new ArrayList<String>();
			ArrayList<String> blocked = new ArrayList<String>();
			if (answered.length == 0) {
				// the request was interrupted: nothing was granted
				for (String permission : permissions) {
					denied.add(permission);
				}
			}
			for (int i = 0; i < answered.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					denied.add(answered[i]);
					if (!activity.shouldShowRequestPermissionRationale(answered[i])) {
						blocked.add(answered[i]);
					}
				}
			}
			final PermissionHandler answerHandler = handler;
			remove();

			if (denied.isEmpty()) {
				answerHandler.onGranted();
			} else if (options.sendDontAskAgainToSettings && !blocked.isEmpty() && (answered.length > 0)) {
				showSettingsDialog(activity, options, new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						answerHandler.onDenied(activity, denied);
					}
				});
			} else {
				answerHandler.onDenied(activity, denied);
			}
		}

		private void remove() {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	private static void showSettingsDialog(final Activity activity, Options options, DialogInterface.OnDismissListener onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle((options.settingsDialogTitle == null) ? "Permission needed" : options.settingsDialogTitle);
		builder.setMessage((options.settingsDialogMessage == null) ? "A permission this app needs has been denied for good. It can be allowed in the app's settings." : options.settingsDialogMessage);
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setOnDismissListener(onDismiss);
		builder.show();
	}
}
