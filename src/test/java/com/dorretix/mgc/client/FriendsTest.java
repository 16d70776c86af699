package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.ChatTest.await;
import static com.dorretix.mgc.client.ChatTest.menu;
import static com.dorretix.mgc.client.ChatTest.row;
import static com.dorretix.mgc.client.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	static final String SESSION = "44444444-4444-4444-4444-444444444444";

	@Test
	public void friendListWithOnlineStatusOffersAnswersAndEndings() throws Exception {
		Session s = Session.login("Ext");
		assertEquals("33", s.expect("33"));
		s.send("33<m>" + Session.U1 + "<s>Ann Smith<s>true<m>" + Session.U2 + "<s>Bob Jones<s>false");
		ExpandableListView list = contacts(s, ContactsListAdapter.GROUPID_FRIENDS);
		assertEquals(R.drawable.status_online, icon(await(list, "Ann Smith")));
		assertEquals(R.drawable.status_offline, icon(row(list, "Bob Jones")));
		s.send("35<m>" + Session.U2 + "<m>Bob Jones<m>true");
		Session.await(() -> icon(row(list, "Bob Jones")) == R.drawable.status_online);
		assertEquals("Bob Jones is online.", ShadowToast.getTextOfLatestToast());
		assertEquals("is online.", text(await(s.activity.chatController.vChatList, "Bob Jones"), R.id.message));

		s.send("21<m>Cat Doe<m>" + Session.U3 + "<m>1<m>" + System.currentTimeMillis() + "<m>hi");
		menu(await(s.activity.chatController.vChatList, "Cat Doe"), R.string.main_contextMenuOfferFriendship);
		answer(true);
		assertEquals("30<m>" + Session.U3 + "<m>Would you like to be my friend?", s.expect("30"));
		s.send("31<m>" + Session.U3 + "<m>Cat Doe<m>true");
		await(list, "Cat Doe");
		assertEquals("Cat Doe accepted your friendship offer.", ShadowToast.getTextOfLatestToast());

		for (boolean accept : new boolean[] {true, false}) {
			s.send("30<m>" + Session.U3 + "<m>Cat Doe<m>" + SESSION + "<m>Be my friend");
			Session.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Be my friend"));
			answer(accept);
			assertEquals("31<m>" + Session.U3 + "<m>" + SESSION + "<m>" + accept, s.expect("31"));
		}

		menu(row(list, "Ann Smith"), R.string.main_contextMenuCancelFriendship);
		answer(true);
		assertEquals("32<m>" + Session.U1, s.expect("32"));
		s.send("32<m>" + Session.U2 + "<m>Bob Jones");
		Session.await(() -> row(list, "Bob Jones") == null);
		assertEquals("The friendship with Bob Jones has ended.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockListShownAndAvatarsMutedAndUnmuted() throws Exception {
		Session s = Session.login("Ext");
		assertEquals("74", s.expect("74"));
		s.send("74<m>" + Session.U1 + "<s>Ann Smith");
		ExpandableListView list = contacts(s, ContactsListAdapter.GROUPID_BLOCKS);
		await(list, "Muted (1)");
		menu(await(list, "Ann Smith"), R.string.main_contextMenuUnmute);
		assertEquals("73<m>" + Session.U1 + "<m>Ann Smith<m>false", s.expect("73"));
		s.send("21<m>Bob Jones<m>" + Session.U2 + "<m>1<m>" + System.currentTimeMillis() + "<m>hi");
		menu(await(s.activity.chatController.vChatList, "Bob Jones"), R.string.main_contextMenuMute);
		assertEquals("73<m>" + Session.U2 + "<m>Bob Jones<m>true", s.expect("73"));
	}

	/** The contacts list on the Friends tab with the given group open. */
	static ExpandableListView contacts(Session s, int group) {
		s.activity.tabHost.setCurrentTab(MainActivity.TAB_FRIENDS);
		ExpandableListView list = (ExpandableListView) s.activity.findViewById(R.id.main_friends_mainLayout).findViewById(R.id.list);
		list.expandGroup(group);
		return list;
	}

	static int icon(View row) {
		TextView label = (TextView) ((ViewGroup) row).getChildAt(0);
		return shadowOf(label.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	static void answer(boolean yes) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
	}
}
