/*
 * Runs the instant-message tab. It keeps the open chat channels, each channel's messages, unread
 * counts and unsent drafts, and swaps the tab's layout between the channel list and one chat view.
 * Incoming messages arrive through addMessage, which creates or reuses a channel on the UI thread.
 * Typed text leaves through sendMessage to activity.service. listLock guards the shared
 * collections, and tabNotifications is locked on itself; currentChatView is null while the list is
 * shown. getState and loadState flatten the maps into a Bundle as parallel key and value arrays,
 * and horizontal flings on a chat view step to the neighbouring channel in imChannels order.
 */
package com.dorretix.mgc.client;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.utils.UUIDTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Acts as its own gesture listener: the GestureDetector built in the constructor calls back into
 * onFling, which is fed by the touch listener attached to every chat view.
 */
public class ImController extends SimpleOnGestureListener implements IController {
	/**
	 * Horizontal travel must exceed twice the vertical travel; for example dx 300 and dy 160 gives
	 * 320 > 300, so the fling is rejected as too steep.
	 */
	private static final int SWIPE_DIRECTION_FACTOR = 2;
	private static final int SWIPE_DIRECTION_LEFTTORIGHT = -1;
	private static final int SWIPE_DIRECTION_RIGHTTOLEFT = 1;
	/**
	 * Velocity is the GestureDetector's value in pixels per second; the minimum distance is in the
	 * same pixel units as MotionEvent coordinates.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MIN_DISTANCE = 200;
	protected MainActivity activity = null;
	protected ListView vImList = null;
	protected View vImListEmptyHint = null;
	protected ViewGroup mainLayout = null;
	protected ImMainListAdapter mainListAdapter;
	/**
	 * Handed by reference to mainListAdapter, so mutations made under listLock only need a
	 * notifyDataSetChanged to show.
	 */
	private ArrayList<AvatarInfo> imChannels = new ArrayList<AvatarInfo>();
	/**
	 * Keyed by channel uuid; each list object is also given to the ImChatListAdapter of that
	 * channel's chat view.
	 */
	private HashMap<UUID, ArrayList<Message>> imMessages = new HashMap<UUID, ArrayList<Message>>();
	/**
	 * Per-channel unread count, capped at MAX_MESSAGES_PER_CHAT in addMessage and reset to 0 when
	 * the chat is opened.
	 */
	protected HashMap<UUID, Integer> imUnreadMessageCount = new HashMap<UUID, Integer>();
	/**
	 * Draft text per channel uuid, written by saveCurrentChatViewState and put back when a chat
	 * view is built.
	 */
	protected HashMap<UUID, String> imUnsentMessages = new HashMap<UUID, String>();
	protected boolean loggedIn = false;
	private Object listLock = new Object();
	/**
	 * Uuids of channels that received messages since they were last looked at; when it empties,
	 * the tab's colour filter is cleared.
	 */
	private ArrayList<UUID> tabNotifications = new ArrayList<UUID>();
	private GestureDetector gestureDetector;
	/**
	 * Volatile because it is read in gesture and lifecycle callbacks without the lock; null means
	 * the channel list is showing.
	 */
	private volatile View currentChatView = null;
	/**
	 * When a channel reaches this many entries, its oldest message is dropped before a new one is
	 * added.
	 */
	private static final int MAX_MESSAGES_PER_CHAT = 250;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The platform may pass a null start event, so the fling is ignored then, as it is when no
		// chat is open.
		if (currentChatView != null && e1 != null && e2 != null) {
			// Positive when the finger moved to the left, because the start x is greater than the
			// end x.
			float deltaX = e1.getX() - e2.getX();
			float deltaXabs = Math.abs(deltaX);
			float deltaY = e1.getY() - e2.getY();
			float deltaYabs = Math.abs(deltaY);
			if (deltaYabs * SWIPE_DIRECTION_FACTOR > deltaXabs) return false;
			if (deltaXabs < SWIPE_MIN_DISTANCE) return false;
			if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) return false;
			int direction = 0;
			if (deltaX > 0) {
				direction = SWIPE_DIRECTION_RIGHTTOLEFT;
			} else if (deltaX < 0) {
				direction = SWIPE_DIRECTION_LEFTTORIGHT;
			} else {
				return false;
			}
			try {
				// The tag is the holder attached in getImChatView, which is the only place chat
				// views are built.
				ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
				AvatarInfo currentChat = holder.listAdapter.chatOwner;
				if (direction == SWIPE_DIRECTION_RIGHTTOLEFT) {
					synchronized (listLock) {
						// If the open chat is no longer in imChannels, indexOf gives -1, so a
						// right-to-left swipe opens the first channel.
						int i = imChannels.indexOf(currentChat);
						if (i < imChannels.size() - 1) {
							currentChat = imChannels.get(i + 1);
						} else {
							// At the last channel the fling is consumed without changing the chat.
							return true;
						}
					}
				} else if (direction == SWIPE_DIRECTION_LEFTTORIGHT) {
					synchronized (listLock) {
						int i = imChannels.indexOf(currentChat);
						if (i > 0) {
							currentChat = imChannels.get(i - 1);
						} else {
							// At the first channel, or when the chat is not listed, the fling is
							// consumed and nothing changes.
							return true;
						}
					}
				}
				showChat(currentChat);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public ImController(MainActivity activity) {
		super();
		this.activity = activity;
		// The adapter shares the live collections instead of copies, so it always reflects the
		// current state.
		mainListAdapter = new ImMainListAdapter(this.activity, imChannels, imMessages, imUnreadMessageCount);
		mainLayout = (ViewGroup) this.activity.findViewById(R.id.main_ims_mainLayout);
		gestureDetector = new GestureDetector(this.activity, this);
		vImListEmptyHint = mainLayout.findViewById(R.id.listEmptyHint);
		// Hidden at start; from then on setEmptyView shows or hides it according to the adapter's
		// item count.
		vImListEmptyHint.setVisibility(View.GONE);
		vImList = (ListView) mainLayout.findViewById(R.id.list);
		vImList.setAdapter(mainListAdapter);
		vImList.setEmptyView(vImListEmptyHint);
		vImList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AvatarInfo chat = (AvatarInfo) mainListAdapter.getItem(position);
				// Before a group chat opens, a join request is sent, but only while online. Send
				// failures are swallowed and the chat opens anyway.
				if (chat.isGroup && loggedIn) {
					try {
						SLDOBasic basic = new SLDOBasic();
						basic.groupUuid = chat.uuid;
						ImController.this.activity.service.sendDataObject(new SLDO(IOCommand.GROUP_CHAT_JOIN, basic));
					} catch (Exception e) {
					}
				}
				showChat(chat);
			}
		});
		vImList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				// Only long presses on list rows supply an AdapterContextMenuInfo with a position;
				// other cases build no menu.
				if (menu != null && menuInfo != null && menuInfo instanceof AdapterContextMenuInfo) {
					int position = ((AdapterContextMenuInfo) menuInfo).position;
					AvatarInfo contact = (AvatarInfo) mainListAdapter.getItem(position);
					ImController.this.activity.contextMenuHelper.createContextMenuImChannel(contact, menu, true);
				}
			}
		});
	}

	/**
	 * Re-sorts channels with the ByNameWithGroupsLast comparator and refreshes the list. If a chat
	 * view is open, it also refreshes the status icon in that view's title and posts a friend-list
	 * refresh of the chat adapter to the UI thread.
	 */
	public void notifyDataSetChanged() {
		synchronized (listLock) {
			Collections.sort(imChannels, new AvatarInfo.ByNameWithGroupsLast());
			mainListAdapter.notifyDataSetChanged();
			final ImChatListAdapter adapter = getCurrentChatAdapter();
			if (adapter != null) {
				TextView title = (TextView) mainLayout.findViewById(R.id.title);
				title.setCompoundDrawablesWithIntrinsicBounds(
						activity.contactsController.getStatusImageDrawableId(adapter.chatOwner), 0, 0, 0);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setFriendlist(activity.contactsController.getUuidsOfFriends());
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Posted to the UI thread. showChannelList runs first so no chat view is left bound to the
	 * lists about to be cleared; the draft it saves is wiped by the clear right after.
	 */
	public void clearAllMessages() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listLock) {
					showChannelList();
					imUnsentMessages.clear();
					imUnreadMessageCount.clear();
					imMessages.clear();
					imChannels.clear();
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Must run before currentChatView is replaced or dropped, or the text in the input field is
	 * lost.
	 */
	private void saveCurrentChatViewState() {
		synchronized (listLock) {
			if (currentChatView != null) {
				ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
				imUnsentMessages.put(holder.listAdapter.chatOwner.uuid, holder.input.getText().toString());
			}
		}
	}

	/**
	 * Inflates a fresh chat view on every call and wires its listeners. It also marks the chat as
	 * read and removes it from tabNotifications, so opening a chat always clears its unread state.
	 */
	private View getImChatView(final AvatarInfo chatWith) {
		View view = View.inflate(activity, R.layout.ims_channel_chat, null);
		final ImChatViewViewHolder holder = new ImChatViewViewHolder();
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.title.setCompoundDrawablePadding(5);
		holder.backImage = (ImageView) view.findViewById(R.id.backImage);
		holder.moreButton = (ImageView) view.findViewById(R.id.moreButton);
		holder.input = (EditText) view.findViewById(R.id.message);
		holder.sendButton = (Button) view.findViewById(R.id.sendButton);
		holder.list = (ListView) view.findViewById(R.id.list);
		view.setTag(holder);

		// Input and send button follow the current online flag; setChatViewsEnabled keeps them in
		// step afterwards.
		if (holder.input.isEnabled() != loggedIn) {
			holder.input.setEnabled(loggedIn);
		}
		
		synchronized (listLock) {
			String unsent = imUnsentMessages.get(chatWith.uuid);
			if (unsent != null) {
				holder.input.setText(unsent);
			}
		}
		if (holder.sendButton.isEnabled() != loggedIn) {
			holder.sendButton.setEnabled(loggedIn);
		}
		OnClickListener backClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelList();
			}
		};
		holder.backImage.setOnClickListener(backClickListener);
		holder.input.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both key down and key up. Only key up sends, after 50 ms,
				// by clicking the send button, so the enabled check and trimming in its listener
				// apply.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// send with a short delay
						holder.sendButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (holder.sendButton.isEnabled()) {
									try {
										holder.sendButton.performClick();
									} catch (Exception e) {
									}
								}
							}
						}, 50);
					}
					return true;
				} else {
					return false;
				}
			}
		});
		updateEditTextInputMethod(holder.input);
		
		int imageId = activity.contactsController.getStatusImageDrawableId(chatWith);
		holder.title.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
		holder.moreButton.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				activity.contextMenuHelper.createContextMenuImChannel(
						((ImChatListAdapter) holder.list.getAdapter()).chatOwner, menu, false);
			}
		});
		// A plain tap on the overflow image opens the same context menu as a long press.
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					holder.moreButton.performLongClick();
				} catch (Exception e) {
				}
			}
		});
		holder.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled()) {
					// The text is trimmed, so whitespace-only input sends nothing. sendMessage
					// only transmits; the local message list is not changed here.
					String message = holder.input.getText().toString().trim();
					if (message.length() > 0) {
						sendMessage(chatWith.uuid, message, chatWith.isGroup);
						holder.input.setText("");
						try {
							// Selecting the position one past the last item scrolls the list to
							// its end.
							holder.list.setSelection(holder.list.getCount());
						} catch (Exception e) {
						}
					}
				}
			}
		});
		holder.title.setText(chatWith.getName());
		// The adapter gets the same list object stored in imMessages, so messages that addMessage
		// appends show up after a refresh.
		holder.listAdapter = new ImChatListAdapter(activity, this, chatWith, imMessages.get(chatWith.uuid));
		holder.listAdapter.setFriendlist(this.activity.contactsController.getUuidsOfFriends());
		holder.list.setAdapter(holder.listAdapter);
		holder.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// A tap on a message opens that message's context menu through a long click.
					view.performLongClick();
				} catch (Exception e) {
				}
			}
		});
		holder.list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				if (menu != null && menuInfo != null && menuInfo instanceof AdapterContextMenuInfo) {
					int position = ((AdapterContextMenuInfo) menuInfo).position;
					Message message = (Message) holder.listAdapter.getItem(position);
					if (message != null) {
						activity.contextMenuHelper.createContextMenuMessage(message, menu);
					}
				}
			}
		});
		// Attached to both the root view and the list so swipes over messages reach onFling.
		// Returning the detector's result lets ordinary touches fall through to list scrolling.
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					return gestureDetector.onTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		};
		view.setOnTouchListener(touchListener);
		holder.list.setOnTouchListener(touchListener);
		synchronized (listLock) {
			// Opening a chat resets its unread count to 0 and redraws the channel list badge.
			imUnreadMessageCount.remove(chatWith.uuid);
			imUnreadMessageCount.put(chatWith.uuid, 0);
			mainListAdapter.notifyDataSetChanged();
		}
		synchronized (tabNotifications) {
			tabNotifications.remove(chatWith.uuid);
			if (tabNotifications.size() <= 0) {
				activity.clearCurrentTabsColorFilter();
			}
		}
		return view;
	}
	
	/**
	 * A null argument means the input of the open chat view, if there is one. When the preference
	 * is set, IME_FLAG_NO_EXTRACT_UI is cleared so the keyboard may use its full-screen editor in
	 * landscape; otherwise the flag is set.
	 */
	public void updateEditTextInputMethod(EditText et) {
		if (et == null && currentChatView != null) {
			ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
			et = holder.input;
		}
		if (et != null) {
			if (ClientPreferencesHolder.landscapeKeyboardFullScreen) {
				et.setImeOptions(et.getImeOptions() & (~EditorInfo.IME_FLAG_NO_EXTRACT_UI));
			} else {
				et.setImeOptions(et.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
		}
	}

	/**
	 * Group messages are addressed by groupUuid and private ones by uuid. A failed send is
	 * swallowed without notice.
	 */
	private void sendMessage(final UUID uuid, final String message, boolean isGroupChat) {
		if (isGroupChat) {
			SLDOBasic basic = new SLDOBasic();
			basic.groupUuid = uuid;
			basic.message = message;
			try {
				activity.service.sendDataObject(new SLDO(IOCommand.GROUP_MESSAGE, basic));
			} catch (Exception e) {
			}
		} else {
			SLDOBasic basic = new SLDOBasic();
			basic.uuid = uuid;
			basic.message = message;
			try {
				activity.service.sendDataObject(new SLDO(IOCommand.INSTANT_MESSAGE, basic));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * When a group join is refused, a local group message is built from the service's name and
	 * uuid with a localized notice. It goes through addMessage so it appears in that group's
	 * channel.
	 */
	public void onGroupChatResult(SLDOBasic basic) {
		if (!basic.result) {
			SLDOBasic m = new SLDOBasic();
			m.groupUuid = basic.groupUuid;
			m.groupName = activity.serviceName;
			m.name = activity.serviceName;
			m.uuid = activity.serviceUuid;
			m.message = activity.getText(R.string.ims_groupChatNotAllowedToJoin).toString();
			m.timestamp = System.currentTimeMillis();
			addMessage(new SLDO(IOCommand.GROUP_MESSAGE, m));
		}
	}

	public void addMessage(SLDO sldo) {
		// The payload is assumed to be an SLDOBasic for every command routed here.
		final SLDOBasic msg = (SLDOBasic) sldo.payload;
		final AvatarInfo channel;
		if (sldo.command == IOCommand.GROUP_NOTICE) {
			msg.name = activity.getString(R.string.ims_groupNoticeHeader) + " " + msg.name;
			// Only the first '|' is replaced, so "A|B|C" becomes "A", a blank line, then "B|C".
			msg.message = msg.message.replaceFirst("\\|", "\n\n");
			channel = new AvatarInfo(msg.groupUuid, msg.groupName);
			channel.isGroup = true;
		} else if (sldo.command == IOCommand.GROUP_MESSAGE) {
			channel = new AvatarInfo(msg.groupUuid, msg.groupName);
			channel.isGroup = true;
		} else {
			// A private message whose sender and group uuids both equal the service uuid is shown
			// as a status message in the chat controller and opens no IM channel.
			if (msg.uuid.equals(activity.serviceUuid) && msg.groupUuid.equals(activity.serviceUuid)) {
				activity.chatController.displayStatusMessage(activity.serviceUuid, msg.name, msg.message, msg.message,
						msg.timestamp);
				return;
			}
			// A private channel is keyed by the message's groupUuid and named after the sender.
			channel = new AvatarInfo(msg.groupUuid, msg.name);
			channel.isGroup = false;
		}
		if (channel.uuid == null) {
			return;
		}
		// The collections and views are changed on the UI thread, so callers may run on any
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listLock) {
					// A channel not yet listed is added with an empty message list and an unread
					// count of 0.
					if (imChannels.lastIndexOf(channel) == -1) {
						imChannels.add(channel);
						imMessages.put(channel.uuid, new ArrayList<Message>());
						imUnreadMessageCount.put(channel.uuid, 0);
						imChannels.size();
					}
					ArrayList<Message> messages = imMessages.get(channel.uuid);
					if (messages == null) {
						return;
					}
					int size = messages.size();
					// Keeps the cap: at 250 entries the oldest is removed (size 249), and the
					// append below brings it back to 250.
					if (size >= MAX_MESSAGES_PER_CHAT) {
						messages.remove(0);
						size--;
					}
					// The sender name goes through AvatarInfo.getName with a zero uuid, so it is
					// formatted the same way as other avatar names.
					Message message = new Message(msg.uuid,
							new AvatarInfo(UUIDTools.UUID_ZERO, msg.name).getName(), msg.message, msg.chatType,
							msg.timestamp);
					Message previousMessage = null;
					if (size > 0) {
						previousMessage = messages.get(size - 1);
					}
					// parseAndReformatMeEmote always runs first and may rewrite the message.
					// Because of short-circuiting, addSubsequentMessage is tried only for a
					// non-emote message with a previous entry and a non-zero sender; if it merges,
					// no new entry is added and size stays the same.
					if (message.parseAndReformatMeEmote() || previousMessage == null || UUIDTools.isZero(msg.uuid)
							|| !previousMessage.addSubsequentMessage(message)) {
						messages.add(message);
						size++;
					}
					// Only the last two entries are compared; when the newest is older than the
					// one before it, the whole list is re-sorted by timestamp.
					if (size >= 2) {
						Message last = messages.get(size - 1);
						Message nextToLast = messages.get(size - 2);
						if (last.time < nextToLast.time) {
							// Out of order, restore the sort order by timestamp
							Collections.sort(messages, new Message.ByTimestamp());
						}
					}
					// The count rises even when this channel is the one open, and it stops at
					// MAX_MESSAGES_PER_CHAT.
					Integer unreadCount = imUnreadMessageCount.get(channel.uuid) + 1;
					if (unreadCount > MAX_MESSAGES_PER_CHAT) {
						unreadCount = MAX_MESSAGES_PER_CHAT;
					}
					imUnreadMessageCount.put(channel.uuid, unreadCount);
					notifyDataSetChanged();
				}
				ImChatListAdapter curChatAdapter = getCurrentChatAdapter();
				// When a different chat is open, the tab is highlighted through the two-argument
				// form with true; otherwise the one-argument form is used.
				if (curChatAdapter != null && curChatAdapter.chatOwner.equals(channel) == false) {
					activity.highlightTabIcon(MainActivity.TAB_IMS, true);
				} else {
					activity.highlightTabIcon(MainActivity.TAB_IMS);
				}
				synchronized (tabNotifications) {
					// Each channel uuid is listed at most once.
					if (tabNotifications.indexOf(channel.uuid) == -1) {
						tabNotifications.add(channel.uuid);
					}
				}
			}
		});
	}

	/**
	 * Opens the channel, creating it if it is not listed, and switches to the IM tab. For a group,
	 * a join request is sent first, only while online.
	 */
	public void writeNewMessage(AvatarInfo channel) {
		if (channel.isGroup && loggedIn) {
			try {
				SLDOBasic basic = new SLDOBasic();
				basic.groupUuid = channel.uuid;
				activity.service.sendDataObject(new SLDO(IOCommand.GROUP_CHAT_JOIN, basic));
			} catch (Exception e) {
			}
		}
		synchronized (listLock) {
			if (imChannels.lastIndexOf(channel) == -1) {
				imChannels.add(channel);
				imMessages.put(channel.uuid, new ArrayList<Message>());
				imUnreadMessageCount.put(channel.uuid, 0);
				notifyDataSetChanged();
			}
			showChat(channel);
			activity.tabHost.setCurrentTab(MainActivity.TAB_IMS);
		}
	}

	/**
	 * Saves the draft, then clears currentChatView before notifyDataSetChanged, so
	 * getCurrentChatAdapter finds vImList and returns null. Every pending tab notification is
	 * dropped.
	 */
	public void showChannelList() {
		synchronized (listLock) {
			saveCurrentChatViewState();
			mainLayout.removeAllViews();
			currentChatView = null;
			mainLayout.addView(vImListEmptyHint);
			mainLayout.addView(vImList);
			notifyDataSetChanged();
		}
		synchronized (tabNotifications) {
			tabNotifications.clear();
			activity.clearCurrentTabsColorFilter();
		}
	}

	private void showChat(AvatarInfo chat) {
		showChat(getImChatView(chat));
	}
	
	/**
	 * The draft of the chat being replaced is saved before currentChatView changes.
	 */
	private void showChat(View chatView) {
		synchronized (listLock) {
			saveCurrentChatViewState();
			currentChatView = chatView;
			mainLayout.removeAllViews();
			mainLayout.addView(currentChatView);
			notifyDataSetChanged();
		}
	}

	/**
	 * For a group, a leave request is sent first. Then, on the UI thread, it returns to the list
	 * and removes every per-channel entry, including the draft that showChannelList just saved.
	 */
	public void clearImChannel(final AvatarInfo channel) {
		if (channel.isGroup) {
			try {
				SLDOBasic basic = new SLDOBasic();
				basic.groupUuid = channel.uuid;
				activity.service.sendDataObject(new SLDO(IOCommand.GROUP_CHAT_LEAVE, basic));
			} catch (Exception e) {
			}
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listLock) {
					showChannelList();
					imMessages.remove(channel.uuid);
					imUnreadMessageCount.remove(channel.uuid);
					imUnsentMessages.remove(channel.uuid);
					imChannels.remove(channel);
					mainListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private class ImChatViewViewHolder {
		public TextView title;
		public ImageView backImage, moreButton;
		public EditText input;
		public ImChatListAdapter listAdapter;
		public Button sendButton;
		public ListView list;
	}

	/**
	 * The chat view's list and the channel list share the id R.id.list. Finding vImList therefore
	 * means no chat is open, and any failure also yields null.
	 */
	private ImChatListAdapter getCurrentChatAdapter() {
		synchronized (listLock) {
			try {
				ListView lv = (ListView) mainLayout.findViewById(R.id.list);
				if (lv != vImList) {
					return (ImChatListAdapter) lv.getAdapter();
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * The text is built under the lock but sent outside it; a missing or empty result shows the
	 * no-messages dialog instead.
	 */
	public void sendConversationViaEmail(UUID uuid) {
		String protocol = null;
		synchronized (listLock) {
			ArrayList<Message> messages = imMessages.get(uuid);
			if (messages != null) {
				protocol = ConversationProtocol.getConversationProtocol(activity, messages);
			}
		}
		if (protocol != null && protocol.length() > 0) {
			ConversationProtocol.sendConversationProtocolViaEmail(activity, protocol);
		} else {
			LinkifiedAlertDialog.show(activity, activity.getText(R.string.main_sendProtocolNoMessagesTitle),
					activity.getText(R.string.main_sendProtocolNoMessagesMessage));
		}
	}

	/**
	 * Same flow as sendConversationViaEmail, but the text goes to the clipboard.
	 */
	public synchronized void copyConversationToClipboard(UUID uuid) {
		String protocol = null;
		synchronized (listLock) {
			ArrayList<Message> messages = imMessages.get(uuid);
			if (messages != null) {
				protocol = ConversationProtocol.getConversationProtocol(activity, messages);
			}
		}
		if (protocol != null && protocol.length() > 0) {
			ConversationProtocol.copyToClipboard(activity, protocol);
		} else {
			LinkifiedAlertDialog.show(activity, activity.getText(R.string.main_sendProtocolNoMessagesTitle),
					activity.getText(R.string.main_sendProtocolNoMessagesMessage));
		}
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public synchronized void onTabShow() {
		ImChatListAdapter currentChatAdapter = getCurrentChatAdapter();
		if (currentChatAdapter == null) {
			synchronized (tabNotifications) {
				tabNotifications.clear();
				activity.clearCurrentTabsColorFilter();
			}
		} else {
			UUID uuid = currentChatAdapter.chatOwner.uuid;
			if (uuid != null) {
				synchronized (listLock) {
					imUnreadMessageCount.remove(uuid);
					imUnreadMessageCount.put(uuid, 0);
					mainListAdapter.notifyDataSetChanged();
				}
				synchronized (tabNotifications) {
					tabNotifications.remove(uuid);
					if (tabNotifications.size() <= 0) {
						activity.clearCurrentTabsColorFilter();
					}
				}
			}
		}
	}
	
	@Override
	public synchronized void onTabHide() {
		saveCurrentChatViewState();
	}

	@Override
	public void onPause() {
		saveCurrentChatViewState();
	}

	@Override
	public synchronized Bundle getState() {
		Bundle savedState = new Bundle();
		synchronized (listLock) {
			saveCurrentChatViewState();
			
			savedState.putParcelableArrayList("imChannels", imChannels);
			
			int i = 0;
			for (ArrayList<Message> l : imMessages.values()) {
				savedState.putParcelableArrayList("imMessages_value_" + i, l);
				i++;
			}
			String[] array = new String[imMessages.size()];
			int j = 0;
			for (UUID k : imMessages.keySet()) {
				array[j] = k.toString();
				j++;
			}
			savedState.putStringArray("imMessages_keys", array);
			
			int[] intArray = new int[imUnreadMessageCount.size()];
			j = 0;
			for (Integer k : imUnreadMessageCount.values()) {
				intArray[j] = k;
				j++;
			}
			savedState.putIntArray("imUnreadMessageCount_values", intArray);
			array = new String[imUnreadMessageCount.size()];
			j = 0;
			for (UUID k : imUnreadMessageCount.keySet()) {
				array[j] = k.toString();
				j++;
			}
			savedState.putStringArray("imUnreadMessageCount_keys", array);
			
			array = new String[imUnsentMessages.size()];
			j = 0;
			for (String m : imUnsentMessages.values()) {
				array[j] = m;
				j++;
			}
			savedState.putStringArray("imUnsentMessages_values", array);
			array = new String[imUnsentMessages.size()];
			j = 0;
			for (UUID k : imUnsentMessages.keySet()) {
				array[j] = k.toString();
				j++;
			}
			savedState.putStringArray("imUnsentMessages_keys", array);
		}
		// Runs after the lock is released; only the open chat's owner is stored, not its view.
		ImChatListAdapter currentChatAdapter = getCurrentChatAdapter();
		if (currentChatAdapter != null) {
			savedState.putParcelable("currentChat", currentChatAdapter.chatOwner);
		}
		return savedState;
	}

	@Override
	public synchronized void loadState(Bundle savedState) {
		// Sets the class loader so the parcelable AvatarInfo and Message entries can be rebuilt
		// with this app's classes.
		savedState.setClassLoader(getClass().getClassLoader());
		synchronized (listLock) {
			imMessages.clear();
			imChannels.clear();
			imUnreadMessageCount.clear();
			imUnsentMessages.clear();
			
			ArrayList<AvatarInfo> restoredList = savedState.getParcelableArrayList("imChannels");
			imChannels.addAll(restoredList);
			
			String[] array = savedState.getStringArray("imUnreadMessageCount_keys");
			int[] intArray = savedState.getIntArray("imUnreadMessageCount_values");
			int j = 0;
			// The loop is bounded by the values array and assumes the key array has the same
			// length, as getState writes them.
			while (j < intArray.length) {
				imUnreadMessageCount.put(UUID.fromString(array[j]), intArray[j]);
				j++;
			}
			
			array = savedState.getStringArray("imMessages_keys");
			int i = 0;
			while (i < array.length) {
				ArrayList<Message> restoredArray = savedState.getParcelableArrayList("imMessages_value_" + i);
				UUID uuid = UUID.fromString(array[i]);
				imMessages.put(uuid, restoredArray);
				i++;
			}
			
			array = savedState.getStringArray("imUnsentMessages_keys");
			String[] array2 = savedState.getStringArray("imUnsentMessages_values");
			i = 0;
			while (i < array.length) {
				UUID uuid = UUID.fromString(array[i]);
				imUnsentMessages.put(uuid, array2[i]);
				i++;
			}
			
			// The saved chat view is rebuilt directly instead of through showChat, so no stale
			// draft is saved over the restored ones. Building it also resets that chat's unread
			// count, and the view is then scrolled to its last message.
			if (savedState.containsKey("currentChat")) {
				AvatarInfo currentChat = (AvatarInfo) savedState.getParcelable("currentChat");
				mainLayout.removeAllViews();
				currentChatView = getImChatView(currentChat);
				mainLayout.addView(currentChatView );
				try {
					ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
					holder.list.setSelection(holder.listAdapter.getCount());
				} catch (Exception e) {
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * With no chat open, the null view throws and the exception is swallowed, so nothing happens.
	 */
	public void scrollToLastMessage() {
		try {
			ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
			holder.list.setSelection(holder.listAdapter.getCount());
		} catch (Exception e) {
		}
	}

	public void onOffline() {
		// loggedIn gates group join requests and the enabled state of chat views built later.
		loggedIn = false;
		setChatViewsEnabled(false);
		notifyDataSetChanged();
	}

	public void onOnline() {
		loggedIn = true;
		setChatViewsEnabled(true);
		notifyDataSetChanged();
	}

	/**
	 * Only the open chat view is updated; views built later read loggedIn in getImChatView.
	 */
	private void setChatViewsEnabled(boolean enabled) {
		if (currentChatView != null) {
			ImChatViewViewHolder holder = (ImChatViewViewHolder) currentChatView.getTag();
			if (holder.input.isEnabled() != enabled) {
				holder.input.setEnabled(enabled);
			}
			if (holder.sendButton.isEnabled() != enabled) {
				holder.sendButton.setEnabled(enabled);
			}
		}
	}

}
