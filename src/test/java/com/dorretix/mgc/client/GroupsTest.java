package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.ChatTest.await;
import static com.dorretix.mgc.client.ChatTest.menu;
import static com.dorretix.mgc.client.ChatTest.row;
import static com.dorretix.mgc.client.FriendsTest.answer;
import static com.dorretix.mgc.client.FriendsTest.contacts;
import static com.dorretix.mgc.client.FriendsTest.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	static final String ZERO = "00000000-0000-0000-0000-000000000000";
	static final String GROUPS = "34<m>" + Session.U2 + "<m>" + Session.U2 + "<,>My Group<,>Officer<s>" + Session.U3 + "<,>Other Group<,>";

	@Test
	public void groupsListedActivatedLeftInvitedToAndJoined() throws Exception {
		Session s = Session.login("Ext");
		assertEquals("34", s.expect("34"));
		s.send(GROUPS);
		ExpandableListView list = contacts(s, ContactsListAdapter.GROUPID_GROUPS);
		assertEquals(R.drawable.status_group_active, icon(await(list, "My Group (Officer)")));
		assertEquals(R.drawable.status_group, icon(row(list, "Other Group")));
		menu(row(list, "My Group"), R.string.main_contextMenuGroupDeactivate);
		assertEquals("52<m>" + ZERO, s.expect("52"));
		menu(row(list, "Other Group"), R.string.main_contextMenuGroupActivate);
		assertEquals("52<m>" + Session.U3, s.expect("52"));
		menu(row(list, "Other Group"), R.string.main_contextMenuLeaveGroup);
		answer(true);
		assertEquals("67<m>" + Session.U3, s.expect("67"));
		s.send("67<m>" + Session.U3 + "<m>Other Group<m>true");
		await(s.activity.chatController.vChatList, "You left the group Other Group.");

		s.send("21<m>Ann Smith<m>" + Session.U1 + "<m>1<m>" + System.currentTimeMillis() + "<m>hi");
		menu(await(s.activity.chatController.vChatList, "Ann Smith"), R.string.main_contextMenuInviteToGroup);
		assertEquals("68<m>" + Session.U2, s.expect("68"));
		AlertDialog invite = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.spRole) != null).findFirst().get();
		s.send("68<m>" + Session.U2 + "<m>" + Session.U3 + "<,>Officers<s>" + ZERO + "<,>Everyone");
		Spinner roles = (Spinner) invite.findViewById(R.id.spRole);
		Session.await(() -> roles.getCount() == 2);
		assertEquals("Everyone", ((AvatarInfo) roles.getSelectedItem()).getName());
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("69<m>" + Session.U2 + "<m>" + ZERO + "<m>" + Session.U1, s.expect("69"));

		for (boolean join : new boolean[] {true, false}) {
			s.send("69<m>" + Session.U1 + "<m>Ann Smith<m>" + Session.U2 + "<m>Ann Smith has invited you to join a group.");
			Session.await(() -> ShadowAlertDialog.getLatestAlertDialog() != invite && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			answer(join);
			assertEquals("70<m>" + Session.U1 + "<m>" + Session.U2 + "<m>" + join, s.expect("70"));
		}
		s.send("66<m>" + Session.U2 + "<m>My Group<m>true");
		await(s.activity.chatController.vChatList, "You joined the group My Group.");
	}

	@Test
	public void standardLicenceAnswersGatedFeaturesWithTheDisabledDialog() throws Exception {
		Session s = Session.login("Std");
		s.send(GROUPS);
		ExpandableListView list = contacts(s, ContactsListAdapter.GROUPID_GROUPS);
		menu(await(list, "Other Group"), R.string.main_contextMenuLeaveGroup);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals(s.activity.getString(R.string.featureDisabledDialog_message), shadowOf(shown).getMessage().toString());
		assertFalse(s.sends("67", 1000));
	}
}
