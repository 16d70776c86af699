/*
 * Tests the resident search dialog and the profile dialogs against a Session proxy. The search
 * test checks when the button turns on and that results must carry the id of the request they
 * answer. It also checks that a result row opens the avatar menu and that Enter searches too. The
 * profile tests cancel the progress dialog of one request and check that the next request's answer
 * opens. The myProfile helper answers with a profile line, a groups line and a picks line, then
 * waits for the dialog. It expands the picks group so rows can be tapped.
 */
package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.MY_UUID;
import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.U2;
import static com.dorretix.mgc.client.Session.U3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SearchProfileTest {

	@Test
	public void searchListsItsOwnResultsAndOpensTheAvatarMenu() throws Exception {
		Session s = Session.login("Ext");
		shadowOf(s.activity).clickMenuItem(R.id.search);
		ListViewDialog dialog = (ListViewDialog) ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.input);
		Button search = dialog.findViewById(R.id.searchButton);
		TextView title = dialog.findViewById(R.id.searchResultTitle);
		assertFalse(search.isEnabled());
		input.setText("an bo");
		assertFalse(search.isEnabled());
		input.setText("a ann");
		assertTrue(search.isEnabled());
		search.performClick();
		String request = s.expect("53");
		assertTrue(request.endsWith("<m>ann"));
		// The request's second field is the id that an answer must echo.
		String id = request.split("<m>")[1];
		// An answer carrying U3 as its id belongs to no open request and is dropped, so the count
		// below is 2 and not 3.
		s.send("53<m>" + U3 + "<m>ann<m>" + U2 + "<,>Old Result");
		s.send("53<m>" + id + "<m>ann<m>" + U1 + "<,>Ann Smith<s>" + U2 + "<,>Anna Bell");
		Session.await(() -> title.getText().toString().equals("2 residents found:"));
		ListView results = (ListView) dialog.getListView();
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals("Ann Smith", results.getItemAtPosition(0).toString());
		// Tapping a result opens the avatar menu, and View profile asks for that avatar's profile
		// with a "44" line.
		TeleportTest.pick(results, 0, R.string.main_contextMenuViewProfile);
		assertEquals("44<m>" + U1, s.expect("44"));

		input.setText("zzz");
		// Enter on the input starts a search like the button does. The short idle lets the posted
		// work run before the request is expected.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		id = s.expect("53").split("<m>")[1];
		// An answer with no result fields makes the title read "No residents found." and hides the
		// list.
		s.send("53<m>" + id + "<m>zzz");
		Session.await(() -> title.getText().toString().equals("No residents found."));
		assertEquals(View.GONE, results.getVisibility());
		s.close();
	}

	@Test
	public void cancelledProfileRequestGivesWayToTheNextOne() throws Exception {
		Session s = Session.login("Ext");
		shadowOf(s.activity).clickMenuItem(R.id.profile);
		s.expect("44");
		// The reduce keeps the last ProgressDialog shown, which is the one for the request just
		// made.
		ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get().cancel();
		TeleportTest.pick(TeleportTest.nearby(s, "<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22"), 1, R.string.main_contextMenuViewProfile);
		assertEquals("44<m>" + U1, s.expect("44"));
		s.send("45<m>" + MY_UUID + "<m>2010-01-01<m>http://me.example<m>About me<m>1234<m>FL<m>true");
		s.send("45<m>" + U1 + "<m>2011-02-02<m>http://ann.example<m>About Ann<m>0<m>FL<m>false");
		Session.await(() -> ShadowDialog.getLatestDialog() instanceof ListViewDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(U1, ((ProfileListAdapter) ((ListViewDialog) ShadowDialog.getLatestDialog()).getListAdapter()).getAvatar().uuid.toString());
		s.close();
	}

	/** Answers the pending request for my profile; its dialog opens only for a request. Returns the dialog's list. */
	static ExpandableListView myProfile(Session s, String picks) {
		s.send("45<m>" + MY_UUID + "<m>2010-01-01<m>http://me.example<m>About me<m>1234<m>FL<m>true");
		s.send("47<m>" + MY_UUID + "<m>" + U2 + "<m>" + U2 + "<,>Builders<,>Member");
		s.send("48<m>" + MY_UUID + "<m>" + picks);
		// Picks start at child 1 of group 2, so a count above 1 shows the picks line has been
		// applied.
		Session.await(() -> ShadowDialog.getLatestDialog() instanceof ListViewDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ((ExpandableListAdapter) ((ListViewDialog) ShadowDialog.getLatestDialog()).getListAdapter()).getChildrenCount(2) > 1);
		ExpandableListView list = (ExpandableListView) ((ListViewDialog) ShadowDialog.getLatestDialog()).getListView();
		// Expanding group 2 turns its children into list rows. With groups 0 and 1 collapsed, row
		// 3 is its first child and row 4 the first pick.
		list.expandGroup(2);
		AppHost.idleFor(100);
		return list;
	}

	@Test
	public void profileShowsItsDataAndPicksAreAddedRemovedAndVisited() throws Exception {
		Session s = Session.login("Ext");
		shadowOf(s.activity).clickMenuItem(R.id.profile);
		assertEquals("44<m>" + MY_UUID, s.expect("44"));
		ExpandableListView list = myProfile(s, U3 + "<,>Beach Pick");
		ExpandableListAdapter profile = list.getExpandableListAdapter();
		// Child indexes in group 0 are fixed positions of the profile fields.
		assertEquals("Born on: 2010-01-01", profile.getChild(0, 1).toString());
		assertEquals("Balance: L$1,234", profile.getChild(0, 2).toString());
		assertEquals("About: About me", profile.getChild(0, 4).toString());
		assertEquals("Builders (Member)", profile.getChild(1, 0).toString());
		assertEquals("Beach Pick", profile.getChild(2, 1).toString());

		((ViewGroup) list.getChildAt(3).findViewById(R.id.layout)).getChildAt(0).performClick();
		// Clicking the first view in row 3, group 2's first child, makes the app send a "51" line.
		s.expect("51");
		list = myProfile(s, U3 + "<,>Beach Pick<s>" + U1 + "<,>Home Pick");
		TeleportTest.pick(list, 4, R.string.main_contextMenuDeletePick);
		// Row 4 held Beach Pick, so deleting it sends its id, U3.
		assertEquals("50<m>" + U3, s.expect("50"));
		list = myProfile(s, U1 + "<,>Home Pick");
		TeleportTest.pick(list, 4, R.string.main_contextMenuTeleportTo);
		// Once Beach Pick is gone, row 4 is Home Pick, and teleporting there sends my UUID and its
		// id, U1.
		assertEquals("49<m>" + MY_UUID + "<m>" + U1, s.expect("49"));
		s.close();
	}
}
