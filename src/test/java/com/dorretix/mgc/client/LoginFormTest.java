/*
 * Drives the login form under Robolectric, opened from MainActivity's login menu item with a
 * licence account already stored. One test seeds the settings and the "Login" store and checks
 * that the form shows them. It then edits the grid address and start location through
 * LoginPreferencesActivity: malformed values raise an error dialog and leave the stored value as
 * it was, while valid ones reach the form once the settings screen returns. The other test presses
 * login with an empty name and checks that only an alert follows and the service stays offline.
 */
package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.R;
import com.dorretix.mgc.service.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

	/**
	 * Set by openLogin; the empty-name test reads its service status afterwards.
	 */
	MainActivity main;
	/**
	 * The intent MainActivity queued for LoginActivity, captured by openLogin so the form is built
	 * from the same extras.
	 */
	Intent loginIntent;

	/**
	 * Runs before each test: with a licence account stored, the login menu item starts
	 * LoginActivity directly, whereas LoginTest shows that without one an account picker is
	 * started first.
	 */
	@Before
	public void storeAccount() {
		Context context = RuntimeEnvironment.getApplication();
		// The same value LoginTest.loggedBefore stores for a start at this version.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastVersionStarted", 180).commit();
		context.getSharedPreferences("MGC", Context.MODE_PRIVATE).edit().putString("LicenseAccount", "tester@example.com").commit();
	}

	LoginActivity openLogin() {
		main = AppHost.<MainActivity>launch(null).get();
		// Polls up to 5000 ms for main.service to be set, failing the test if it never is.
		assertTrue(AppHost.idleUntil(() -> main.service != null, 5000));
		shadowOf(main).clickMenuItem(R.id.login);
		loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Robolectric only records the started intent, so LoginActivity is built by hand from it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// Lets AppHost deliver pending service starts, then idles 300 ms before the caller reads
		// the form.
		AppHost.deliverServiceStarts();
		AppHost.idleFor(300);
		return login;
	}

	/**
	 * Works for any TextView-derived view; any other view type under the id throws
	 * ClassCastException.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the preference's own dialog from the list, types the value and presses OK. */
	static AlertDialog enter(LoginPreferencesActivity screen, String key, String value) {
		EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
		ListView list = screen.getListView();
		// Finds the row holding this very preference object, compared by identity, and clicks it
		// to open the preference's dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		pref.getEditText().setText(value);
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles 100 ms so a validation dialog can appear. The latest alert dialog is then the
		// error dialog when the value is refused, and one that is no longer showing when it is
		// accepted.
		AppHost.idleFor(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsStoredFormAndItsPreferencesRejectMalformedGridAndLocation() {
		Context context = RuntimeEnvironment.getApplication();
		// A custom grid and a custom start location go into the default settings; first and last
		// name, password and the remember flag go into the "Login" store.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gridName", "Custom grid")
				.putString("gridCustomUri", "https://grid.example/login").putString("startLocationType", "custom")
				.putString("startLocationCustom", "uri:Ahern&128&64&22").commit();
		context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("firstname", "Ann")
				.putString("lastname", "Smith").putString("password", "pw").putBoolean("remember", true).commit();

		LoginActivity login = openLogin();
		assertEquals("https://grid.example/login", text(login, R.id.grid));
		assertEquals("uri:Ahern&128&64&22", text(login, R.id.location));
		// The stored first and last names are shown joined by one space in a single name field.
		assertEquals("Ann Smith", text(login, R.id.etName));
		assertEquals("pw", text(login, R.id.etPassword));
		assertTrue(((CheckBox) login.findViewById(R.id.cbRemember)).isChecked());

		login.findViewById(R.id.gridChange).performClick();
		Intent prefsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		LoginPreferencesActivity screen = Robolectric.buildActivity(LoginPreferencesActivity.class, prefsIntent).setup().get();
		AppHost.idleFor(100);
		// A grid address without a scheme is refused with the grid error message.
		AlertDialog error = enter(screen, "gridCustomUri", "grid.example/login");
		assertTrue(error.isShowing());
		assertEquals(context.getString(R.string.loginPreferences_gridCustomUriErrorDialogMessage), shadowOf(error).getMessage().toString());
		error.dismiss();
		// This location has three &-separated fields after "uri:", where the stored one has four,
		// and is refused.
		error = enter(screen, "startLocationCustom", "uri:Ahern&128&64");
		assertTrue(error.isShowing());
		assertEquals(context.getString(R.string.loginPreferences_startLocationCustomErrorDialogMessage), shadowOf(error).getMessage().toString());
		error.dismiss();
		// Both refusals left the stored values unchanged.
		assertEquals("https://grid.example/login", PreferenceManager.getDefaultSharedPreferences(context).getString("gridCustomUri", null));
		assertEquals("uri:Ahern&128&64&22", PreferenceManager.getDefaultSharedPreferences(context).getString("startLocationCustom", null));

		assertFalse(enter(screen, "gridCustomUri", "http://other.example/cgi").isShowing());
		assertFalse(enter(screen, "startLocationCustom", "uri:Bay City&10&20&30").isShowing());
		// Even a cancelled result makes the form show the newly stored grid and location.
		shadowOf(login).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);
		assertEquals("http://other.example/cgi", text(login, R.id.grid));
		assertEquals("uri:Bay City&10&20&30", text(login, R.id.location));
	}

	@Test
	public void emptyNameShowsLoginDataAlertAndDoesNotConnect() throws Exception {
		LoginActivity login = openLogin();
		// With no grid stored, the grid field shows the first entry of grid_names.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.grid_names)[0], text(login, R.id.grid));
		assertEquals("", text(login, R.id.etName));
		((EditText) login.findViewById(R.id.etPassword)).setText("secret");
		login.findViewById(R.id.btLogin).performClick();
		// Idles a full second so that any login attempt would have had time to begin.
		AppHost.idleFor(1000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(login.getString(R.string.login_alertLoginDataTitle), shadowOf(alert).getTitle().toString());
		// The form stays open and the service remains offline, so no connection was made.
		assertFalse(login.isFinishing());
		assertEquals(ConnectionService.PROCESS_STATUS_OFFLINE, main.service.getServiceStatus());
	}
}
