package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorretix.mgc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;
import standin.StandIns;

/**
 * Test side only: a proxy that completes the login as the real server does for a valid licence
 * (the stand-in licence server never grants one), then records the lines the app sends and writes
 * the lines a test gives it. Also drives the app's own login from MainActivity to it.
 */
public class Session {

	public static final String MY_UUID = "99999999-9999-9999-9999-999999999999";
	public static final String U1 = "11111111-1111-1111-1111-111111111111";
	public static final String U2 = "22222222-2222-2222-2222-222222222222";
	public static final String U3 = "33333333-3333-3333-3333-333333333333";

	private static Session current;
	public final MainActivity activity;
	public final ActivityController<MainActivity> controller;
	public final List<String> loginLines = new ArrayList<>();
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final SSLServerSocket serverSocket;
	private volatile Writer out;
	private volatile Socket socket;

	/** Starts the app, points the balancer at this proxy and logs in behind the licence check. */
	public static Session login(String licenceVersion) throws Exception {
		return new Session(licenceVersion, null);
	}

	/** As login, with MainActivity started from the given link. */
	public static Session login(String licenceVersion, Intent link) throws Exception {
		return new Session(licenceVersion, link);
	}

	private Session(final String licenceVersion, Intent link) throws Exception {
		if (current != null) {
			current.close();
		}
		current = this;
		serverSocket = (SSLServerSocket) StandIns.sslContext().getServerSocketFactory().createServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread acceptor = new Thread(() -> accept(licenceVersion));
		acceptor.setDaemon(true);
		acceptor.start();

		Context context = RuntimeEnvironment.getApplication();
		// granted and excluded, so that no prompt comes up after the login over what a test looks at
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lastVersionStarted", 180).commit();
		context.getSharedPreferences("MGC", Context.MODE_PRIVATE).edit().putString("LicenseAccount", "tester@example.com")
				.putString("SimSerial", "goo#tester@example.com").putString("TosMgcContent", "terms").putBoolean("TosMgcAccepted", true).commit();

		controller = AppHost.launch(link);
		activity = controller.get();
		StandIns.restartBalancer("localhost", serverSocket.getLocalPort(), StandIns.MINIMUM_VERSION);
		assertTrue(AppHost.idleUntil(() -> activity.service != null, 5000));
		shadowOf(activity).clickMenuItem(R.id.login);
		Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		AppHost.deliverServiceStarts();
		((EditText) login.findViewById(R.id.etName)).setText("Test Resident");
		((EditText) login.findViewById(R.id.etPassword)).setText("secret");
		AppHost.idleFor(300);
		login.findViewById(R.id.btLogin).performClick();
		assertTrue(AppHost.idleUntil(login::isFinishing, 20000));
		assertEquals(2, shadowOf(login).getResultCode());
		shadowOf(activity).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		controller.resume();
		// the login result is handled too (it stores the licence's expiry), so no test pauses the
		// screen before the handler has run
		assertTrue(AppHost.idleUntil(() -> activity.isLoggedIn && context.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE)
				.contains(MainActivity.PREFERENCES_LICENSE_VALIDITY), 5000));
	}

	private void accept(String licenceVersion) {
		// one connection after another: a reconnect logs in again
		while (!serverSocket.isClosed()) {
			try {
				socket = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				in.readLine(); // Android
				send("mgc server ready (Android version)");
				for (int i = 0; i < 9; i++) {
					loginLines.add(in.readLine());
				}
				send("6<m>2030-01-01 00:00:00<m>" + licenceVersion);
				send("7<m>");
				send("8<m>");
				send("9<m>" + MY_UUID);
				String line;
				while ((line = in.readLine()) != null) {
					if (line.equals("11")) {
						send("12");
					}
					received.add(line);
				}
			} catch (IOException e) {
				// connection closed
			}
		}
	}

	/** Writes one line to the app. */
	public synchronized void send(String line) {
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next line the app sent that starts with the given prefix, while the UI runs. */
	public String expect(String prefix) {
		String line = next(prefix, 10000);
		if (line == null) {
			throw new AssertionError("no line " + prefix + " from the app");
		}
		return line;
	}

	/** Whether a line with the prefix comes within the given time. */
	public boolean sends(String prefix, long millis) {
		return next(prefix, millis) != null;
	}

	private String next(String prefix, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.idleFor(20);
			String line;
			while ((line = received.poll()) != null) {
				if (line.equals(prefix) || line.startsWith(prefix + "<m>")) {
					return line;
				}
			}
		}
		return null;
	}

	/** Drops what the app sent so far. */
	public void clear() {
		AppHost.idleFor(200);
		received.clear();
	}

	/** Closes the connection from the server's side. */
	public void drop() throws IOException {
		socket.close();
	}

	/** Ends the session as a kick from the server does, so that no reconnect reaches a later one. */
	public void close() throws IOException {
		try {
			send("10<m>3");
		} catch (RuntimeException e) {
			// not connected
		}
		AppHost.idleFor(300);
		serverSocket.close();
		if (socket != null) {
			socket.close();
		}
	}

	/** Waits with the UI running until the condition holds. */
	public static void await(java.util.function.BooleanSupplier condition) {
		assertTrue(AppHost.idleUntil(condition, 10000));
	}

	/** Picks the item with the given title in the menu dialog showing last. */
	static void choose(int title) {
		AppHost.idleFor(50);
		AlertDialog menu = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null).reduce((a, b) -> b).get();
		ListView items = menu.getListView();
		String wanted = menu.getContext().getString(title);
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(wanted)) {
				items.performItemClick(null, i, i);
				AppHost.idleFor(50);
				return;
			}
		}
		throw new AssertionError("no menu item " + wanted);
	}

	/** The first text field under the view (rows of a list share the id of the input). */
	static EditText input(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = input(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
