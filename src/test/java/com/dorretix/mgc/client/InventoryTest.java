package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

	static final String ROOT = "aaaaaaaa-0000-0000-0000-000000000001", F = "aaaaaaaa-0000-0000-0000-000000000002",
			N = "aaaaaaaa-0000-0000-0000-000000000003", NA = "aaaaaaaa-0000-0000-0000-000000000004",
			L = "aaaaaaaa-0000-0000-0000-000000000005", LA = "aaaaaaaa-0000-0000-0000-000000000006",
			C = "aaaaaaaa-0000-0000-0000-000000000007", B = "aaaaaaaa-0000-0000-0000-000000000008";
	static final String OBJECTS = F + "<,><,><,>Objects<,>10<,><,>0", BOX = B + "<,><,><,>Box<,>100<,><,>0",
			PLACE = L + "<,>" + LA + "<,>" + U1 + "<,>Alpha place<,>101<,><,>0";

	Session s;

	@Test
	public void browsesSortsReadsCopiesOpensLandmarkAndShowsProperties() throws Exception {
		open(OBJECTS, note("Zeta note"), PLACE);
		assertEquals("My Inventory", text(R.id.toolbarTitle));
		assertEquals(asList("Objects", "Zeta note", "Alpha place"), rows());
		inventory().findViewById(R.id.moreButton).performClick();
		Session.choose(R.string.inventoryExplorer_optionsMenuSortByName);
		assertEquals(asList("Objects", "Alpha place", "Zeta note"), rows());

		tap("Objects");
		assertEquals("60<m>" + F, s.expect("60"));
		s.send(folder(F, "Objects", ROOT, BOX));
		await(() -> rows().equals(asList(".. (back)", "Box")) && text(R.id.toolbarTitle).equals("Objects"));
		tap(".. (back)");
		assertEquals("60<m>" + ROOT, s.expect("60"));
		s.send(folder(ROOT, "My Inventory", ROOT, OBJECTS, note("Zeta note"), PLACE));
		await(() -> rows().equals(asList("Objects", "Alpha place", "Zeta note")));

		tap("Zeta note");
		Session.choose(R.string.main_contextMenuViewNotecard);
		assertEquals("61<m>" + N + "<m>" + NA + "<m>" + U1 + "<m>103", s.expect("61"));
		s.send("61<m>" + NA + "<m>103<m>Dear §lfriend§r,<n>see you");
		await(() -> shown("Zeta note") && shown("Dear <friend>,\nsee you"));
		tap("Zeta note");
		Session.choose(R.string.main_contextMenuCopyNotecardToClipboard);
		s.expect("61");
		s.send("61<m>" + NA + "<m>103<m>Dear §lfriend§r,<n>see you");
		ClipboardManager clip = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		await(() -> clip.hasPrimaryClip() && clip.getPrimaryClip().getItemAt(0).getText().toString().equals("Dear <friend>,\nsee you"));

		tap("Zeta note");
		Session.choose(R.string.main_contextMenuShowInventoryItemProperties);
		assertEquals("72<m>" + N, s.expect("72"));
		s.send("72<m>" + N + "<m>Zeta note<m>A letter<m>" + U1 + "<m>Ann Smith<m>" + U1 + "<m>Ann Smith<m>" + U1
				+ "<m>Ann Smith<m>1700000000000<m>103<m>2147483647<m>0<m>2147483647<m>32768<m>0");
		await(() -> shown("A letter") && shown("Ann Smith " + s.activity.getString(R.string.inventory_propertiesDialogAvatarAdditionShow)));
		assertEquals(s.activity.getString(R.string.common_noLower), ((TextView) latest().findViewById(R.id.tvNextOwnerModify)).getText().toString());
		assertEquals(s.activity.getString(R.string.common_yesLower), ((TextView) latest().findViewById(R.id.tvNextOwnerCopy)).getText().toString());

		tap("Alpha place");
		Session.choose(R.string.main_contextMenuOpenWithSlurl);
		assertEquals("61<m>" + L + "<m>" + LA + "<m>" + U1 + "<m>101", s.expect("61"));
		s.send("61<m>" + LA + "<m>101<m>x<m>Region<m>128<m>64<m>22");
		await(() -> {
			Intent started = shadowOf(s.activity).getNextStartedActivity();
			return started != null && "http://slurl.com/secondlife/Region/128/64/22".equals(started.getDataString());
		});
	}

	@Test
	public void createsFoldersAndNotecardsRenamesMovesAndDeletes() throws Exception {
		open(OBJECTS, note("Note"));
		inventory().findViewById(R.id.moreButton).performClick();
		Session.choose(R.string.inventoryExplorer_optionsMenuCreateFolder);
		AlertDialog create = latest();
		((EditText) create.findViewById(R.id.inputName)).setText("Letters");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("65<m>" + ROOT + "<m>Letters", s.expect("65"));
		assertTrue(shown(s.activity.getString(R.string.inventoryExplorer_creatingFolder)));
		s.send("65<m>true<m>Letters");
		await(() -> !latest().isShowing());

		inventory().findViewById(R.id.moreButton).performClick();
		Session.choose(R.string.inventoryExplorer_optionsMenuCreateNotecard);
		create = latest();
		((EditText) create.findViewById(R.id.inputName)).setText("Memo");
		((EditText) create.findViewById(R.id.inputDescription)).setText("short");
		((EditText) create.findViewById(R.id.inputContent)).setText("a\nb");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("75<m>" + ROOT + "<m>Memo<m>short<m>a<n>b", s.expect("75"));
		s.send("75<m>false<m>Memo<m>short<m>a<n>b");
		await(() -> shown(s.activity.getString(R.string.inventoryExplorer_creatingNotecardErrorAlertMessage)));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		EditText content = dialogs.get(dialogs.size() - 2).findViewById(R.id.inputContent);
		assertEquals("a\nb", content.getText().toString());
		latest().dismiss();
		dialogs.get(dialogs.size() - 2).dismiss();

		tap("Note");
		Session.choose(R.string.main_contextMenuRenameNotecard);
		AlertDialog rename = latest();
		Session.input(rename.getWindow().getDecorView()).setText("Letter");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("64<m>" + N + "<m>" + ROOT + "<m>Letter<m>false", s.expect("64"));
		s.send("64<m>" + N + "<m>" + ROOT + "<m>true");
		assertEquals("60<m>" + ROOT, s.expect("60"));
		s.send(folder(ROOT, "My Inventory", ROOT, OBJECTS, note("Letter")));
		await(() -> rows().equals(asList("Objects", "Letter")));

		tap("Letter");
		Session.choose(R.string.main_contextMenuCutNotecard);
		tap("Objects");
		s.expect("60");
		s.send(folder(F, "Objects", ROOT, BOX));
		await(() -> rows().equals(asList(".. (back)", "Box")));
		inventory().findViewById(R.id.moreButton).performClick();
		Session.choose(R.string.inventoryExplorer_optionsMenuPaste);
		assertEquals("64<m>" + N + "<m>" + F + "<m><m>false", s.expect("64"));
		s.send("64<m>" + N + "<m>" + F + "<m>true");
		assertEquals("60<m>" + F, s.expect("60"));
		s.send(folder(F, "Objects", ROOT, BOX, note("Letter")));
		await(() -> rows().equals(asList(".. (back)", "Box", "Letter")));

		tap("Letter");
		Session.choose(R.string.main_contextMenuDeleteNotecard);
		AlertDialog confirm = latest();
		assertTrue(shown("Delete \"Letter\"?"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("62<m>" + N + "<m>Letter<m>false", s.expect("62"));
		s.send("62<m>" + N + "<m>Letter<m>true");
		assertEquals("60<m>" + F, s.expect("60"));
		s.send(folder(F, "Objects", ROOT, BOX));
		await(() -> rows().equals(asList(".. (back)", "Box")));
	}

	@Test
	public void givesTheMarkedItemToAnAvatar() throws Exception {
		open(note("Note"), C + "<,><,><,>Ann Smith<,>102<,>" + U1 + "<,>0");
		tap("Note");
		Session.choose(R.string.main_contextMenuMarkForTransfer);
		assertEquals(s.activity.getString(R.string.main_contextMenuTransferItemHint), ShadowToast.getTextOfLatestToast());
		tap("Ann Smith");
		Session.choose(R.string.main_contextMenuGiveItem);
		assertEquals("71<m>" + N + "<m>Note<m>" + ROOT + "<m>" + U1 + "<m>Ann Smith<m>103", s.expect("71"));
		s.send("71<m>" + U1 + "<m>Ann Smith<m>" + ROOT + "<m>true");
		await(() -> chat("The item was given to Ann Smith."));
	}

	@Test
	public void linkOpensTheEmbeddedItemsMenuAndReceivedItemsAreLogged() throws Exception {
		open(note("Note"));
		tap("Note");
		Session.choose(R.string.main_contextMenuViewNotecard);
		s.expect("61");
		s.send("61<m>" + NA + "<m>103<m>See \uDBC0\uDC00 soon<m>" + L + "<,>" + LA + "<,>" + U1 + "<,>Home<,>101<,>");
		await(() -> shown("See [Landmark: Home] soon"));
		s.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mobilegridclient://inventoryitem/101/" + L + "/" + NA + "/" + LA + "/" + U1 + "/Home")));
		await(() -> shown(s.activity.getString(R.string.main_contextMenuTeleportTo)));
		Session.choose(R.string.main_contextMenuTeleportTo);
		assertEquals("40<m>" + L, s.expect("40"));

		s.send("58<m>" + U1 + "<m>Ann Smith<m>a box");
		await(() -> chat("gave you: a box"));
	}

	@Test
	public void standardLicenceRefusesCopyingGivingAndChanges() throws Exception {
		openAs("Std", note("Note"));
		String disabled = s.activity.getString(R.string.featureDisabledDialog_message);
		for (int item : new int[] {R.string.main_contextMenuCopyNotecardToClipboard, R.string.main_contextMenuMarkForTransfer, R.string.main_contextMenuDeleteNotecard}) {
			tap("Note");
			Session.choose(item);
			assertTrue(shown(disabled));
			latest().dismiss();
		}
		inventory().findViewById(R.id.moreButton).performClick();
		Session.choose(R.string.inventoryExplorer_optionsMenuCreateFolder);
		assertTrue(shown(disabled));
		assertFalse(s.sends("61", 500));
	}

	@Test
	public void failedRenameClosesItsProgressDialog() throws Exception {
		open(note("Note"));
		tap("Note");
		Session.choose(R.string.main_contextMenuRenameNotecard);
		AlertDialog rename = latest();
		Session.input(rename.getWindow().getDecorView()).setText("Letter");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.expect("64");
		s.send("64<m>" + N + "<m>" + ROOT + "<m>false");
		await(() -> shown(s.activity.getString(R.string.inventoryExplorer_movingCommonErrorAlertMessage)));
		assertFalse(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get().isShowing());
	}

	@Test
	public void moveResultNobodyAwaitsIsDropped() throws Exception {
		s = Session.login("Ext");
		s.send("64<m>" + N + "<m>" + ROOT + "<m>true");
		assertFalse(s.sends("60", 500));
	}

	@Test
	public void propertiesNobodyAwaitsAreDropped() throws Exception {
		s = Session.login("Ext");
		s.send("72<m>" + N + "<m>Zeta note<m>A letter<m>" + U1 + "<m>Ann Smith<m>" + U1 + "<m>Ann Smith<m>" + U1
				+ "<m>Ann Smith<m>1700000000000<m>103<m>2147483647<m>0<m>2147483647<m>32768<m>0");
		AppHost.idleFor(500);
		assertFalse(shown("A letter"));
	}

	@Test
	public void listDialogOptionsMenuOpenedTwiceHoldsItsItemOnce() {
		ListViewDialog dialog = new ListViewDialog(RuntimeEnvironment.getApplication(), false);
		dialog.setOnListViewDialogListener(new ListViewDialog.OnListViewDialogListener() {
			public boolean onOptionsItemSelected(MenuItem item, ListViewDialog d) { return false; }
			public boolean onContextItemSelected(MenuItem item, ListViewDialog d) { return false; }
			public boolean onCreateOptionsMenu(Menu menu, ListViewDialog d) { menu.add("Sort"); return true; }
			public void onClose() {}
		});
		RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		dialog.onCreateOptionsMenu(menu);
		dialog.onPrepareOptionsMenu(menu);
		dialog.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
	}

	private void open(String... entries) throws Exception {
		openAs("Ext", entries);
	}

	private void openAs(String licence, String... entries) throws Exception {
		s = Session.login(licence);
		shadowOf(s.activity).clickMenuItem(R.id.inventory);
		assertEquals("60", s.expect("60"));
		s.send(folder(ROOT, "My Inventory", ROOT, entries));
		await(() -> inventory() != null);
	}

	static String folder(String id, String name, String parent, String... entries) {
		return "60<m>" + id + "<m>" + name + "<m>" + parent + "<m>" + String.join("<s>", entries);
	}

	static String note(String name) {
		return N + "<,>" + NA + "<,>" + U1 + "<,>" + name + "<,>103<,><,>" + 0x8000;
	}

	static ListViewDialog inventory() {
		ListViewDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ListViewDialog && d.isShowing()) found = (ListViewDialog) d;
		}
		return found;
	}

	static String text(int id) {
		return ((TextView) inventory().findViewById(id)).getText().toString();
	}

	static List<String> rows() {
		ListView list = (ListView) inventory().getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i).toString());
		return names;
	}

	static void tap(String name) {
		AppHost.idleFor(50);
		ListView list = (ListView) inventory().getListView();
		int i = rows().indexOf(name);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	boolean shown(String text) {
		return AppHost.screen(s.activity).contains(text);
	}

	boolean chat(String text) {
		for (Message m : s.activity.chatController.chatList) {
			if (text.equals(m.message) || text.equals(m.name)) return true;
		}
		return false;
	}

}
