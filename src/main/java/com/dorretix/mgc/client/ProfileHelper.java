/*
 * Requests avatar profiles from a background service and shows each result in an expandable list
 * dialog, with one pending request per avatar kept in a map from UUID to list adapter.
 * requestProfile records the avatar, sends a PROFILE object, starts a 65-second timeout timer and
 * shows a cancellable progress dialog. onProfileData runs on the UI thread: on the first data for
 * an avatar it activates the adapter and showDialog swaps the progress dialog for the list dialog.
 * Removing the map entry on cancel, timeout or dismissal makes any later data for that avatar be
 * dropped. getState and loadState carry the last avatar across activity recreation, and onOnline
 * re-issues that request once.
 */
package com.dorretix.mgc.client;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOProfileInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// Helper class
// Queries the service for avatar profiles and shows them in a dialog
// Displays a progress dialog while communicating with the service and the server

public class ProfileHelper {
	private MainActivity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Pending and displayed requests keyed by avatar UUID; this map is also the lock that UI
	 * callbacks take before changing it. A repeated request for the same avatar replaces its
	 * adapter.
	 */
	private HashMap<UUID, ProfileListAdapter> requestedAvatar = new HashMap<UUID, ProfileListAdapter>();
	/**
	 * Pick chosen when the pick context menu was built; onContextItemSelected reads it and then
	 * clears it.
	 */
	private AvatarInfo contextMenuPick = null;
	private Timer timeoutTimer = null;
	private Menu lastContextMenu = null;
	private ListViewDialog lastDialog = null;
	private AvatarInfo lastAvatar = null;
	/**
	 * Set by loadState so that onOnline re-requests the restored profile only once.
	 */
	private boolean resumedSession = false;
	
	
	public ProfileHelper(MainActivity me) {
		activity = me;
	}
	
	/**
	 * Returns a bundle only while the progress or profile dialog is on screen, so a profile the
	 * user already closed is not reopened after recreation.
	 */
	public synchronized Bundle getState() {
		if (lastAvatar == null)
			return null;
		if ((progressDialog != null && progressDialog.isShowing()) || (lastDialog != null && lastDialog.isShowing())) {
			Bundle result = new Bundle();
			result.putParcelable("avatar", lastAvatar);
			return result;
		}
		return null;
	}
	
	public synchronized void loadState(Bundle data) {
		if (data != null) {
			// The class loader must be set before reading the parcelable so that the app's
			// AvatarInfo class can be unparcelled.
			data.setClassLoader(this.getClass().getClassLoader());
			if (data.containsKey("avatar")) {
				lastAvatar = (AvatarInfo) data.getParcelable("avatar");
				resumedSession = true;
				// When not yet logged in, the request waits for a later onOnline call.
				if (activity.isLoggedIn)
					onOnline();
			}
		}
	}
	
	/**
	 * Either dialog may be null or already gone; each dismissal is wrapped separately so a failure
	 * in the first still lets the second run.
	 */
	public void onPause() {
		try {
			lastDialog.dismiss();
		}
		catch (Exception ex) {}
		try {
			progressDialog.dismiss();
		}
		catch (Exception ex) {}
	}
	
	public void onOnline() {
		if (resumedSession && lastAvatar != null) {
			// The flag is cleared before requesting, so later onOnline calls do nothing until
			// loadState sets it again.
			resumedSession = false;
			try {
				requestProfile(lastAvatar);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void closeAllDialogs() {
		try {
			progressDialog.dismiss();
		}
		catch (Exception ex) {}
		try {
			lastContextMenu.close();
		}
		catch (Exception ex) {}
	}

	public void notifyDataSetChanged() {
		for (ProfileListAdapter adapter : requestedAvatar.values()) {
			adapter.notifyDataSetChanged();
		}
	}
	
	// request an avatar profile
	// displays a progress dialog
	public synchronized void requestProfile(final AvatarInfo avatar) {
		synchronized (requestedAvatar) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			try {
	    		lastAvatar = avatar;
				// A fresh, not yet activated adapter is stored before sending, so incoming data
				// always finds an entry for this avatar.
				requestedAvatar.put(avatar.uuid, new ProfileListAdapter(avatar, activity.myUuid));
				
    			SLDOProfileInfo pid = new SLDOProfileInfo();
    			pid.uuid = avatar.uuid;
    			pid.name = avatar.getNameInternal();
					activity.service.sendDataObject(new SLDO(IOCommand.PROFILE, pid));
				
				// Fires once after 65000 ms unless cancelled; it runs on the Timer's own thread.
				timeoutTimer = new Timer();
				// create timer task for 65 seconds
				// dialog will be closed after timeout
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The alert and dialog must be touched on the UI thread, so the timeout
						// work is posted there. It also forgets the request, so late data is
						// ignored.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
	    							LinkifiedAlertDialog.show(activity, 
	    									R.string.profileDialog_timeoutAlertTitle, R.string.profileDialog_timeoutAlertMessage);
	    							requestedAvatar.remove(avatar.uuid);
	    							progressDialog.dismiss();
								}
								catch (Exception ex) {}
							}
						});
					}
				}, 65000L);
	   			// The last two arguments make the dialog indeterminate and cancelable, so the back
	   			// key can cancel it.
	   			progressDialog = ProgressDialog.show(activity, null, 
	    			activity.getText(R.string.profileDialog_Loading), true, true);
	   			// Every way the progress dialog closes (data arrival, timeout, cancel) stops the
	   			// timer, so the timeout alert cannot appear afterwards.
	   			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							timeoutTimer.cancel();
						}
						catch (Exception ex) {}
					}
				});
	   			// A cancelled request is forgotten, as on timeout, so late data for it is dropped.
	   			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						synchronized(requestedAvatar) {
							requestedAvatar.remove(avatar.uuid);
						}
					}
				});
			} catch (RemoteException e) {
				// If the send fails, no timer or progress dialog is started, but the adapter stays
				// in the map.
				e.printStackTrace();
			}
		}
	}
	
	// handles profile data received for a requested avatar
	public void onProfileData(final SLDOProfileInfo dobj) {
		// Adapters and dialogs are only touched on the UI thread, so the handling is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized(requestedAvatar) {
					ProfileListAdapter adapter = requestedAvatar.get(dobj.uuid);
					// Data for an avatar that was never requested or was already forgotten is
					// dropped.
					if (adapter == null)
						return;
					// Later chunks append to the open list. The first chunk opens the dialog only
					// while the progress dialog is still showing; otherwise it is dropped.
					if (adapter.wasActivated()) {
						adapter.addProfileData(dobj);
					}
					else if (progressDialog != null && progressDialog.isShowing()) {
						adapter.activateAdapter(activity);
						adapter.addProfileData(dobj);
						showDialog(adapter);
					}
				}
			}
		});
	}

	// creates the ListViewDialog using the filled ListAdapter
	private void showDialog(ProfileListAdapter adapter) {
		// Dismissing also cancels the timer via its dismiss listener; it is cancelled here too,
		// and the field is nulled so later data goes through the activated path.
		progressDialog.dismiss();
		timeoutTimer.cancel();
		progressDialog = null;
		
		final ProfileListAdapter _adapter = adapter;
		final ListViewDialog dialog = new ListViewDialog(activity, true);
   			lastDialog = dialog;
			dialog.setListAdapter(adapter);
			dialog.setTitle(adapter.getAvatar().getName());
			dialog.setTitleIcon(activity.getResources().getDrawable(R.drawable.dialog_avatar));
		dialog.show();
		
		// as we use an expandable list view we have to re-set the divider height to zero
		((ExpandableListView)dialog.getListView()).setDividerHeight(0);
		
		// setup context menu
		dialog.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Only child rows get a menu. A row under the groups section gives the shared
				// avatar menu for that group, and a row under the picks section gives the pick
				// menu, but only while logged in.
				long longPos = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
				if (ExpandableListView.getPackedPositionType(longPos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { 
					int groupPosition = ExpandableListView.getPackedPositionGroup(longPos);
					int childPosition = ExpandableListView.getPackedPositionChild(longPos);
					if (_adapter.getGroup(groupPosition).equals(_adapter.GROUP_Groups)) {
						UUID groupUuid = _adapter.getGroupUuid(childPosition);
						if (groupUuid != null) {
							AvatarInfo group = new AvatarInfo(groupUuid, _adapter.getGroupName(childPosition));
							group.isGroup = true;
							activity.contextMenuHelper.createContextMenuAvatar(group, menu);
						}
					}
					else if (_adapter.getGroup(groupPosition).equals(_adapter.GROUP_Picks)) {
						UUID pickUuid = _adapter.getPickUuid(childPosition);
						if (pickUuid != null && activity.isLoggedIn) {
							AvatarInfo pick = new AvatarInfo(pickUuid, _adapter.getChild(groupPosition, childPosition).toString());
							createContextMenuPick(pick, menu, _adapter.isMyProfile());
						}
					}
				}
			}
		});
		// setup listener for context menu actions
		dialog.setOnListViewDialogListener(new ListViewDialog.OnListViewDialogListener() {
			@Override
			public boolean onCreateOptionsMenu(Menu menu, ListViewDialog dialog) {
				return false;
			}
			@Override
			public boolean onOptionsItemSelected(MenuItem item, ListViewDialog dialog) {
				return false;
			}
			@Override
			public boolean onContextItemSelected(MenuItem item, ListViewDialog dialog) {
				return ProfileHelper.this.onContextItemSelected(item, dialog);
			}
			@Override
			public void onClose() {
			}
		});
		// setup listener for adding the current location to the picks list of my profile
		adapter.setPicksAddOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss listener is cleared so that closing the dialog does not remove the
				// map entry that the following requestProfile creates for the same avatar.
				dialog.setOnDismissListener(null);
				dialog.dismiss();
				addCurrentLocationToPicks(_adapter.getAvatar());
			}
		});
		// setup dismiss listener to release the connected ListAdapter
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				synchronized(requestedAvatar) {
					requestedAvatar.remove(_adapter.getAvatar().uuid);
				}
			}
		});
    }

	// create context menu for pick
    public void createContextMenuPick(AvatarInfo avatar, ContextMenu menu, boolean isMyProfile) {
    	// Kept so that closeAllDialogs can close the menu and onContextItemSelected knows which
    	// pick was chosen.
    	lastContextMenu = menu;
    	contextMenuPick = avatar;
		menu.setHeaderTitle(avatar.getNameInternal());
		menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_PICK, ContextMenuHelper.CONTEXTMENU_ID_TELEPORT, ContextMenuHelper.CONTEXTMENU_ID_TELEPORT, R.string.main_contextMenuTeleportTo);
		if (isMyProfile)
			menu.add(ContextMenuHelper.CONTEXTMENU_GROUP_PICK, ContextMenuHelper.CONTEXTMENU_ID_DELETE, ContextMenuHelper.CONTEXTMENU_ID_DELETE, R.string.main_contextMenuDeletePick);
    }
    
    public boolean onContextItemSelected(MenuItem item, ListViewDialog dialog) {
    	// The profile owner is taken from the dialog's adapter, not from the pick.
    	AvatarInfo avatar = ((ProfileListAdapter)dialog.getListAdapter()).getAvatar();
    	// Group entries from the groups section are handled by the shared context menu helper.
    	if (item.getGroupId() == ContextMenuHelper.CONTEXTMENU_GROUP_AVATAR) {
    		return activity.contextMenuHelper.onContextItemSelectedAvatar(item, dialog);
    	}
    	else if (item.getGroupId() == ContextMenuHelper.CONTEXTMENU_GROUP_PICK) {
    		if (contextMenuPick == null)
    			return false;
    		switch (item.getItemId()) {
    		case ContextMenuHelper.CONTEXTMENU_ID_TELEPORT:
    			// No re-request follows a teleport, so the entry is removed here by hand instead
    			// of by the cleared dismiss listener.
    			dialog.setOnDismissListener(null);
    			dialog.dismiss();
    			synchronized(requestedAvatar) {
    				requestedAvatar.remove(avatar.uuid);
    			}
    			activity.teleportHelper.teleportToPick(avatar.uuid, contextMenuPick.uuid);
    			break;
    		case ContextMenuHelper.CONTEXTMENU_ID_DELETE:
    			// The map entry is not removed here because removePickFromPicksList re-requests
    			// the profile, which replaces it.
    			dialog.setOnDismissListener(null);
    			dialog.dismiss();
    			removePickFromPicksList(avatar, contextMenuPick.uuid);
    			break;
    		}
    		// Cleared after any pick action so a stale pick is never reused by a later menu.
    		contextMenuPick = null;
    	}
    	// Items from any other group are still reported as handled.
    	return true;
    }
    
    // add current location to pick list
    public void addCurrentLocationToPicks(AvatarInfo myProfile) {
    	try {
    		// Sends a command without a payload; a send failure is ignored and the profile is
    		// still re-requested.
    		activity.service.sendDataObject(new SLDO(IOCommand.PICK_ADD));
    	}
    	catch (RemoteException ex) {}
    	
    	// request the profile again to update the pick list
    	requestProfile(myProfile);
    }
    
    // remove selected pick
    public void removePickFromPicksList(AvatarInfo myProfile, UUID pickUuid) {
    	try {
    		SLDOBasic dobj = new SLDOBasic();
    		dobj.uuid = pickUuid;
    		// A send failure is ignored; the re-request below still runs and shows the current
    		// list.
    		activity.service.sendDataObject(new SLDO(IOCommand.PICK_REMOVE, dobj));
    	}
    	catch (RemoteException ex) {}
    	
    	// request the profile again to update the pick list
    	requestProfile(myProfile);
    }
    
    public void activateGroup(UUID groupUuid) {
    	// A null argument is sent as an all-zero UUID instead of null.
    	if (groupUuid == null)
    		groupUuid = new UUID(0L, 0L);
		try {
			SLDOBasic dobj = new SLDOBasic();
			dobj.uuid = groupUuid;
    		activity.service.sendDataObject(new SLDO(IOCommand.GROUP_ACTIVATE, dobj));
    	}
    	catch (RemoteException ex) {}
    }
}
