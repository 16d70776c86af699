/*
 * Teleport tests, plus helpers that the other test classes import. pick taps a list row and
 * chooses an item from the menu that opens. nearby switches to the Friends tab and fills its
 * nearby list with a positions line. region sends a region line and waits for the map controller
 * to take it. screen and chat turn the UI and the chat list into text for assertions. The tests
 * cover teleporting home, to an avatar and to a landmark, teleporting from a link, and sending and
 * answering lures.
 */
package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.MY_UUID;
import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.U2;
import static com.dorretix.mgc.client.Session.U3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class TeleportTest {

	/** Taps the row at the position (a tap opens its context menu) and picks the item titled so. */
	static void pick(AdapterView<?> list, int position, int title) {
		AppHost.idleFor(100);
		// Child views are indexed from the first visible row. The assertion fails when the wanted
		// row is scrolled out of view.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Session.choose finds the last menu dialog showing and clicks the item whose text matches
		// the title.
		Session.choose(title);
	}

	/** The nearby list in the Friends tab, with the avatars of the given AVATAR_POSITIONS line. */
	static ExpandableListView nearby(Session s, String positions) {
		// Tab 2 is Friends, in the order Chat, IMs, Friends, Map checked in StartTest.
		s.activity.tabHost.setCurrentTab(2);
		// The line starts with my own entry. Each entry in positions begins with "<m>" and splits
		// its fields with "<s>".
		s.send("43<m>" + MY_UUID + "<s>Test Resident<s>128<s>64<s>22" + positions);
		ExpandableListView list = s.activity.findViewById(R.id.main_friends_mainLayout).findViewById(R.id.list);
		// The nearby group is expanded only after it has children, so its rows exist for pick.
		Session.await(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
		list.expandGroup(0);
		return list;
	}

	/** Tells the app its region, so its map updater stops asking for REGIONINFORMATION. */
	static void region(Session s) {
		s.send("36<m>" + U3 + "<m>Sun Cove<m>Sim 1<m>1000<m>1001");
		Session.await(() -> "Sun Cove".equals(s.activity.mapController.getRegionName()));
	}

	static String screen(Session s) {
		return AppHost.screen(s.activity).toString();
	}

	/** The texts of the chat list (status lines keep their text in name). */
	static String chat(Session s) {
		StringBuilder text = new StringBuilder();
		for (Message m : s.activity.chatController.chatList) {
			// Name and message are both written, because status lines put their text in name.
			text.append(m.name).append(' ').append(m.message).append('\n');
		}
		return text.toString();
	}

	@Test
	public void homeNearbyAvatarAndLandmark() throws Exception {
		Session s = Session.login("Ext");
		region(s);
		shadowOf(s.activity).clickMenuItem(R.id.teleportHome);
		s.expect("38");
		s.send("38<m>false");
		// A false reply to the home request must show the failure text on screen.
		Session.await(() -> screen(s).contains("The teleport home failed."));

		pick(nearby(s, "<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22"), 1, R.string.main_contextMenuTeleportTo);
		assertTrue(screen(s).contains("Teleport to Ann Smith?"));
		// button1 is the positive button of the confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals("39<m>" + U1 + "<m>Ann Smith", s.expect("39"));
		s.send("39<m>true<m>" + U1 + "<m>Sun Cove");
		// After the teleport succeeds, the app asks again with a "36" line before the chat line is
		// checked.
		s.expect("36");
		Session.await(() -> chat(s).contains("Teleported to Sun Cove."));

		shadowOf(s.activity).clickMenuItem(R.id.inventory);
		s.expect("60");
		// The answer lists a folder with one landmark, "Home", which becomes row 0 of the dialog's
		// list.
		s.send("60<m>" + U2 + "<m>My Inventory<m>" + U2 + "<m>" + U3 + "<,><,><,>Home<,>101<,><,>0");
		Session.await(() -> ShadowDialog.getLatestDialog() instanceof ListViewDialog && ShadowDialog.getLatestDialog().isShowing());
		pick((ListView) ((ListViewDialog) ShadowDialog.getLatestDialog()).getListView(), 0, R.string.main_contextMenuTeleportTo);
		assertEquals("40<m>" + U3, s.expect("40"));
		s.send("42<m>false<m>no_host<m>Sun Cove");
		// A failed arrival with the reason no_host must produce the "not available" text.
		Session.await(() -> chat(s).contains("Teleport failed. The destination region is not available."));
		s.close();
	}

	@Test
	public void toCoordinatesFromALink() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("secondlife://Sun%20Cove/128/64/22"));
		// Checks that the manifest sends secondlife links to MainActivity.
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Session s = Session.login("Ext", link);
		// While logged out, the link only brings up a "Please log in first" dialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
				&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Please log in first")));
		region(s);
		// Once logged in, the same link asks for confirmation with the region and its three
		// coordinates.
		s.controller.newIntent(link);
		Session.await(() -> screen(s).contains("Teleport to Sun Cove 128, 64, 22?"));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals("41<m>Sun Cove<m>128<m>64<m>22", s.expect("41"));
		s.send("41<m>false<m>Sun Cove");
		// A failed teleport also makes the app send a "36" line.
		s.expect("36");
		Session.await(() -> chat(s).contains("Teleport failed."));
		s.close();
	}

	@Test
	public void luresSentAndAnswered() throws Exception {
		Session s = Session.login("Ext");
		region(s);
		pick(nearby(s, "<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22"), 1, R.string.main_contextMenuSendTeleportLure);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(screen(s).contains("Offer Ann Smith a teleport to your location with this message:"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The default offer text names the region set by region(s).
		assertEquals("28<m>" + U1 + "<m>Join me in Sun Cove!", s.expect("28"));

		s.send("28<m>" + U1 + "<m>Ann Smith<m>" + U3 + "<m>Come to the beach");
		Session.await(() -> screen(s).contains("Ann Smith offers you a teleport:\n\nCome to the beach"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting sends the lure's sender and id with true.
		assertEquals("29<m>" + U1 + "<m>" + U3 + "<m>true", s.expect("29"));
		s.send("28<m>" + U2 + "<m>Bob<m>" + U1 + "<m>Party");
		Session.await(() -> screen(s).contains("Bob offers you a teleport"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining sends false for that lure.
		assertEquals("29<m>" + U2 + "<m>" + U1 + "<m>false", s.expect("29"));
		s.close();
	}
}
