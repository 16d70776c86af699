/*
 * Small stand-in for the RateThisApp library, which no registry serves. Written from this app's
 * callers (MainActivity) with only the members they call: it counts launches, keeps the date of
 * the first counted launch, and once both the days and the launches of the Config have been
 * reached offers to rate the app in the store (rate / later / never).
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

	private static final String PREFERENCES = "RateThisApp";

	private static final String KEY_FIRST_LAUNCH = "firstLaunch", KEY_LAUNCHES = "launches", KEY_NEVER = "never";

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static Config config = new Config(7, 10);

	/**
	 * The dialog is offered once at least that many days have passed since the first counted
	 * launch and the app has been launched at least that many times.
	 */
	public static class Config {

		private final int days;

		private final int launches;

		public Config(int days, int launches) {
			this.days = days;
			this.launches = launches;
		}
	}

	public static void init(Config config) {
		RateThisApp.config = config;
	}

	/**
	 * Counts one launch; the first counted launch also stores its date.
	 */
	public static void onCreate(Context context) {
		SharedPreferences prefs = preferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
			editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
		editor.commit();
	}

	/**
	 * Shows the dialog when both limits are reached and the user has not rated or declined for
	 * good. The context must be an Activity.
	 */
	public static void showRateDialogIfNeeded(final Context context) {
		SharedPreferences prefs = preferences(context);
		if (prefs.getBoolean(KEY_NEVER, false)) {
			return;
		}
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			return;
		}
		boolean daysReached = System.currentTimeMillis() - firstLaunch >= config.days * DAY_MS;
		boolean launchesReached = prefs.getInt(KEY_LAUNCHES, 0) >= config.launches;
		if (!daysReached || !launchesReached) {
			return;
		}

		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate " + appName);
		builder.setMessage("Do you like " + appName + "? A rating in the store helps it along. Thank you!");
		builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopAsking(context);
				openStorePage(context);
			}
		});
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				restartCounting(context);
			}
		});
		builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopAsking(context);
			}
		});
		// Going back counts as "later".
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				restartCounting(context);
			}
		});
		builder.show();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void stopAsking(Context context) {
		preferences(context).edit().putBoolean(KEY_NEVER, true).commit();
	}

	private static void restartCounting(Context context) {
		preferences(context).edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).commit();
	}

	/**
	 * The store app's page for this package, or its web page when no store app is installed.
	 */
	private static void openStorePage(Context context) {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
			}
		}
	}
}
