/*
 * Drives the nearby-chat tab by wiring the input box, send button, more button and message list to
 * MainActivity's context menus and service. Outgoing text leaves as SLDO commands: sit, stand, or
 * a chat message tagged with the current send mode. Incoming chat and status messages are applied
 * on the UI thread under listLock, where they are trimmed at MAX_ENTRIES, merged into the previous
 * entry or re-sorted by time before the adapter refreshes. onOnline and onOffline flip loggedIn,
 * which enables the input views and decides which status line generateStatusMessage appends after
 * a short delay. getState and loadState carry the list, send mode and input text through a Bundle.
 */
package com.dorretix.mgc.client;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ChatController implements IController {

	/**
	 * Chat type codes; outgoing messages carry one in info.chatType, and incoming ones are stored
	 * with theirs on each Message.
	 */
	public static final int CHATTYPE_WHISPER = 0;
	public static final int CHATTYPE_NORMAL = 1;
	public static final int CHATTYPE_SHOUT = 2;
	public static final int CHATTYPE_REGIONSAY = 255;
	public static final int CHATTYPE_STARTTYPING = 4;
	public static final int CHATTYPE_STOPTYPING = 5;
	public static final int CHATTYPE_OWNERSAY = 8;
	public static final int CHATTYPE_DEBUG_AND_LOG = 6;

	/**
	 * Sentinel UUIDs that mark list entries as status lines rather than avatar messages;
	 * generateStatusMessage and getState compare the last entry's uuid against them to avoid
	 * repeating the same line.
	 */
	public static final UUID STATUS_UUID = new UUID(0, 11);
	public static final UUID STATUS_UUID_ONLINE = new UUID(0, 12);
	public static final UUID STATUS_UUID_OFFLINE = new UUID(0, 13);
	public static final UUID STATUS_UUID_SUSPENDED = new UUID(0, 14);
	public static final UUID STATUS_UUID_ONLINE_DOZE_MODE_ENABLED = new UUID(0,
			15);
	/**
	 * Upper bound for chatList; the add paths drop the oldest entry (index 0) once the size
	 * reaches this.
	 */
	public static final int MAX_ENTRIES = 350;

	MainActivity activity = null;
	ArrayList<Message> chatList = new ArrayList<Message>();
	ChatListAdapter listAdapter = null;

	ViewGroup mainLayout = null;
	ListView vChatList = null;
	View vChatListEmptyHint = null;
	EditText vInput = null;
	Button vSendButton = null;
	TextView vTitle = null;
	ImageView vMoreButton = null;

	/**
	 * Current send mode, copied into each outgoing chat message; updateSendButtonStatus changes
	 * it.
	 */
	int sendButtonStatus = CHATTYPE_NORMAL;
	/**
	 * Starts false, so the input views begin disabled and the offline status text is chosen until
	 * onOnline runs.
	 */
	boolean loggedIn = false;

	/**
	 * Guards chatList: every mutation and every snapshot for export or saving takes this lock,
	 * including the UI-thread runnables.
	 */
	private Object listLock = new Object();

	public ChatController(MainActivity activity) {
		this.activity = activity;

		// find required views:
		mainLayout = (ViewGroup) activity.findViewById(R.id.main_chat_mainLayout);
		// The title and more button are looked up on the activity, while the input, send button
		// and list are looked up inside mainLayout.
		vTitle = (TextView) this.activity.findViewById(R.id.title);
		vMoreButton = (ImageView) this.activity.findViewById(R.id.moreButton);
		vInput = (EditText) mainLayout.findViewById(R.id.message);
		// Must come after vInput is assigned, since the method reads and writes its IME options.
		updateEditTextInputMethod();
		vSendButton = (Button) mainLayout.findViewById(R.id.sendButton);
		vChatList = (ListView) mainLayout.findViewById(R.id.list);
		vChatListEmptyHint = mainLayout.findViewById(R.id.listEmptyHint);

		// pass main activity to ChatListAdapter
		listAdapter = new ChatListAdapter(this.activity, chatList);
		vChatList.setAdapter(listAdapter);
		vChatList.setEmptyView(vChatListEmptyHint);
		vChatList
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The position is only available from an AdapterContextMenuInfo, so other
						// menu infos build no menu.
						if ((menuInfo != null)
								&& (menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
							int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
							final Message entry = (Message) listAdapter
									.getItem(position);
							ChatController.this.activity.contextMenuHelper
									.createContextMenuMessage(entry, menu);
						}
					}
				});
		vChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					// A plain tap is turned into a long click so that it opens the same
					// per-message context menu; any exception is swallowed.
					view.performLongClick();
				} catch (Exception e) {
				}
			}
		});
		vSendButton
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						if (vSendButton == v) {
							ChatController.this.activity.contextMenuHelper
									.createContextMenuForChatSendButton(menu, v,
											menuInfo);
						}
					}
				});

		vSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String text = vInput.getText().toString().trim();
					// Nothing is sent for blank input or while the button is disabled (logged
					// out).
					if (text.length() > 0 && v.isEnabled()) {
						// Any text starting with "/sit" in any case counts as a sit command; the
						// rest is read as the UUID of the seat.
						if (text.length() >= 4
								&& text.trim().substring(0, 4)
										.equalsIgnoreCase("/sit")) {
							// sit on an object or ground
							SLDOBasic info = new SLDOBasic();
							info.uuid = UUIDTools.UUID_ZERO;
							// A missing or unparsable UUID leaves UUID_ZERO. For example, "/sit"
							// alone or "/sit foo" both send SIT_ON with the zero UUID.
							try {
								info.uuid = UUID.fromString(text.substring(4)
										.trim());
							} catch (Exception e) {
							}
							ChatController.this.activity.service.sendDataObject(new SLDO(
									IOCommand.SIT_ON, info));
						} else if (text.trim().equalsIgnoreCase("/stand")) {
							// stand up
							SLDOBasic info = new SLDOBasic();
							ChatController.this.activity.service.sendDataObject(new SLDO(
									IOCommand.STAND, info));
						} else {
							// normal chat message
							SLDOBasic info = new SLDOBasic();
							info.chatType = sendButtonStatus;
							info.message = text;
							ChatController.this.activity.service.sendDataObject(new SLDO(
									IOCommand.CHAT_MESSAGE, info));
						}
						// The input is cleared only after one of the three commands was handed to
						// the service; an exception before this leaves the text in place.
						vInput.setText("");
						scrollToLastMessage();
					}
				} catch (Exception e) {
				}
			}
		});

		setChatViewsEnabled(loggedIn);

		vInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both down and up, so the EditText never gets the key. The
				// send happens only once, on release, 50 ms later, and only if the button is still
				// enabled.
				if (keyCode == KeyEvent.KEYCODE_ENTER) { // keycode 66
					if (event.getAction() == KeyEvent.ACTION_UP) {
						vSendButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (vSendButton.isEnabled()) {
									vSendButton.performClick();
								}
							}
						}, 50);
					}
					return true;
				}
				return false;
			}
		});

		vMoreButton
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						ChatController.this.activity.contextMenuHelper
								.createContextMenuNearbyChat(menu);
					}
				});
		// Tapping the more button fires its long click, which builds the nearby-chat context menu
		// registered above.
		vMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					vMoreButton.performLongClick();
				} catch (Exception e) {}
			}
		});

		// With force false, the delayed status line is added only if the list already has a last
		// entry that is not the matching status; an empty list gets nothing.
		this.generateStatusMessage(false);
		this.notifyDataSetChanged();
	}

	/**
	 * Update IME options from input EditText to match buttons input mode
	 * (soft-keyboard vs fullscreen text entry).
	 */
	public void updateEditTextInputMethod() {
		// Clearing IME_FLAG_NO_EXTRACT_UI allows the fullscreen extract editor in landscape, and
		// setting it keeps the keyboard inline; other IME flags are kept by the bit masks.
		if (ClientPreferencesHolder.landscapeKeyboardFullScreen) {
			vInput.setImeOptions(vInput.getImeOptions()
					& ~EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		} else {
			vInput.setImeOptions(vInput.getImeOptions()
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
	}

	/**
	 * Notify the chat list adapter that the data set has changed and the ListView
	 * should refresh.
	 */
	public void notifyDataSetChanged() {
		// Always posts to the UI thread, so callers on any thread may use it; on the UI thread
		// runOnUiThread runs the refresh at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Update friendlist in chat list adapter
	 */
	public void notifyFriendlistChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listAdapter.setFriendlist(activity.contactsController.getUuidsOfFriends());
			}
		});
	}

	/**
	 * Update distances of nearby avatars in chat list
	 * @param dist Map with avatars UUIDs mapped to distances
	 * @param elevations Map with avatars UUIDs mapped to elevations
	 */
	public void updateNearbyAvatarsDistances(
			final HashMap<UUID, Integer> dist,
			final HashMap<UUID, Integer> elevations) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listAdapter.updateDistances(dist, elevations);
			}
		});
	}

	/**
	 * Scrolls to bottom of chat list
	 */
	public void scrollToLastMessage() {
		try {
			// Selects the position one past the last index to land at the bottom; any exception is
			// ignored.
			vChatList.setSelection(listAdapter.getCount());
		} catch (Exception e) {}
	}

	/**
	 * Update title of chat tab on tabs view
	 * @param title Title to be displayed
	 * @param typeface Specifies font
	 * @param style Specifies font style
	 */
	public void updateTitle(String title, Typeface typeface, int style) {
		vTitle.setText(title);
		vTitle.setTypeface(typeface, style);
	}

	/**
	 * Clear all messages from chat history
	 */
	public void clearAllMessages() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// force true makes generateStatusMessage add a status line even though the list is
				// now empty.
				synchronized (listLock) {
					chatList.clear();
					generateStatusMessage(true);
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Update text on Send button when changing send mode (whispering, normal, shouting)
	 * @param status CHATTYPE_WHISPER, CHATTYPE_NORMAL or CHATTYPE_SHOUT
	 */
	public void updateSendButtonStatus(int status) {
		// Only the three listed modes change the button text; any other value is still stored in
		// sendButtonStatus with the old label kept.
		switch (status) {
		case CHATTYPE_WHISPER:
			vSendButton.setText(R.string.chat_sendWhisper);
			break;
		case CHATTYPE_NORMAL:
			vSendButton.setText(R.string.chat_sendNormal);
			break;
		case CHATTYPE_SHOUT:
			vSendButton.setText(R.string.chat_sendShout);
			break;
		}
		sendButtonStatus = status;
	}

	/**
	 * Display incoming chat message
	 * @param chat Chat packet
	 */
	public void displayChatMessage(SLDO chat) {
		// The payload is cast to SLDOBasic here, before posting, so a wrong payload type throws on
		// the caller's thread.
		final SLDOBasic msg = (SLDOBasic) chat.payload;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listLock) {
					int newSize = chatList.size();
					// An entry counts as a chat message if it has a non-zero uuid, a non-empty
					// name or a non-zero chatType; anything else becomes a status line under
					// STATUS_UUID.
					if ((!UUIDTools.isZero(msg.uuid) || (msg.name != null && msg.name
							.length() > 0)) || msg.chatType != 0) {
						// Removing the oldest entry before the add keeps the size at MAX_ENTRIES:
						// at 350, one is removed and one added.
						if (newSize >= MAX_ENTRIES)
							chatList.remove(0);
						newSize = chatList.size();
						AvatarInfo ai = new AvatarInfo(msg.uuid, msg.name);
						Message currentMessage = new Message(ai.uuid,
								ai.getName(), msg.message, msg.chatType,
								msg.timestamp);
						Message lastMessage = newSize > 0 ? chatList
								.get(newSize - 1) : null;

						// A new entry is appended when it is a reformatted /me emote, the list is
						// empty, or the last message does not absorb it. If it is absorbed,
						// newSize stays as it was and the resort check looks at the existing last
						// two entries.
						if (currentMessage.parseAndReformatMeEmote()
								|| lastMessage == null
								|| !lastMessage
										.addSubsequentMessage(currentMessage)) {
							chatList.add(currentMessage);
							newSize++;
						}
					} else {
						if (newSize >= MAX_ENTRIES)
							chatList.remove(0);
						chatList.add(new Message(STATUS_UUID, msg.message, "",
								msg.timestamp));
						// status messages never trigger a resort
						newSize = 0;
					}
					// resort by timestamp if the newest message is older than its predecessor
					if (newSize >= 2) {
						Message last = chatList.get(newSize - 1);
						Message beforeLast = chatList.get(newSize - 2);
						if (last.time < beforeLast.time) {
							Collections.sort(chatList,
									new Message.ByTimestamp());
						}
					}
					notifyDataSetChanged();
				}
				// highlight Chat tab if chat message was not triggered by own
				// avatar
				if (!msg.uuid.equals(activity.myUuid))
					activity.highlightTabIcon(MainActivity.TAB_CHAT);
			}
		});
	}

	public void displayStatusMessage(UUID uuid, String name, String message,
			String toast) {
		// Convenience overload that stamps the message with the current time.
		displayStatusMessage(uuid, name, message, toast,
				System.currentTimeMillis());
	}

	/**
	 * Display status message, e.g. logged in, cannot connect to grid, ...
	 * @param uuid Avatar's UUID
	 * @param name Avatar's name
	 * @param message Message to be displayed
	 * @param toast Message to be displayed in a toast (if user is switched to another tab than chat)
	 * @param st Timestamp
	 */
	public void displayStatusMessage(final UUID uuid, final String name,
			final String message, final String toast, final long st) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (listLock) {
					// A timestamp of 0 means "now".
					long t = st != 0 ? st : System.currentTimeMillis();

					int newSize = chatList.size();
					Message m;
					// With both a uuid and a non-empty name, the entry is stored as an avatar
					// message of type CHATTYPE_DEBUG_AND_LOG and is never merged.
					if ((uuid != null) && (name != null) && (name.length() > 0)) {
						m = new Message(uuid, name, message,
								CHATTYPE_DEBUG_AND_LOG, t);
						chatList.add(m);
					} else {
						m = new Message(STATUS_UUID, message, "", t);
						Message last = newSize > 0 ? chatList.get(newSize - 1)
								: null;
						// An identical status line repeated within 100 ms replaces the last one
						// instead of stacking. For example, last at 5000 and new at 5080 gives one
						// entry stamped 5080, and this path returns before the trimming below.
						if ((last != null) && (last.name.equals(m.name))
								&& (last.uuid.equals(m.uuid))
								&& (last.time + 100 >= m.time)) {
							// same status message within 100 ms: replace the previous one
							chatList.remove(newSize - 1);
							chatList.add(m);
							notifyDataSetChanged();
							return;
						}
						chatList.add(m);
					}
					// Trimming happens after the add and uses the size from before it, so the list
					// may briefly hold MAX_ENTRIES + 1 entries.
					if (newSize >= MAX_ENTRIES)
						chatList.remove(0);

					notifyDataSetChanged();
				}
				// The toast is shown only if text was given and the user is on another tab, since
				// the chat tab already shows the line.
				if ((toast != null) && (toast.length() > 0)
						&& (activity.tabHost.getCurrentTab() != MainActivity.TAB_CHAT))
					Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Send chat history via email
	 */
	public void sendChatViaEmail() {
		String s;
		// The export text is built while holding listLock, so no message can be added mid-export;
		// the dialog or email happens after the lock is released.
		synchronized (listLock) {
			s = ConversationProtocol.getConversationProtocol(activity, chatList);
		}
		// An empty or null export shows the no-messages dialog instead of sending an empty mail.
		if (s == null || s.length() <= 0)
			LinkifiedAlertDialog.show(activity, activity
					.getText(R.string.main_sendProtocolNoMessagesTitle),
					activity.getText(R.string.main_sendProtocolNoMessagesMessage));
		else
			ConversationProtocol.sendConversationProtocolViaEmail(activity, s);
	}

	/**
	 * Copy chat history to clipboard
	 */
	public synchronized void copyChatToClipboard() {
		String s;
		synchronized (listLock) {
			// Same snapshot-then-act pattern as sendChatViaEmail, ending in a clipboard copy.
			s = ConversationProtocol.getConversationProtocol(activity, chatList);
		}
		if (s == null || s.length() <= 0)
			LinkifiedAlertDialog.show(activity, activity
					.getText(R.string.main_sendProtocolNoMessagesTitle),
					activity.getText(R.string.main_sendProtocolNoMessagesMessage));
		else
			ConversationProtocol.copyToClipboard(activity, s);
	}

	@Override
	public synchronized void onTabShow() {
		// Showing the tab clears the highlight that displayChatMessage may have set.
		activity.clearCurrentTabsColorFilter();
	}

	@Override
	public synchronized void onTabHide() {
		// nothing
	}

	/**
	 * Generate status message for logged in, logged in without disabled doze
	 * mode or not logged in, after a short delay in a new thread
	 */
	private void generateStatusMessage(final boolean force) {
		// Sleeps 250 ms on a background thread, then does all list work on the UI thread under
		// listLock, so rapid calls each see the entry a previous call added.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (listLock) {
							Message last = chatList.size() > 0 ? chatList
									.get(chatList.size() - 1) : null;
							if (loggedIn) {
								// While logged in, the status depends on whether the app is exempt
								// from battery optimizations; otherwise a warning variant is added
								// instead.
								if (((PowerManager) activity
										.getSystemService(Context.POWER_SERVICE))
										.isIgnoringBatteryOptimizations(activity
												.getPackageName())) {
									// Each status is added only when forced or when the last entry
									// is a different status, so repeated calls do not stack
									// identical lines.
									if ((force)
											|| (last != null && !last.uuid
													.equals(STATUS_UUID_ONLINE)))
										chatList.add(new Message(
												STATUS_UUID_ONLINE, activity
														.getString(R.string.chat_statusLoggedIn),
												""));
								} else {
									if ((force)
											|| (last != null && !last.uuid
													.equals(STATUS_UUID_ONLINE_DOZE_MODE_ENABLED)))
										chatList.add(new Message(
												STATUS_UUID_ONLINE_DOZE_MODE_ENABLED,
												activity.getString(R.string.chat_statusLoggedInDozeModeNotDisabled),
												""));
								}
							} else {
								if ((force)
										|| (last != null && !last.uuid
												.equals(STATUS_UUID_OFFLINE))) {
									// Picks between two not-logged-in texts, depending on whether
									// the common_Android resource reads "Android".
									String s = activity
											.getString(R.string.common_Android)
											.equalsIgnoreCase("Android") ? activity
											.getString(R.string.chat_statusNotLoggedInAndroid)
											: activity
													.getString(R.string.chat_statusNotLoggedInBlackBerry);
									chatList.add(new Message(STATUS_UUID_OFFLINE,
											s, ""));
								}
							}
							notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// check login status and battery settings
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						generateStatusMessage(false);
					}
				});
			}
		}).start();
	}

	@Override
	public synchronized Bundle getState() {
		Bundle b = new Bundle();
		synchronized (listLock) {
			// If background chat messages are off, the user is logged in and the list is not
			// empty, a suspended marker is added once; a last entry that is already the marker is
			// not repeated.
			if (!ClientPreferencesHolder.backgroundChatMessages && loggedIn
					&& chatList.size() > 0) {
				if (!(chatList.get(chatList.size() - 1).uuid
						.equals(STATUS_UUID_SUSPENDED))) {
					chatList.add(new Message(STATUS_UUID_SUSPENDED, activity
							.getString(R.string.chat_statusSuspended), ""));
					notifyDataSetChanged();
				}
			}
			// The list is stored in the Bundle while the lock is held, together with the send
			// mode, the input text and its selection.
			b.putParcelableArrayList("chatList", chatList);
		}
		b.putInt("sendButtonStatus", sendButtonStatus);
		b.putString("inputText", vInput.getText().toString());
		b.putInt("inputTextSelStart", vInput.getSelectionStart());
		b.putInt("inputTextSelEnd", vInput.getSelectionEnd());
		return b;
	}

	@Override
	public synchronized void loadState(Bundle b) {
		// The Bundle needs this class loader so that the Message parcelables can be rebuilt.
		b.setClassLoader(this.getClass().getClassLoader());
		ArrayList<Message> list = b.getParcelableArrayList("chatList");
		synchronized (listLock) {
			chatList.clear();
			// The saved list replaces the current one in a single locked step.
			chatList.addAll(list);
		}
		vInput.setText(b.getString("inputText"));
		vInput.setSelection(b.getInt("inputTextSelStart"), b
				.getInt("inputTextSelEnd"));
		// Runs through updateSendButtonStatus so that the button label matches the restored mode.
		updateSendButtonStatus(b.getInt("sendButtonStatus"));
		scrollToLastMessage();
		try {
			// If the friend list cannot be read, a plain refresh still shows the restored
			// messages.
			listAdapter.setFriendlist(activity.contactsController.getUuidsOfFriends());
		} catch (Exception e) {
			notifyDataSetChanged();
			e.printStackTrace();
		}
	}

	@Override
	public void onOffline() {
		// Clears loggedIn before disabling the views and queueing the status line, so
		// generateStatusMessage picks the offline text.
		loggedIn = false;
		setChatViewsEnabled(false);
		generateStatusMessage(false);
		notifyDataSetChanged();
	}

	@Override
	public void onOnline() {
		loggedIn = true;
		setChatViewsEnabled(true);
		generateStatusMessage(false);
		notifyDataSetChanged();
	}

	/**
	 * Set enabled state of Chat tab's elements:
	 * chat input and send button
	 * @param enabled whether the views are enabled
	 */
	private void setChatViewsEnabled(boolean enabled) {
		// setEnabled is called only when the state actually changes.
		if (vInput.isEnabled() != enabled)
			vInput.setEnabled(enabled);
		if (vSendButton.isEnabled() != enabled)
			vSendButton.setEnabled(enabled);
	}

}
