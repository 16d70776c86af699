/*
 * Backs the chat ListView by binding rows straight from a caller-owned list of Message objects.
 * Registered observers hear of changes only when notifyDataSetChanged runs, whether the owner
 * calls it or setFriendlist or updateDistances does. Each notification first refreshes the stored
 * start of today, which decides whether a row shows date and time or time only. It then copies
 * distances and elevations from the last maps given to updateDistances onto messages added at the
 * end of the list. getView styles each row by chat type, colours the name by sender and appends
 * distance and elevation when known.
 */
package com.dorretix.mgc.client;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorretix.mgc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ChatListAdapter implements ListAdapter {

	/**
	 * 86,401,000 ms is one day plus one second; midnight is recomputed only once timestampToday
	 * plus this value has passed, and because timestampToday starts at 0 the first call always
	 * computes it.
	 */
	private static final long DAY_IN_MILLIS = 86401000L;

	private MainActivity context;
	private ArrayList<DataSetObserver> adapterObservers;
	private ArrayList<Message> list;
	private ArrayList<UUID> friends = new ArrayList<UUID>();

	private int colorSelf;
	private int colorObject;
	private int colorFriend;
	private int colorTextNormal;
	private int colorTextLog;

	private long timestampToday;

	/**
	 * Both stay null until the first updateDistances call, which keeps
	 * updateDistancesForNewMessages idle; volatile makes a replaced map reference visible to other
	 * threads.
	 */
	private volatile HashMap<UUID, Integer> distances = null;
	private volatile HashMap<UUID, Integer> elevations = null;

	public ChatListAdapter(MainActivity context, ArrayList<Message> list) {
		super();
		this.context = context;
		adapterObservers = new ArrayList<DataSetObserver>();
		timestampToday = 0;
		this.list = list;

		colorSelf = context.getResources().getColor(R.color.chat_entryNameSelf);
		colorObject = this.context.getResources().getColor(R.color.chat_entryNameObject);
		colorFriend = this.context.getResources().getColor(R.color.chat_entryNameFriends);
		colorTextNormal = this.context.getResources().getColor(R.color.chat_entryTextNormal);
		colorTextLog = this.context.getResources().getColor(R.color.chat_entryTextLog);

		// Run here so timestampToday holds today's midnight before the first row is bound.
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Rows sent under any of the five status UUIDs are disabled and cannot be clicked; a null list
	 * reports every position enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (list == null || (!list.get(position).uuid.equals(ChatController.STATUS_UUID)
				&& !list.get(position).uuid.equals(ChatController.STATUS_UUID_ONLINE)
				&& !list.get(position).uuid.equals(ChatController.STATUS_UUID_ONLINE_DOZE_MODE_ENABLED)
				&& !list.get(position).uuid.equals(ChatController.STATUS_UUID_SUSPENDED)
				&& !list.get(position).uuid.equals(ChatController.STATUS_UUID_OFFLINE)));
	}

	@Override
	public int getCount() {
		return (list != null ? list.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (list != null ? list.get(position) : null);
	}

	/**
	 * Midnight is refreshed and new messages get distances before observers are told, so the views
	 * they request see current values. Example: with timestampToday at yesterday's midnight, the
	 * check passes from one second after today's midnight.
	 */
	public void notifyDataSetChanged() {
		if (timestampToday + DAY_IN_MILLIS < System.currentTimeMillis()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			timestampToday = calendar.getTime().getTime();
		}
		updateDistancesForNewMessages();
		Iterator<DataSetObserver> iterator = adapterObservers.iterator();
		while (iterator.hasNext()) {
			DataSetObserver ds = iterator.next();
			ds.onChanged();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// These rows are not kept in the recycle pool.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapterObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapterObservers.remove(observer);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	/**
	 * The list is stored by reference, not copied, and is searched by getView to colour friends'
	 * names.
	 */
	public void setFriendlist(ArrayList<UUID> friends) {
		this.friends = friends;
		this.notifyDataSetChanged();
	}

	/**
	 * Rewrites every message: a sender missing from distances gets Integer.MIN_VALUE, which
	 * getView treats as unknown, a missing elevation becomes 0, and a null UUID gets both
	 * defaults. Both maps and the list must be non-null because they are read without checks.
	 */
	public void updateDistances(HashMap<UUID, Integer> distances, HashMap<UUID, Integer> elevations) {
		this.distances = distances;
		this.elevations = elevations;
		for (Message message : list) {
			if (message.uuid != null) {
				Integer distance = this.distances.get(message.uuid);
				if (distance != null) {
					message.distance = distance;
				} else {
					message.distance = Integer.MIN_VALUE;
				}
				Integer elevation = this.elevations.get(message.uuid);
				if (elevation != null) {
					message.elevation = elevation;
				} else {
					message.elevation = 0;
				}
			} else {
				message.distance = Integer.MIN_VALUE;
				message.elevation = 0;
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Walks from the newest message back to the first whose distance is already 0 or more, so only
	 * messages appended since the last full update are filled. A sender missing from the map keeps
	 * its value and does not stop the walk. Example: distances [40, MIN, MIN] with the newest
	 * sender mapped to 25 become [40, MIN, 25], stopping at index 0.
	 */
	private void updateDistancesForNewMessages() {
		if (distances != null && elevations != null && list != null) {
			Message[] messages = list.toArray(new Message[list.size()]);
			for (int i = (messages.length - 1); i >= 0; i--) {
				if (messages[i].uuid != null) {
					// Abort on first already set
					if (messages[i].distance >= 0) {
						break;
					}
					Integer distance = distances.get(messages[i].uuid);
					if (distance != null) {
						messages[i].distance = distance;
					}
					Integer elevation = elevations.get(messages[i].uuid);
					if (elevation != null) {
						messages[i].elevation = elevation;
					}
				}
			}
		}
	}

	/**
	 * Caches a row's three TextViews in the view's tag so a reused view skips findViewById.
	 */
	public class ChatListViewHolder {
		public TextView name, time, message;
	}

	/**
	 * Font sizes are re-read from ClientPreferencesHolder on every bind, so a changed setting
	 * shows on the next redraw.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatListViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.chat_entry, null);
			holder = new ChatListViewHolder();
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ChatListViewHolder) convertView.getTag();
		}

		// Font size
		holder.message.setTextSize(ClientPreferencesHolder.chatListFontSizeMessage);
		holder.name.setTextSize(ClientPreferencesHolder.chatListFontSizeHeader);
		holder.time.setTextSize(ClientPreferencesHolder.chatListFontSizeHeader);

		final Message message = list.get(position);

		// A chat type outside these four leaves typeface and text colour as the view already had
		// them.
		switch (message.chatType) {
		case ChatController.CHATTYPE_WHISPER:
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			holder.message.setTextColor(colorTextNormal);
			break;
		case ChatController.CHATTYPE_DEBUG_AND_LOG:
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			holder.message.setTextColor(colorTextLog);
			break;
		case ChatController.CHATTYPE_SHOUT:
			holder.message.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			holder.message.setTextColor(colorTextNormal);
			break;
		case ChatController.CHATTYPE_NORMAL:
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			holder.message.setTextColor(colorTextNormal);
			break;
		}

		// The first match wins: status rows, friends, own avatar, then the service by UUID or
		// name. Status rows hide the message line, the service branch forces italic over the style
		// chosen above, and an unmatched sender keeps the name colour the view already had.
		if (message.uuid.equals(ChatController.STATUS_UUID)
				|| message.uuid.equals(ChatController.STATUS_UUID_ONLINE)
				|| message.uuid.equals(ChatController.STATUS_UUID_ONLINE_DOZE_MODE_ENABLED)
				|| message.uuid.equals(ChatController.STATUS_UUID_OFFLINE)
				|| message.uuid.equals(ChatController.STATUS_UUID_SUSPENDED)) {
			holder.name.setTextColor(colorObject);
			holder.message.setVisibility(View.GONE);
		} else if (friends.indexOf(message.uuid) != -1) {
			holder.name.setTextColor(colorFriend);
			holder.message.setVisibility(View.VISIBLE);
		} else if (message.uuid.equals(context.myUuid)) {
			holder.name.setTextColor(colorSelf);
			holder.message.setVisibility(View.VISIBLE);
		} else if (message.uuid.equals(context.serviceUuid) || message.name.equals(context.serviceName)) {
			holder.name.setTextColor(colorObject);
			holder.message.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			holder.message.setVisibility(View.VISIBLE);
		} else {
			// Default to someone
			holder.message.setVisibility(View.VISIBLE);
		}

		// Set message text and name
		holder.message.setText(message.message);
		// Distance 0 or below, including the MIN_VALUE marker, shows the bare name. Example:
		// distance 120 and elevation -5 give "Name (◎120m ▼5m)"; elevation 0 adds no arrow.
		if (message.distance > 0) {
			String elevationString = "";
			if (message.elevation > 0) {
				elevationString = " ▲" + message.elevation + "m";
			} else if (message.elevation < 0) {
				elevationString = " ▼" + Math.abs(message.elevation) + "m";
			}
			holder.name.setText(message.name + " (◎" + message.distance + "m" + elevationString + ")");
		} else {
			holder.name.setText(message.name);
		}

		// Set timestamp
		if (message.time < timestampToday) {
			// Messages timed before today's local midnight show dateTimeString, later ones only
			// timeOnlyString.
			holder.time.setText(message.dateTimeString);
		} else {
			holder.time.setText(message.timeOnlyString);
		}

		return convertView;
	}
}
