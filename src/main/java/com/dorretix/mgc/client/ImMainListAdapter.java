/*
 * Lists chat channels, one row per avatar or group, each with an unread and total message count
 * and a status icon. Counts are read on every draw from two maps keyed by the avatar UUID. Changes
 * therefore show only after a caller runs notifyDataSetChanged, which just forwards to the
 * registered observers.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ImMainListAdapter implements ListAdapter {
	
	private Context context;
	/**
	 * Held by reference; row positions map straight to indices in this list.
	 */
	private ArrayList<AvatarInfo> list;
	private HashMap<UUID, ArrayList<Message>> messages;
	private HashMap<UUID, Integer> unreadMessageCount;
	private ArrayList<DataSetObserver> adapterObservers = new ArrayList<DataSetObserver>();
	private int backgroundColorHighlight = 0;
	private int backgroundColorTransparent = 0;
	
	public ImMainListAdapter(Context context, ArrayList<AvatarInfo> list, HashMap<UUID, ArrayList<Message>> messages, HashMap<UUID, Integer> unreadMessageCount) {
		this.context = context;
		this.list = list;
		this.messages = messages;
		this.unreadMessageCount = unreadMessageCount;
		backgroundColorHighlight = context.getResources().getColor(R.color.im_channel_entry_highlight);
		backgroundColorTransparent = context.getResources().getColor(R.color.common_transparent);
	}
	
	public void notifyDataSetChanged() {
		for (DataSetObserver observer : adapterObservers) observer.onChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ImMainListViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.ims_channel_entry, null);
			holder = new ImMainListViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.label);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		}
		else {
			holder = (ImMainListViewHolder) convertView.getTag();
		}
		AvatarInfo item = list.get(position);
		// Groups show their internal name; other avatars show getName().
		if (item.isGroup) holder.label.setText(item.getNameInternal());
		else holder.label.setText(item.getName());
		holder.label.setTextSize(ClientPreferencesHolder.listFontSizeNormal);
		String countString = "";
		int unreadCountTemp = 0;
		// A missing entry in either map throws (size() on null, or unboxing a null count), and the
		// exception is swallowed, leaving the count text empty. With 2 unread of 7 messages the
		// label reads "2 (7) ".
		try {
			int messageCountTemp = messages.get(item.uuid).size();
			unreadCountTemp = unreadMessageCount.get(item.uuid);
			countString = unreadCountTemp + " (" + messageCountTemp + ") ";
		}
		catch (Exception e) {}
		holder.count.setText(countString);
		// Bold face and highlight are set on one branch and reset on the other, because recycled
		// rows keep the look of their last item.
		if (unreadCountTemp > 0) {
			holder.label.setTypeface(Typeface.DEFAULT_BOLD);
			holder.count.setTypeface(Typeface.DEFAULT_BOLD);
			convertView.setBackgroundColor(backgroundColorHighlight);
		}
		else {
			holder.label.setTypeface(Typeface.DEFAULT);
			holder.count.setTypeface(Typeface.DEFAULT);
			convertView.setBackgroundColor(backgroundColorTransparent);
		}
		holder.label.setCompoundDrawablePadding(5);
		// The context must be a MainActivity; any other context makes this cast throw
		// ClassCastException.
		int statusDrawableId = ((MainActivity) context).contactsController.getStatusImageDrawableId(item);
		holder.label.setCompoundDrawablesWithIntrinsicBounds(statusDrawableId, 0, 0, 0);
		return convertView;
	}
	
	public int getCount() {
		if (list != null) return list.size();
		else return 0;
	}
	
	public Object getItem(int position) {
		if (list != null) {
			try {
				return list.get(position);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
		else return null;
	}
	
	/**
	 * Reuses getCount, so a null list counts as empty.
	 */
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	public void registerDataSetObserver(DataSetObserver observer) {
		adapterObservers.add(observer);
	}
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapterObservers.remove(observer);
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public int getItemViewType(int position) {
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}
	
	public int getViewTypeCount() {
		return 1;
	}
	
	public boolean hasStableIds() {
		return false;
	}
	
	public boolean isEnabled(int position) {
		return true;
	}
	
	public class ImMainListViewHolder {
		
		public TextView label;
		public TextView count;
	}
}
