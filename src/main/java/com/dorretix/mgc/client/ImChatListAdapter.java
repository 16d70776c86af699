/*
 * Shows one chat's messages as list rows, colouring the sender name for self, friends and the
 * service, and labelling each row with a time or a date. The message list and friend list are held
 * by reference, so callers change them in place and then call notifyDataSetChanged. That call also
 * refreshes the cached midnight used to choose between time-only and date-time labels. Drawing any
 * row also clears this chat's unread count in the controller and refreshes the controller's main
 * list adapter.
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
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class ImChatListAdapter implements ListAdapter {
	
	/**
	 * One day plus one second, so the midnight check in notifyDataSetChanged fires only after a
	 * full day has passed since the stored midnight.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60L * 60L * 1000L + 1000L;
	
	private Context context;
	private ImController controller;
	public AvatarInfo chatOwner;
	private ArrayList<Message> list;
	private ArrayList<UUID> friends = new ArrayList<UUID>();
	private ArrayList<DataSetObserver> adapterObservers = new ArrayList<DataSetObserver>();
	private int colorSelf;
	private int colorObject;
	private int colorFriend;
	/**
	 * Start of the current local day in epoch milliseconds; zero forces a recomputation on the
	 * first notification.
	 */
	private long timestampToday = 0;
	
	public ImChatListAdapter(Context context, ImController controller, AvatarInfo chatOwner, ArrayList<Message> list) {
		this.context = context;
		this.controller = controller;
		this.chatOwner = chatOwner;
		this.list = list;
		colorSelf = context.getResources().getColor(R.color.chat_entryNameSelf);
		colorObject = this.context.getResources().getColor(R.color.chat_entryNameObject);
		colorFriend = this.context.getResources().getColor(R.color.chat_entryNameFriends);
		// Called here to fill timestampToday before the first getView; no observers are registered
		// yet, so nothing else happens.
		notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged() {
		// Example: the stored midnight is day D at 00:00. At D+1 00:00:02 that value plus one day
		// and one second has been passed, so the calendar is reset to today's 00:00:00.000 and
		// stored.
		if (timestampToday + DAY_IN_MILLIS < System.currentTimeMillis()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date date = calendar.getTime();
			timestampToday = date.getTime();
		}
		for (DataSetObserver observer : adapterObservers) observer.onChanged();
	}
	
	public void setFriendlist(ArrayList<UUID> friends) {
		this.friends = friends;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ImChatListViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.chat_entry, null);
			holder = new ImChatListViewHolder();
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		}
		else holder = (ImChatListViewHolder) convertView.getTag();
		holder.message.setTextSize(ClientPreferencesHolder.chatListFontSizeMessage);
		holder.name.setTextSize(ClientPreferencesHolder.chatListFontSizeHeader);
		holder.time.setTextSize(ClientPreferencesHolder.chatListFontSizeHeader);
		Message entry = list.get(position);
		// Self is tested before the service, and the service (matched by UUID or by name) before
		// friends, so the earliest matching case wins.
		if (entry.uuid.equals(controller.activity.myUuid)) {
			holder.name.setTextColor(colorSelf);
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		else if (entry.uuid.equals(controller.activity.serviceUuid) || entry.name.equals(controller.activity.serviceName)) {
			holder.name.setTextColor(colorObject);
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		}
		else {
			if (friends.indexOf(entry.uuid) != -1) {
				holder.name.setTextColor(colorFriend);
				holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			}
			else holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		// Showing any row of this chat counts as reading it: a positive unread count is reset to
		// zero and the main list redraws, while a missing or zero count does nothing.
		Integer unreadCount = controller.imUnreadMessageCount.get(chatOwner.uuid);
		if (unreadCount != null && unreadCount > 0) {
			controller.imUnreadMessageCount.put(chatOwner.uuid, 0);
			controller.mainListAdapter.notifyDataSetChanged();
		}
		holder.message.setText(entry.message);
		holder.name.setText(entry.name);
		// A time of zero or less marks an offline message. Otherwise, a message from before
		// today's midnight shows its full date-time string, and one from today shows only its
		// time.
		if (entry.time > 0) {
			if (entry.time < timestampToday) holder.time.setText(entry.dateTimeString);
			else holder.time.setText(entry.timeOnlyString);
		}
		else {
			holder.time.setText(R.string.ims_offlineMessage);
		}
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
	
	public boolean isEmpty() {
		if (list != null) return list.size() == 0;
		else return true;
	}
	
	/**
	 * Service rows are not selectable; with no list, every position reports disabled.
	 */
	public boolean isEnabled(int position) {
		Message entry;
		if (list != null) {
			entry = list.get(position);
			if (entry.uuid.equals(controller.activity.serviceUuid) || entry.name.equals(controller.activity.serviceName)) return false;
			else return true;
		}
		else return false;
	}
	
	public void registerDataSetObserver(DataSetObserver observer) {
		adapterObservers.add(observer);
	}
	
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapterObservers.remove(observer);
	}
	
	public boolean areAllItemsEnabled() {
		// Service rows are not enabled, see isEnabled.
		return false;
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
	
	public class ImChatListViewHolder {
		
		public TextView message;
		public TextView name;
		public TextView time;
	}
}
