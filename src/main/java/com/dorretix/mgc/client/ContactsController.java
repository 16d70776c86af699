/*
 * Runs the contacts tab: four avatar lists (nearby, friends, groups, blocked) are shown through
 * one ContactsListAdapter in an ExpandableListView, together with the dialogs for friendships,
 * blocking and group invitations. Requests leave as SLDO commands through
 * activity.service.sendDataObject. Replies come back through the set*list and on* callbacks, which
 * may run on other threads; they build new contents first and then swap them into the shared lists
 * inside runOnUiThread. Each list is guarded by synchronizing on the list object itself. Three
 * request timestamps hold back repeated list requests until an answer arrives or ten seconds pass,
 * and getState/loadState carry lists, view state and an open invitation dialog across recreation.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOList;
import com.dorretix.utils.UUIDTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsController implements IController
{
	/**
	 * Filled from outside this class. getStatusImageDrawableId shows any avatar found here as
	 * online, unless it is the own avatar, blocked, or a friend while logged in.
	 */
	public ArrayList<AvatarInfo> nearbyList = new ArrayList<AvatarInfo>();
	/**
	 * Sorted by notifyDataSetChanged: by AvatarInfo.ByOnlineStatus while logged in, in natural
	 * order otherwise.
	 */
	private ArrayList<AvatarInfo> friendList = new ArrayList<AvatarInfo>();
	private ArrayList<AvatarInfo> groupList = new ArrayList<AvatarInfo>();
	private ArrayList<AvatarInfo> blockList = new ArrayList<AvatarInfo>();
	private ContactsListAdapter listAdapter;
	private MainActivity activity = null;
	
	/**
	 * Set from the uuid of each grouplist reply. A group counts as activated only while it equals
	 * this and loggedIn is true.
	 */
	UUID activeGroup = null;
	/**
	 * Switched by onOnline/onOffline. It gates the forced requests in clearLists, the friend sort
	 * order and every status check.
	 */
	boolean loggedIn = false;
	
	private ExpandableListView vList;
	private View vListEmptyHint;
	private ViewGroup mainLayout;
	
	/**
	 * Example: a friendlist requested at elapsedRealtime 100000 blocks non-forced repeats at
	 * 105000 (difference 5000), but not at 111000 (difference 11000 > 10000).
	 */
	private static final long LISTWAITINGTIMEOUT = 10 * 1000; //in milliseconds 
	private volatile long grouplistLastRequestedAt = 0; //timestamp in milliseconds (elapsedRealtime). 0 means the list is not waiting for an answer. It's volatile since it will be access from the threads which handle the SL-DataObjects and main thread.
	private volatile long friendlistLastRequestedAt = 0;
	private volatile long blocklistLastRequestedAt = 0;
	
	/**
	 * Built by inviteToGroup. getState, loadState, onGroupRoles and onPause all read it through
	 * this field.
	 */
	private AlertDialog groupInvitationDialog = null;
	/**
	 * Shown while the roles of the selected group are being fetched. onGroupRoles dismisses it and
	 * sets it to null.
	 */
	private ProgressDialog groupInvitationProgressDialog = null;
	
	@Override
	public void onPause() {
	    // Either dialog may be null or already closed. The empty catch absorbs the resulting
	    // exception, so pausing never fails here.
	    try { groupInvitationDialog.dismiss(); } catch (Exception e) {}
	    try { groupInvitationProgressDialog.dismiss(); } catch (Exception e) {}
	}

	@Override
	public void onResume() {
		// Non-forced requests: each is skipped while the same list is still unanswered and was
		// requested less than ten seconds ago.
		requestFriendlist(false);
		requestGrouplist(false);
		requestBlocklist(false);
		
		try
		{
			// Any exception while refreshing the own-avatar row is ignored, so the three list
			// requests above still stand.
			listAdapter.setMyAvatar(new AvatarInfo(activity.myUuid, null));
			this.notifyDataSetChanged();
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onTabShow()
	{
	    try
        {
            // Refreshes the own-avatar row whenever the tab becomes visible, the same way onResume
            // does.
            listAdapter.setMyAvatar(new AvatarInfo(activity.myUuid, null));
            this.notifyDataSetChanged();
        }
        catch (Exception e) {}
	}
	
	@Override
	public void onTabHide() {}

	@Override
	public void onOnline() {
		// Must be set before clearLists, which sends its forced list requests only while loggedIn
		// is true.
		loggedIn = true;
		// Empties the lists and requests all three anew.
		clearLists();
	}

	@Override
	public void onOffline() {
		loggedIn = false;
		// Re-sorts friends in natural order and redraws. The status icons then take their
		// logged-out forms, because getStatusImageDrawableId checks loggedIn.
		notifyDataSetChanged();
	}

	@Override
	public synchronized Bundle getState() {
		// Locks this controller and then each list in turn. The adapter's lists are stored as they
		// are, together with the selections the user can see.
		Bundle state = new Bundle();
		
		synchronized(nearbyList) { state.putParcelableArrayList("nearbyList", nearbyList); }
		synchronized(friendList) { state.putParcelableArrayList("friendList", friendList); }
		synchronized(groupList) { state.putParcelableArrayList("groupList", groupList); }
		synchronized(blockList) { state.putParcelableArrayList("blockList", blockList); }
		// The UUID is stored as its two long halves. loadState rebuilds it only when both keys are
		// present, so a null activeGroup simply leaves them out.
		if (activeGroup != null)
		{
			state.putLong("activeGroupMost", activeGroup.getMostSignificantBits());
			state.putLong("activeGroupLeast", activeGroup.getLeastSignificantBits());
		}
		// Saves an invitation dialog only while it is on screen. The chosen group and the invitee,
		// taken from the spinner tag set in inviteToGroup, are packed into an SLDOBasic:
		// groupUuid, uuid and name.
		if (groupInvitationDialog != null && groupInvitationDialog.isShowing())
		{
			Spinner spGroups = (Spinner)groupInvitationDialog.findViewById(R.id.spGroup);
			AvatarInfo group = (AvatarInfo)spGroups.getSelectedItem();
			AvatarInfo avatar = (AvatarInfo)spGroups.getTag();
			SLDOBasic groupInvitationDialogData = new SLDOBasic();
			groupInvitationDialogData.groupUuid = group.uuid;
			groupInvitationDialogData.uuid = avatar.uuid;
			groupInvitationDialogData.name = avatar.getNameInternal();
			state.putParcelable("groupInvitationDialogData", groupInvitationDialogData);
		}
		
		//add expanded groups (Contacts, Groups, etc)
		ArrayList<Integer> expandedGroups = new ArrayList<Integer>();
		// Records the index of every expanded group header. Because of the listener in the
		// constructor, this is normally at most one index.
		for (int i = 0; i < listAdapter.getGroupCount(); i++)
		{
			if (vList.isGroupExpanded(i)) expandedGroups.add(i);
		}
		state.putIntegerArrayList("expandedGroups", expandedGroups);
		
		//add current scroll position (first visible item in list)
		state.putInt("firstListItem", vList.getFirstVisiblePosition());
		
		return state;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void loadState(Bundle state) {
	    
        // Gives the Bundle the app's class loader, so the AvatarInfo and SLDOBasic parcelables can
        // be unmarshalled.
        state.setClassLoader(getClass().getClassLoader());
		
		// Clear followed by addAll keeps the same list objects that the adapter was given in the
		// constructor, instead of assigning new ones.
		if (true) //all lists must be replaced to avoid duplicates
		{
			ArrayList<AvatarInfo> list = state.getParcelableArrayList("nearbyList");
			synchronized(nearbyList)
			{
				nearbyList.clear();
				nearbyList.addAll(list);
			}
		}
		
		if (true)
		{
			synchronized(friendList)
			{
				ArrayList<AvatarInfo> list = state.getParcelableArrayList("friendList");
				friendList.clear();
				friendList.addAll(list);
			}
		}
		
		if (true)
		{
			synchronized(groupList)
			{
				ArrayList<AvatarInfo> list = state.getParcelableArrayList("groupList");
				groupList.clear();
				groupList.addAll(list);
			}
		}
		
        if (true)
        {
            synchronized(blockList)
            {
                ArrayList<AvatarInfo> list = state.getParcelableArrayList("blockList");
                blockList.clear();
                blockList.addAll(list);
            }
        }
		
		// Without both halves, activeGroup keeps whatever value it already had.
		if (state.containsKey("activeGroupMost") && state.containsKey("activeGroupLeast"))
		{
			activeGroup = new UUID(state.getLong("activeGroupMost"), state.getLong("activeGroupLeast"));
		}
		
		// Sorts and redraws before the dialog and the expansion state are restored below.
		notifyDataSetChanged();
		
		if (state.containsKey("groupInvitationDialogData"))
        {
		    // Rebuilds the invitation dialog for the saved invitee, then selects the saved group
		    // by matching its uuid. If no spinner item matches, the spinner's default selection
		    // stays.
		    SLDOBasic groupInvitationDialogData = state.getParcelable("groupInvitationDialogData");
		    AvatarInfo avatar = new AvatarInfo(groupInvitationDialogData.uuid, groupInvitationDialogData.name);
		    inviteToGroup(avatar);
		    
		    Spinner spGroups = (Spinner)groupInvitationDialog.findViewById(R.id.spGroup);
		    for (int i = 0; i < spGroups.getCount(); i++)
		    {
		        AvatarInfo group = (AvatarInfo)spGroups.getItemAtPosition(i);
		        if (group.uuid.equals(groupInvitationDialogData.groupUuid))
		        {
		            spGroups.setSelection(i);
		            break;
		        }
		    }
        }
		
		// Restoring view state is best effort. A missing key or a bad index throws, the exception
		// is printed, and the lists loaded above stay in place.
		try
		{
			//reset expanded groups (Contacts, Groups, etc)
			ArrayList<Integer> expandedGroups = state.getIntegerArrayList("expandedGroups");
			for (int i = 0; i < expandedGroups.size(); i++) vList.expandGroup(expandedGroups.get(i));
			
			//reset scroll position (first visible item in list)
			vList.setSelectionFromTop(state.getInt("firstListItem"), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks its views up in the activity's layout, so it must run after the activity has set a
	 * content view containing main_friends_mainLayout.
	 */
	public ContactsController(MainActivity activity)
	{
		this.activity = activity;
		
		//prepare and configure ExpandableListView
		
		listAdapter = new ContactsListAdapter(
				this.activity,
				this.nearbyList, this.friendList, this.groupList, this.blockList
		);

		mainLayout = (ViewGroup)this.activity.findViewById(R.id.main_friends_mainLayout);
		vList = (ExpandableListView)mainLayout.findViewById(R.id.list);
		vListEmptyHint = mainLayout.findViewById(R.id.listEmptyHint);
		
		vList.setAdapter(listAdapter);
		// The hint view appears whenever the adapter reports no items.
		vList.setEmptyView(vListEmptyHint);
		vList.setDividerHeight(0);
		
		// Child rows have no separate tap action: a tap is forwarded as a long click.
		vList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				try
				{
					// The long click raises the context menu built by the listener below.
					// Returning true stops the list's default child handling.
					v.performLongClick(); //like single tap acts like long finger click
				}
				catch (Exception e) {}

				return true; //returns true to notify that the click was handled
			}
		});

		vList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
			    // A menu not raised from a list item carries no info and is ignored.
			    if (menuInfo == null) { return; }
			    
			    // Get the selected child of the expandable list view
			    // packedPosition describes the item and location of the item of an ExpandableListView.
			    // Whether the item is a group or child, the index for the item, and the group the item belongs to.
			    // The index and group information are encoded in the packed position.
			    // Use the static methods provided by ExpandableListView to examine the returned value.

                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                long position = info.packedPosition;
                int type = ExpandableListView.getPackedPositionType(position);
                // Only child rows (avatars) get a menu. Long presses on group headers add nothing.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(position);
                    int childPosition = ExpandableListView.getPackedPositionChild(position);
                    AvatarInfo avatar = (AvatarInfo)listAdapter.getChild(groupPosition, childPosition);

                    //The blocklist item with UUID zero stands for blocked objects and cannot be
                    //managed here. Show a dialog explaining that only blocked residents can be managed.
                    if (groupPosition == ContactsListAdapter.GROUPID_BLOCKS && avatar.uuid.equals(UUIDTools.UUID_ZERO))
                    {
                        LinkifiedAlertDialog.show(activity,
                                                  avatar.getName(),
                                                  R.string.contacts_onlyBlockedResidentsCanBeManaged);
                    }
                    else 
                    {
                        activity.contextMenuHelper.createContextMenuAvatar(avatar, menu);
                    }
                }
			}
		});

		// Keeps at most one group expanded: expanding one collapses every other, and then the list
		// jumps to its first row.
		vList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				for (int i = 0; i < listAdapter.getGroupCount(); i++)
				{
					//collapse all groups which were not triggered by user
					if (i != groupPosition) vList.collapseGroup(i);
				}

				//scroll list to top
				vList.setSelection(0);
			}
		});
		
		//collapse all groups at the beginning
		for (int i = 0; i < listAdapter.getGroupCount(); i++) vList.collapseGroup(i);
	}

	/**
	 * Sorts the friend, group and block lists, each under its own lock, before telling the
	 * adapter, so every caller redraws sorted data. nearbyList is left in the order it was filled.
	 */
	public void notifyDataSetChanged()
	{
		synchronized(friendList)
		{
			if (loggedIn) Collections.sort(friendList, new AvatarInfo.ByOnlineStatus());
			else Collections.sort(friendList);
		}
		
        synchronized(groupList)
        {
            Collections.sort(groupList);
        }
        
        synchronized(blockList)
        {
            Collections.sort(blockList);
        }
		
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Ignores updates that carry no name. On the UI thread, the friend is looked up using
	 * AvatarInfo equality. An unknown friend triggers a throttled friendlist reload and no status
	 * change. A known friend gets the optional notice and has isOnline set to data.result.
	 */
	public void onFriendOnlineStatusChanged(final SLDOBasic data)
	{
		if(data.name == null || data.name.length() <= 0) return;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AvatarInfo avatar = new AvatarInfo(data.uuid, data.name);
				AvatarInfo oldFriend = null;
				
				synchronized(friendList)
				{
					int index = friendList.indexOf(avatar);
					if (index == -1)
					{
					    requestFriendlist(false); //unknown friend, reload the list
						return;
					}
					
					// The stored entry is used rather than the new AvatarInfo, so the flag change
					// below reaches the object the adapter displays.
					oldFriend = friendList.get(index);
				}
				
				if (ClientPreferencesHolder.friendStatusNotification) //display a message if the user wants that
				{
					String messagePart = "";
					String logPart = "";

					if (data.result)
					{
						messagePart = activity.getText(R.string.friendlist_friendOnlineToast).toString();
						logPart = activity.getText(R.string.friendlist_friendOnlineLog).toString();
					}
					else
					{
						messagePart = activity.getText(R.string.friendlist_friendOfflineToast).toString();
						logPart = activity.getText(R.string.friendlist_friendOfflineLog).toString();
					}

					// $1 in the toast text becomes the friend's name. The log text is passed on
					// unchanged.
					messagePart = messagePart.replace("$1", oldFriend.getName());
					activity.chatController.displayStatusMessage(oldFriend.uuid, oldFriend.getName(), logPart, messagePart);
				}
				
				// Runs after the lock is released, but still on the UI thread, which is where the
				// list swaps also happen.
				oldFriend.isOnline = data.result;
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds a new list under the lock, so callers can iterate the result without holding
	 * friendList.
	 */
	public ArrayList<UUID> getUuidsOfFriends()
	{
		ArrayList<UUID> uuids = new ArrayList<UUID>();
		synchronized(friendList)
		{
		    for (AvatarInfo avatar : friendList) {
				uuids.add(avatar.uuid);
			}
		}
		return uuids;
	}

    /**
     * Same snapshot as getUuidsOfFriends. It includes the zero-UUID entry if the blocklist holds
     * one.
     */
    public ArrayList<UUID> getUuidsOfBlockedItems()
    {
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        synchronized(blockList)
        {
            for (AvatarInfo avatar : blockList) {
                uuids.add(avatar.uuid);
            }
        }
        return uuids;
    }
	
    /**
     * Shows the invitation text, with invitation.message in place of $1. Join checks the text for
     * a signup fee and asks for payment confirmation only then; otherwise it replies yes at once.
     * Decline replies no.
     */
    public void onGroupInvitation(final SLDOBasic invitation)
    {
        AlertDialog.Builder groupInvitationDialogBuilder = new AlertDialog.Builder(activity);
        groupInvitationDialogBuilder.setTitle(R.string.contacts_groupInvitationDialogTitle);
        groupInvitationDialogBuilder.setMessage(
                activity.getString(R.string.contacts_groupInvitationDialogMessage)
                            .replace("$1", invitation.message)
        );
        
        groupInvitationDialogBuilder.setPositiveButton(R.string.contacts_groupInvitationDialogJoinButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                //check if we have to pay something to join the group
                if (invitation.message.matches("[\\s\\S]+ has invited you to join a group\\.[\\s\\S]+To join this group, you will have to pay a signup fee of [\\s\\S]*"))
                {
                    onGroupInvitationPayConfirmation(invitation);
                }
                else //nothing to pay, accept directly
                {
                    replyToGroupInvitation(invitation, true);
                }
            }
        });
        groupInvitationDialogBuilder.setNegativeButton(R.string.common_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                replyToGroupInvitation(invitation, false);
            }
        });
        
        groupInvitationDialogBuilder.show();
    }
    
    /**
     * Extracts the fee and asks again before joining. Example: text ending "...you will have to
     * pay a signup fee of L$250. ..." yields groupPrice 250, which replaces $1 in the confirmation
     * message.
     */
    private void onGroupInvitationPayConfirmation(final SLDOBasic invitation)
    {
        Pattern pattern = Pattern.compile("^[\\s\\S]+ has invited you to join a group\\.[\\s\\S]+To join this group, you will have to pay a signup fee of L\\$([0-9]+)\\.[\\s\\S]*");
        int groupPrice;
        try
        {
            Matcher matcher = pattern.matcher(invitation.message);
            // If the pattern finds nothing, as for "L$1,000." with its comma, group(1) throws. A
            // fee too large for int makes parseInt throw. Both cases show the error dialog and
            // send no reply.
            matcher.find();
            groupPrice = Integer.parseInt(matcher.group(1));
        }
        catch (Exception e)
        {
            LinkifiedAlertDialog.show(activity,
                    R.string.contacts_groupInvitationPayConfirmationErrorDialogTitle,
                    R.string.contacts_groupInvitationPayConfirmationErrorDialogMessage);
            return;
        }

        AlertDialog.Builder paymentDialogBuilder = new AlertDialog.Builder(activity);
        String message = activity.getString(R.string.contacts_groupInvitationPayConfirmationDialogMessage).replace("$1", Integer.toString(groupPrice));
        paymentDialogBuilder.setTitle(R.string.contacts_groupInvitationPayConfirmationDialogTitle);
        paymentDialogBuilder.setMessage(message);
        
        paymentDialogBuilder.setPositiveButton(R.string.contacts_groupInvitationDialogPayAndJoinButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                replyToGroupInvitation(invitation, true);
            }
        });
        
        // Cancelling the payment declines the invitation outright; it does not return to the first
        // dialog.
        paymentDialogBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                replyToGroupInvitation(invitation, false);
            }
        });
        
        paymentDialogBuilder.show();
    }
    
    /**
     * Echoes the invitation's uuid and groupUuid back, with result carrying yes or no.
     */
    private void replyToGroupInvitation(SLDOBasic invitation, boolean result)
    {
        SLDOBasic groupInvitationReply = new SLDOBasic();
        groupInvitationReply.uuid = invitation.uuid;
        groupInvitationReply.groupUuid = invitation.groupUuid;
        groupInvitationReply.result = result;
        
        // A failed send is swallowed: no reply goes out and no error is shown.
        try {
            activity.service.sendDataObject(new SLDO(IOCommand.GROUP_INVITATION_REPLY, groupInvitationReply));
        } catch (Exception e) { }
    }

    
    /**
     * Entries that are not groups are ignored. For a group, a yes/no dialog asks first, and only
     * Yes sends GROUP_LEAVE with just the groupUuid filled in.
     */
    public void leaveGroup(final AvatarInfo group)
    {
        if (!group.isGroup) return;
        
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(activity);
        confirmDialogBuilder.setTitle(R.string.contacts_groupLeaveDialogTitle);
        confirmDialogBuilder.setMessage(activity.getString(R.string.contacts_groupLeaveDialogMessage).replace("$1", group.getName()));

        confirmDialogBuilder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                SLDOBasic groupLeaveRequest = new SLDOBasic();
                groupLeaveRequest.groupUuid = group.uuid;
                try {
                    activity.service.sendDataObject(new SLDO(IOCommand.GROUP_LEAVE, groupLeaveRequest));
                } catch (Exception e) { }
            }
        });
        confirmDialogBuilder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {}
        });
        confirmDialogBuilder.show();
    }
    
    /**
     * An empty groupName selects the UnknownGroup texts and skips the $1 replacement. Otherwise $1
     * becomes the group name. result picks the success or error text.
     */
    public void onGroupJoinResult(final SLDOBasic response)
    {
        String message = "";
        if (response.groupName.length() > 0)
        {
            message = response.result
                ? activity.getString(R.string.contacts_groupJoinResultMessageSuccess)
                : activity.getString(R.string.contacts_groupJoinResultMessageError)
            ;
            message = message.replace("$1", response.groupName);
        }
        else
        {
            message = response.result
                ? activity.getString(R.string.contacts_groupJoinResultUnknownGroupMessageSuccess)
                : activity.getString(R.string.contacts_groupJoinResultUnknownGroupMessageError)
            ;
        }
        
        // Passes no avatar uuid or name, and uses the same text both for the log and for the
        // notice.
        activity.chatController.displayStatusMessage(null, null, message, message);
    }
    
    /**
     * Mirrors onGroupJoinResult using the group-left texts.
     */
    public void onGroupLeaveResult(final SLDOBasic response)
    {
        String message = "";
        if (response.groupName.length() > 0)
        {
            message = response.result
                ? activity.getString(R.string.contacts_groupLeftResultMessageSuccess)
                : activity.getString(R.string.contacts_groupLeftResultMessageError)
            ;
            message = message.replace("$1", response.groupName);
        }
        else
        {
            message = response.result
                ? activity.getString(R.string.contacts_groupLeftResultUnknownGroupMessageSuccess)
                : activity.getString(R.string.contacts_groupLeftResultUnknownGroupMessageError)
            ;
        }
        
        activity.chatController.displayStatusMessage(null, null, message, message);
    }

	/**
	 * Only acceptance touches the list: the avatar is added on the UI thread if it is not already
	 * there, so a repeated response adds no duplicate. A decline changes nothing but the message.
	 */
	public void onFriendshipOfferResponse(final SLDOBasic data)
	{
		final AvatarInfo avatar = new AvatarInfo(data.uuid, data.name);
		String messagePart = "";
		String logPart = "";
		if (data.result)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (friendList)
					{
						int index = friendList.indexOf(avatar);
						if (index == -1)
						{
							friendList.add(avatar);
							notifyDataSetChanged();
						}
					}
				}
			});
			
			messagePart = activity.getString(R.string.friendlist_offerFriendshipResponseAcceptedMessageToast);
			logPart = activity.getString(R.string.friendlist_offerFriendshipResponseAcceptedMessageLog);
		}
		else 
		{
			messagePart = activity.getString(R.string.friendlist_offerFriendshipResponseDeclinedMessageToast);
			logPart = activity.getString(R.string.friendlist_offerFriendshipResponseDeclinedMessageLog);
		}
		
		// The message and the log line are built here on the calling thread, independent of the
		// queued list update.
		messagePart = messagePart.replace("$1", avatar.getName());
		activity.chatController.displayStatusMessage(avatar.uuid, avatar.getName(), logPart, messagePart);
	}

	/**
	 * Removal runs on the UI thread. The toast is shown only when the terminating avatar's name is
	 * known.
	 */
	public void onFriendshipTerminate(final SLDOBasic data)
	{
		final AvatarInfo avatar = new AvatarInfo(data.uuid, data.name);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                synchronized(friendList)
                {
                    // remove returns true only when a matching entry existed, so the list is
                    // redrawn only after a real change.
                    if (friendList.remove(avatar))
                    {
                        notifyDataSetChanged();
                    }
                }
			}
		});

		if (avatar.getName() != null)
		{
			Toast.makeText(activity, activity.getText(R.string.friendlist_friendshipTerminatedDialogMessage).toString().replace("$1", avatar.getName()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the user about an incoming offer. $1 becomes the sender's name and $2 the attached
	 * message.
	 */
	public void onFriendshipOffer(SLDOBasic data)
	{
		AvatarInfo avatar = new AvatarInfo(data.uuid, data.name);
		
		// The reply echoes the offer's uuid and groupUuid. Both buttons share this object and set
		// only result before sending it.
		SLDOBasic response = new SLDOBasic();
		response.uuid = data.uuid;
		response.groupUuid = data.groupUuid;
		
		AlertDialog.Builder askDialogBuilder = new AlertDialog.Builder(activity);	
		askDialogBuilder.setTitle(R.string.friendlist_friendshipOfferedDialogTitle);
		askDialogBuilder.setMessage(activity.getText(R.string.friendlist_friendshipOfferedDialogMessage).toString().replace("$1", avatar.getName()).replace("$2", data.message));

		askDialogBuilder.setPositiveButton(R.string.common_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				response.result = true;
				try {
					activity.service.sendDataObject(new SLDO(IOCommand.FRIENDSHIP_OFFER_RESPONSE, response));
				}
				catch (Exception e) { }
				// After accepting, a throttled friendlist request picks up the new friend.
				requestFriendlist(false);
			}
		});
		askDialogBuilder.setNegativeButton(R.string.common_decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				response.result = false;
				try {
					activity.service.sendDataObject(new SLDO(IOCommand.FRIENDSHIP_OFFER_RESPONSE, response));
				}
				catch (Exception e) { }
			}
		});

		askDialogBuilder.show();
	}

	/**
	 * Filters the reply into a temporary list, swaps it into groupList on the UI thread, clears
	 * the pending mark, and asks again if any group name was still missing.
	 */
	public void setGrouplist(final SLDOList data)
	{
		// The reply's own uuid names the active group. It is stored even when the entry itself is
		// filtered out below.
		activeGroup = data.uuid;
        final ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>(data.data.length);
		boolean gotAllGroupNames = true;
		for(int i = 0; i < data.data.length; i++)
		{
			AvatarInfo avatar = (AvatarInfo)data.data[i];
			// Entries without a name are dropped from this round. They come back with the
			// follow-up request at the end.
			if (avatar.getNameInternal().length() <= 0) //name is unknown
			{
				gotAllGroupNames = false;
				continue;
			}
			
			avatar.isGroup = true;
			
			// The active group is shown as online, which the adapter and status icon can use.
			if (avatar.uuid.equals(data.uuid))
			{
				avatar.isOnline = true;
			}
			
			// Entries with the zero UUID or named "None" are marked as groups but kept out of the
			// list.
			if (!avatar.uuid.equals(UUIDTools.UUID_ZERO) && !avatar.getNameInternal().equals("None"))
			{
			    tempList.add(avatar);
			}
		}

        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    synchronized(groupList)
			    {
			        groupList.clear();
			        groupList.addAll(tempList);
			        notifyDataSetChanged();
			    }
			}
		});
		
		// Clearing the pending mark lets the follow-up request below pass the timeout check
		// instead of waiting out the request that was just answered.
		grouplistLastRequestedAt = 0;
		
		if (!gotAllGroupNames)
		{
			requestGrouplist(false);
		}
	}
    
    /**
     * Same filtering and swap as setGrouplist, without the active-group marking or the zero-UUID
     * and "None" filters. Every entry is marked as not being a group.
     */
    public synchronized void setFriendlist(final SLDOList data)
    {
        final ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>(data.data.length);
        boolean gotAllNames = true;
        for(int i = 0; i < data.data.length; i++)
        {
            AvatarInfo avatar = (AvatarInfo)data.data[i];
            avatar.isGroup = false;
            if (avatar.getName().length() <= 0) //name is unknown
            {
                gotAllNames = false;
                continue;
            }
            
            tempList.add(avatar);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(friendList)
                {
                    friendList.clear();
                    friendList.addAll(tempList);
                    notifyDataSetChanged();
                }
            }
        });
        
        friendlistLastRequestedAt = 0;
        
        if (!gotAllNames)
        {
            requestFriendlist(false);
        }
    }
    
    /**
     * Like setFriendlist. An entry with the zero UUID is kept here; the context menu and
     * getStatusImageDrawableId treat that entry specially.
     */
    public synchronized void setBlocklist(final SLDOList data)
    {
        final ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>(data.data.length);
        boolean gotAllNames = true;
        for(int i = 0; i < data.data.length; i++)
        {
            AvatarInfo avatar = (AvatarInfo)data.data[i];
            avatar.isGroup = false;
            if (avatar.getName().length() <= 0) //name is unknown
            {
                gotAllNames = false;
                continue;
            }
            
            tempList.add(avatar);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(blockList)
                {
                    blockList.clear();
                    blockList.addAll(tempList);
                    notifyDataSetChanged();
                }
            }
        });
        
        blocklistLastRequestedAt = 0;
        
        if (!gotAllNames)
        {
            requestBlocklist(false);
        }
    }

	/**
	 * Sends BLOCKLIST unless an unanswered request is younger than LISTWAITINGTIMEOUT. forceReload
	 * bypasses the check, and the timestamp is refreshed on every send.
	 */
	public void requestBlocklist(boolean forceReload)
	{
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (forceReload || elapsedRealtime - blocklistLastRequestedAt > LISTWAITINGTIMEOUT)
        {
            blocklistLastRequestedAt = elapsedRealtime;
            try {
                activity.service.sendDataObject(new SLDO(IOCommand.BLOCKLIST));
            } catch (Exception e) { }
        }
	}
	
    /**
     * The BLOCK command carries result true to block. unblock sends the same command with result
     * false.
     */
    public void block(AvatarInfo avatar)
    {
        SLDOBasic blockRequest = new SLDOBasic();
        blockRequest.uuid = avatar.uuid;
        blockRequest.name = avatar.getNameInternal();
        blockRequest.result = true;
        
        try {
            activity.service.sendDataObject(new SLDO(IOCommand.BLOCK, blockRequest));
        } catch (Exception e) { }
    }
    
    public void unblock(AvatarInfo avatar)
    {
        SLDOBasic blockRequest = new SLDOBasic();
        blockRequest.uuid = avatar.uuid;
        blockRequest.name = avatar.getNameInternal();
        blockRequest.result = false;
        
        try {
            activity.service.sendDataObject(new SLDO(IOCommand.BLOCK, blockRequest));
        } catch (Exception e) { }
    }
	
	/**
	 * Same throttle as requestBlocklist, keyed on friendlistLastRequestedAt.
	 */
	public void requestFriendlist(boolean forceReload)
	{
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (forceReload || elapsedRealtime - friendlistLastRequestedAt > LISTWAITINGTIMEOUT)
        {
            friendlistLastRequestedAt = elapsedRealtime;
            try {
                activity.service.sendDataObject(new SLDO(IOCommand.FRIENDLIST));
            } catch (Exception e) { }
        }
	}
	
	/**
	 * Same throttle as requestBlocklist, keyed on grouplistLastRequestedAt.
	 */
	public void requestGrouplist(boolean forceReload)
	{
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (forceReload || elapsedRealtime - grouplistLastRequestedAt > LISTWAITINGTIMEOUT)
        {
            grouplistLastRequestedAt = elapsedRealtime;
            try {
                activity.service.sendDataObject(new SLDO(IOCommand.GROUPLIST));
            } catch (Exception e) { }
        }
	}
	
	/**
	 * The clearing is queued on the UI thread. The forced requests below may therefore go out
	 * before it runs, but their replies are also applied through runOnUiThread.
	 */
	public void clearLists()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
			    synchronized(friendList)
                {
                    friendList.clear();
                }
			    
                synchronized(groupList)
                {
                    groupList.clear();
                }
			    
                synchronized(blockList)
                {
                    blockList.clear();
                }
			    
				notifyDataSetChanged();
			}
		});
		
		// Forced requests skip the timeout, so all three lists are fetched again even while
		// earlier requests are pending.
		if (loggedIn)
		{
			requestFriendlist(true);
			requestGrouplist(true);
			requestBlocklist(true);
		}
	}

	/**
	 * Membership uses AvatarInfo equality. Any exception gives false.
	 */
	public synchronized boolean isFriend(AvatarInfo avatar)
    {
	    try
	    {
		    synchronized(friendList)
		    {
		        return friendList.contains(avatar);
		    }
	    }
	    catch (Exception e) { return false; }
    }
	
	public synchronized boolean isBlocked(AvatarInfo avatar)
    {
        try
        {
            synchronized(blockList)
            {
                return blockList.contains(avatar);
            }
        }
        catch (Exception e) { return false; }
    }

	/**
	 * Delegates to the UUID overload, which also requires loggedIn.
	 */
	public synchronized boolean isGroupActivated(AvatarInfo group)
	{
		return isGroupActivated(group.uuid);
	}
	
	public synchronized boolean isGroupActivated(UUID groupUuid) {
		return (activeGroup != null && activeGroup.equals(groupUuid) && loggedIn);
	}

	/**
	 * An avatar not in the list makes indexOf return -1, so get throws and the catch returns
	 * false. A friend counts as online only while logged in.
	 */
	public synchronized boolean isOnline(AvatarInfo avatar)
    {
	    try
	    {
	        synchronized(friendList)
            {
                int index = friendList.indexOf(avatar);
                return friendList.get(index).isOnline && loggedIn;
            }
	    }
	    catch (Exception e) { return false; }
    }
	
	/**
	 * Priority order: group (active or not), own avatar, blocked, friend (while logged in),
	 * nearby, unknown. Example: a blocked friend gets status_blocked while logged in and
	 * status_blocked_object after logout, never a friend icon.
	 */
	public int getStatusImageDrawableId(AvatarInfo entry)
	{
		if (entry.isGroup)
		{
			if (isGroupActivated(entry.uuid))
			{
				return R.drawable.status_group_active;
			}
			else
			{
				return R.drawable.status_group;
			}
		}
		else //not group
		{
			if (entry.uuid.equals(activity.myUuid) )
			{
				if (loggedIn) return R.drawable.status_online;
				else return R.drawable.status_offline;
			}
			else if (isBlocked(entry)) //blocked list has higher priority
			{
				// When logged out, every blocked entry shows the object icon, not only the
				// zero-UUID one.
				if (UUIDTools.isZero(entry.uuid) || !loggedIn) return R.drawable.status_blocked_object; //the blocked UUID_ZERO stands for blocked objects
				else return R.drawable.status_blocked;
			}
			else if (isFriend(entry) && loggedIn)
			{
			    if (isOnline(entry))
			    {
			        return R.drawable.status_online;
			    }
			    else
			    {
			        return R.drawable.status_offline;
			    }
			}
			else //neither my friend nor blocked nor my UUID --> online if nearby
			{
			    synchronized(nearbyList)
			    {
			        if (nearbyList.contains(entry))
			        {
			            return R.drawable.status_online;
			        }
			    }
			    
                return R.drawable.status_unknown;
			}
		}
	}
	
	/**
	 * The text field starts with a default message. On Send, whatever it holds then goes out in
	 * FRIENDSHIP_OFFER together with the avatar's uuid.
	 */
	public void offerFriendship(final AvatarInfo avatar)
	{
		AlertDialog.Builder askDialogBuilder = new AlertDialog.Builder(activity);
		askDialogBuilder.setTitle(R.string.friendlist_offerFriendshipDialogTitle);
		askDialogBuilder.setMessage(activity.getText(R.string.friendlist_offerFriendshipDialogMessage).toString().replace("$1", avatar.getName()));

		final EditText input = new EditText(activity);
		input.setText(R.string.friendlist_offerFriendshipDialogDefaultMessage);
		askDialogBuilder.setView(input);

		askDialogBuilder.setPositiveButton(R.string.common_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				SLDOBasic response = new SLDOBasic();
				response.uuid = avatar.uuid;
				response.message = input.getText().toString();
				try {
					activity.service.sendDataObject(new SLDO(IOCommand.FRIENDSHIP_OFFER, response));
				}
				catch (Exception e) { }
			}
		});
		askDialogBuilder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {}
		});
		askDialogBuilder.show();
	}

	/**
	 * After confirmation, only FRIENDSHIP_TERMINATE is sent. The friend list is not changed here;
	 * removal happens in onFriendshipTerminate.
	 */
	public void terminateFriendship(final AvatarInfo avatar)
	{
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(activity);
		confirmDialogBuilder.setTitle(R.string.friendlist_terminateFriendshipDialogTitle);
		confirmDialogBuilder.setMessage(activity.getText(R.string.friendlist_terminateFriendshipDialogMessage).toString().replace("$1", avatar.getName()));

		confirmDialogBuilder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				SLDOBasic response = new SLDOBasic();
				response.uuid = avatar.uuid;
				try {
					activity.service.sendDataObject(new SLDO(IOCommand.FRIENDSHIP_TERMINATE, response));
				}
				catch (Exception e) { }
			}
		});
		confirmDialogBuilder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {}
		});
		confirmDialogBuilder.show();
	}
	
    /**
     * Builds a dialog with a group spinner and a role spinner. Picking a group asks for its roles,
     * which onGroupRoles fills in later. The Invite button sends group, role and invitee. With no
     * groups, only an information dialog appears and groupInvitationDialog is left unchanged.
     */
    public void inviteToGroup(final AvatarInfo avatar)
    {
        ArrayAdapter<AvatarInfo> groupsAdapter;
        ArrayAdapter<AvatarInfo> rolesAdapter;
        AdapterView.OnItemSelectedListener groupSelectedListener;

        synchronized (groupList)
        {
            if (groupList.size() <= 0)
            {
                LinkifiedAlertDialog.show(activity,
                        R.string.contacts_groupInvitationSendNoGroupsDialogTitle,
                        R.string.contacts_groupInvitationSendNoGroupsDialogMessage);
                return;
            }
            
            // A snapshot array, so later changes to groupList do not reach the spinner while the
            // dialog is open.
            AvatarInfo[] groups = new AvatarInfo[groupList.size()];
            groupList.toArray(groups);
            
            groupsAdapter = new ArrayAdapter<AvatarInfo>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    groups);
            
            groupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        
        // Roles start empty. They are replaced once onGroupRoles answers for the selected group.
        rolesAdapter = new ArrayAdapter<AvatarInfo>(
                activity,
                android.R.layout.simple_spinner_item,
                new AvatarInfo[0]);
        rolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        groupSelectedListener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The last argument makes the progress dialog non-cancelable, so it stays until
                // onGroupRoles dismisses it, or until the request cannot be sent.
                groupInvitationProgressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.contacts_groupInvitationSendDialogGettingRoles), true, false);
                
                AvatarInfo group = (AvatarInfo)parent.getItemAtPosition(position);
                SLDOBasic groupInvitationRolesRequest = new SLDOBasic();
                groupInvitationRolesRequest.groupUuid = group.uuid;
                
                try {
                    activity.service.sendDataObject(new SLDO(IOCommand.GROUP_ROLES, groupInvitationRolesRequest));
                } catch (Exception e) { groupInvitationProgressDialog.dismiss(); }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) { return; }
        };
        
        AlertDialog.Builder groupInvitationDialogBuilder = new AlertDialog.Builder(activity);
        groupInvitationDialogBuilder.setTitle(R.string.contacts_groupInvitationSendDialogTitle);
        // A message is set, even an empty one, so the dialog contains the android.R.id.message
        // view whose parent is reused below.
        groupInvitationDialogBuilder.setMessage("");
        
        groupInvitationDialog = groupInvitationDialogBuilder.create();
        groupInvitationDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.contacts_groupInvitationSendDialogButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Spinner spGroups = (Spinner)groupInvitationDialog.findViewById(R.id.spGroup);
                Spinner spRoles = (Spinner)groupInvitationDialog.findViewById(R.id.spRole);
                
                AvatarInfo group = (AvatarInfo)spGroups.getSelectedItem();
                AvatarInfo role = (AvatarInfo)spRoles.getSelectedItem();
                SLDOBasic groupInvitationRequest = new SLDOBasic();
                groupInvitationRequest.groupUuid = group.uuid;
                groupInvitationRequest.uuid = role.uuid;
                // The chosen role's uuid travels in the uuid field, so the invitee has to use the
                // name field.
                groupInvitationRequest.name = avatar.uuid.toString(); //send the UUID in the name field

                try {
                    activity.service.sendDataObject(new SLDO(IOCommand.GROUP_INVITATION, groupInvitationRequest));
                } catch (Exception e) { }
            }
        });
        groupInvitationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        
        // Shown first so that its views exist. The message area's parent is then emptied and
        // filled with the invite_to_group layout.
        groupInvitationDialog.show();
        
        ViewGroup groupInvitationDialogLayout = ((ViewGroup)((TextView)groupInvitationDialog.findViewById(android.R.id.message)).getParent());
        groupInvitationDialogLayout.removeAllViews();

        View inviteToGroupView = View.inflate(activity, R.layout.invite_to_group, null);
        groupInvitationDialogLayout.addView(inviteToGroupView);
        
        Spinner spGroups = (Spinner)groupInvitationDialogLayout.findViewById(R.id.spGroup);
        Spinner spRoles = (Spinner)groupInvitationDialogLayout.findViewById(R.id.spRole);
        TextView tvInfo = (TextView)groupInvitationDialogLayout.findViewById(R.id.tvInfo);
        
        spRoles.setAdapter(rolesAdapter);
        tvInfo.setText(activity.getString(R.string.contacts_groupInvitationSendDialogMessage)
                .replace("$1", avatar.getName()));
        spGroups.setAdapter(groupsAdapter);
        // getState reads this tag back to save the invitee.
        spGroups.setTag(avatar); //we want to save the avatar object
        // Attached after the adapter, so every selection made from now on requests the roles of
        // that group.
        spGroups.setOnItemSelectedListener(groupSelectedListener);
        
        groupInvitationDialog.show(); //show again so the new content is applied
    }
    
    /**
     * Called with the roles reply for a group. It reads the current spinner selection to discard
     * replies meant for an earlier choice.
     */
    public void onGroupRoles(final SLDOList data)
    {
        Spinner spGroups = (Spinner)groupInvitationDialog.findViewById(R.id.spGroup);
        AvatarInfo group = (AvatarInfo)spGroups.getSelectedItem();

        //if the selected group is different from the group in the reply, the user has simply
        //selected a different group before we got an answer
        if (!data.uuid.equals(group.uuid)) return;
        
        // Roles are applied only while the progress dialog is showing. A reply that arrives after
        // it closed is dropped.
        if (groupInvitationProgressDialog != null && groupInvitationProgressDialog.isShowing())
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    groupInvitationProgressDialog.dismiss();
                    groupInvitationProgressDialog = null;

                    int everyoneRoleIndex = -1;

                    Spinner spRoles = (Spinner)groupInvitationDialog.findViewById(R.id.spRole);
                    
                    ArrayList<AvatarInfo> tempList = new ArrayList<AvatarInfo>(data.data.length);
                    for(int i = 0; i < data.data.length; i++)
                    {
                        AvatarInfo avatar = (AvatarInfo)data.data[i];
                        if (avatar.getName().length() > 0)
                        {
                            tempList.add(avatar);
                            // Remembers the position of the role with the zero UUID, so that role
                            // is preselected below.
                            if (avatar.uuid.equals(UUIDTools.UUID_ZERO)) everyoneRoleIndex = tempList.size()-1;
                        }
                    }
                    
                    // With no named roles, both the Invite button and the role spinner are
                    // disabled.
                    groupInvitationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(tempList.size() > 0);

                    AvatarInfo[] roles = new AvatarInfo[tempList.size()];
                    tempList.toArray(roles);
                    
                    ArrayAdapter<AvatarInfo> rolesAdapter = new ArrayAdapter<AvatarInfo>(
                            activity,
                            android.R.layout.simple_spinner_item,
                            roles);
                    rolesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spRoles.setAdapter(rolesAdapter);
                    if (everyoneRoleIndex >= 0) spRoles.setSelection(everyoneRoleIndex);
                    spRoles.setEnabled(tempList.size() > 0);
                }
            });
        }
    }
}
