package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorretix.mgc.R;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void localChatSendsInEachTypeShowsIncomingAndServesTheMoreMenu() throws Exception {
		Session s = Session.login("Ext");
		ChatController c = s.activity.chatController;
		c.vInput.setText("hello");
		c.vSendButton.performClick();
		assertEquals("21<m>hello<m>1", s.expect("21"));
		menu(c.vSendButton, R.string.chat_sendWhisper);
		c.vInput.setText("psst <b>");
		c.vInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		c.vInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals("21<m>psst §lb§r<m>0", s.expect("21"));
		menu(c.vSendButton, R.string.chat_sendShout);
		c.vInput.setText("HEY");
		c.vSendButton.performClick();
		assertEquals("21<m>HEY<m>2", s.expect("21"));
		c.vInput.setText("/sit " + Session.U2);
		c.vSendButton.performClick();
		assertEquals("77<m>" + Session.U2, s.expect("77"));
		c.vInput.setText("/stand");
		c.vSendButton.performClick();
		assertEquals("78", s.expect("78"));

		long time = System.currentTimeMillis();
		s.send("21<m>Ann Smith<m>" + Session.U1 + "<m>1<m>" + time + "<m>hi §lx§r<n>2nd");
		View row = await(c.vChatList, "Ann Smith");
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)), text(row, R.id.time));
		assertEquals("hi <x>\n2nd", text(row, R.id.message));
		menu(c.vMoreButton, R.string.main_contextMenuCopyProtocol);
		assertTrue(clipboard().contains("Ann Smith: hi <x>\n2nd"));
		menu(c.vMoreButton, R.string.chat_contextMenuClearAllMessages);
		Session.await(() -> row(c.vChatList, "Ann Smith") == null);

		PreferenceManager.getDefaultSharedPreferences(s.activity).edit().putBoolean("landscapeKeyboardFullScreen", true).commit();
		assertTrue((c.vInput.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
		shadowOf(s.activity).clickMenuItem(R.id.preferences);
		shadowOf(s.activity).receiveResult(shadowOf(s.activity).getNextStartedActivityForResult().intent, 0, null);
		Session.await(() -> (c.vInput.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0);
	}

	@Test
	public void listLaidOutRightAfterClearingTheHistory() throws Exception {
		Session s = Session.login("Ext");
		ChatController c = s.activity.chatController;
		s.send("21<m>Ann Smith<m>" + Session.U1 + "<m>1<m>" + System.currentTimeMillis() + "<m>hi");
		await(c.vChatList, "Ann Smith");
		c.clearAllMessages(); // as the more menu's item does, with no other work in between
		// a taller input, say, gives the list a new frame without measuring it again
		c.vChatList.layout(c.vChatList.getLeft(), c.vChatList.getTop(), c.vChatList.getRight(), c.vChatList.getBottom() - 1);
		Session.await(() -> row(c.vChatList, "Ann Smith") == null);
	}

	/** Long-presses the view and picks the item with the given title from the menu shown. */
	static void menu(View view, int title) {
		assertTrue(view.performLongClick());
		Session.choose(title);
	}

	/** The row of the list that shows a text starting with the given one, or null. */
	static View row(ViewGroup list, String start) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), start)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static View await(ViewGroup list, String start) {
		Session.await(() -> row(list, start) != null);
		return row(list, start);
	}

	private static boolean shows(View view, String start) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), start)) {
					return true;
				}
			}
		}
		return false;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}
}
