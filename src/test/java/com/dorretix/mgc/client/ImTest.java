package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.ChatTest.await;
import static com.dorretix.mgc.client.ChatTest.clipboard;
import static com.dorretix.mgc.client.Session.input;
import static com.dorretix.mgc.client.ChatTest.menu;
import static com.dorretix.mgc.client.ChatTest.row;
import static com.dorretix.mgc.client.ChatTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImTest {

	@Test
	public void instantMessagesOpenChannelsCountUnreadCopyClearAndAutoAnswer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("imAutoAnswer", true)
				.putString("imAutoAnswerStandbyMessage", "away <1>").putString("imAutoAnswerLostMessage", "gone").commit();
		Session s = Session.login("Ext");
		assertEquals("76<m>away §l1§r<m>gone", s.expect("76"));
		ImController im = s.activity.imController;

		s.send("22<m>Bob Jones<m>" + Session.U2 + "<m>" + Session.U3 + "<m>hi there<m>" + System.currentTimeMillis());
		View channel = await(im.vImList, "Bob Jones");
		assertNotNull(shadowOf((NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).getSmallIcon());
		assertEquals("1 (1) ", text(channel, R.id.count));
		assertEquals(Session.U3, ((AvatarInfo) im.vImList.getItemAtPosition(im.vImList.getPositionForView(channel))).uuid.toString());
		menu(channel, R.string.main_contextMenuCopyProtocol);
		assertTrue(clipboard().contains("Bob Jones: hi there"));
		menu(channel, R.string.main_contextMenuClearAllMessages);
		Session.await(() -> row(im.vImList, "Bob Jones") == null);

		s.send("21<m>Ann Smith<m>" + Session.U1 + "<m>1<m>" + System.currentTimeMillis() + "<m>hello");
		menu(await(s.activity.chatController.vChatList, "Ann Smith"), R.string.main_contextMenuSendIM);
		assertEquals(1, s.activity.tabHost.getCurrentTab());
		assertEquals("Ann Smith", ((TextView) im.mainLayout.findViewById(R.id.title)).getText().toString());
		input(im.mainLayout).setText("hi Ann");
		im.mainLayout.findViewById(R.id.sendButton).performClick();
		assertEquals("22<m>" + Session.U1 + "<m>hi Ann", s.expect("22"));
	}

	@Test
	public void groupChatJoinsSendsReceivesNoticesRefusalAndLeaves() throws Exception {
		Session s = Session.login("Ext");
		ImController im = s.activity.imController;
		s.send("23<m>Ann Smith<m>" + Session.U1 + "<m>" + Session.U2 + "<m>My Group<m>hi all");
		View channel = await(im.vImList, "My Group");
		im.vImList.performItemClick(channel, im.vImList.getPositionForView(channel), 0);
		assertEquals("26<m>" + Session.U2, s.expect("26"));
		ListView chat = (ListView) im.mainLayout.findViewById(R.id.list);
		assertEquals("hi all", text(await(chat, "Ann Smith"), R.id.message));
		input(im.mainLayout).setText("hello all");
		im.mainLayout.findViewById(R.id.sendButton).performClick();
		assertEquals("23<m>" + Session.U2 + "<m>hello all", s.expect("23"));

		s.send("54<m>Ann Smith<m>" + Session.U1 + "<m>" + Session.U2 + "<m>My Group<m>Subj|Body<m>" + System.currentTimeMillis());
		assertEquals("Subj\n\nBody", text(await(chat, s.activity.getString(R.string.ims_groupNoticeHeader) + " Ann"), R.id.message));
		s.send("24<m>" + Session.U2);
		await(chat, s.activity.getString(R.string.ims_groupChatNotAllowedToJoin));
		menu(im.mainLayout.findViewById(R.id.moreButton), R.string.main_contextMenuClearAllMessagesAndLeave);
		assertEquals("25<m>" + Session.U2, s.expect("25"));
		Session.await(() -> row(im.vImList, "My Group") == null && im.vImList.getParent() != null);
	}
}
