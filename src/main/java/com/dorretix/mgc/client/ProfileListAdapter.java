package com.dorretix.mgc.client;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDOProfileInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Expandable list of three fixed groups (Personals, Groups, Picks). Each group starts with a
 * loading row and is replaced as profile data arrives. Children are SpannableStrings, and a few
 * sentinel texts are drawn as special rows rather than as text. activateAdapter must run before
 * any data or view call.
 */
public class ProfileListAdapter implements ExpandableListAdapter {

	/**
	 * Sentinel texts matched by string equality in getChildView. A real entry with the same text
	 * would be drawn as a loading or button row.
	 */
	private static final String PLACEHOLDER_LOADING_DATA = "<MGC:LoadingData/>";
	private static final String PLACEHOLDER_ADDTOPICKS_BUTTON = "<MGC:AddToPicks/>";
	/**
	 * getChildView disables the add button while the Picks group holds MAX_PICKS+1 entries, which
	 * is the button row plus 10 picks.
	 */
	private static final int MAX_PICKS = 10;
	
	public String GROUP_Personals;
	public String GROUP_Groups;
	public String GROUP_Picks;
	private SpannableString listEmptyString;
	
	private int labelPaddingTop;
	private int labelPaddingRight;
	private int labelPaddingBottom;
	private int labelPaddingLeft;
	private int labelMinHeight;
	
	private ArrayList<DataSetObserver> adapterObservers = new ArrayList<DataSetObserver>();
	private Context context = null;
	private SLDOProfileInfo profile = null;
	private Button addToPicksButton;
	
	private ArrayList<String> groups = new ArrayList<String>();
	private HashMap<Integer, ArrayList<SpannableString>> items = new HashMap<Integer, ArrayList<SpannableString>>();
	private boolean ownProfile = false;
	private UUID myUuid = null;
	
	/**
	 * The context stays null until activateAdapter, which is what wasActivated reports.
	 */
	public ProfileListAdapter(AvatarInfo avatar, UUID myUuid) {
		context = null;
		profile = new SLDOProfileInfo(avatar.uuid, avatar.getName());
		this.myUuid = myUuid;
	}
	
	public boolean wasActivated() {
		return context != null;
	}
	
	public boolean isMyProfile() {
		return ownProfile;
	}
	
	public AvatarInfo getAvatar() {
		return new AvatarInfo(profile.uuid, profile.name);
	}

	/**
	 * Builds the groups and their loading rows. Each call appends three more groups, so it is
	 * meant to run once. myUuid must be non-null here.
	 */
	public void activateAdapter(Context activity) {
		context = activity;
		ownProfile = myUuid.equals(profile.uuid);
		
		GROUP_Personals = context.getText(R.string.profileDialog_Personals).toString();
		GROUP_Groups = context.getText(R.string.profileDialog_Groups).toString();
		GROUP_Picks = context.getText(R.string.profileDialog_Picks).toString();
		
		labelMinHeight = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryMinHeight);
		labelPaddingTop = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingTop);
		labelPaddingRight = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingRight);
		labelPaddingBottom = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingBottom);
		labelPaddingLeft = context.getResources().getDimensionPixelSize(R.dimen.expandableListEntryPaddingLeft);

		listEmptyString = createFullItalicText(context.getString(R.string.profileDialog_noneFound));
		
		// Personals
		groups.add(GROUP_Personals);
		ArrayList<SpannableString> items_Personals = new ArrayList<SpannableString>();
		items_Personals.add(createBoldText(context.getText(R.string.profileDialog_Name)+": ", profile.name));
		items_Personals.add(new SpannableString(PLACEHOLDER_LOADING_DATA));
		// The key is the index the group just got in groups, so map keys equal group positions (0,
		// 1, 2).
		items.put(groups.size()-1, items_Personals);
		
		// Groups
		groups.add(GROUP_Groups);
		ArrayList<SpannableString> items_Groups = new ArrayList<SpannableString>();
		items_Groups.add(new SpannableString(PLACEHOLDER_LOADING_DATA));
		items.put(groups.size()-1, items_Groups);
		
		// Picks
		groups.add(GROUP_Picks);
		ArrayList<SpannableString> items_Picks = new ArrayList<SpannableString>();
		items_Picks.add(new SpannableString(PLACEHOLDER_LOADING_DATA));
		items.put(groups.size()-1, items_Picks);
		
		// The button exists only on the own profile. Elsewhere it stays null, so every use of it
		// is guarded by ownProfile.
		if (ownProfile) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
			addToPicksButton = new Button(context, null, android.R.attr.buttonStyleSmall);
			addToPicksButton.setText(R.string.profileDialog_PicksAdd);
			addToPicksButton.setLayoutParams(params);
		}
	}
	
	/**
	 * Only sections whose flag is set are replaced, and each replacement notifies observers
	 * separately.
	 */
	public void addProfileData(SLDOProfileInfo pinfo) {
		if (pinfo.arePropertiesSet)
			addProfileProperties(pinfo);
		if (pinfo.areGroupsSet)
			addProfileGroups(pinfo);
		if (pinfo.arePicksSet)
			addProfilePicks(pinfo);
	}
	
	/**
	 * On the own profile, row 0 is the add button and picks follow from row 1. The profile keeps
	 * the incoming lists themselves, not copies.
	 */
	private void addProfilePicks(SLDOProfileInfo pinfo) {
		profile.picksName = pinfo.picksName;
		profile.picksUuid = pinfo.picksUuid;
		
		ArrayList<SpannableString> items_Picks = new ArrayList<SpannableString>(profile.picksName.size()+1);
		if (ownProfile)
			items_Picks.add(new SpannableString(PLACEHOLDER_ADDTOPICKS_BUTTON));
		for (int i=0; i<profile.picksName.size(); i++)
			items_Picks.add(new SpannableString(profile.picksName.get(i)));
		// "None found" is added when no pick rows exist. On the own profile, 0 picks gives
		// [button, none found].
		if ((items_Picks.size() <= 0) || (ownProfile && (items_Picks.size() <= 1)))
			items_Picks.add(listEmptyString);
		
		Integer key = groups.indexOf(GROUP_Picks);
		items.remove(key);
		items.put(key, items_Picks);
		notifyDataSetChanged();
	}
	
	/**
	 * Rows are built in the same order as groupsUuid, so a child position also indexes groupsUuid.
	 * groupsTitle must be at least as long as groupsName.
	 */
	private void addProfileGroups(SLDOProfileInfo pinfo) {
		profile.groupsName = pinfo.groupsName;
		profile.groupsTitle = pinfo.groupsTitle;
		profile.groupsUuid = pinfo.groupsUuid;
		
		ArrayList<SpannableString> items_Groups = new ArrayList<SpannableString>(profile.groupsName.size());
		for (int i=0; i<profile.groupsName.size(); i++) {
			String title = profile.groupsTitle.get(i);
			// A title is added only when non-empty, e.g. "Builders" with title "Member" gives
			// "Builders (Member)".
			if (title.length() > 0)
				title = " ("+ title +")";
			items_Groups.add(new SpannableString(profile.groupsName.get(i) + title));
		}
		if (items_Groups.size() <= 0)
			items_Groups.add(listEmptyString);
	
		Integer key = groups.indexOf(GROUP_Groups);
		items.remove(key);
		items.put(key, items_Groups);
		notifyDataSetChanged();
	}
	
	/**
	 * Name and birth date are always shown. Web, info and first-life rows are skipped when empty,
	 * and none of those strings may be null.
	 */
	private void addProfileProperties(SLDOProfileInfo pinfo) {
		profile.info = pinfo.info;
		profile.bornOn = pinfo.bornOn;
		profile.url = pinfo.url;
		profile.balance = pinfo.balance;
		profile.firstLifeText = pinfo.firstLifeText;
		profile.online = pinfo.online;
	
		// Capacity 6 is the most rows this method adds: name, born, balance, web, info, first
		// life.
		ArrayList<SpannableString> items_Personals = new ArrayList<SpannableString>(6);
		items_Personals.add(createBoldText(context.getText(R.string.profileDialog_Name)+": ", profile.name));
		items_Personals.add(createBoldText(context.getText(R.string.profileDialog_BornOn)+": ", profile.bornOn));
		// A negative balance hides the row. Otherwise it is rounded and grouped with US
		// separators, e.g. 12345.6 becomes "12,346" after the lindenDollar prefix.
		if (ownProfile && (profile.balance >= 0)) {
			String lindenBalance = context.getString(R.string.lindenDollar) + NumberFormat.getInstance(Locale.US).format(Math.round(profile.balance));
			items_Personals.add(createBoldText(context.getText(R.string.profileDialog_Balance)+": ", lindenBalance));
		}
		if (profile.url.length() > 0)
			items_Personals.add(createBoldText(context.getText(R.string.profileDialog_Web)+": ", profile.url));
		if (profile.info.length() > 0)
			items_Personals.add(createBoldText(context.getText(R.string.profileDialog_Info)+": ", profile.info));
		if (profile.firstLifeText.length() > 0)
			items_Personals.add(createBoldText(context.getText(R.string.profileDialog_FirstLife)+": ", profile.firstLifeText));
		
		Integer key = groups.indexOf(GROUP_Personals);
		items.remove(key);
		items.put(key, items_Personals);
		notifyDataSetChanged();
	}
	
	/**
	 * Only the label prefix is bold, e.g. "Name: " bold and the value plain.
	 */
	private SpannableString createBoldText(String boldText, String text) {
		SpannableString ss = SpannableString.valueOf(boldText + text);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	private SpannableString createFullItalicText(String string) {
		SpannableString ss = SpannableString.valueOf(string);
		ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	/* #############################################
	 *    V  I  E  W  S
	 * ############################################# */
	
	/**
	 * This holding class represents a group view.
	 */
	public class GroupViewHolder {
		
		/**
		 * The (horizontal) divider between two group entries.
		 */
		public View divider;
		
		/**
		 * The content (name) of that group.
		 */
		public TextView content;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		
		// A recycled view is reused only if it carries a GroupViewHolder. Otherwise a fresh one is
		// inflated.
		if ((convertView == null) || !(convertView.getTag() instanceof GroupViewHolder)) {
			convertView = View.inflate(context, R.layout.list_groupentry, null);
			holder = new GroupViewHolder();
			
			holder.divider = convertView.findViewById(R.id.divider);
			
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.content.setTextSize(ClientPreferencesHolder.listFontSizeGroup);
			
			convertView.setTag(holder);
			
		} else
			holder = (GroupViewHolder) convertView.getTag();
		
		holder.content.setText(groups.get(groupPosition));
		
		// The divider is hidden only under the last group while it is collapsed, so no line trails
		// the list.
		if (!isExpanded && (groupPosition == (groups.size()-1)))
			holder.divider.setVisibility(View.GONE);
		else
			holder.divider.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	/**
	 * This holding class represents a child view.
	 */
	public class ChildViewHolder {
		
		/**
		 * The (horizontal) divider between two child entries.
		 */
		public View divider;
		
		/**
		 * The position of the group this view was created for.
		 */
		public int groupPosition;
		
		/**
		 * The content of that item.
		 */
		public TextView label;
	}
	
	/**
	 * The holder records its group because rows differ per group in min height and icons.
	 * getChildView reinflates when the group differs.
	 */
	private View inflateNewChildView(int groupPosition) {
		View convertView = View.inflate(context, R.layout.profile_childentry, null);
		ChildViewHolder holder = new ChildViewHolder();
			
		holder.divider = convertView.findViewById(R.id.divider);
		
		holder.label = (TextView) convertView.findViewById(R.id.label);
		holder.label.setPadding(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
		holder.label.setTextSize(ClientPreferencesHolder.listFontSizeNormal);
		
		holder.groupPosition = groupPosition;
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * This view gets no tag, so getChildView never reuses it as a regular row.
	 */
	private View inflateNewLoadingChildView() {
		View convertView = View.inflate(context, R.layout.profile_childentry_loading, null);
			
		ProgressBar progressView = (ProgressBar) convertView.findViewById(R.id.progressBar);
		progressView.setPadding(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
		
		TextView label = (TextView) convertView.findViewById(R.id.label);
		label.setPadding(0, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
		label.setMinimumHeight(labelMinHeight);
		
		return convertView;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		
		// Reuse needs a ChildViewHolder tag from the same group. Loading and button rows have no
		// holder, so they always get a fresh view.
		if ((convertView != null) && (convertView.getTag() instanceof ChildViewHolder)) {
			holder = (ChildViewHolder) convertView.getTag();
			if (holder.groupPosition != groupPosition) {
				convertView = inflateNewChildView(groupPosition);
				holder = (ChildViewHolder) convertView.getTag();
			}
		} else {
			convertView = inflateNewChildView(groupPosition);
			holder = (ChildViewHolder) convertView.getTag();
		}
		// Recycled rows may carry an earlier typeface, so it is reset first.
		holder.label.setTypeface(Typeface.DEFAULT);
		
		ArrayList<SpannableString> items_group = items.get(groupPosition);
		SpannableString fullEntry = items_group.get(childPosition);
		// A loading row replaces the view entirely, and the holder is left unused.
		if (fullEntry.toString().equals(PLACEHOLDER_LOADING_DATA)) {
			convertView = inflateNewLoadingChildView();
		} else if (groups.get(groupPosition).equals(GROUP_Personals)) {
			
			holder.label.setText(fullEntry);
			holder.label.setMinHeight(0);
			
			if (isLastChild)
				holder.divider.setVisibility(View.VISIBLE);
			else
				holder.divider.setVisibility(View.GONE);
			
		} else if (groups.get(groupPosition).equals(GROUP_Groups)) {
			
			// Group icons appear only on the own profile with known groups. The context must be a
			// MainActivity.
			if (ownProfile  && (profile.groupsUuid.size() > 0)) {
				AvatarInfo groupAvatar = new AvatarInfo(profile.groupsUuid.get(childPosition), null);
				groupAvatar.isGroup = true;
				int iconId = ((MainActivity)context).contactsController.getStatusImageDrawableId(groupAvatar);
				holder.label.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
				holder.label.setCompoundDrawablePadding(5);
			}
			
			holder.label.setText(fullEntry);
			holder.label.setMinHeight(labelMinHeight);
			
		} else if (groups.get(groupPosition).equals(GROUP_Picks)) {
			// The single button instance is moved into this row. It is detached from any previous
			// parent first, because a View can have only one parent.
			if (ownProfile && (fullEntry.toString().equals(PLACEHOLDER_ADDTOPICKS_BUTTON))) {
				ViewGroup contentView = (ViewGroup) convertView.findViewById(R.id.layout);
				ViewGroup buttonLay = (ViewGroup) addToPicksButton.getParent();
				if (buttonLay != null)
					buttonLay.removeView(addToPicksButton);
				
				contentView.removeViewAt(0);
				contentView.addView(addToPicksButton, 0);
				// Clearing the tag stops this button row from being recycled as a normal pick row.
				convertView.setTag(null);
				
				// With the button row counted, 11 entries means 10 picks.
				addToPicksButton.setEnabled(items_group.size() < (MAX_PICKS+1));
			} else {
				holder.label.setText(fullEntry);
				holder.label.setMinHeight(labelMinHeight);
			}
		}
		
		return convertView;
	}
	
	/* #############################################
	 *    L  I  S  T  E  N  E  R  S
	 * ############################################# */
	
	public void setPicksAddOnClickListener(View.OnClickListener listener) {
		if (ownProfile)
			addToPicksButton.setOnClickListener(listener);
	}
	
	/* #############################################
	 *    G  E  T  T  E  R  S,    N  O  T  I  F  I  E  R
	 * ############################################# */
	
	/**
	 * Returns the associated UUID of a group.
	 * 
	 * @param groupPosition The position of the group.
	 * @return The UUID of that group, or null if no groups are known.
	 */
	public UUID getGroupUuid(int groupPosition) {
		// groupPosition is a child position within the Groups group, not an adapter group
		// position.
		if (profile.groupsUuid.size() <= 0)
			return null;
		
		return profile.groupsUuid.get(groupPosition);
	}
	
	/**
	 * Returns the name of a group that is associated with the specified
	 * position in that array.
	 * 
	 * @param groupPosition The position of the group.
	 * @return The name of that group, or null if no groups are known.
	 */
	public String getGroupName(int groupPosition) {
		if (profile.groupsName.size() <= 0)
			return null;
		
		return profile.groupsName.get(groupPosition);
	}
	
	/**
	 * Returns the associated UUID of a pick. On the own profile the first
	 * entry is the "add to picks" button, so positions are shifted by one.
	 * 
	 * @param linkPosition The position of the pick in the list.
	 * @return The UUID of that pick, or null if there is none.
	 */
	public UUID getPickUuid(int linkPosition) {
		// On the own profile, row 0 is the button, so row 1 maps to picksUuid[0].
		if (profile.picksUuid.size() <= 0)
			return null;
		
		if (ownProfile) {
			if (linkPosition == 0)
				return null;
			else
				return profile.picksUuid.get(linkPosition-1);
		} else {
			return profile.picksUuid.get(linkPosition);
		}
	}
	
	/**
	 * Returns the child item at the given group and child position.
	 * @param groupPosition The position of the group that contains this child.
	 * @param childPosition The childs position in that group.
	 * @return The selected child item.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).get(childPosition);
	}
	
	/**
	 * Returns the number of child items which belongs to one group.
	 * @param groupPosition The position of the group that contains these child items.
	 * @return The number of child items that belongs to that group.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// An unknown group has no list, so the resulting exception yields 0 children.
		try {
			return items.get(groupPosition).size();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns whether a given child can be selected.
	 * @param groupPosition The position of the group that contains the child.
	 * @param childPosition The childs position in that group.
	 * @return <strong>True</strong> if the child is selectable, else <strong>false</strong>.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are selectable only when UUIDs are known. That excludes loading and "none found"
		// rows, and the own-profile button row at position 0.
		if (groups.get(groupPosition).equals(GROUP_Groups)) {
			if (ownProfile && (profile.groupsUuid != null) && (profile.groupsUuid.size() > 0))
				return true;
			else
				return false;
		} else if (groups.get(groupPosition).equals(GROUP_Picks)) {
			if ((profile.picksUuid != null) && (profile.picksUuid.size() > 0)) {
				if (ownProfile && (childPosition == 0))
					return false;
				else
					return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the group item thas is associated with a single group position.
	 * @param groupPosition The position of the group.
	 * @return The selected group item.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	/**
	 * Returns the number of groups in this adapter.
	 * @return The group count.
	 */
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Registers a data set observer that is notified when the underlying
	 * data changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapterObservers.add(observer);
	}
	
	/**
	 * Unregisters an data set observer which has successfully been registered
	 * before with this adapter.
	 * @param observer The observer for which your want to remove its
	 * data set notification entry.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapterObservers.remove(observer);
	}
	
	public void notifyDataSetChanged() {
		for (DataSetObserver observer : adapterObservers)
			observer.onChanged();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions, so they change when rows shift.
		return false;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Group g, child c gives (g+1)*1000+c+1, e.g. group 2, child 4 gives 3005. This stays
		// unique while a group has fewer than 1000 children.
		return (groupId+1)*1000+childId+1;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return (groupId+1)*1000;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) { /* unused */ }

	@Override
	public void onGroupExpanded(int groupPosition) { /* unused */ }
	
}
