/*
 * Tests how the app keeps up its session: in the background, on pings and logout, after a dropped
 * connection, and across a new MainActivity. Each test keeps its Session in the field s. Pausing
 * with backgroundGestureAway set must send the "27" and "13" lines. An IM or lure received while
 * paused must raise the new-message notification and reach the screen only after resume. A dropped
 * socket must lead to a reconnect, but a "10<m>4" from the server must not. A second MainActivity
 * must show the chat that the service kept.
 */
package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.U2;
import static com.dorretix.mgc.client.Session.U3;
import static com.dorretix.mgc.client.Session.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dorretix.mgc.R;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

	Session s;

	@Test
	public void standbyWhilePausedNotifiesOfImsAndLuresAndDeliversThemOnResume() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("backgroundGestureAway", true).commit();
		s = Session.login("Ext");
		// Drops the login traffic so that expect only sees what pausing sends.
		s.clear();
		s.controller.pause();
		assertEquals("27<m>true", s.expect("27"));
		assertEquals("13<m>22<m>23<m>54<m>28<m>30<m>33<m>34<m>56<m>11<m>12<m>10", s.expect("13"));
		NotificationManager notifications = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelled before each line, so that only the notification for that line can match.
		notifications.cancelAll();
		s.send("22<m>Ann Smith<m>" + U1 + "<m>" + U2 + "<m>hi there<m>1700000000000");
		await(() -> newMessageNotified(notifications));
		notifications.cancelAll();
		s.send("28<m>" + U1 + "<m>Ann Smith<m>" + U3 + "<m>Join me");
		await(() -> newMessageNotified(notifications));
		// The IM raised a notification, but the unread count stays empty while paused.
		assertTrue(s.activity.imController.imUnreadMessageCount.isEmpty());

		s.controller.resume();
		assertEquals("13", s.expect("13"));
		// After resume, the IM is counted under the conversation id U2 and the lure dialog comes
		// up.
		await(() -> s.activity.imController.imUnreadMessageCount.containsKey(UUID.fromString(U2)));
		await(() -> AppHost.screen(s.activity).contains(s.activity.getString(R.string.teleport_onTeleportLureDialogMessage)
				.replace("$1", "Ann Smith").replace("$2", "Join me")));
	}

	@Test
	public void answersPingsAndLogsOutFromTheMenu() throws Exception {
		s = Session.login("Ext");
		s.send("11");
		// The app must answer a "11" line with "12".
		assertEquals("12", s.expect("12"));
		shadowOf(s.activity).clickMenuItem(R.id.logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("10", s.expect("10"));
		// A "10" line is sent after confirming logout, and the app must then end up logged out.
		await(() -> !s.activity.isLoggedIn);
	}

	@Test
	public void reconnectsAfterALostConnectionButNotAfterTheServersLogout() throws Exception {
		s = Session.login("Ext");
		s.drop();
		assertTrue(AppHost.idleUntil(() -> s.activity.isLoggedIn
				&& s.activity.getString(R.string.main_reconnectSuccess).equals(ShadowToast.getTextOfLatestToast()), 30000));
		// The reconnect dialog is the shown dialog that has a R.id.layout view.
		Dialog reconnect = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.layout) != null).findFirst().get();
		// "..." until an attempt's number arrives, which the success can overtake
		String reconnecting = s.activity.getString(R.string.main_reconnectReconnecting);
		assertTrue(((TextView) reconnect.findViewById(R.id.layout).findViewById(R.id.message)).getText().toString()
				.startsWith(reconnecting.substring(0, reconnecting.indexOf("$1"))));

		// Session.close ends with "10<m>3". Here "10<m>4" must log out with the server-error
		// reason in the chat and start no reconnect for 3 s.
		s.send("10<m>4");
		String reason = s.activity.getString(R.string.service_notificationMessageServerError);
		await(() -> !s.activity.isLoggedIn && s.activity.chatController.chatList.stream().anyMatch(m -> reason.equals(m.name)));
		assertFalse(AppHost.idleUntil(() -> s.activity.isLoggedIn
				|| AppHost.screen(s.activity).contains(s.activity.getString(R.string.main_reconnectReconnectingTitle)), 3000));
	}

	@Test
	public void aNewMainActivityShowsTheScreenStateKeptByTheService() throws Exception {
		s = Session.login("Ext");
		s.send("21<m>Ann Smith<m>" + U1 + "<m>1<m>1700000000000<m>hello there");
		await(() -> s.activity.chatController.chatList.stream().anyMatch(m -> "hello there".equals(m.message)));
		// Destroying the first activity leaves the service and its state in place.
		s.controller.pause().stop().destroy();

		MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent(s.activity, MainActivity.class)).setup().get();
		// Delivers the second activity's service start so it binds and shows the state kept by the
		// service.
		AppHost.deliverServiceStarts();
		await(() -> second.isLoggedIn && second.chatController.chatList.stream().anyMatch(m -> "hello there".equals(m.message)));
		s.send("11");
		assertEquals("12", s.expect("12"));
	}

	/**
	 * True when any posted notification's text is the new-message string.
	 */
	static boolean newMessageNotified(NotificationManager notifications) {
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if (RuntimeEnvironment.getApplication().getString(R.string.service_notificationMessageNewMessage)
					.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}
}
