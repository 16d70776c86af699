/*
 * Feeds an ExpandableListView with four fixed groups: nearby, friends, groups and blocked. Each
 * group is backed by a caller-owned list stored at the index of its GROUPID constant. For the
 * nearby group, counting and child lookup apply the same filter, dropping nameless avatars and the
 * user's own, so positions match what is shown. A group with no entries reports one child, which
 * getChild returns as null and getChildView draws as a "none found" row. Observers hear of changes
 * only when the owner calls notifyDataSetChanged after editing the lists.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;
import com.dorretix.utils.UUIDTools;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactsListAdapter implements ExpandableListAdapter
{
	public static final int								GROUPID_NEARBY		= 0;
	public static final int								GROUPID_FRIENDS		= 1;
	public static final int								GROUPID_GROUPS		= 2;
	public static final int								GROUPID_BLOCKS		= 3;

	private Context										context;
	private ArrayList<DataSetObserver>					adapterObservers;
	private ArrayList<AvatarInfo>[]						lists;
	/**
	 * Starts as a zero-UUID placeholder so the nearby filter has a UUID to compare before
	 * setMyAvatar runs; getChild and getListEntryCount read its uuid without a null check.
	 */
	private AvatarInfo									myAvatar			= new AvatarInfo(UUIDTools.UUID_ZERO, null);

	private int											colorText;
	private int											colorFriend;
	private int											colorOther;
	private int											colorDivider;
	private int											labelMinHeight;
	private int											labelPaddingTop;
	private int											labelPaddingRight;
	private int											labelPaddingBottom;
	private int											labelPaddingLeft;

	protected class GroupViewHolder
	{
		public TextView									content;
	}

	/**
	 * The lists are kept by reference, so the caller's later edits show after
	 * notifyDataSetChanged; colours and sizes are read once here.
	 */
	@SuppressWarnings("unchecked")
	public ContactsListAdapter(Context context, ArrayList<AvatarInfo> nearbyList, ArrayList<AvatarInfo> friendsList, ArrayList<AvatarInfo> groupsList, ArrayList<AvatarInfo> blocksList)
	{
		super();
		this.context = context;
		this.adapterObservers = new ArrayList<DataSetObserver>();

		this.lists = new ArrayList[4];
		lists[GROUPID_NEARBY] = nearbyList;
		lists[GROUPID_FRIENDS] = friendsList;
		lists[GROUPID_GROUPS] = groupsList;
		lists[GROUPID_BLOCKS] = blocksList;

		colorText = this.context.getResources().getColor(R.color.contentText);
		colorFriend = this.context.getResources().getColor(R.color.chat_entryNameFriends);
		colorOther = this.context.getResources().getColor(R.color.chat_entryNameSomeone);
		colorDivider = this.context.getResources().getColor(R.color.common_listViewDivider);

		labelMinHeight = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryMinHeight);
		labelPaddingTop = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingTop);
		labelPaddingRight = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingRight);
		labelPaddingBottom = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingBottom);
		labelPaddingLeft = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingLeft);
	}

	public void setMyAvatar(AvatarInfo myAvatar)
	{
		this.myAvatar = myAvatar;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		GroupViewHolder holder;
		// Group rows carry a GroupViewHolder tag and child rows a bare TextView, so a view of the
		// other kind is rebuilt instead of cast.
		if (convertView == null || !(convertView.getTag() instanceof GroupViewHolder))
		{
			convertView = View.inflate(context, R.layout.list_groupentry, null);
			holder = new GroupViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
			convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		}
		else
		{
			holder = (GroupViewHolder) convertView.getTag();
		}
		holder.content.setTextSize(ClientPreferencesHolder.listFontSizeGroup);
		int listSize = getListEntryCount(groupPosition);
		switch (groupPosition)
		{
			case GROUPID_NEARBY:
				// "$1" is replaced by the shown count; three nearby avatars left after filtering
				// turn "$1" into "3".
				holder.content.setText(context.getString(R.string.contacts_nearby).replace("$1", Integer.toString(listSize)));
				break;
			case GROUPID_FRIENDS:
				holder.content.setText(context.getString(R.string.contacts_friends).replace("$1", Integer.toString(listSize)));
				break;
			case GROUPID_GROUPS:
				holder.content.setText(context.getString(R.string.contacts_groups).replace("$1", Integer.toString(listSize)));
				break;
			case GROUPID_BLOCKS:
				holder.content.setText(context.getString(R.string.contacts_blocks).replace("$1", Integer.toString(listSize)));
				break;
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean ifLastChild, View convertView, ViewGroup parent)
	{
		TextView convertText;
		// Child rows are built in code as a padded text line over a one-pixel divider, with the
		// TextView itself stored as the tag.
		if (convertView == null || !(convertView.getTag() instanceof TextView))
		{
			LinearLayout linearLayout = new LinearLayout(context);
			convertView = linearLayout;
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			convertText = new TextView(context);
			convertText.setPadding(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
			convertText.setMinHeight(labelMinHeight);
			convertText.setGravity(Gravity.CENTER_VERTICAL);

			View divider = new View(context);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			divider.setLayoutParams(params);
			divider.setBackgroundColor(colorDivider);

			linearLayout.addView(convertText);
			linearLayout.addView(divider);

			convertView.setTag(convertText);
		}
		else
		{
			convertText = (TextView) convertView.getTag();
		}
		convertText.setTextSize(ClientPreferencesHolder.listFontSizeNormal);
		AvatarInfo avatarInfo = (AvatarInfo) getChild(groupPosition, childPosition);

		if (avatarInfo == null)
		{
			// Placeholder entry for an empty group
			convertText.setText(R.string.contacts_noneFound);
			convertText.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			convertText.setTextColor(colorText);
			// Clears any status icon left by a reused view.
			convertText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else
		{
			convertText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			convertText.setCompoundDrawablePadding(5);
			// The context must be a MainActivity, which supplies the status icon for this avatar.
			convertText.setCompoundDrawablesWithIntrinsicBounds(((MainActivity) context).contactsController.getStatusImageDrawableId(avatarInfo), 0, 0, 0);
			switch (groupPosition)
			{
				case GROUPID_NEARBY:
					String elevationString = "";
					if (avatarInfo.elevation > 0)
					{
						elevationString = " ▲" + avatarInfo.elevation + "m";
					}
					else if (avatarInfo.elevation < 0)
					{
						elevationString = " ▼" + Math.abs(avatarInfo.elevation) + "m";
					}
					convertText.setText(avatarInfo.getName() + " (◎" + avatarInfo.distance + "m" + elevationString + ")");
					convertText.setTextColor(colorText);
					// contains relies on AvatarInfo equality to give nearby friends the friend
					// colour; everyone else gets colorOther.
					if (myAvatar != null && lists[GROUPID_FRIENDS].contains(avatarInfo))
					{
						convertText.setTextColor(colorFriend);
					}
					else
					{
						convertText.setTextColor(colorOther);
					}
					break;
				case GROUPID_FRIENDS:
					convertText.setText(avatarInfo.getName());
					convertText.setTextColor(colorFriend);
					break;
				case GROUPID_GROUPS:
					// groupTitle must be non-null; an empty title shows the name alone.
					if (avatarInfo.groupTitle.length() > 0)
					{
						convertText.setText(avatarInfo.getNameInternal() + " (" + avatarInfo.groupTitle + ")");
					}
					else
					{
						convertText.setText(avatarInfo.getNameInternal());
					}
					convertText.setTextColor(colorText);
					break;
				case GROUPID_BLOCKS:
					convertText.setText(avatarInfo.getName());
					convertText.setTextColor(colorText);
					break;
			}
		}
		return convertView;
	}

	/**
	 * For nearby, only entries passing the filter are counted: with [own avatar, A, nameless, B],
	 * position 0 gives A and position 1 gives B. For other groups an out-of-range position, such
	 * as 0 in an empty list, throws and is swallowed, and the null returned produces the
	 * placeholder row.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		if (groupPosition == GROUPID_NEARBY)
		{
			int i = 0;
			for (AvatarInfo info : lists[groupPosition])
			{
				// Skip avatars without a name and your own avatar
				if (info.getName().length() > 0 && !info.uuid.equals(myAvatar.uuid))
				{
					if (childPosition == i++)
					{
						return info;
					}
				}
			}
			return null;
		}
		else if (groupPosition < lists.length)
		{
			try
			{
				return lists[groupPosition].get(childPosition);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * Filtered count for nearby, plain size otherwise; a null list or unknown group gives 0,
	 * though the nearby list must be non-null.
	 */
	private int getListEntryCount(int groupPosition)
	{
		if (groupPosition == GROUPID_NEARBY)
		{
			int counter = 0;
			for (AvatarInfo info : lists[groupPosition])
			{
				if (info.getName().length() > 0 && !info.uuid.equals(myAvatar.uuid))
				{
					counter++;
				}
			}
			return counter;
		}
		else if (groupPosition < lists.length && lists[groupPosition] != null)
		{
			return lists[groupPosition].size();
		}
		return 0;
	}

	/**
	 * Never below one, so an empty group still expands to its placeholder.
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{
		int size = getListEntryCount(groupPosition);
		if (size <= 0)
		{
			size++; // to display the "none" entry
		}
		return size;
	}

	@Override
	public int getGroupCount()
	{
		return lists.length;
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
	}

	/**
	 * Always false, since the four groups exist even when every list is empty.
	 */
	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children are selectable only when the group has entries that are shown, so never the
		// placeholder row.
		if (groupPosition < lists.length)
		{
			if (lists[groupPosition] != null)
			{
				if (getListEntryCount(groupPosition) > 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	public void notifyDataSetChanged()
	{
		Iterator<DataSetObserver> iterator = adapterObservers.iterator();
		while (iterator.hasNext())
		{
			DataSetObserver ds = iterator.next();
			ds.onChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		adapterObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		adapterObservers.remove(observer);

	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	/**
	 * Group g maps to (g + 1) * 1000 and its child c to that plus c + 1, so group 2 gives 3000 and
	 * its child 4 gives 3005. Child ids stay below the next group's id while a group has at most
	 * 999 children.
	 */
	@Override
	public long getCombinedGroupId(long groupId)
	{
		return (groupId + 1) * 1000;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		return getCombinedGroupId(groupId) + childId + 1;
	}
}
