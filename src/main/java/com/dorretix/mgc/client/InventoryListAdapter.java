/*
 * Shows the entries of an inventory folder as rows built in code, each a label with a type icon
 * above a one-pixel divider. Entries are replaced with setEntries and reordered with sortEntries.
 * Calling-card rows are coloured by whether their owner is the user, a friend or someone else, and
 * the icon comes from the activity's inventory explorer. Every lookup goes through the
 * MainActivity passed in, so the adapter needs one.
 */
package com.dorretix.mgc.client;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.InventoryFolderEntry;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDOInventoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class InventoryListAdapter implements ListAdapter {
	
	private MainActivity activity;
	/**
	 * Starts as an empty list so counts and lookups work before setEntries is called.
	 */
	private ArrayList<InventoryFolderEntry> entries = new ArrayList<InventoryFolderEntry>(0);
	private ArrayList<DataSetObserver> adapterObservers = new ArrayList<DataSetObserver>();
	private int colorText;
	private int colorCallingcardSelf;
	private int colorCallingcardFriend;
	private int colorDivider;
	private int labelPaddingTop;
	private int labelPaddingRight;
	private int labelPaddingBottom;
	private int labelPaddingLeft;
	private int labelMinHeight;
	
	public InventoryListAdapter(MainActivity activity) {
		this.activity = activity;
		colorText = this.activity.getResources().getColor(R.color.contentText);
		colorCallingcardSelf = this.activity.getResources().getColor(R.color.chat_entryNameSelf);
		colorCallingcardFriend = this.activity.getResources().getColor(R.color.chat_entryNameFriends);
		colorDivider = this.activity.getResources().getColor(R.color.common_listViewDivider);
		labelMinHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.listEntryMinHeight);
		labelPaddingTop = this.activity.getResources().getDimensionPixelSize(R.dimen.listEntryPaddingTop);
		labelPaddingRight = this.activity.getResources().getDimensionPixelSize(R.dimen.listEntryPaddingRight);
		labelPaddingBottom = this.activity.getResources().getDimensionPixelSize(R.dimen.listEntryPaddingBottom);
		labelPaddingLeft = this.activity.getResources().getDimensionPixelSize(R.dimen.listEntryPaddingLeft);
	}
	
	/**
	 * Keeps the given list by reference and notifies no observers; call notifyDataSetChanged
	 * afterwards.
	 */
	public void setEntries(ArrayList<InventoryFolderEntry> entries) {
		this.entries = entries;
	}
	
	public void sortEntries(int mode) {
		// A positive mode uses the entries' natural order; zero or a negative mode orders them by
		// date. Any exception, including one from a null list, is swallowed, and observers are
		// then not notified.
		try { if (mode > 0) Collections.sort(this.entries); else Collections.sort(this.entries, new InventoryFolderEntry.ByDate()); notifyDataSetChanged(); } catch (Exception e) {}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView labelTextView;
		// The label is stored as the row's tag so recycled rows skip this building step. Its size
		// and padding are set only here, so a changed font preference shows on new rows only.
		if (convertView == null) {
			LinearLayout layout = new LinearLayout(activity);
			convertView = layout;
			layout.setOrientation(LinearLayout.VERTICAL);
			labelTextView = new TextView(activity);
			labelTextView.setTextColor(colorText);
			labelTextView.setPadding(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
			labelTextView.setMinHeight(labelMinHeight);
			labelTextView.setGravity(Gravity.CENTER_VERTICAL);
			labelTextView.setTextSize(ClientPreferencesHolder.listFontSizeNormal);
			View divider = new View(activity);
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
			divider.setBackgroundColor(colorDivider);
			layout.addView(labelTextView);
			layout.addView(divider);
			convertView.setTag(labelTextView);
		}
		else labelTextView = (TextView) convertView.getTag();
		// Example: name "Box" with extra "copy" shows "Box [copy]". An empty extra, an extra equal
		// to the name, or any calling card shows the name alone.
		InventoryFolderEntry entry = entries.get(position);
		// item type 102 is a calling card, whose extra holds the owner's UUID
		if (entry.extra.length() > 0 && !entry.name.equals(entry.extra) && entry.itemType != SLDOInventoryItem.TYPE_CALLINGCARD) labelTextView.setText(entry.name + " [" + entry.extra + "]");
		else labelTextView.setText(entry.name);
		AvatarInfo callingcardOwner = null;
		if (entry.itemType == SLDOInventoryItem.TYPE_CALLINGCARD) {
			// The extra of a calling card is parsed as a UUID; a malformed value makes fromString
			// throw IllegalArgumentException.
			callingcardOwner = new AvatarInfo(UUID.fromString(entry.extra), null);
			// The colour is set on every path, since a recycled row may still carry a calling-card
			// colour.
			if (callingcardOwner.uuid.equals(activity.myUuid)) labelTextView.setTextColor(colorCallingcardSelf);
			else {
				if (activity.contactsController.isFriend(callingcardOwner)) labelTextView.setTextColor(colorCallingcardFriend);
				else labelTextView.setTextColor(colorText);
			}
		}
		else {
			labelTextView.setTextColor(colorText);
		}
		// callingcardOwner stays null for anything but a calling card.
		int drawableId = activity.inventoryExplorer.getIconForItemType(entry.itemType, callingcardOwner);
		labelTextView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		labelTextView.setCompoundDrawablePadding(labelPaddingLeft);
		return convertView;
	}
	
	public int getCount() {
		return entries.size();
	}
	
	public Object getItem(int position) {
		// No bounds check here: an out-of-range position throws IndexOutOfBoundsException.
		return entries.get(position);
	}
	
	public boolean isEnabled(int position) {
		return true;
	}
	
	public boolean isEmpty() {
		return (entries.size() == 0);
	}
	
	public void registerDataSetObserver(DataSetObserver observer) {
		adapterObservers.add(observer);
	}
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapterObservers.remove(observer);
	}
	
	public void notifyDataSetChanged() {
		for (DataSetObserver observer : adapterObservers) observer.onChanged();
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType(int position) {
		return 0;
	}
	
	public int getViewTypeCount() {
		return 1;
	}
	
	public boolean hasStableIds() {
		return false;
	}
}
