/*
 * Tests paying an avatar, giving it a calling card and being told of payments received, all from
 * the Friends tab's nearby list. Each test works through a Session proxy that records the lines
 * the app sends and writes lines back to it. The pay helper opens the context menu of the first
 * nearby row, types an amount into the dialog and confirms it. The tests then read the app's
 * outgoing line and write the answers. The second test turns off moneyReceivedNotification and
 * logs in with the "Std" licence version.
 */
package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.U2;
import static com.dorretix.mgc.client.TeleportTest.chat;
import static com.dorretix.mgc.client.TeleportTest.nearby;
import static com.dorretix.mgc.client.TeleportTest.pick;
import static com.dorretix.mgc.client.TeleportTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

	/** Picks Pay for the first nearby avatar and pays the amount in its dialog. */
	static void pay(Session s, ExpandableListView nearby, String amount) {
		// Row 0 is the expanded group's header, so row 1 is the first avatar under it.
		pick(nearby, 1, R.string.main_contextMenuGiveMoney);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(screen(s).contains("How many L$ do you want to pay to Ann Smith?"));
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(amount);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's handlers run before the caller reads the screen or expects a line.
		AppHost.idleFor(100);
	}

	@Test
	public void payGiveCardAndPaymentNotices() throws Exception {
		Session s = Session.login("Ext");
		ExpandableListView nearby = nearby(s, "<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22");
		pay(s, nearby, "0");
		assertTrue(screen(s).contains("Please enter an amount greater than zero."));
		// A zero amount ends in the error text, and no line starting "55" may leave within 500 ms.
		assertFalse(s.sends("55", 500));
		pay(s, nearby, "1250");
		// The -1 limit keeps trailing empty fields. Field 1 is an id the app chose, field 2 the
		// avatar and field 3 the amount, and field 4 comes out empty, so the joined check reads U1
		// + " 1250 ".
		String[] payment = s.expect("55").split("<m>", -1);
		assertEquals(U1 + " 1250 ", payment[2] + " " + payment[3] + " " + payment[4]);
		// The reply naming U2 matches no pending payment. The false reply for the real id must end
		// in the failure line, and the later true reply for the same id must add no "You paid"
		// line.
		s.send("55<m>" + U2 + "<m>true");
		s.send("55<m>" + payment[1] + "<m>false");
		s.send("55<m>" + payment[1] + "<m>true");
		// The balance line is written last and awaited, so the earlier replies have been handled
		// before the chat is checked.
		s.send("57<m>Your balance is L$8,750");
		Session.await(() -> chat(s).contains("Your balance is L$8,750"));
		assertTrue(chat(s).contains("The payment of L$1,250 to Ann Smith failed."));
		assertFalse(chat(s).contains("You paid"));

		s.send("56<m>" + U1 + "<m>Ann Smith<m>250");
		Session.await(() -> chat(s).contains("Ann Smith paid you L$250."));
		// With the default preference, a payment received shows both in the chat and as a toast.
		assertEquals("Ann Smith paid you L$250.", ShadowToast.getTextOfLatestToast());

		pick(nearby, 1, R.string.main_contextMenuGiveCard);
		assertEquals("63<m>" + U1 + "<m>Ann Smith", s.expect("63"));
		s.send("63<m>" + U1 + "<m>Ann Smith<m>true");
		Session.await(() -> chat(s).contains("Your calling card was given to Ann Smith."));
		s.close();
	}

	@Test
	public void standardLicenceCannotPayAndReceivedMoneyCanBeSilenced() throws Exception {
		// The preference is committed before login, so received money must leave no "paid you"
		// line in the chat.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("moneyReceivedNotification", false).commit();
		Session s = Session.login("Std");
		pick(nearby(s, "<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22"), 1, R.string.main_contextMenuGiveMoney);
		assertTrue(screen(s).contains("This feature is not included in your licence version."));
		s.send("56<m>" + U1 + "<m>Ann Smith<m>250");
		s.send("57<m>Your balance is L$250");
		Session.await(() -> chat(s).contains("Your balance is L$250"));
		assertFalse(chat(s).contains("paid you"));
		s.close();
	}
}
