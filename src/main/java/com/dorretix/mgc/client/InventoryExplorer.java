/*
 * Drives an inventory browser on top of a remote service. Each user action sends an SLDO command
 * through activity.service, records the id it waits for in requestedId and shows a progress
 * dialog; the matching on… callback checks that id before acting. While the progress dialog is
 * showing it works as a busy flag, so most request methods return early, and a 65 second timer
 * clears requestedId and shows an error if no answer arrives. Folder listings fill an
 * InventoryListAdapter inside a ListViewDialog, while cut and transfer marks, notecard viewers,
 * the properties window and the create dialogs live in fields that getState and loadState carry
 * across recreation. Most of this state is changed while holding requestLock.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.InventoryFolderEntry;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOInventoryContent;
import com.dorretix.mgc.SLDOInventoryItem;
import com.dorretix.mgc.SLDOInventoryProperties;
import com.dorretix.utils.UUIDTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class InventoryExplorer {

    /**
     * Kinds of pending operation. showProgressDialog uses the kind to choose the wait text and the
     * error shown on timeout, and onInventoryItem compares LOADING_ITEM with COPY_TO_CLIPBOARD to
     * choose between opening a notecard and copying it. Zero in progressDialogType means no
     * operation is pending.
     */
    private static final int PROGRESSDIALOG_LOADING_FOLDER = 1;
    private static final int PROGRESSDIALOG_LOADING_ITEM = 2;
    private static final int PROGRESSDIALOG_DELETING = 3;
    private static final int PROGRESSDIALOG_COPY_TO_CLIPBOARD = 4;
    private static final int PROGRESSDIALOG_CREATING_FOLDER = 5;
    private static final int PROGRESSDIALOG_RENAMING_ITEM = 6;
    private static final int PROGRESSDIALOG_RENAMING_FOLDER = 7;
    private static final int PROGRESSDIALOG_MOVING_ITEM = 8;
    private static final int PROGRESSDIALOG_MOVING_FOLDER = 9;
    private static final int PROGRESSDIALOG_PROPERTIES = 10;
    private static final int PROGRESSDIALOG_CREATING_NOTECARD = 11;

    /**
     * Host activity: source of the service that requests go through, context for every dialog and
     * toast, owner of the context menu helper and of the own avatar id used to filter calling
     * cards.
     */
    private MainActivity activity = null;

    /**
     * One adapter is reused for every folder; setEntries replaces its rows each time a listing is
     * accepted.
     */
    private InventoryListAdapter adapter = null;
    /**
     * Window holding the folder list. onInventoryContent creates it on first use and reuses it for
     * as long as it stays showing.
     */
    private ListViewDialog dialog = null;
    /**
     * First visible row to restore after a reload. It is reset to 0 when a folder or back row is
     * opened, so a new folder starts at the top, and it is saved before a delete and when the list
     * closes, so the same spot comes back.
     */
    private int dialogScrollPosition = 0;
    /**
     * Last listing accepted by onInventoryContent. Its folderId is used as the source for cut and
     * transfer marks, as the paste target and as the parent for renames, so those actions need a
     * loaded folder.
     */
    private SLDOInventoryContent currentFolder = null;
    /**
     * Guards request state (requestedId, the spinner, the timer and the marks); UI callbacks and
     * the timer's UI runnable both take it before touching these fields.
     */
    private Object requestLock = new Object();
    /**
     * Fires once when an answer is overdue. showProgressDialog replaces it each time, and the
     * spinner's dismiss listener cancels it.
     */
    private Timer progressTimeout = null;
    /**
     * Spinner for the pending operation; while it is showing, most request methods return without
     * sending anything.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Id the awaited answer must carry: an item id for properties, delete and move, an asset id
     * for item loads, a parent folder id for creates and the zero UUID for a root request. The
     * timeout sets it to null, after which a late item or folder answer only closes the spinner.
     */
    private UUID requestedId = null;
    /**
     * Entry marked for giving to an avatar, together with the folder it was marked in. A give
     * confirmed in a dialog clears it, and closeAllDialogs clears it too.
     */
    private InventoryFolderEntry transferItem = null;
    private UUID transferItemParent = null;
    /**
     * Entry marked by cutInventoryItem and moved by pasteInventoryItem; the folder it was cut from
     * is kept so a paste into that same folder can be refused.
     */
    private InventoryFolderEntry cuttedItem = null;
    private UUID cuttedItemParent = null;
    /**
     * Display name of the requested entry. It fills $1 of error texts and replaces the name in a
     * loaded item answer.
     */
    private String requestedName = null;
    /**
     * Kind of the spinner now showing; the spinner's dismiss listener sets it back to 0.
     */
    private int progressDialogType = 0;
    /**
     * Open notecard viewers and the items they show, both keyed by notecard asset id. A viewer's
     * onClose removes both entries, and getState saves the data of viewers still showing.
     */
    private HashMap<UUID,InfoDialog> notecardDialogs = new HashMap<UUID,InfoDialog>();
    private HashMap<UUID,SLDOInventoryItem> notecardData = new HashMap<UUID,SLDOInventoryItem>();
    /**
     * Set by the reset button of the failed-folder alert. While it is true, requestFolder asks for
     * the root whatever id is passed; it is cleared when a listing whose folderId equals its
     * parentId arrives.
     */
    private boolean showRootFolderOnNextRequest = false;
    /**
     * Properties window and the data it shows, kept so getState can save the data and loadState
     * can rebuild the window.
     */
    private AlertDialog propertiesDialog = null;
    private SLDOInventoryProperties propertiesData = null;
    /**
     * Create dialogs and the parent folder each was opened for. The parent is reused to reopen the
     * dialog after a failed create and is saved by getState.
     */
    private AlertDialog createFolderDialog = null;
    private SLDOInventoryContent createFolderDialogData = null;
    private AlertDialog createNotecardDialog = null;
    private SLDOInventoryContent createNotecardDialogData = null;

    /**
     * Only stores the activity and builds the adapter; nothing is requested until showInventory is
     * called.
     */
    public InventoryExplorer(MainActivity _activity) {
        super();
        this.activity = _activity;
        this.adapter = new InventoryListAdapter(this.activity);
    }

    /**
     * Asks the adapter to redraw its rows; any exception the adapter throws is swallowed, so
     * callers need not guard the call.
     */
    public void notifyDataSetChanged() {
        try {
            this.adapter.notifyDataSetChanged();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Captures the explorer in a Bundle. The cut and transfer marks are always saved when set, and
     * the folder is saved when one is loaded; the folder list's scroll row and the child windows
     * (properties, notecards, both create dialogs with their typed text) are saved only while the
     * list window is showing.
     */
    public synchronized Bundle getState() {
        Bundle state = new Bundle();

        synchronized(this.requestLock) {
            if(this.cuttedItem != null) {
                state.putParcelable("cuttedItem", this.cuttedItem);
                // A UUID is not put into the Bundle directly; it is split into its two 64-bit
                // halves, which loadState joins back with new UUID(msb, lsb).
                state.putLong("cuttedItemParentMSB", this.cuttedItemParent.getMostSignificantBits());
                state.putLong("cuttedItemParentLSB", this.cuttedItemParent.getLeastSignificantBits());
            }

            if(this.transferItem != null) {
                state.putParcelable("transferItem", this.transferItem);
                state.putLong("transferItemParentMSB", this.transferItemParent.getMostSignificantBits());
                state.putLong("transferItemParentLSB", this.transferItemParent.getLeastSignificantBits());
            }

            if(this.currentFolder != null) {
                state.putParcelable("currentFolder", this.currentFolder);

                // Every key below depends on the list window being open; without it loadState only
                // restores the folder and reopens nothing.
                if(this.dialog != null && this.dialog.isShowing()) {
                    state.putBoolean("isShowing", true);
                    state.putInt("position", ((ListView)this.dialog.getListView()).getFirstVisiblePosition());

                    if(this.propertiesDialog != null && this.propertiesDialog.isShowing()) {
                        state.putParcelable("propertiesData", this.propertiesData);
                    }

                    // Only viewers still showing are saved, each as the item data kept in
                    // notecardData.
                    ArrayList<SLDOInventoryItem> openDialogs = new ArrayList<SLDOInventoryItem>();
                    for(Map.Entry<UUID,InfoDialog> entry : this.notecardDialogs.entrySet()) {
                        if(entry.getValue().isShowing())
                            openDialogs.add(this.notecardData.get(entry.getKey()));
                    }
                    state.putParcelableArrayList("notecards", openDialogs);

                    if(this.createFolderDialog != null && this.createFolderDialogData != null && this.createFolderDialog.isShowing()) {
                        // Typed text is read back through the view ids the dialogs give their
                        // inputs, so a reopened dialog keeps what the user typed.
                        state.putString("createFolderDialogInputName", ((EditText)this.createFolderDialog.findViewById(R.id.inputName)).getText().toString());
                        state.putParcelable("createFolderDialogData", this.createFolderDialogData);
                    }

                    if(this.createNotecardDialog != null && this.createNotecardDialogData != null && this.createNotecardDialog.isShowing()) {
                        state.putString("createNotecardDialogInputName", ((EditText)this.createNotecardDialog.findViewById(R.id.inputName)).getText().toString());
                        state.putString("createNotecardDialogInputDescription", ((EditText)this.createNotecardDialog.findViewById(R.id.inputDescription)).getText().toString());
                        state.putString("createNotecardDialogInputContent", ((EditText)this.createNotecardDialog.findViewById(R.id.inputContent)).getText().toString());
                        state.putParcelable("createNotecardDialogData", this.createNotecardDialogData);
                    }
                }
            }
        }

        return(state);
    }

    /**
     * Reverse of getState. Windows are rebuilt by replaying the normal answer path: requestedId is
     * set and a spinner shown as if a request were pending, then the answer handler is called with
     * the saved data, so it passes its id check and closes the spinner.
     */
    public synchronized void loadState(Bundle state) {
        synchronized(this.requestLock) {
            // The class loader must be set before any parcelable is read, or the app's own types
            // in the Bundle cannot be unmarshalled.
            state.setClassLoader(this.getClass().getClassLoader());

            if(state.containsKey("cuttedItem")) {
                this.cuttedItem = state.getParcelable("cuttedItem");
                this.cuttedItemParent = new UUID(state.getLong("cuttedItemParentMSB"), state.getLong("cuttedItemParentLSB"));
            }

            if(state.containsKey("transferItem")) {
                this.transferItem = state.getParcelable("transferItem");
                this.transferItemParent = new UUID(state.getLong("transferItemParentMSB"), state.getLong("transferItemParentLSB"));
            }

            if(state != null) {
                state.setClassLoader(SLDOInventoryContent.class.getClassLoader());

                if(state.containsKey("currentFolder")) {
                    SLDOInventoryContent folder = state.getParcelable("currentFolder");
                    if(folder != null) {
                        this.currentFolder = folder;

                        // isShowing is present only when the list window was open; only then are
                        // the list and its child windows rebuilt.
                        if(state.containsKey("isShowing")) {
                            this.requestedId = folder.folderId;
                            // The spinner is needed because onInventoryContent drops any answer
                            // that arrives while no progress dialog is showing.
                            this.showProgressDialog(PROGRESSDIALOG_LOADING_FOLDER);
                            // onInventoryContent hands its work to runOnUiThread; if that work has
                            // not run yet, dialog may still be null, and the scroll step below
                            // only prints the exception.
                            this.onInventoryContent(folder);
                            try {
                                ((ListView)this.dialog.getListView()).setSelectionFromTop(state.getInt("position"), 0);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            if(state.containsKey("propertiesData")) {
                                SLDOInventoryProperties props = state.getParcelable("propertiesData");
                                // Same replay as for the folder: the saved item id and a
                                // PROPERTIES spinner make onItemProperties accept the saved
                                // properties.
                                this.requestedId = props.itemId;
                                this.showProgressDialog(PROGRESSDIALOG_PROPERTIES);
                                this.onItemProperties(props);
                            }

                            if(state.containsKey("notecards")) {
                                ArrayList<SLDOInventoryItem> openNotecards = state.getParcelableArrayList("notecards");
                                // Each saved notecard gets a fresh viewer, which registers it
                                // again in both notecard maps.
                                for(SLDOInventoryItem notecard : openNotecards) {
                                    this.showNotecard(notecard);
                                }
                            }

                            if(state.containsKey("createFolderDialogData")) {
                                SLDOInventoryContent data = state.getParcelable("createFolderDialogData");
                                // Reopens the create dialog for the saved parent with the saved
                                // typed name.
                                this.showCreateFolderDialog(data, state.getString("createFolderDialogInputName"));
                            }

                            if(state.containsKey("createNotecardDialogData")) {
                                SLDOInventoryContent data = state.getParcelable("createNotecardDialogData");
                                this.showCreateNotecardDialog(data, state.getString("createNotecardDialogInputName"), state.getString("createNotecardDialogInputDescription"), state.getString("createNotecardDialogInputContent"));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * No action is taken when the service comes online.
     */
    public synchronized void onOnline() {
    }

    /**
     * Closes every window the explorer owns and cancels the timeout, each in its own try so a null
     * or already closed dialog does not stop the rest. Unlike closeAllDialogs it keeps the current
     * folder, the marks and the create dialog data.
     */
    public synchronized void onPause() {
        synchronized(this.requestLock) {

            try {
                for(Map.Entry<UUID,InfoDialog> entry : this.notecardDialogs.entrySet()) {
                    try {
                        entry.getValue().dismiss();
                    }
                    catch(Exception ex) {
                    }
                }

                // The maps are emptied here as well, so viewers closed this way are forgotten even
                // if their onClose does not run.
                this.notecardDialogs.clear();
                this.notecardData.clear();
            }
            catch(Exception ex) {
            }

            // The timer is cancelled first so it cannot raise a timeout alert after the windows
            // are gone.
            try {
                this.progressTimeout.cancel();
            } catch(Exception ex) {}
            try {
                this.progressDialog.dismiss();
            } catch(Exception ex) {}
            try {
                this.propertiesDialog.dismiss();
            } catch(Exception ex) {}
            try {
                this.dialog.dismiss();
            } catch(Exception ex) {}

            try {
                this.createFolderDialog.dismiss();
            } catch(Exception ex) {}
            try {
                this.createNotecardDialog.dismiss();
            } catch(Exception ex) {}
        }
    }

    /**
     * Full reset: dismisses the windows, cancels the timer and forgets the folder, both marks, the
     * scroll row and the create dialogs. The next showInventory then finds no folder and requests
     * the root.
     */
    public void closeAllDialogs() {
        synchronized (this.requestLock) {
            try {
                this.progressTimeout.cancel();
            } catch(Exception ex) {}
            try {
                this.progressDialog.dismiss();
            } catch(Exception ex) {}

            try {
                this.propertiesDialog.dismiss();
            } catch(Exception ex) {}
            try {
                this.dialog.dismiss();
            } catch(Exception ex) {}

            try {
                this.createFolderDialog.dismiss();
            } catch(Exception ex) {}

            try {
                this.createNotecardDialog.dismiss();
            } catch(Exception ex) {}

            this.currentFolder = null;
            this.transferItem = null;
            this.transferItemParent = null;
            this.cuttedItem = null;
            this.cuttedItemParent = null;
            this.dialogScrollPosition = 0;

            this.createFolderDialog = null;
            this.createFolderDialogData = null;

            this.createNotecardDialog = null;
            this.createNotecardDialogData = null;
        }
    }

    /**
     * Asks the service for one entry's properties; onItemProperties accepts the answer only if its
     * itemId equals this entry's id. Does nothing while another request's spinner is showing.
     */
    public void requestItemProperties(InventoryFolderEntry item) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            this.requestedId = item.id;
            this.requestedName = item.name;
            this.showProgressDialog(PROGRESSDIALOG_PROPERTIES);
            // The request carries only the entry id.
            SLDOBasic data = new SLDOBasic();
            data.uuid = item.id;
            try {
                // A send error is dropped; the spinner then ends through the 65 second timeout.
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM_PROPERTIES, data));
            } catch (Exception ex) {}
        }
    }

    /**
     * Builds and shows the properties window for the answer matching requestedId; any earlier
     * properties window is closed first, so only one is open. A null item name means the service
     * could not read the entry, and an error alert replaces the window.
     */
    public void onItemProperties(final SLDOInventoryProperties property) {
        synchronized (this.requestLock) {
            if(this.requestedId == null || !this.requestedId.equals(property.itemId))
                return;

            if(this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            if(this.propertiesDialog != null && this.propertiesDialog.isShowing())
                this.propertiesDialog.dismiss();

            if(property.itemName == null) {
                LinkifiedAlertDialog.show(this.activity, R.string.inventoryExplorer_retrievingPropertiesErrorAlertTitle, R.string.inventoryExplorer_retrievingPropertiesErrorAlertMessage);
                return;
            }

            // Menu picks from the owner and creator lines go to the avatar menu handler; picking
            // the send-IM entry first dismisses the inventory list window.
            InfoDialog.DialogListener listener = new InfoDialog.DialogListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
                }

                @Override
                public boolean onContextItemSelected(MenuItem item, InfoDialog dialog) {
                    if(item.getItemId() == ContextMenuHelper.CONTEXTMENU_ID_SEND_IM) {
                        InventoryExplorer.this.dialog.dismiss();
                    }
                    return (InventoryExplorer.this.activity.contextMenuHelper.onContextItemSelectedAvatar(item, null));
                }

                @Override
                public void onClose() {
                }

            };
            InfoDialog dialog = new InfoDialog(this.activity, listener, null);

            dialog.setTitle(R.string.inventory_propertiesDialogTitle);

            View content = this.activity.getLayoutInflater().inflate(R.layout.inventory_properties, null);

            TextView tvName = (TextView) content.findViewById(R.id.tvName);
            TextView tvDescription = (TextView) content.findViewById(R.id.tvDescription);
            TextView tvOwner = (TextView) content.findViewById(R.id.tvOwner);
            TextView tvCreator = (TextView) content.findViewById(R.id.tvCreator);
            TextView tvCreationDate = (TextView) content.findViewById(R.id.tvCreationDate);
            TextView tvOwnerModify = (TextView) content.findViewById(R.id.tvOwnerModify);
            TextView tvOwnerCopy = (TextView) content.findViewById(R.id.tvOwnerCopy);
            TextView tvOwnerTransfer = (TextView) content.findViewById(R.id.tvOwnerTransfer);
            TextView tvNextOwnerModify = (TextView) content.findViewById(R.id.tvNextOwnerModify);
            TextView tvNextOwnerCopy = (TextView) content.findViewById(R.id.tvNextOwnerCopy);
            TextView tvNextOwnerTransfer = (TextView) content.findViewById(R.id.tvNextOwnerTransfer);
            TextView tvAnyoneCopy = (TextView) content.findViewById(R.id.tvAnyoneCopy);
            TextView tvGroupShare = (TextView) content.findViewById(R.id.tvGroupShare);

            // Suffix added after known owner and creator names.
            String showAdditionText = this.activity.getString(R.string.inventory_propertiesDialogAvatarAdditionShow);

            tvName.setText(property.itemName);
            tvDescription.setText(property.description);
            // A zero owner id means the owner is unknown: the line then shows a fixed text and
            // gets no tap handler or menu.
            if(!property.ownerId.equals(UUIDTools.UUID_ZERO)) {
                tvOwner.setText(property.ownerName + " " + showAdditionText);
                // A tap is turned into a long click, so a single press opens the avatar context
                // menu registered below.
                tvOwner.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.performLongClick();
                    }

                });
                tvOwner.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        InventoryExplorer.this.activity.contextMenuHelper.createContextMenuAvatar(new AvatarInfo(property.ownerId, property.ownerName), menu);
                    }

                });
            }
            else {
                tvOwner.setText(R.string.inventory_propertiesDialogNameUnknown);
            }
            // Same handling as the owner line: a zero creator id shows the unknown text and no
            // menu.
            if(!property.creatorId.equals(UUIDTools.UUID_ZERO)) {
                tvCreator.setText(property.creatorName + " " + showAdditionText);
                tvCreator.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.performLongClick();
                    }

                });
                tvCreator.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        InventoryExplorer.this.activity.contextMenuHelper.createContextMenuAvatar(new AvatarInfo(property.creatorId, property.creatorName), menu);
                    }

                });
            }
            else {
                tvCreator.setText(R.string.inventory_propertiesDialogNameUnknown);
            }
            // creationDate is read as epoch milliseconds by new Date(long) and printed with the
            // activity's shared date format.
            tvCreationDate.setText(MainActivity.stdDateFormat.format(new Date(property.creationDate)));

            // permission bits: 0x4000 modify, 0x8000 copy, 0x2000 transfer, 0x80000 group share
            if((property.permBase & property.permOwner & 0x4000) == 0x4000) {
                tvOwnerModify.setText(R.string.common_yesLower);
            }
            else {
                tvOwnerModify.setText(R.string.common_noLower);
            }
            if((property.permBase & property.permOwner & 0x8000) == 0x8000) {
                tvOwnerCopy.setText(R.string.common_yesLower);
            }
            else {
                tvOwnerCopy.setText(R.string.common_noLower);
            }
            if((property.permBase & property.permOwner & 0x2000) == 0x2000) {
                tvOwnerTransfer.setText(R.string.common_yesLower);
            }
            else {
                tvOwnerTransfer.setText(R.string.common_noLower);
            }

            // Next-owner rights use the same base-mask cap.
            if((property.permBase & property.permNextOwner & 0x4000) == 0x4000) {
                tvNextOwnerModify.setText(R.string.common_yesLower);
            }
            else {
                tvNextOwnerModify.setText(R.string.common_noLower);
            }
            if((property.permBase & property.permNextOwner & 0x8000) == 0x8000) {
                tvNextOwnerCopy.setText(R.string.common_yesLower);
            }
            else {
                tvNextOwnerCopy.setText(R.string.common_noLower);
            }
            if((property.permBase & property.permNextOwner & 0x2000) == 0x2000) {
                tvNextOwnerTransfer.setText(R.string.common_yesLower);
            }
            else {
                tvNextOwnerTransfer.setText(R.string.common_noLower);
            }

            // For everyone only the copy right is shown.
            if((property.permBase & property.permEveryone & 0x8000) == 0x8000) {
                tvAnyoneCopy.setText(R.string.common_yesLower);
            }
            else {
                tvAnyoneCopy.setText(R.string.common_noLower);
            }

            // The group line shows the share bit from the group mask, also capped by the base
            // mask.
            if((property.permBase & property.permGroup & 0x80000) == 0x80000) {
                tvGroupShare.setText(R.string.inventory_propertiesDialogPermissionsGroupShared);
            }
            else {
                tvGroupShare.setText(R.string.inventory_propertiesDialogPermissionsGroupNotShared);
            }

            dialog.setMessage(null);
            dialog.setView(content);

            dialog.show();
            // Stored so getState can save the data while this window is showing.
            this.propertiesDialog = dialog;
            this.propertiesData = property;
        }
    }

    /**
     * Gives the marked entry to target. Without a mark, an alert explains how to mark one, with
     * the menu entry name put into $1. Folders, and items without the copy bit in myPermissions,
     * ask for confirmation first; confirming gives the entry and clears the mark. A copyable item
     * is given at once and stays marked, so it can be given again.
     */
    public void transferItemToAvatar(final AvatarInfo target) {
        if(this.transferItem == null) {
            String message = this.activity.getString(R.string.inventoryExplorer_transferItemNoItemSelectedDialogMessage).replace("$1", this.activity.getString(R.string.main_contextMenuMarkForTransfer));
            LinkifiedAlertDialog.show(this.activity, R.string.inventoryExplorer_transferItemNoItemSelectedDialogTitle, message);
            return;
        }

        if(this.transferItem.itemType == SLDOInventoryItem.TYPE_FOLDER) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.inventoryExplorer_transferFolderConfirmationDialogTitle);
            builder.setMessage(this.activity.getString(R.string.inventoryExplorer_transferFolderConfirmationDialogMessage).replace("$1", this.transferItem.name));
            builder.setPositiveButton(R.string.inventoryExplorer_transferItemConfirmationDialogGiveButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The mark fields are read when the button is pressed, not when the dialog was
                    // built.
                    InventoryExplorer.this.transferItemToAvatar_Internal(InventoryExplorer.this.transferItem, InventoryExplorer.this.transferItemParent, target);
                    InventoryExplorer.this.transferItem = null;
                }});
            builder.setNegativeButton(R.string.inventoryExplorer_transferItemConfirmationDialogCancelButton, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                }});

            builder.show();
        }
        else {
            // copyable items are given without confirmation
            if((this.transferItem.myPermissions & 0x8000) == 0x8000) {
                this.transferItemToAvatar_Internal(this.transferItem, this.transferItemParent, target);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(R.string.inventoryExplorer_transferItemConfirmationDialogTitle);
                builder.setMessage(this.activity.getString(R.string.inventoryExplorer_transferItemConfirmationDialogMessage).replace("$1", this.transferItem.name));
                builder.setPositiveButton(R.string.inventoryExplorer_transferItemConfirmationDialogGiveButton, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InventoryExplorer.this.transferItemToAvatar_Internal(InventoryExplorer.this.transferItem, InventoryExplorer.this.transferItemParent, target);
                        InventoryExplorer.this.transferItem = null;
                    }});
                builder.setNegativeButton(R.string.inventoryExplorer_transferItemConfirmationDialogCancelButton, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }});

                builder.show();
            }
        }
    }

    /**
     * Packs the give request into an SLDOInventoryItem whose fields are reused: ownerId carries
     * the folder the entry was marked in, assetId the receiving avatar and data[0] the avatar's
     * internal name. No spinner or requestedId is set, so no answer is awaited here.
     */
    private void transferItemToAvatar_Internal(InventoryFolderEntry item, UUID parent, AvatarInfo target) {
        SLDOInventoryItem data = new SLDOInventoryItem();
        data.id = item.id;
        data.name = item.name;
        data.ownerId = parent;
        data.assetId = target.uuid;
        data.data = new String[] {target.getNameInternal()};
        data.type = item.itemType;

        try {
            this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM_GIVE, data));
        } catch (Exception ex) {}
    }

    /**
     * Sends a delete for one entry and waits for onInventoryItemDeleteResult. The list's first
     * visible row is saved first, so the reload after a successful delete shows the same place.
     */
    public void deleteInventoryItem(final InventoryFolderEntry target) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            try {
                this.dialogScrollPosition = ((ListView)this.dialog.getListView()).getFirstVisiblePosition();
            }
            catch(Exception ex) {
            }

            this.requestedId = target.id;
            this.requestedName = target.name;
            this.showProgressDialog(PROGRESSDIALOG_DELETING);
            SLDOBasic data = new SLDOBasic();
            data.uuid = target.id;
            data.name = target.name;
            // result is reused as the is-folder flag of the request.
            data.result = target.itemType == SLDOInventoryItem.TYPE_FOLDER;
            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM_DELETE, data));
            } catch (Exception ex) {}
        }
    }

    /**
     * On a matching success the current folder is reloaded so the deleted entry disappears; on
     * failure the name kept by deleteInventoryItem fills $1 of the error text. Answers for other
     * ids are ignored.
     */
    public void onInventoryItemDeleteResult(SLDOBasic result) {
        synchronized (this.requestLock) {
            if(this.requestedId != null && this.requestedId.equals(result.uuid)) {
                if(this.progressDialog != null && this.progressDialog.isShowing())
                    this.progressDialog.dismiss();
                if(result.result) {
                    // No reload happens when no folder is loaded or its parentId is null.
                    if(this.currentFolder != null && this.currentFolder.parentId != null) {
                        this.requestFolder(this.currentFolder.folderId);
                    }
                }
                else {
                    CharSequence title = this.activity.getText(R.string.inventoryExplorer_deletingErrorAlertTitle);
                    CharSequence message = this.activity.getText(R.string.inventoryExplorer_deletingErrorAlertMessage).toString().replace("$1", this.requestedName);
                    LinkifiedAlertDialog.show(this.activity, title, message);
                }
            }
        }
    }

    /**
     * Opens the explorer at the last folder listed, or at the root when none is loaded;
     * requestFolder always sends a new request, so the list is rebuilt from a fresh answer.
     */
    public synchronized void showInventory() {
        synchronized (this.requestLock) {
            if(this.currentFolder != null) {
                this.requestFolder(this.currentFolder.folderId);
            }
            else {
                this.requestFolder(null);
            }
        }
    }

    /**
     * Opens a context menu for an item embedded in an open notecard: the entry is stored as the
     * tag of the viewer's message view, which is then registered for and opened as a context menu.
     * Any failure, such as no viewer open for that notecard id, is only printed.
     */
    public void openContextMenuForEmbeddedItem(UUID notecardUuid, InventoryFolderEntry embeddedItem) {
        try {
            InfoDialog dialog = this.notecardDialogs.get(notecardUuid);
            View view = dialog.findViewById(android.R.id.message);
            view.setTag(embeddedItem);
            this.activity.registerForContextMenu(view);
            this.activity.openContextMenu(view);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a notecard as requestInventoryItem does, but under the COPY_TO_CLIPBOARD kind, which
     * makes onInventoryItem put its text on the clipboard instead of opening a viewer. The answer
     * is matched by the notecard's asset id, not its inventory id.
     */
    public void copyNotecardContentToClipboard(final InventoryFolderEntry notecard) {
        synchronized(this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }
            this.requestedId = notecard.assetId;
            this.requestedName = notecard.name;
            this.showProgressDialog(PROGRESSDIALOG_COPY_TO_CLIPBOARD);
            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM, notecard));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Loads an entry's asset and waits for onInventoryItem. The whole entry is sent as the
     * payload, and requestedId is its assetId because onInventoryItem compares the answer's
     * assetId.
     */
    public synchronized void requestInventoryItem(InventoryFolderEntry item) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            this.requestedId = item.assetId;
            this.requestedName = item.name;
            this.showProgressDialog(PROGRESSDIALOG_LOADING_ITEM);
            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM, item));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Asks for a folder listing. A null id, or a pending root reset, sends a request with no
     * folder id and the name "reset" and waits for the zero UUID, which onInventoryContent treats
     * as accepting any folder. Instead of returning while a spinner shows, it closes that spinner,
     * so a folder load replaces whatever was pending.
     */
    private synchronized void requestFolder(UUID folderId) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            SLDOInventoryContent request = new SLDOInventoryContent();
            if(this.showRootFolderOnNextRequest || folderId == null) {
                this.requestedId = UUIDTools.UUID_ZERO;
                request.folderName = "reset";
            }
            else {
                this.requestedId = folderId;
                request.folderId = folderId;
            }

            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_FOLDER_CONTENT, request));
            } catch (RemoteException e) {
            }

            // The spinner is shown after sending, and its new timer replaces any earlier one.
            this.showProgressDialog(PROGRESSDIALOG_LOADING_FOLDER);
        }
    }

    /**
     * Starts waiting for one operation: closes an old spinner, records the kind, picks the error
     * title and message shown on timeout, arms a 65000 ms timer and shows a cancelable spinner.
     * For the deleting kind requestedName must already be set, because its message is built from
     * it here.
     */
    private synchronized void showProgressDialog(final int type) {
        synchronized (this.requestLock) {
            try {
                this.progressDialog.dismiss();
            } catch(Exception ex) {}

            this.progressDialogType = type;

            CharSequence title = null;
            CharSequence message = null;
            CharSequence progressMessage = null;

            // Folder load, item load and clipboard copy share one error text; the moving kinds
            // reuse the renaming wait text.
            switch(type) {
            case PROGRESSDIALOG_LOADING_FOLDER:
            case PROGRESSDIALOG_LOADING_ITEM:
            case PROGRESSDIALOG_COPY_TO_CLIPBOARD:
                title = this.activity.getText(R.string.inventoryExplorer_retrievingErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_retrievingErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Loading);
                break;

            case PROGRESSDIALOG_DELETING:
                title = this.activity.getText(R.string.inventoryExplorer_deletingErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_deletingErrorAlertMessage).toString().replace("$1", this.requestedName);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Deleting);
                break;

            case PROGRESSDIALOG_CREATING_FOLDER:
                title = this.activity.getText(R.string.inventoryExplorer_retrievingErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_creatingFolderErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_creatingFolder);
                break;

            case PROGRESSDIALOG_RENAMING_ITEM:
                title = this.activity.getText(R.string.inventoryExplorer_renamingItemErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_renamingItemErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Renaming);
                break;

            case PROGRESSDIALOG_RENAMING_FOLDER:
                title = this.activity.getText(R.string.inventoryExplorer_renamingFolderErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_renamingFolderErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Renaming);
                break;

            case PROGRESSDIALOG_MOVING_ITEM:
                title = this.activity.getText(R.string.inventoryExplorer_movingItemErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_movingItemErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Renaming);
                break;

            case PROGRESSDIALOG_MOVING_FOLDER:
                title = this.activity.getText(R.string.inventoryExplorer_movingFolderErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_movingFolderErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_Renaming);
                break;

            case PROGRESSDIALOG_PROPERTIES:
                title = this.activity.getText(R.string.inventoryExplorer_retrievingPropertiesErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_retrievingPropertiesErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_LoadingProperties);
                break;

            case PROGRESSDIALOG_CREATING_NOTECARD:
                title = this.activity.getText(R.string.inventoryExplorer_retrievingErrorAlertTitle);
                message = this.activity.getText(R.string.inventoryExplorer_creatingNotecardErrorAlertMessage);
                progressMessage = this.activity.getText(R.string.inventoryExplorer_creatingNotecard);
                break;
            }

            // Only one timer runs at a time: the previous one is cancelled before a new one is
            // made.
            if(this.progressTimeout != null)
                this.progressTimeout.cancel();

            // Final copies so the anonymous timer task can capture them.
            final CharSequence titleFinal = title;
            final CharSequence messageFinal = message;

            this.progressTimeout = new Timer();
            // After 65000 ms, that is 65 s, without an answer, requestedId and requestedName are
            // cleared so a late answer is dropped, the spinner is closed and the error chosen
            // above is shown.
            this.progressTimeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, while dialogs must be touched on the UI
                    // thread, hence runOnUiThread.
                    InventoryExplorer.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                synchronized(InventoryExplorer.this.requestLock) {
                                    InventoryExplorer.this.requestedId = null;
                                    InventoryExplorer.this.requestedName = null;
                                    InventoryExplorer.this.progressDialog.dismiss();
                                    LinkifiedAlertDialog.show(InventoryExplorer.this.activity, titleFinal, messageFinal);
                                }
                            }
                            catch(Exception ex) {
                            }
                        }
                    });
                }
            }, 65000);

            // Indeterminate and cancelable: backing out also runs the dismiss listener below, but
            // requestedId stays set, and answer handlers that first check for a showing spinner
            // then drop the answer.
            this.progressDialog = ProgressDialog.show(this.activity, null, progressMessage, true, true);
            // On every dismiss the kind returns to 0 and the current timer is cancelled, so a
            // finished request raises no timeout alert.
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        synchronized(InventoryExplorer.this.requestLock) {
                            InventoryExplorer.this.progressDialogType = 0;
                            InventoryExplorer.this.progressTimeout.cancel();
                        }
                    }
                    catch(Exception ex) {
                    }
                }

            });
        }
    }

    /**
     * Remembers the entry, and the folder it sits in, for a later transferItemToAvatar; a folder
     * must be loaded. A toast tells the user the next step, with separate texts for folders and
     * items.
     */
    public void markInventoryItemForTransfer(InventoryFolderEntry transferItem) {
        synchronized (this.requestLock) {
            this.transferItem = transferItem;
            this.transferItemParent = this.currentFolder.folderId;

            if(transferItem.itemType == SLDOInventoryItem.TYPE_FOLDER) {
                Toast.makeText(this.activity, R.string.main_contextMenuTransferFolderHint, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this.activity, R.string.main_contextMenuTransferItemHint, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks an entry for moving and replaces any earlier cut mark; the source folder is kept so
     * paste can spot a move into the same folder.
     */
    public void cutInventoryItem(InventoryFolderEntry cutItem) {
        synchronized (this.requestLock) {
            this.cuttedItem = cutItem;
            this.cuttedItemParent = this.currentFolder.folderId;

            if(cutItem.itemType == SLDOInventoryItem.TYPE_FOLDER) {
                Toast.makeText(this.activity, R.string.main_contextMenuCutFolderHint, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this.activity, R.string.main_contextMenuCutItemHint, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the cut entry into the folder now shown. A paste into the source folder only shows a
     * toast and keeps the mark. Otherwise the mark is cleared before the answer arrives, so after
     * a failed move the entry must be cut again.
     */
    public void pasteInventoryItem() {
        synchronized (this.requestLock) {
            if(this.cuttedItem != null && this.cuttedItemParent != null) {
                if(this.cuttedItemParent.equals(this.currentFolder.folderId)) {
                    Toast.makeText(this.activity, R.string.inventoryExplorer_movedToSameFolder, Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isFolder = (this.cuttedItem.itemType == SLDOInventoryItem.TYPE_FOLDER);

                if(isFolder) {
                    this.showProgressDialog(PROGRESSDIALOG_MOVING_FOLDER);
                }
                else {
                    this.showProgressDialog(PROGRESSDIALOG_MOVING_ITEM);
                }

                SLDOBasic request = new SLDOBasic();
                request.uuid = this.cuttedItem.id;
                // Move requests reuse SLDOBasic: groupUuid is the target folder, an empty name
                // means a plain move (renameItem puts the new name here), and result is the
                // is-folder flag.
                request.groupUuid = this.currentFolder.folderId;
                request.name = "";
                request.result = isFolder;

                // Waits for onInventoryItemMoveResult with the moved entry's id.
                this.requestedId = this.cuttedItem.id;
                this.cuttedItem = null;
                this.cuttedItemParent = null;

                try {
                    this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM_MOVE, request));
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Asks for a new name in a single-line field filled with the old name and fully selected, so
     * typing replaces it. Confirming sends the rename with the current folder as parent; the text
     * is sent as typed, also when empty or unchanged.
     */
    public void renameItem(final InventoryFolderEntry item) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        alert.setTitle(R.string.inventoryExplorer_renameItemDialogTitle);
        alert.setMessage(this.activity.getString(R.string.inventoryExplorer_renameItemDialogMessage).replace("$1", item.name));

        final EditText input = new EditText(this.activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(item.name);
        input.setSelection(0, input.getText().length());

        alert.setView(input);

        alert.setPositiveButton(R.string.common_rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                synchronized(InventoryExplorer.this.requestLock) {
                    InventoryExplorer.this.renameItem(item.id, InventoryExplorer.this.currentFolder.folderId, input.getText().toString(), (item.itemType == SLDOInventoryItem.TYPE_FOLDER));
                }
            }
        });

        alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Sends a rename as a move request with the same SLDOBasic layout as paste, using the item's
     * own folder as target and the new name set, so onInventoryItemMoveResult handles both.
     */
    private void renameItem(UUID uuidInventoryItem, UUID uuidParent, String newName, boolean isFolder) {
        synchronized (this.requestLock) {
            this.requestedId = uuidInventoryItem;

            if(isFolder) {
                this.showProgressDialog(PROGRESSDIALOG_RENAMING_FOLDER);
            }
            else {
                this.showProgressDialog(PROGRESSDIALOG_RENAMING_ITEM);
            }

            SLDOBasic request = new SLDOBasic();
            request.uuid = uuidInventoryItem;
            request.groupUuid = uuidParent;
            request.name = newName;
            request.result = isFolder;

            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_ITEM_MOVE, request));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The progress dialog is closed first. On success the folder is reloaded only if the result's
     * target is the shown folder, and requestFolder shows a new progress dialog.
     */
    public void onInventoryItemMoveResult(SLDOBasic result) {
        // Answers whose uuid differs from requestedId are ignored; a failed move or rename shows
        // one shared error text without the entry name.
        synchronized(this.requestLock) {
            if(this.requestedId == null || !this.requestedId.equals(result.uuid))
                return;

            if(this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            if(result.result) {
                if(result.groupUuid.equals(this.currentFolder.folderId))
                    this.requestFolder(this.currentFolder.folderId);
            }
            else {
                CharSequence title = this.activity.getText(R.string.inventoryExplorer_movingCommonErrorAlertTitle);
                CharSequence message = this.activity.getText(R.string.inventoryExplorer_movingCommonErrorAlertMessage);
                LinkifiedAlertDialog.show(this.activity, title, message);
            }
        }
    }

    /**
     * Opens the dialog for a new folder inside parent, prefilled with folderName when it is not
     * null, as after a failed create or on restore. The input gets the id R.id.inputName so
     * getState can read its text. Does nothing while a spinner is showing.
     */
    public synchronized void showCreateFolderDialog(final SLDOInventoryContent parent, String folderName) {
        synchronized(this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setTitle(R.string.inventoryExplorer_createFolderDialogTitle);
            alert.setMessage(this.activity.getString(R.string.inventoryExplorer_createFolderDialogMessage));

            final EditText input = new EditText(this.activity);
            input.setSingleLine();
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setId(R.id.inputName);
            if(folderName != null) {
                input.setText(folderName);
            }

            alert.setView(input);

            alert.setPositiveButton(R.string.common_create, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InventoryExplorer.this.createFolder(parent.folderId, input.getText().toString());
                }
            });

            alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            this.createFolderDialogData = parent;
            this.createFolderDialog = alert.show();
        }
    }

    /**
     * Sends the create request with only the parent id and the new name filled in; requestedId is
     * set to the parent.
     */
    private synchronized void createFolder(UUID uuidParent, String folderName) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            this.requestedId = uuidParent;
            this.showProgressDialog(PROGRESSDIALOG_CREATING_FOLDER);

            SLDOInventoryContent request = new SLDOInventoryContent();
            request.parentId = uuidParent;
            request.folderName = folderName;

            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_FOLDER_CREATE , request));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Handles a create-folder answer without comparing it to requestedId. On failure the dialog is
     * reopened for the same parent, prefilled with the name sent back in the answer, and an error
     * alert is shown with it; on success nothing is reloaded here.
     */
    public void onCreateFolderResult(SLDO sldo) {
        synchronized(this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            SLDOBasic data = (SLDOBasic) sldo.payload;
            if(!data.result) {
                this.showCreateFolderDialog(this.createFolderDialogData, data.name);

                LinkifiedAlertDialog.show(this.activity, R.string.inventoryExplorer_retrievingErrorAlertTitle, R.string.inventoryExplorer_creatingFolderErrorAlertMessage);
            }
        }
    }

    /**
     * Shows a loaded item on the UI thread. Answers are dropped when no spinner is showing or the
     * asset id differs; a null requestedId, as after a timeout, just closes the spinner. Type 0
     * shows the retrieve error, landmarks open a location link, and notecards either open a viewer
     * or, for the clipboard kind, have their text copied with a toast.
     */
    public synchronized void onInventoryItem(final SLDOInventoryItem item) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (InventoryExplorer.this.requestLock) {
                    if(InventoryExplorer.this.progressDialog == null || !InventoryExplorer.this.progressDialog.isShowing())
                        return;

                    if(InventoryExplorer.this.requestedId == null) {
                        try {
                            InventoryExplorer.this.progressDialog.dismiss();
                        }
                        catch(Exception ex) {
                        }
                        return;
                    }

                    if(!InventoryExplorer.this.requestedId.equals(item.assetId))
                        return;

                    // The answer's name is replaced by the entry name kept at request time, for
                    // titles and toasts.
                    item.name = InventoryExplorer.this.requestedName;
                    switch(item.type) {
                    case 0:
                        LinkifiedAlertDialog.show(InventoryExplorer.this.activity, R.string.inventoryExplorer_retrievingErrorAlertTitle, R.string.inventoryExplorer_retrievingErrorAlertMessage);
                        break;

                    case SLDOInventoryItem.TYPE_LANDMARK:
                        InventoryExplorer.this.showLandmark(item);
                        break;

                    case SLDOInventoryItem.TYPE_NOTECARD:
                        // Viewing and copying send the same command, so progressDialogType is what
                        // tells them apart.
                        if(InventoryExplorer.this.progressDialogType == PROGRESSDIALOG_LOADING_ITEM) {
                            InventoryExplorer.this.showNotecard(item);
                        }
                        else {
                            ClipboardManager clip = (ClipboardManager) InventoryExplorer.this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the spanned text from getNotecardContent, with embedded items
                            // as bracketed labels.
                            clip.setText(InventoryExplorer.this.getNotecardContent(item));
                            InventoryExplorer.this.progressDialog.dismiss();
                            String text = InventoryExplorer.this.activity.getString(R.string.inventoryExplorer_notecardContentCopiedToClipboard).replace("$1", item.name);
                            Toast.makeText(InventoryExplorer.this.activity, text, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    // The spinner is closed for every handled type, including types with no case.
                    InventoryExplorer.this.progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Applies a folder listing on the UI thread. It is accepted only while a spinner is showing
     * and when requestedId is the zero UUID (root request) or equals the folder id. An accepted
     * listing fills the adapter and the list window; the window is built once with its click, menu
     * and dismiss handlers.
     */
    public synchronized void onInventoryContent(final SLDOInventoryContent folder) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    synchronized (InventoryExplorer.this.requestLock) {
                        if(InventoryExplorer.this.progressDialog == null || !InventoryExplorer.this.progressDialog.isShowing())
                            return;

                        if(InventoryExplorer.this.requestedId == null) {
                            try {
                                InventoryExplorer.this.progressDialog.dismiss();
                            }
                            catch(Exception ex) {
                            }
                            return;
                        }

                        if(!InventoryExplorer.this.requestedId.equals(UUIDTools.UUID_ZERO) && !InventoryExplorer.this.requestedId.equals(folder.folderId))
                            return;

                        // A listing with no name, a zero parent and no entries is treated as a
                        // failed load: the user can reset, which sets the root flag and requests
                        // again, or ignore it and keep the previous view.
                        if(folder.folderName == null && folder.parentId.equals(UUIDTools.UUID_ZERO) && folder.entries.length <= 0) {
                            InventoryExplorer.this.progressDialog.dismiss();
                            AlertDialog.Builder alert = new AlertDialog.Builder(InventoryExplorer.this.activity);
                            alert.setTitle(R.string.inventoryExplorer_retrievingErrorAlertTitle);
                            alert.setMessage(R.string.inventoryExplorer_retrievingFolderErrorAlertMessage);
                            alert.setPositiveButton(R.string.inventoryExplorer_retrievingFolderErrorAlertButtonReset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InventoryExplorer.this.showRootFolderOnNextRequest = true;
                                    InventoryExplorer.this.requestFolder(null);
                                }
                            });
                            alert.setNegativeButton(R.string.inventoryExplorer_retrievingFolderErrorAlertButtonIgnore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                            return;
                        }
                        // The accepted listing becomes currentFolder before filtering, so marks
                        // and paste refer to this folder.
                        InventoryExplorer.this.currentFolder = folder;
                        ArrayList<InventoryFolderEntry> entries = new ArrayList<InventoryFolderEntry>();
                        // Calling card entries hold their avatar UUID as text in extra, which is
                        // parsed here to compare with the own id.
                        for(int i=0;i<folder.entries.length;i++) {
                            // the own avatar is left out of the list
                            if(folder.entries[i].itemType != SLDOInventoryItem.TYPE_CALLINGCARD || !InventoryExplorer.this.activity.myUuid.equals(UUID.fromString(folder.entries[i].extra)))
                                entries.add(folder.entries[i]);
                        }
                        // Counted before the back row is added, so the subtitle shows only real
                        // entries: five entries plus a back row show as 5 items.
                        int containedElements = entries.size();
                        // A folder whose id equals its parent id is treated as the root, as the
                        // reset toast below also does, and gets no back row; any other folder gets
                        // a TYPE_PARENT row at index 0 pointing to parentId.
                        if(!folder.folderId.equals(folder.parentId)) {
                            entries.add(0, new InventoryFolderEntry(folder.parentId, UUIDTools.UUID_ZERO, InventoryExplorer.this.activity.myUuid, InventoryExplorer.this.activity.getString(R.string.inventoryExplorer_entryBack), SLDOInventoryItem.TYPE_PARENT, "", -1, -1));
                        }

                        InventoryExplorer.this.adapter.setEntries(entries);
                        // Sorted with the preference from ClientPreferencesHolder each time a
                        // listing arrives.
                        InventoryExplorer.this.adapter.sortEntries(ClientPreferencesHolder.inventoryListSortByName);

                        // A new window is built only when none is showing; an open window keeps
                        // its listeners and just gets the new contents below.
                        if(InventoryExplorer.this.dialog == null || !InventoryExplorer.this.dialog.isShowing()) {
                            try {
                                // Drops an earlier window that is no longer showing before
                                // building a new one.
                                InventoryExplorer.this.dialog.dismiss();
                            }
                            catch(Exception ex) {
                            }

                            InventoryExplorer.this.dialog = new ListViewDialog(InventoryExplorer.this.activity, false, android.R.style.Theme_Light_NoTitleBar);
                            InventoryExplorer.this.dialog.enableToolbar(true);
                            InventoryExplorer.this.dialog.show();
                            InventoryExplorer.this.dialog.setOnListViewDialogListener(new ListViewDialog.OnListViewDialogListener() {

                                @Override
                                public boolean onContextItemSelected(MenuItem item, ListViewDialog dialog) {
                                    return(InventoryExplorer.this.activity.contextMenuHelper.onContextItemSelectedInventory(item, dialog));
                                }

                                @Override
                                public boolean onCreateOptionsMenu(Menu menu, ListViewDialog dialog) {
                                    // The options key opens the same menu as the more button.
                                    return(InventoryExplorer.this.dialog.findViewById(R.id.moreButton).showContextMenu());
                                }

                                @Override
                                public void onClose() {
                                }

                                @Override
                                public boolean onOptionsItemSelected(MenuItem item, ListViewDialog dialog) {
                                    return(false);
                                }

                            });

                            final ListView list = (ListView)InventoryExplorer.this.dialog.getListView();
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                // Folders and the back row open that folder, starting at the top;
                                // any other entry opens its context menu through a long click.
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    InventoryFolderEntry item = (InventoryFolderEntry) InventoryExplorer.this.adapter.getItem(position);
                                    if(item.itemType == SLDOInventoryItem.TYPE_FOLDER || item.itemType == SLDOInventoryItem.TYPE_PARENT) {
                                        InventoryExplorer.this.dialogScrollPosition = 0;
                                        InventoryExplorer.this.requestFolder(item.id);
                                    }
                                    else {
                                        view.performLongClick();
                                    }
                                }
                            });
                            list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                @Override
                                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
                                    InventoryFolderEntry item = (InventoryFolderEntry) InventoryExplorer.this.adapter.getItem(position);
                                    // The back row gets no context menu.
                                    if(item != null && item.itemType != SLDOInventoryItem.TYPE_PARENT) {
                                        InventoryExplorer.this.activity.contextMenuHelper.createContextMenuInventoryItem(menu, item, false);
                                    }
                                }
                            });
                            InventoryExplorer.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The scroll row is saved when the list closes so the next
                                    // listing returns to it, and an open properties window closes
                                    // with the list.
                                    InventoryExplorer.this.dialogScrollPosition = list.getFirstVisiblePosition();
                                    try {
                                        InventoryExplorer.this.propertiesDialog.dismiss();
                                    }
                                    catch(Exception ex) {
                                    }
                                }
                            });

                            View more = InventoryExplorer.this.dialog.findViewById(R.id.moreButton);
                            more.setLongClickable(true);
                            more.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                                @Override
                                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                                    // The options menu gets the shown folder and whether a cut
                                    // entry is waiting.
                                    InventoryExplorer.this.activity.contextMenuHelper.createContextMenuInventoryOptions(menu, InventoryExplorer.this.currentFolder, InventoryExplorer.this.cuttedItem != null);
                                }

                            });
                            more.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A tap opens the same menu as a long press.
                                    v.showContextMenu();
                                }

                            });
                        }

                        ((TextView)InventoryExplorer.this.dialog.findViewById(R.id.toolbarTitle)).setText(folder.folderName);
                        ((TextView)InventoryExplorer.this.dialog.findViewById(R.id.toolbarSubtitle)).setText(containedElements+" items");
                        // Set on every accepted listing, also for a window that was already open.
                        InventoryExplorer.this.dialog.setListAdapter(InventoryExplorer.this.adapter);

                        // Restores the saved row, which is 0 after opening a new folder.
                        try {
                            ((ListView)InventoryExplorer.this.dialog.getListView()).setSelection(InventoryExplorer.this.dialogScrollPosition);
                        }
                        catch(Exception ex) {
                        }

                        // The spinner is closed only once the list is ready.
                        InventoryExplorer.this.progressDialog.dismiss();

                        // The reset toast shows only when the flag is set and a root listing
                        // arrives; until then the flag stays set and every request keeps going to
                        // the root.
                        if(folder.folderId.equals(folder.parentId) && InventoryExplorer.this.showRootFolderOnNextRequest) {
                            InventoryExplorer.this.showRootFolderOnNextRequest = false;
                            Toast.makeText(InventoryExplorer.this.activity, R.string.inventoryExplorer_resetToRootFolderHint, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch(Exception ex) {
                    // Any failure while building is printed; the spinner then stays until its
                    // timeout fires.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps an entry type to a drawable id. Calling cards ask the contacts controller, so data must
     * be an AvatarInfo for that type; unknown types return 0, which is not a valid resource id.
     */
    public int getIconForItemType(int itemType, Object data) {
        switch(itemType) {
        case SLDOInventoryItem.TYPE_ITEM:
            return R.drawable.inv_object;

        case SLDOInventoryItem.TYPE_NOTECARD:
            return R.drawable.inv_notecard;

        case SLDOInventoryItem.TYPE_CALLINGCARD:
            return this.activity.contactsController.getStatusImageDrawableId((AvatarInfo)data);

        case SLDOInventoryItem.TYPE_FOLDER:
            return R.drawable.inv_folder;

        case SLDOInventoryItem.TYPE_LANDMARK:
            return R.drawable.inv_landmark;

        case SLDOInventoryItem.TYPE_PARENT:
            return R.drawable.inv_back;

        default:
            return 0;
        }
    }

    /**
     * Re-sorts the current entries, passing sortMode to the adapter as is.
     */
    public synchronized void setListSortMode(int sortMode) {
        this.adapter.sortEntries(sortMode);
    }

    /**
     * Opens the create-notecard form for parent with name, description and content prefilled. A
     * null description is replaced by a template whose $1 is the current local time as yyyy-MM-dd
     * HH:mm:ss, where HH is the 24-hour clock, so 2:05 pm prints as 14:05. Does nothing while a
     * spinner is showing.
     */
    public synchronized void showCreateNotecardDialog(final SLDOInventoryContent parent, String name, String description, String notecardContent) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing())
                return;

            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setTitle(R.string.inventoryExplorer_createNotecardDialogTitle);

            View dialogContent = View.inflate(this.activity, R.layout.create_notecard, null);
            alert.setView(dialogContent);

            final EditText inputName = (EditText)dialogContent.findViewById(R.id.inputName);
            final EditText inputDescription = (EditText)dialogContent.findViewById(R.id.inputDescription);
            final EditText inputContent = (EditText)dialogContent.findViewById(R.id.inputContent);

            if(description == null) {
                description = this.activity.getString(R.string.inventoryExplorer_createNotecardDialogMessageDescriptionTemplate).replace("$1", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
            }

            inputName.setText(name);
            inputDescription.setText(description);
            inputContent.setText(notecardContent);

            alert.setPositiveButton(R.string.common_create, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InventoryExplorer.this.createNotecard(parent.folderId, inputName.getText().toString(), inputDescription.getText().toString(), inputContent.getText().toString());
                }
            });

            alert.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            this.createNotecardDialogData = parent;
            this.createNotecardDialog = alert.show();
        }
    }

    /**
     * Sends the new notecard with id as the parent folder and data holding name, description and
     * content in that order; onCreateNotecardResult handles the answer.
     */
    public synchronized void createNotecard(UUID uuidParent, String name, String description, String content) {
        synchronized (this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                return;
            }

            this.requestedId = uuidParent;
            this.showProgressDialog(PROGRESSDIALOG_CREATING_NOTECARD);

            SLDOInventoryItem item = new SLDOInventoryItem();
            item.id = uuidParent;
            item.data = new String[] {name, description, content};

            try {
                this.activity.service.sendDataObject(new SLDO(IOCommand.INVENTORY_NOTECARD_CREATE , item));
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Handles a create-notecard answer without comparing ids. On failure the form is reopened with
     * the values sent back (name from name, description from groupName, content from message),
     * then an error alert is shown.
     */
    public void onCreateNotecardResult(SLDO sldo) {
        synchronized(this.requestLock) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            SLDOBasic data = (SLDOBasic) sldo.payload;
            if(!data.result) {
                this.showCreateNotecardDialog(this.createNotecardDialogData, data.name, data.groupName, data.message);

                LinkifiedAlertDialog.show(this.activity, R.string.inventoryExplorer_retrievingErrorAlertTitle, R.string.inventoryExplorer_creatingNotecardErrorAlertMessage);
            }
        }
    }

    /**
     * Turns the notecard text in data[0] into spanned text: plain runs get web and e-mail links,
     * and each embedded-item marker pair becomes a bracketed label. Text between markers collects
     * in sb and is flushed to builder at each marker and at the end.
     */
    private CharSequence getNotecardContent(final SLDOInventoryItem notecard) {
        char[] chars = notecard.data[0].toCharArray();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        StringBuilder sb = new StringBuilder(chars.length);
        for(int i=0;i<chars.length;i++) {
            char chr = chars[i];

            // marker for an embedded item; the next char holds its index offset by 0xDC00
            if(chr == 0xDBC0) {
                // Example: a marker followed by char 0xDC02 gives index 2 into embeddedEntries.
                // The index char is consumed by ++i, so it never reaches the text.
                chr = chars[++i];
                int idx = chr - 0xDC00;

                SpannableString text = new SpannableString(sb);
                // Links are added per run before the label is appended, so a label never becomes
                // part of a link.
                Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                builder.append(text);

                builder.append(this.generateLinkForEmbeddedItem(notecard.assetId, notecard.embeddedEntries[idx]));

                // New buffer for the next run; chars.length - i is only a capacity hint.
                sb = new StringBuilder(chars.length - i);
            }
            else {
                sb.append(chr);
            }
        }

        SpannableString text = new SpannableString(sb);
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        builder.append(text);

        return(builder);
    }

    /**
     * Opens a viewer with the notecard text and records it in both maps by asset id, where
     * getState and openContextMenuForEmbeddedItem look it up; closing the viewer removes both
     * entries. If showing fails, the dialog is dismissed and a fixed error alert is shown.
     */
    private void showNotecard(final SLDOInventoryItem notecard) {
        CharSequence notecardText = getNotecardContent(notecard);

        InfoDialog.DialogListener listener = new InfoDialog.DialogListener() {
            @Override
            public boolean onContextItemSelected(MenuItem item, InfoDialog dialog) {
                // Menu picks in a viewer go to the inventory menu handler with no list dialog
                // passed.
                return(InventoryExplorer.this.activity.contextMenuHelper.onContextItemSelectedInventory(item, null));
            }

            @Override
            public void onClose() {
                InventoryExplorer.this.notecardDialogs.remove(notecard.assetId);
                InventoryExplorer.this.notecardData.remove(notecard.assetId);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            }
        };
        InfoDialog dialog = new InfoDialog(this.activity, listener, null);
        try {
            dialog.setTitle(notecard.name);
            dialog.setSpannedMessage(notecardText);
            dialog.show();
            // A second viewer for the same asset replaces the first in both maps.
            this.notecardDialogs.put(notecard.assetId, dialog);
            this.notecardData.put(notecard.assetId, notecard);
        }
        catch(Exception ex) {
            try {
                dialog.dismiss();
            }
            catch(Exception exc) {
            }
            LinkifiedAlertDialog.show(this.activity, "Sorry!", "There was an error on displaying the notecard.\nMaybe the notecard is already shown.");
        }
    }

    /**
     * Returns a plain bracketed label with the item type and name; a landmark named Home gives
     * [Landmark: Home], and any type other than landmark or notecard is labelled InventoryItem.
     */
    private Spanned generateLinkForEmbeddedItem(UUID notecardUuid, InventoryFolderEntry embeddedItem) {
        switch(embeddedItem.itemType) {
        case SLDOInventoryItem.TYPE_LANDMARK:
            return(new SpannableString("[Landmark: "+embeddedItem.name+"]"));

        case SLDOInventoryItem.TYPE_NOTECARD:
            return(new SpannableString("[Notecard: "+embeddedItem.name+"]"));

        default:
            return(new SpannableString("[InventoryItem: "+embeddedItem.name+"]"));
        }
    }

    /**
     * Builds a location URL from data[1] to data[4] of a landmark answer, joined by slashes in
     * that order.
     */
    private String generateSlurl(SLDOInventoryItem landmark) {
        return("http://slurl.com/secondlife/"+landmark.data[1]+"/"+landmark.data[2]+"/"+landmark.data[3]+"/"+landmark.data[4]);
    }

    /**
     * Opens the landmark's location link in a viewer app, only when the service's main-grid check
     * returns true; on other grids nothing is shown. Errors, such as no app able to open the link,
     * are printed.
     */
    private void showLandmark(final SLDOInventoryItem landmark) {
        try {
            if(this.activity.service.isCurrentGridSecondLifeMainGrid()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.generateSlurl(landmark)));
                this.activity.startActivity(intent);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
