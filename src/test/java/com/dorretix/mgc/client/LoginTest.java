/*
 * Runs whole login flows under Robolectric against AppHost and StandIns, from MainActivity through
 * the account picker and LoginActivity to the dialogs that follow. Each test seeds preferences,
 * launches MainActivity and answers started activities by hand. It then steps through dialogs in
 * the order they appear: terms, licence problems, a licence offer and purchase, a wrong password,
 * grid terms, an unreachable server and a forced client update. The helpers keep one order:
 * awaitStarted pauses MainActivity once it starts an activity for result, answer returns the
 * result and resumes it, and awaitDialog polls until a dialog with the given title shows.
 */
package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorretix.mgc.R;
import com.dorretix.mgc.service.ConnectionService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The "MGC" store that holds the licence account, serial and terms state; the tests seed and
	 * check it directly.
	 */
	private final SharedPreferences mgc = context.getSharedPreferences("MGC", Context.MODE_PRIVATE);
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Null until openLogin builds it; while it is null, awaitDialog reads MainActivity's screen
	 * instead.
	 */
	private LoginActivity login;
	/**
	 * Kept so that answer can hand LoginActivity's result to MainActivity as the reply to this
	 * same request.
	 */
	private Intent loginIntent;

	@Test
	public void accountPickerTermsLicenceRefusedOfferAndUnpaidPurchase() {
		// an update: the terms accepted before must be asked again
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastVersionStarted", 179).commit();
		mgc.edit().putString("TosMgcContent", "old terms").putBoolean("TosMgcAccepted", true).commit();
		launch();
		// Dismisses the dialog that is showing after launch before taking the account picker
		// request.
		ShadowDialog.getLatestDialog().dismiss();
		IntentForResult picker = awaitStarted();
		assertEquals(MainActivity.ACTIVITY_ACCOUNT_PICKER, picker.requestCode);
		// Cancelling the picker leaves no licence account stored.
		answer(picker.intent, Activity.RESULT_CANCELED, null);
		AppHost.idleFor(300);
		assertNull(mgc.getString("LicenseAccount", null));

		shadowOf(main).clickMenuItem(R.id.login);
		picker = awaitStarted();
		assertEquals(MainActivity.ACTIVITY_ACCOUNT_PICKER, picker.requestCode);
		// Picking an account stores it, along with a serial made of "goo#" followed by the account
		// name.
		answer(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
		openLogin("Test Resident", "secret");
		assertEquals("tester@example.com", mgc.getString("LicenseAccount", null));
		assertEquals("goo#tester@example.com", mgc.getString("SimSerial", null));

		awaitDialog(R.string.tos_title_mgc, "Terms of Service (stand-in)").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The neutral button of the licence-invalid dialog leads on to the offer; accepting the
		// terms has already been stored by then.
		awaitDialog(R.string.login_alertLicenseInvalidTitle, "Your licence expired on").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(mgc.getBoolean("TosMgcAccepted", false));
		AlertDialog offer = awaitDialog(R.string.login_offerLicenseTitle, "Your previous licence: Ext");
		Spinner spinner = offer.findViewById(R.id.spinner);
		// The spinner holds three entries; index 0 is not checked here, and indexes 1 and 2 are
		// the monthly and yearly licences.
		assertEquals(3, spinner.getCount());
		assertEquals("monthly version, 1 month", spinner.getItemAtPosition(1));
		assertEquals("yearly version, 1 year", spinner.getItemAtPosition(2));
		spinner.setSelection(1);
		offer.findViewById(R.id.posButton).performClick();
		// Choosing the monthly entry asks to pay L$350 from the logged-in avatar; confirming
		// brings the terms again and then the insufficient-money dialog.
		awaitDialog(R.string.login_offerLicensePayDialogTitle, "for L$350? The fee is paid by your avatar Test Resident").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// a purchase asks for the terms again
		awaitDialog(R.string.tos_title_mgc, "Terms of Service (stand-in)").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitDialog(R.string.login_alertLicenseInsufficientMoneyTitle, "does not have enough money");
	}

	@Test
	public void wrongPasswordThenGridTermsToAgree() throws Exception {
		// Clears the grid login's earlier agreements, so this test expects the grid terms once a
		// login succeeds.
		StandIns.gridLogin().forgetAgreements();
		loggedBefore();
		openLogin("Test Resident", "wrong");
		awaitDialog(R.string.login_alertTitleSorry, "Login failed:\n\nSorry! We couldn't log you in.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Reads the service's private wifiWakeLock by reflection to check that a failed login
		// leaves it released.
		Field wifiLock = ConnectionService.class.getDeclaredField("wifiWakeLock");
		wifiLock.setAccessible(true);
		assertFalse(((WifiManager.WifiLock) wifiLock.get(AppHost.service())).isHeld());
		// Retries in the same LoginActivity; the grid terms show first, then the licence dialog.
		retry("New Resident", "secret");
		awaitDialog(R.string.tos_title_sl_tos, "Grid Terms of Service (stand-in)").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitDialog(R.string.login_alertLicenseInvalidTitle, "Your licence expired on");
	}

	@Test
	public void serverUnreachableThenClientOutdated() throws Exception {
		int closedPort;
		// Binding port 0 yields a free loopback port, and closing it at once leaves nothing
		// listening on closedPort when the balancer is pointed there.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		loggedBefore();
		try {
			StandIns.restartBalancer(StandIns.PROXY_HOST, closedPort, StandIns.MINIMUM_VERSION);
			openLogin("Test Resident", "secret");
			// The connection fails, and the sorry dialog carries the connection-error text.
			awaitDialog(R.string.login_alertTitleSorry, context.getString(R.string.login_alertErrorConnection)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

			// Restarted on the usual proxy with minimum version "99"; the next login passes the
			// licence dialog and the declined offer and ends at a forced-update dialog.
			StandIns.restartBalancer(StandIns.PROXY_HOST, StandIns.PROXY_PORT, "99");
			retry("Test Resident", "secret");
			awaitDialog(R.string.login_alertLicenseInvalidTitle, "Your licence expired on").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			awaitDialog(R.string.login_offerLicenseTitle, "").findViewById(R.id.negButton).performClick();
			// Declining the offer finishes LoginActivity.
			assertTrue(login.isFinishing());
			// Robolectric does not route results back, so LoginActivity's result code and data are
			// passed to MainActivity by hand; MainActivity then shows the update dialog.
			answer(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			awaitDialog(R.string.login_alertUpdateClientForceTitle, "Please update the app to log in.");
		} finally {
			// Runs even when an assertion fails, restarting the balancer with no arguments.
			StandIns.restartBalancer();
		}
	}

	/** An account picked and the service's terms accepted at an earlier start of this version. */
	private void loggedBefore() {
		// Stores this version with an account, serial and accepted terms, so the login menu item
		// opens LoginActivity with no picker in between.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastVersionStarted", 180).commit();
		mgc.edit().putString("LicenseAccount", "tester@example.com").putString("SimSerial", "goo#tester@example.com")
				.putString("TosMgcContent", "terms").putBoolean("TosMgcAccepted", true).commit();
		launch();
		shadowOf(main).clickMenuItem(R.id.login);
	}

	private void launch() {
		controller = AppHost.launch(null);
		main = controller.get();
		// Polls up to 5000 ms until MainActivity has its service.
		assertTrue(AppHost.idleUntil(() -> main.service != null, 5000));
	}

	private void openLogin(String name, String password) {
		IntentForResult started = awaitStarted();
		// Fails if MainActivity started anything other than the login activity, for example the
		// account picker.
		assertEquals(MainActivity.ACTIVITY_LOGIN, started.requestCode);
		loginIntent = started.intent;
		login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		AppHost.deliverServiceStarts();
		AppHost.idleFor(300);
		// Fills in and submits the form right after it opens.
		retry(name, password);
	}

	private void retry(String name, String password) {
		((EditText) login.findViewById(R.id.etName)).setText(name);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
	}

	private IntentForResult awaitStarted() {
		// Polls up to 5000 ms for a started-for-result intent. Pausing MainActivity then mirrors
		// the started activity covering it, and answer resumes it, so the two calls must come in
		// pairs.
		assertTrue(AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000));
		controller.pause();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private void answer(Intent request, int resultCode, Intent data) {
		shadowOf(main).receiveResult(request, resultCode, data);
		controller.resume();
	}

	/** The dialog with the given title once it shows, its texts holding the given text. */
	private AlertDialog awaitDialog(int title, String text) {
		String wanted = context.getString(title);
		// Waits up to 20000 ms, the longest wait here, for the latest alert dialog to be showing
		// with exactly this title.
		assertTrue("no dialog " + wanted, AppHost.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && wanted.equals(String.valueOf(shadowOf(d).getTitle()));
		}, 20000));
		// Then looks for the given text in all text on screen, joined by newlines, and prints that
		// text when the check fails; an empty text always passes.
		String shown = String.join("\n", AppHost.screen(login == null ? main : login));
		assertTrue(shown, shown.contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
