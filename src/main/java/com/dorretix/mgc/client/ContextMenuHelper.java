/*
 * Builds the Android context menus for avatars, groups, chat messages, IM channels, inventory
 * entries, the inventory folder options, the map image and the chat send button, and carries out
 * the item the user picks. Each create method fills a ContextMenu with items tagged by a group
 * constant and an item id, records the menu in lastContextMenu, and stores the object the menu is
 * about in one of the contextMenu fields. When an item is chosen, onContextItemSelected or a more
 * specific entry point switches on the group id and hands the item to that group's handler. The
 * handler reads the stored object and calls into the activity's controllers and helpers, so a
 * create call must come before the matching selection. The avatar, IM channel, message and
 * blocked-item handlers clear their stored object once they have handled an item, while the
 * inventory fields keep their value until the next create call overwrites them.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.InventoryFolderEntry;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOInventoryContent;
import com.dorretix.mgc.SLDOInventoryItem;

import java.util.UUID;

public class ContextMenuHelper {
	/**
	 * Context menu groups
	 */

	
	// Separator group
	public final static int CONTEXTMENU_GROUP_SEPERATOR = 0;
	
	// Chat type
	public final static int CONTEXTMENU_GROUP_CHATTYPE = 1;

	// Avatar	
	public final static int CONTEXTMENU_GROUP_AVATAR = 2;
	
	// IM channel
	public final static int CONTEXTMENU_GROUP_IMCHANNEL = 3;	
	
	// Nearby Chat
	public final static int CONTEXTMENU_GROUP_NEARBYCHAT = 4;	
	
	// Landmark
	public final static int CONTEXTMENU_GROUP_LANDMARK = 5;
	
	// Notecard
	public final static int CONTEXTMENU_GROUP_NOTECARD = 6;
	
	// Inventory
	public final static int CONTEXTMENU_GROUP_INVENTORY = 7;	
	
	// Map image
	public final static int CONTEXTMENU_GROUP_MAPIMAGE = 8;
	
	// Message
	public final static int CONTEXTMENU_GROUP_MESSAGE = 9;	
	
	// Blocked item
	public final static int CONTEXTMENU_GROUP_BLOCKEDITEM = 12;	
	
	// Inventory options
	public final static int CONTEXTMENU_GROUP_OPTIONS = 13;
	
	// Pick
	public final static int CONTEXTMENU_GROUP_PICK = 11;

	
	/**
	 * Context menu IDs for group CONTEXTMENU_GROUP_AVATAR
	 */	
	public final static int CONTEXTMENU_ID_SEND_IM = 1;
	/**
	 * Item ids only need to be distinct within one group, because every handler switches on the
	 * group id before it looks at the item id. So 1 is both SEND_IM here and INV_OPTIONS_PASTE,
	 * and 3 means view here but means open-with in the landmark and map-image menus.
	 */
	public final static int CONTEXTMENU_ID_TELEPORT = 2;
	public final static int CONTEXTMENU_ID_VIEW = 3;
	public final static int CONTEXTMENU_ID_SEND_TELEPORT_LURE = 4;
	public final static int CONTEXTMENU_ID_TELEPORT_HOME = 5;
	public final static int CONTEXTMENU_ID_OFFER_FRIENDSHIP = 6;
	public final static int CONTEXTMENU_ID_CANCEL_FRIENDSHIP = 7;
	public final static int CONTEXTMENU_ID_INVITE_TO_GROUP = 12;
	public final static int CONTEXTMENU_ID_GROUP_ACTIVATE = 9;
	public final static int CONTEXTMENU_ID_GROUP_DEACTIVATE = 10;
	public final static int CONTEXTMENU_ID_LEAVE_GROUP = 11;
	public final static int CONTEXTMENU_ID_GIVE_ITEM = 19;
	public final static int CONTEXTMENU_ID_GIVE_CARD = 20;
	public final static int CONTEXTMENU_ID_GIVE_MONEY = 21;
	public final static int CONTEXTMENU_ID_MUTE = 22;
	public final static int CONTEXTMENU_ID_UNMUTE = 23;

	
	/**
	 * Context menu IDs for group CONTEXTMENU_GROUP_IMCHANNEL (uses also IDs
	 * for group CONTEXTMENU_GROUP_AVATAR)
	 */	
	public final static int CONTEXTMENU_ID_CLEAR_ALL_MESSAGES = 8;

	
	/**
	 * Context menu IDs for group CONTEXTMENU_GROUP_INVENTORY
	 */
	public final static int CONTEXTMENU_ID_DELETE = 99;
	/**
	 * Used under CONTEXTMENU_GROUP_INVENTORY by the generic part of the inventory-entry menu. A
	 * calling-card menu also carries avatar items, but those keep the avatar group, so the group
	 * switch keeps the two sets apart.
	 */
	public final static int CONTEXTMENU_ID_CUT = 92;
	public final static int CONTEXTMENU_ID_RENAME = 93;
	public final static int CONTEXTMENU_ID_MARK_FOR_TRANSFER = 91;
	public final static int CONTEXTMENU_ID_ITEM_PROPERTIES = 40;
	
	/**
	 * Context menu IDs for group CONTEXTMENU_GROUP_OPTIONS
	 */
	public final static int CONTEXTMENU_ID_INV_OPTIONS_PASTE = 1;	
	/**
	 * The options menu reuses the values 1 to 6. onContextItemSelectedInventoryOptions reads them
	 * only for items in CONTEXTMENU_GROUP_OPTIONS.
	 */
	public final static int CONTEXTMENU_ID_INV_OPTIONS_CREATE_FOLDER = 2;
	public final static int CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_DATE = 3;
	public final static int CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_NAME = 4;
	public final static int CONTEXTMENU_ID_INV_OPTIONS_CREATE_NOTECARD = 5;
	public final static int CONTEXTMENU_ID_INV_OPTIONS_CLOSE = 6;
	
	/**
	 * Context menu IDs for group CONTEXTMENU_GROUP_NEARBYCHAT
	 */
	public final static int CONTEXTMENU_ID_SEND_PROTOCOL = 25;
	/**
	 * Nearby chat also uses CONTEXTMENU_ID_CLEAR_ALL_MESSAGES (8). createContextMenuImChannel adds
	 * the same send, copy, clear and scroll ids under the IM channel group, and the group decides
	 * whether the chat controller or the IM controller acts.
	 */
	public final static int CONTEXTMENU_ID_COPY_PROTOCOL = 24;
	public final static int CONTEXTMENU_ID_SET_CHAT_TYPE = 26;
	public final static int CONTEXTMENU_ID_SCROLL_TO_LAST = 27;
	
	// Common
	public final static int CONTEXTMENU_ID_COPY_TO_CLIPBOARD = 50;
	
	
	/**
	 * Each field holds the object one kind of menu is about: it is stored at create time and read
	 * when an item is chosen. contextMenuAvatar is shared by the avatar, message, IM channel and
	 * blocked-item menus, so building any one of them replaces what the others stored.
	 */
	private AvatarInfo contextMenuAvatar = null;
	private Message contextMenuMessage = null;
	/**
	 * Set by createContextMenuInventoryItem and never cleared here, so it still points to the last
	 * entry after its menu closes.
	 */
	private InventoryFolderEntry contextMenuInventory = null;
	/**
	 * Folder contents stored by createContextMenuInventoryOptions. The create-folder and
	 * create-notecard dialogs receive them as their target folder.
	 */
	private SLDOInventoryContent contextMenuInventoryFolderContent = null;	
	
	/**
	 * Gives the handlers the login state, the remote service, the feature flags and the
	 * controllers and helpers they call.
	 */
	private MainActivity activity;
	
	/**
	 * Set by each create method, except createContextMenuImChannel when its avatar is null.
	 * closeLastMenu therefore closes the menu that was built most recently.
	 */
	private Menu lastContextMenu = null;
	
	
	public ContextMenuHelper(MainActivity activity) {
		this.activity = activity;
	}
	
	public void closeLastMenu() {
		try {
			// Any exception from close is caught and ignored, including the NullPointerException
			// thrown when no menu has been built yet.
			lastContextMenu.close();
		} catch (Exception e) {
			
		}
	}

	/**
	 * onContextItemSelected
	 * 
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// Routes by group id. The options, pick and separator groups have no case here, so items
		// from those groups return false from this method.
		switch (item.getGroupId()) {
		
		
		case CONTEXTMENU_GROUP_AVATAR:
			// No dialog exists on this path, so the avatar handler skips its dialog dismissal.
			return onContextItemSelectedAvatar(item, null);
		
		
		case CONTEXTMENU_GROUP_IMCHANNEL:
			return onContextItemSelectedImChannel(item);

			
		case CONTEXTMENU_GROUP_NEARBYCHAT:
			return onContextItemSelectedNearbyChat(item);
			
			
		// Landmark, notecard and inventory-entry items all go to the inventory dispatcher, which
		// switches on the group again. With a null dialog, a landmark teleport has no dialog to
		// dismiss.
		case CONTEXTMENU_GROUP_LANDMARK:
		case CONTEXTMENU_GROUP_NOTECARD:
		case CONTEXTMENU_GROUP_INVENTORY:
			return onContextItemSelectedInventory(item, null);

			
		case CONTEXTMENU_GROUP_CHATTYPE:
			return onContextItemSelectedChatType(item);
			
			
		case CONTEXTMENU_GROUP_MESSAGE:
			return onContextItemSelectedMessage(item);
			
			
		case CONTEXTMENU_GROUP_MAPIMAGE:
			return onContextItemSelectedMapImage(item);
			
			
		case CONTEXTMENU_GROUP_BLOCKEDITEM:
			return onContextItemSelectedBlockedItem(item);

			
		default:
			return false;
		}
	}
	
	/**
	 * 
	 * Map image
	 * 
	 * 
	 */
	public void createContextMenuMapImage(ContextMenu menu) {
		lastContextMenu = menu;
		menu.setHeaderTitle(activity.getText(R.string.map_contextMenuTitle));
		
		// Open with SLURL
		if (activity.isLoggedIn) {
			// The open-with item is added only when the user is logged in, a service is bound and
			// the service's main-grid check returns true. A RemoteException from that check is
			// ignored and the menu keeps just its title.
			try {
				if (activity.service != null) {
					if (activity.service.isCurrentGridSecondLifeMainGrid()) {
						// The item id and the order are both the literal 3, which
						// onContextItemSelectedMapImage compares against.
						menu.add(CONTEXTMENU_GROUP_MAPIMAGE,
								3,
								3,
								R.string.map_contextMenuOpenWithSlurl);
					}
				}
			} catch (RemoteException e) {
			}
		}

	}
	
	public boolean onContextItemSelectedMapImage(MenuItem item) {
		// Returns true for every item; ids other than 3 do nothing.
		int itemId = item.getItemId();
		// Open with SLURL
		if (itemId == 3) {
			activity.mapController.openCurrentPositionWithSlurlDotCom();
		}
		
		return true;
	}
	
	/**
	 * 
	 * Nearby Avatars
	 * 
	 * 
	 */
	public boolean onContextItemSelectedNearbyAvatars(MenuItem item, ListViewDialog dialog) {
		// Lets a list dialog pass in any selected item, but only avatar-group items are handled.
		// The dialog is forwarded so that sending an IM can dismiss it.
		if (item.getGroupId() != CONTEXTMENU_GROUP_AVATAR) {
			return false;
		}
		return onContextItemSelectedAvatar(item, dialog);
	}

	/**
	 * 
	 * Inventory
	 * 
	 * 
	 */
	
	/**
	 * The title of the folder is set here 
	 * 
	 */
	public void createContextMenuInventoryOptions(
			ContextMenu menu,
			SLDOInventoryContent contents,
			boolean hasOtherFoldersInSlotForTransfer) {
		
		lastContextMenu = menu;
		
		// The contents object is kept so that the create-folder and create-notecard items later
		// act on this same folder. Its folderName becomes the menu title.
		contextMenuInventoryFolderContent = contents;
		menu.setHeaderTitle(contents.folderName);

		// Paste
		if (hasOtherFoldersInSlotForTransfer) {
			// Paste appears only when the caller passes hasOtherFoldersInSlotForTransfer as true.
			menu.add(CONTEXTMENU_GROUP_OPTIONS,
				CONTEXTMENU_ID_INV_OPTIONS_PASTE,
				CONTEXTMENU_ID_INV_OPTIONS_PASTE,
				R.string.inventoryExplorer_optionsMenuPaste);
		}
		
		// Create folder
		menu.add(CONTEXTMENU_GROUP_OPTIONS,
				CONTEXTMENU_ID_INV_OPTIONS_CREATE_FOLDER,
				CONTEXTMENU_ID_INV_OPTIONS_CREATE_FOLDER,
				R.string.inventoryExplorer_optionsMenuCreateFolder);
	
		
		// Sort by
		// Flip translation and menu id
		if (ClientPreferencesHolder.inventoryListSortByName > 0) {
			// Only the sort mode that is not in use is offered. A stored value above 0 means the
			// list is sorted by name, so the item offered switches to date; 0 or below offers
			// name. For example, a stored 1 shows sort by date, and choosing that item stores 0.
			menu.add(CONTEXTMENU_GROUP_OPTIONS,
					CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_DATE,
					CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_DATE,
					R.string.inventoryExplorer_optionsMenuSortByDate);	
		} else {
			menu.add(CONTEXTMENU_GROUP_OPTIONS,
					CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_NAME,
					CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_NAME,
					R.string.inventoryExplorer_optionsMenuSortByName);
		}
		
		// Create notecard
		menu.add(CONTEXTMENU_GROUP_OPTIONS,
				CONTEXTMENU_ID_INV_OPTIONS_CREATE_NOTECARD,
				CONTEXTMENU_ID_INV_OPTIONS_CREATE_NOTECARD,
				R.string.inventoryExplorer_optionsMenuCreateNotecard);
		
		// Close
		menu.add(CONTEXTMENU_GROUP_OPTIONS,
				CONTEXTMENU_ID_INV_OPTIONS_CLOSE,
				CONTEXTMENU_ID_INV_OPTIONS_CLOSE,
				R.string.inventoryExplorer_optionsMenuClose);		

	}	
	
	/**
	 * Builds the context menu of an inventory entry; calling cards get
	 * the avatar menu
	 * 
	 */
	public void createContextMenuInventoryItem(
			ContextMenu menu,
			InventoryFolderEntry entry,
			boolean useSimplePopup) {
		
		lastContextMenu = menu;
		contextMenuInventory = entry;

		// -1 marks that there is no such action. Each add step below checks its id with > 0, so a
		// type that leaves an id at -1 gets no matching item; a calling card, for instance, gets
		// no rename item.
		int titleMessageDeleteId = -1;
		int titleMessageRenameId = -1;
		int titleMessageCut = -1;
		
		// Each type sets its own title and its own delete, rename and cut labels. Notecard and
		// landmark extras are added only when logged in, and the default case covers every other
		// item type.
		switch (entry.itemType) {
		// Folder
		case SLDOInventoryItem.TYPE_FOLDER:
			menu.setHeaderTitle(entry.name);
			titleMessageDeleteId = R.string.main_contextMenuDeleteFolder;
			titleMessageRenameId = R.string.main_contextMenuRenameFolder;
			titleMessageCut = R.string.main_contextMenuCutFolder;
			break;
			
		// Notecard
		case SLDOInventoryItem.TYPE_NOTECARD:
			// When not logged in, a notecard menu gets neither a title nor any items, because the
			// generic block below also requires a login.
			if (activity.isLoggedIn) {
				menu.setHeaderTitle(entry.name);
				
				// View notecard
				menu.add(CONTEXTMENU_GROUP_NOTECARD,
					CONTEXTMENU_ID_VIEW,
					CONTEXTMENU_ID_VIEW,
					R.string.main_contextMenuViewNotecard);

				// Copy to clipboard
				menu.add(CONTEXTMENU_GROUP_NOTECARD,
					CONTEXTMENU_ID_COPY_TO_CLIPBOARD,
					CONTEXTMENU_ID_COPY_TO_CLIPBOARD,
					R.string.main_contextMenuCopyNotecardToClipboard);
				
			}
			titleMessageDeleteId = R.string.main_contextMenuDeleteNotecard;
			titleMessageRenameId = R.string.main_contextMenuRenameNotecard;
			titleMessageCut = R.string.main_contextMenuCutNotecard;
			break;
			
		// Calling card
		case SLDOInventoryItem.TYPE_CALLINGCARD:
			{
				// entry.extra is parsed as the UUID of the avatar the card refers to.
				UUID friendUuid = UUID.fromString(entry.extra);
				if (friendUuid != null && activity.isLoggedIn) {
					AvatarInfo avatar = new AvatarInfo(friendUuid, entry.name);
					// A calling card shows the full avatar menu for that UUID and name. Its items
					// carry the avatar group, so onContextItemSelectedInventory forwards them to
					// the avatar handler.
					activity.contextMenuHelper.createContextMenuAvatar(avatar, menu);
				}
			}
			// A calling card gets delete and cut labels but no rename label.
			titleMessageDeleteId = R.string.main_contextMenuDeleteCallingcard;
			titleMessageCut = R.string.main_contextMenuCutCallingcard;
			break;

		// Landmark
		case SLDOInventoryItem.TYPE_LANDMARK:
			if (activity.isLoggedIn) {
				menu.setHeaderTitle(entry.name);
				
				// Teleport To
				menu.add(CONTEXTMENU_GROUP_LANDMARK,
						CONTEXTMENU_ID_TELEPORT,
						CONTEXTMENU_ID_TELEPORT,
						R.string.main_contextMenuTeleportTo);
				
				// Open with SLURL
				try {
					// Uses the same main-grid check as the map menu. Item 3 in the landmark group
					// is handled by onContextItemSelectedLandmark, which requests the stored
					// inventory item.
					if (activity.service != null) {
						if (activity.service.isCurrentGridSecondLifeMainGrid()) {
							menu.add(CONTEXTMENU_GROUP_LANDMARK,
								3,
								3,
								R.string.main_contextMenuOpenWithSlurl);
						}
					}
				} catch (RemoteException e) {
				}
				
			}
			titleMessageDeleteId = R.string.main_contextMenuDeleteLandmark;
			titleMessageRenameId = R.string.main_contextMenuRenameLandmark;
			titleMessageCut = R.string.main_contextMenuCutLandmark;
			break;
		default:
			menu.setHeaderTitle(entry.name);
			titleMessageDeleteId = R.string.main_contextMenuDeleteItem;
			titleMessageRenameId = R.string.main_contextMenuRenameItem;
			titleMessageCut = R.string.main_contextMenuCutItem;
			break;
		}
		
		// --------------------------------------------------
		if (!useSimplePopup) {
			// When useSimplePopup is true, only the type-specific items above remain. The generic
			// properties, transfer, rename, cut and delete items need both a full popup and a
			// login.
			if (activity.isLoggedIn) {
	
				// Properties (not for folders)
				if (entry.itemType != SLDOInventoryItem.TYPE_FOLDER) {
					menu.add(CONTEXTMENU_GROUP_INVENTORY,
						CONTEXTMENU_ID_ITEM_PROPERTIES,
						CONTEXTMENU_ID_ITEM_PROPERTIES,
						R.string.main_contextMenuShowInventoryItemProperties);
				}
				
				// Mark for transfer
				menu.add(CONTEXTMENU_GROUP_INVENTORY,
					CONTEXTMENU_ID_MARK_FOR_TRANSFER,
					CONTEXTMENU_ID_MARK_FOR_TRANSFER,
					R.string.main_contextMenuMarkForTransfer);
				
				// Rename
				if (titleMessageRenameId > 0) {
					menu.add(CONTEXTMENU_GROUP_INVENTORY,
							CONTEXTMENU_ID_RENAME,
							CONTEXTMENU_ID_RENAME,
							titleMessageRenameId);			
				}
				
				// Cut 
				if (titleMessageCut > 0) {
					menu.add(CONTEXTMENU_GROUP_INVENTORY,
							CONTEXTMENU_ID_CUT,
							CONTEXTMENU_ID_CUT,
							titleMessageCut);			
				}
				
				// Delete
				if (titleMessageDeleteId > 0) {
					menu.add(CONTEXTMENU_GROUP_INVENTORY,
							CONTEXTMENU_ID_DELETE,
							CONTEXTMENU_ID_DELETE,
							titleMessageDeleteId);
				}
			}
		}
	}

	public boolean onContextItemSelectedInventory(MenuItem item, ListViewDialog dialog) {
		// onContextItemSelected forwards only the landmark, notecard and inventory groups here,
		// and always with a null dialog. Options items and avatar items from a calling card reach
		// their handlers through this method only when a caller passes them in directly.
		switch (item.getGroupId()) {
		case CONTEXTMENU_GROUP_AVATAR:
			// Calling card
			return onContextItemSelectedAvatar(item, dialog);
	

		case CONTEXTMENU_GROUP_OPTIONS:
			return onContextItemSelectedInventoryOptions(item, dialog);

		case CONTEXTMENU_GROUP_LANDMARK:
			return onContextItemSelectedLandmark(item, dialog);
			
		case CONTEXTMENU_GROUP_NOTECARD:
			return onContextItemSelectedNotecard(item);
	
		case CONTEXTMENU_GROUP_INVENTORY:
			return onContextItemSelectedInventoryFolder(item);
			
		default:
			return false;
		}
	}	
	
	/**
	 * Menu options 
	 * 
	 */

	private boolean onContextItemSelectedInventoryOptions(MenuItem item, ListViewDialog dialog) {
		// Actions that change inventory first check the feature flag and show the feature-disabled
		// dialog when it is off. Every known id returns true whether or not the action ran;
		// unknown ids return false.
		switch (item.getItemId()) {
		case CONTEXTMENU_ID_INV_OPTIONS_PASTE:
			activity.inventoryExplorer.pasteInventoryItem();
			return true;			
			
		case CONTEXTMENU_ID_INV_OPTIONS_CREATE_FOLDER:
			if (!activity.featureManager.inventoryManipulationEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				activity.inventoryExplorer.showCreateFolderDialog(contextMenuInventoryFolderContent, null);
			}
			return true;
						
		case CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_DATE:
			// Stores the new mode, saves the preferences, then applies the mode to the list. The
			// next options menu reads the same static field to choose which sort item to offer.
			ClientPreferencesHolder.inventoryListSortByName = 0;
			activity.savePreferences();		
			activity.inventoryExplorer.setListSortMode(ClientPreferencesHolder.inventoryListSortByName);
			return true;
	
		case CONTEXTMENU_ID_INV_OPTIONS_SORT_BY_NAME:
			ClientPreferencesHolder.inventoryListSortByName = 1;
			activity.savePreferences();		
			activity.inventoryExplorer.setListSortMode(ClientPreferencesHolder.inventoryListSortByName);
			return true;
			
		case CONTEXTMENU_ID_INV_OPTIONS_CREATE_NOTECARD:
			if (!activity.featureManager.inventoryManipulationEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				activity.inventoryExplorer.showCreateNotecardDialog(contextMenuInventoryFolderContent, null, null, null);
			}
			return true;
			
		case CONTEXTMENU_ID_INV_OPTIONS_CLOSE:
			// Needs a non-null dialog, because that dialog is what gets dismissed. The options
			// group has no route from onContextItemSelected, which would pass null.
			dialog.dismissAfterOnContextItemSelected(true);
			return true;
		}
		
		return false;
	}

	/**
	 * Landmark
	 * 
	 */

	private boolean onContextItemSelectedLandmark(MenuItem item, ListViewDialog dialog) {
		switch (item.getItemId()) {
		case CONTEXTMENU_ID_TELEPORT:
			// The dialog is dismissed before the teleport starts. On the path from
			// onContextItemSelected the dialog is null and this step is skipped.
			if (dialog != null) {
				dialog.dismiss();
			}
			// Teleports using the id of the entry stored by createContextMenuInventoryItem, so
			// that method must have built this menu.
			activity.teleportHelper.teleportToLandmark(contextMenuInventory.id);
			return true;
			
		// Open with SLURL
		case 3:
			// Item 3 asks the inventory explorer for the stored landmark entry, which is the same
			// call the notecard view item makes.
			activity.inventoryExplorer.requestInventoryItem(contextMenuInventory);
			return true;
			
		}
		return false;
	}

	/**
	 * Notecard
	 * 
	 */

	private boolean onContextItemSelectedNotecard(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXTMENU_ID_VIEW:
			activity.inventoryExplorer.requestInventoryItem(contextMenuInventory);
			return true;
		case CONTEXTMENU_ID_COPY_TO_CLIPBOARD:
			// Copy is gated by copyNotecardContentEnabled. Both items here act on the stored
			// entry.
			if (activity.featureManager.copyNotecardContentEnabled) {
				activity.inventoryExplorer.copyNotecardContentToClipboard(contextMenuInventory);
			} else {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			}
			return true;
		}
		return false;
	}

	/**
	 * Inventory folder
	 * 
	 */

	private boolean onContextItemSelectedInventoryFolder(MenuItem item) {
		// Every id here acts on contextMenuInventory. Ids from other groups fall to the default
		// case and return false.
		switch (item.getItemId()) {	
		// Properties
		case CONTEXTMENU_ID_ITEM_PROPERTIES:
			activity.inventoryExplorer.requestItemProperties(contextMenuInventory);
			return true;
		// Mark for transfer
		case CONTEXTMENU_ID_MARK_FOR_TRANSFER:
			if (!activity.featureManager.inventoryTransferEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				activity.inventoryExplorer.markInventoryItemForTransfer(contextMenuInventory);
			}
			return true;
		// Rename
		case CONTEXTMENU_ID_RENAME:
			if (!activity.featureManager.inventoryManipulationEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				activity.inventoryExplorer.renameItem(contextMenuInventory);
			}
			return true;
		// Cut
		case CONTEXTMENU_ID_CUT:
			if (!activity.featureManager.inventoryManipulationEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				activity.inventoryExplorer.cutInventoryItem(contextMenuInventory);
			}
			return true;			
		// Delete
		case CONTEXTMENU_ID_DELETE:
			if (!activity.featureManager.inventoryManipulationEnabled) {
				LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
			} else {
				// The entry is copied into a final local so that the Yes listener deletes the
				// entry named in the dialog, even if another menu replaces contextMenuInventory
				// before the user answers.
				final InventoryFolderEntry entry = contextMenuInventory;
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	
				int messageTitle;
				int message;
	
				// Folder
				if (entry.itemType == SLDOInventoryItem.TYPE_FOLDER) {
					messageTitle = R.string.inventoryExplorer_deleteFolderConfirmationDialogTitle;
					message = R.string.inventoryExplorer_deleteFolderConfirmationDialogMessage;
				} else {
					messageTitle = R.string.inventoryExplorer_deleteItemConfirmationDialogTitle;
					message = R.string.inventoryExplorer_deleteItemConfirmationDialogMessage;
				}
	
				alert.setTitle(messageTitle);
				String substitutedMessage = activity.getString(message);
				// The message resource holds the placeholder $1, which is replaced literally with
				// the entry name. For example, "Delete $1?" for an entry named Box reads "Delete
				// Box?".
				substitutedMessage = substitutedMessage.replace("$1", entry.name);
				alert.setMessage(substitutedMessage);
	
				alert.setPositiveButton(R.string.common_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								activity.inventoryExplorer.deleteInventoryItem(entry);
							}
						});
	
				// Only the positive button calls deleteInventoryItem; choosing No just closes the
				// dialog.
				alert.setNegativeButton(R.string.common_no, null);
	
				alert.show();
			}
			return true;	
		default:
			return false;
		}
	}

	
	public void createContextMenuNearbyChat(ContextMenu menu) {
		lastContextMenu = menu;
		menu.setHeaderTitle(activity.getText(R.string.chat_contextMenuTitle));
		// The clear, send, copy and scroll items are always present. Choosing a chat type requires
		// a login.
		menu.add(CONTEXTMENU_GROUP_NEARBYCHAT,
			CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
			CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
			R.string.chat_contextMenuClearAllMessages);
		menu.add(CONTEXTMENU_GROUP_NEARBYCHAT,
			CONTEXTMENU_ID_SEND_PROTOCOL,
			CONTEXTMENU_ID_SEND_PROTOCOL,
			R.string.main_contextMenuSendProtocol);
		menu.add(CONTEXTMENU_GROUP_NEARBYCHAT,
			CONTEXTMENU_ID_COPY_PROTOCOL,
			CONTEXTMENU_ID_COPY_PROTOCOL,
			R.string.main_contextMenuCopyProtocol);
		menu.add(CONTEXTMENU_GROUP_NEARBYCHAT,
			CONTEXTMENU_ID_SCROLL_TO_LAST,
			CONTEXTMENU_ID_SCROLL_TO_LAST,
			R.string.chat_contextMenuScrollToLastMessage);
		if (activity.isLoggedIn) {
			menu.add(CONTEXTMENU_GROUP_NEARBYCHAT,
				CONTEXTMENU_ID_SET_CHAT_TYPE,
				CONTEXTMENU_ID_SET_CHAT_TYPE,
				R.string.chat_contextMenuSetChatType);
		}
	}

	public boolean onContextItemSelectedNearbyChat(MenuItem item) {
		// Every item returns true, known or not, so a selection in this group is always reported
		// as handled.
		switch (item.getItemId()) {
			case CONTEXTMENU_ID_CLEAR_ALL_MESSAGES:
				activity.chatController.clearAllMessages();
				break;
			case CONTEXTMENU_ID_SEND_PROTOCOL:
				activity.chatController.sendChatViaEmail();
				break;
			case CONTEXTMENU_ID_COPY_PROTOCOL:
				activity.chatController.copyChatToClipboard();
				break;	
			case CONTEXTMENU_ID_SCROLL_TO_LAST:
				activity.chatController.scrollToLastMessage();
				break;
			case CONTEXTMENU_ID_SET_CHAT_TYPE:
				// Opens the chat type menu of the send button
				activity.chatController.vSendButton.post(new Runnable() {
					@Override
					public void run() {
						activity.chatController.vSendButton.performLongClick();
					}
				});				
				
		}
		return true;
	}
	
	public void createContextMenuMessage(Message message, ContextMenu menu) {
		lastContextMenu = menu;

		// lastContextMenu is recorded before this check, so closeLastMenu can still close a menu
		// built for a null message.
		if (message == null) {
			return;
		}
		
		// Status lines from ChatController's reserved UUIDs get no items and leave
		// contextMenuMessage unchanged.
		if (message.uuid.equals(ChatController.STATUS_UUID) ||
			message.uuid.equals(ChatController.STATUS_UUID_ONLINE) ||
			message.uuid.equals(ChatController.STATUS_UUID_ONLINE_DOZE_MODE_ENABLED) ||
			message.uuid.equals(ChatController.STATUS_UUID_OFFLINE) ||
			message.uuid.equals(ChatController.STATUS_UUID_SUSPENDED)) {
			return;
		}
		
		contextMenuMessage = message;
		
		AvatarInfo avatar = null;
		// An avatar is built only for a named sender other than the service. Otherwise avatar
		// stays null, no title is set, and the createContextMenuAvatar call at the end adds no
		// items.
		if (message.uuid != null && !message.uuid.equals(activity.serviceUuid) && message.name != null && message.name.length() > 0) {
			avatar = new AvatarInfo(message.uuid, message.name);
		}
		
		if (avatar != null) {
			menu.setHeaderTitle(avatar.getName());
		}
		
		// Message copy
		if ((message.chatType != ChatController.CHATTYPE_DEBUG_AND_LOG) || 
				message.uuid.equals(MainActivity.UUID_SERVICE)) {
			menu.add(CONTEXTMENU_GROUP_MESSAGE,
				CONTEXTMENU_ID_COPY_TO_CLIPBOARD,
				CONTEXTMENU_ID_COPY_TO_CLIPBOARD,
				R.string.main_contextMenuMessageCopy);		
		}
		
		// Appends the sender's avatar items under the avatar group. This also stores the sender in
		// contextMenuAvatar for the avatar handler.
		createContextMenuAvatar(avatar, menu);
	}
	
	public synchronized boolean onContextItemSelectedMessage(MenuItem item) {
		// Returns false when no message menu was built, or when the last one has already been
		// handled.
		if (contextMenuMessage == null) {
			return false;
		}
		
		switch (item.getItemId()) {
			case CONTEXTMENU_ID_COPY_TO_CLIPBOARD:
				// Any failure while copying is swallowed, but the selection still counts as
				// handled and the message is released.
				try {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(contextMenuMessage.message);
		        	
		        	String messageCopiedString = activity.getString(R.string.main_contextMenuMessageCopied);
		        	Toast toast = Toast.makeText(activity, messageCopiedString, Toast.LENGTH_SHORT);
		        	toast.show();
				} catch (Exception e) {
				}
				break;
			default:
				// Unknown ids return false and keep contextMenuMessage for a later selection.
				return false;
		}

		// Cleared after a handled copy, so a second selection from the same menu returns false.
		contextMenuMessage = null;
		return true;
	}	
	
	/**
	 * createContextMenuAvatar
	 * 
	 */
	public void createContextMenuAvatar(AvatarInfo avatar, ContextMenu menu) {
		// The menu is recorded even for a null avatar. The avatar is stored and the title is set
		// before the service and status checks, so those menus have a title and a stored avatar
		// but no items.
		lastContextMenu = menu;
		
		if (avatar == null) {
			return;
		}
		
		contextMenuAvatar = avatar;
		
		menu.setHeaderTitle(avatar.getName());
		
		// Exclude service
		if (avatar.uuid.equals(activity.serviceUuid)) {
			return;
		}
		
		if (avatar.uuid.equals(ChatController.STATUS_UUID) ||
			avatar.uuid.equals(ChatController.STATUS_UUID_ONLINE) ||
			avatar.uuid.equals(ChatController.STATUS_UUID_ONLINE_DOZE_MODE_ENABLED) ||
			avatar.uuid.equals(ChatController.STATUS_UUID_OFFLINE) ||
			avatar.uuid.equals(ChatController.STATUS_UUID_SUSPENDED)) {
			return;
		}

		// Groups get send IM, then activate or deactivate when logged in (chosen by whether the
		// group is currently active), then leave. The method returns before any items for people
		// are added.
		if (avatar.isGroup) {
			// Send Group IM
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
					CONTEXTMENU_ID_SEND_IM,
					CONTEXTMENU_ID_SEND_IM,
					R.string.main_contextMenuSendGroupIM);
			
			if (activity.isLoggedIn) {
				// Group activate
				if (activity.contactsController.isGroupActivated(avatar.uuid)) {
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_GROUP_DEACTIVATE,
							CONTEXTMENU_ID_GROUP_DEACTIVATE,
							R.string.main_contextMenuGroupDeactivate);
				} else {	
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_GROUP_ACTIVATE,
							CONTEXTMENU_ID_GROUP_ACTIVATE,
							R.string.main_contextMenuGroupActivate);
				}
			}
			
			// Leave group
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
					CONTEXTMENU_ID_LEAVE_GROUP,
					CONTEXTMENU_ID_LEAVE_GROUP,
					R.string.main_contextMenuLeaveGroup);
			
			return;
		}
				
        // For the user's own avatar, only teleport home and view profile are offered, and only
        // when logged in.
        if (avatar.uuid.equals(activity.myUuid)) {
        	if (activity.isLoggedIn) {
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_TELEPORT_HOME,
	    				CONTEXTMENU_ID_TELEPORT_HOME,
	    				R.string.main_contextMenuTeleportHome);
	        	
	        	// Profile
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_VIEW,
	    				CONTEXTMENU_ID_VIEW,
	    				R.string.main_contextMenuViewProfile);
        	}
		} else {
			// Send IM is offered for any other avatar even when logged out. Every other item for a
			// person requires a login.
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
					CONTEXTMENU_ID_SEND_IM,
					CONTEXTMENU_ID_SEND_IM,
					R.string.main_contextMenuSendIM);
			
			if (activity.isLoggedIn) {
				menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
						CONTEXTMENU_ID_SEND_TELEPORT_LURE,
						CONTEXTMENU_ID_SEND_TELEPORT_LURE,
						R.string.main_contextMenuSendTeleportLure);
				
	        	// Give Card
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_GIVE_CARD,
	    				CONTEXTMENU_ID_GIVE_CARD,
	    				R.string.main_contextMenuGiveCard);
	        	
	        	// Give Item
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_GIVE_ITEM,
	    				CONTEXTMENU_ID_GIVE_ITEM,
	    				R.string.main_contextMenuGiveItem);
	        	
				// Friendship
				boolean isFriend = activity.contactsController.isFriend(avatar);
				// Exactly one of cancel friendship or offer friendship is shown, chosen by the
				// contacts controller's friend check.
				if (isFriend) {
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_CANCEL_FRIENDSHIP,
							CONTEXTMENU_ID_CANCEL_FRIENDSHIP,
							R.string.main_contextMenuCancelFriendship);
				} else {
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_OFFER_FRIENDSHIP,
							CONTEXTMENU_ID_OFFER_FRIENDSHIP,
							R.string.main_contextMenuOfferFriendship);
				}
				
	        	// Invite to group
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_INVITE_TO_GROUP,
	    				CONTEXTMENU_ID_INVITE_TO_GROUP,
	    				R.string.main_contextMenuInviteToGroup);        	
	        	
	        	// Give money
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_GIVE_MONEY,
	    				CONTEXTMENU_ID_GIVE_MONEY,
	    				R.string.main_contextMenuGiveMoney);	        	
	        	
	        	// Profile
	        	menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	    				CONTEXTMENU_ID_VIEW,
	    				CONTEXTMENU_ID_VIEW,
	    				R.string.main_contextMenuViewProfile);
	        	
	        	// Teleport To
	        	boolean isNearby = activity.mapController.isNearbyAvatar(avatar);
	        	// Teleport To appears only for avatars that the map controller reports as nearby.
	        	if (isNearby) {
	        		menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
	        				CONTEXTMENU_ID_TELEPORT,
	        				CONTEXTMENU_ID_TELEPORT,
	        				R.string.main_contextMenuTeleportTo);
	        	}
	        	
	        	// Mute
	        	if (activity.contactsController.isBlocked(avatar)) {
					// Exactly one of mute or unmute is shown, chosen by the current blocked state.
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_UNMUTE,
							CONTEXTMENU_ID_UNMUTE,
							R.string.main_contextMenuUnmute);
	        	} else {
					menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR,
							CONTEXTMENU_ID_MUTE,
							CONTEXTMENU_ID_MUTE,
							R.string.main_contextMenuMute);        		
	        	}
				
        	}
		}        
	}

	public void createContextMenuBlockedItem(AvatarInfo avatar, ContextMenu menu) {
		lastContextMenu = menu;

		// Blocked entries get only a title. When the user is logged out or the avatar is null,
		// nothing is stored, so a later selection returns false.
		if (avatar == null || !activity.isLoggedIn) {
			return;
		}
		
		contextMenuAvatar = avatar;

		menu.setHeaderTitle(avatar.getName());

	}	
	
	public synchronized boolean onContextItemSelectedBlockedItem(MenuItem item) {
		// The blocked menu has no items, so a selection only clears the stored avatar and returns
		// true. It returns false if no avatar was stored.
		if (contextMenuAvatar == null) {
			return false;
		}

		// There are no options
		
		contextMenuAvatar = null;
		return true;
	}	
	
	public synchronized boolean onContextItemSelectedAvatar(MenuItem item, ListViewDialog dialog) {
		// Returns false when no avatar menu is pending. Otherwise every id, unknown ones included,
		// returns true.
		if (contextMenuAvatar == null) {
			return false;
		}
		
		switch (item.getItemId()) {
			case CONTEXTMENU_ID_VIEW:
				activity.profileHelper.requestProfile(contextMenuAvatar);
				break;
			case CONTEXTMENU_ID_SEND_IM:
				// Asks the calling list dialog, if there is one, to dismiss before the new IM is
				// opened.
				if (dialog != null) {
					dialog.dismissAfterOnContextItemSelected(true);
				}				
				activity.imController.writeNewMessage(contextMenuAvatar);
				break;
			case CONTEXTMENU_ID_TELEPORT:
				// The avatar is copied into a final local because contextMenuAvatar is set to null
				// at the end of this method, before the user can press Yes.
				final AvatarInfo avatar = contextMenuAvatar;
				
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);

				alert.setTitle(R.string.main_teleportToNearbyConfirmationDialogTitle);
				String substitutedMessage = activity.getString(R.string.main_teleportToNearbyConfirmationDialogMessage);
				// $1 in the message resource is replaced with the avatar's display name.
				substitutedMessage = substitutedMessage.replace("$1", avatar.getName());
				alert.setMessage(substitutedMessage);

				alert.setPositiveButton(R.string.common_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								activity.teleportHelper.teleportToAvatar(avatar);
								return;
							}
						});

				alert.setNegativeButton(R.string.common_no, null);

				alert.show();						
				break;
			case CONTEXTMENU_ID_TELEPORT_HOME:
				activity.teleportHelper.teleportToHome();
				break;
			case CONTEXTMENU_ID_SEND_TELEPORT_LURE:
				activity.teleportHelper.sendTeleportLure(contextMenuAvatar);
				break;			
			case CONTEXTMENU_ID_OFFER_FRIENDSHIP:
				activity.contactsController.offerFriendship(contextMenuAvatar);
				break;
			case CONTEXTMENU_ID_CANCEL_FRIENDSHIP:
				activity.contactsController.terminateFriendship(contextMenuAvatar);
				break;
			case CONTEXTMENU_ID_INVITE_TO_GROUP:
				if (activity.featureManager.inviteToGroupEnabled) {
					activity.contactsController.inviteToGroup(contextMenuAvatar);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}	
				break;
			case CONTEXTMENU_ID_GROUP_ACTIVATE:
				if (activity.featureManager.changeActiveGroupEnabled) {
					// Activating passes the group's UUID; deactivating passes null instead.
					activity.profileHelper.activateGroup(contextMenuAvatar.uuid);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}	
				break;
			case CONTEXTMENU_ID_GROUP_DEACTIVATE:
				if (activity.featureManager.changeActiveGroupEnabled) {
					activity.profileHelper.activateGroup(null);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}	
				break;
				
			case CONTEXTMENU_ID_LEAVE_GROUP:
				if (activity.featureManager.leaveGroupEnabled) {
					activity.contactsController.leaveGroup(contextMenuAvatar);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}	
				break;
				
			case CONTEXTMENU_ID_GIVE_ITEM:
				if (activity.featureManager.inventoryTransferEnabled) {
					activity.inventoryExplorer.transferItemToAvatar(contextMenuAvatar);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}
				break;

			case CONTEXTMENU_ID_GIVE_CARD:
				// A card is sent as an SLDOBasic holding the avatar's UUID and internal name,
				// wrapped with IOCommand.GIVE_CARD and passed to the service. Any exception from
				// the send is ignored and nothing is shown to the user.
				SLDOBasic cardToTransfer = new SLDOBasic();
				cardToTransfer.uuid = contextMenuAvatar.uuid;
				cardToTransfer.name = contextMenuAvatar.getNameInternal();
				try {
					activity.service.sendDataObject(new SLDO(IOCommand.GIVE_CARD, cardToTransfer));
				} catch (Exception e) {
				}
				break;

			case CONTEXTMENU_ID_GIVE_MONEY:
				if (activity.featureManager.paymentsEnabled) {
					activity.paymentHelper.showGiveMoneyDialog(contextMenuAvatar);
				} else {
					LinkifiedAlertDialog.show(activity, R.string.featureDisabledDialog_title, R.string.featureDisabledDialog_message);
				}
				break;	
				
			case CONTEXTMENU_ID_MUTE:
				activity.contactsController.block(contextMenuAvatar);
				break;

			case CONTEXTMENU_ID_UNMUTE:
				activity.contactsController.unblock(contextMenuAvatar);
				break;				
				
			default:
				break;
		}
		
		// Clearing the avatar here makes the menu single-use: a second selection returns false
		// until a create method stores an avatar again.
		contextMenuAvatar = null;
		return true;
	}
	
	private boolean onContextItemSelectedImChannel(MenuItem item) {
		// Uses the same contextMenuAvatar as the avatar handler, stored by
		// createContextMenuImChannel. Send and copy act on its UUID, while clear takes the whole
		// AvatarInfo.
		if (contextMenuAvatar == null) {
			return false;
		}

		switch (item.getItemId()) {
		case CONTEXTMENU_ID_SEND_PROTOCOL:
			activity.imController.sendConversationViaEmail(contextMenuAvatar.uuid);
			break;
		case CONTEXTMENU_ID_COPY_PROTOCOL:
			activity.imController.copyConversationToClipboard(contextMenuAvatar.uuid);
			break;
		case CONTEXTMENU_ID_CLEAR_ALL_MESSAGES:
			activity.imController.clearImChannel(contextMenuAvatar);
			break;
		case CONTEXTMENU_ID_SCROLL_TO_LAST:
			activity.imController.scrollToLastMessage();
			break;		
		default:
			break;
		}
		
		// As in the avatar handler, every id returns true and clears the stored avatar.
		contextMenuAvatar = null;
		return true;
	}	
	
	public void createContextMenuImChannel(AvatarInfo avatar, ContextMenu menu, boolean showIMOptions) {
		// A null avatar returns before the menu is recorded, unlike in the other create methods.
		if (avatar == null) {
			return;
		}

		lastContextMenu = menu;
		contextMenuAvatar = avatar;

		// The avatar items come first. For the service or a status UUID this adds none, but the IM
		// channel items below are still added.
		createContextMenuAvatar(avatar, menu);
		
		if (!showIMOptions) {
			// Without IM options, Send IM is removed by its item id 1 and a scroll-to-last item is
			// added. removeItem matches on the item id, not the group.
			menu.removeItem(CONTEXTMENU_ID_SEND_IM);
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_IMCHANNEL,
					CONTEXTMENU_ID_SCROLL_TO_LAST,
					CONTEXTMENU_ID_SCROLL_TO_LAST,
					R.string.chat_contextMenuScrollToLastMessage);
		}
	
		menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_IMCHANNEL,
				CONTEXTMENU_ID_SEND_PROTOCOL,
				CONTEXTMENU_ID_SEND_PROTOCOL,
				R.string.main_contextMenuSendProtocol);
	
		menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_IMCHANNEL,
				CONTEXTMENU_ID_COPY_PROTOCOL,
				CONTEXTMENU_ID_COPY_PROTOCOL,
				R.string.main_contextMenuCopyProtocol);
		
		// Group leave?
		if (avatar.isGroup) {
			// In a group channel the clear item is labelled as clear-and-leave. Both labels use
			// CONTEXTMENU_ID_CLEAR_ALL_MESSAGES and end in imController.clearImChannel.
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_IMCHANNEL,
					CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
					CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
	
					R.string.main_contextMenuClearAllMessagesAndLeave);			
		} else {
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_IMCHANNEL,
					CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
					CONTEXTMENU_ID_CLEAR_ALL_MESSAGES,
					R.string.main_contextMenuClearAllMessages);
		}
	}	
	
	private boolean onContextItemSelectedChatType(MenuItem item) {
		// The item id is the chat type itself, so it is passed straight to the send button update.
		activity.chatController.updateSendButtonStatus(item.getItemId());
		return true;
	}
	

	
	public synchronized void createContextMenuForChatSendButton
	(final ContextMenu menu, final View view,
		final ContextMenu.ContextMenuInfo menuInfo) {
		// The order arguments 1 to 3 fix the display order regardless of the chat type values. The
		// chosen item comes back through onContextItemSelectedChatType.
		lastContextMenu = menu;
		menu.setHeaderTitle(R.string.main_contextMenuChatType);
		menu.setHeaderIcon(R.drawable.dialog_chat);
		// Item ids are the chat types: whisper, normal, shout
		menu.add(CONTEXTMENU_GROUP_CHATTYPE, ChatController.CHATTYPE_WHISPER, 1,
				activity.getText(R.string.chat_sendWhisper));
		menu.add(CONTEXTMENU_GROUP_CHATTYPE, ChatController.CHATTYPE_NORMAL, 2,
				activity.getText(R.string.chat_sendNormal));
		menu.add(CONTEXTMENU_GROUP_CHATTYPE, ChatController.CHATTYPE_SHOUT, 3,
				activity.getText(R.string.chat_sendShout));
	}
}
