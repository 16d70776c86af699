/*
 * Hosts the client's four-tab main screen (chat, IMs, friends, map) and links it to a background
 * ConnectionService through a bound IConnectionService. Controllers and helpers are created in
 * onCreate with this activity. The service pushes SLDO data objects, reconnect events and logout
 * events through a callback stub, which dispatches them on the UI thread to the matching
 * controller or helper. UI state is gathered into a Bundle by getState and stored in the service
 * on pause, on save and during a crash, then restored by loadState when the service binds again.
 * Login, preferences and account choice run as sub-activities whose results are handled once the
 * service is bound, and login state changes only through setModeOnline and setModeOffline.
 * Background threads wait for the service field to become non-null, either by polling or on
 * waitForServiceLock.
 */
package com.dorretix.mgc.client;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.kobakei.ratethisapp.RateThisApp;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.dorretix.excatcher.CustomActionExceptionHandler;
import com.dorretix.excatcher.OnlineStacktraceExceptionHandler;
import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.InventoryFolderEntry;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOImage;
import com.dorretix.mgc.SLDOInventoryContent;
import com.dorretix.mgc.SLDOInventoryItem;
import com.dorretix.mgc.SLDOInventoryProperties;
import com.dorretix.mgc.SLDOList;
import com.dorretix.mgc.SLDOProfileInfo;
import com.dorretix.mgc.SLDORegionInfo;
import com.dorretix.mgc.SLDOTeleport;
import com.dorretix.mgc.SLDOTransaction;
import com.dorretix.mgc.service.ConnectionService;
import com.dorretix.mgc.service.IConnectionService;
import com.dorretix.mgc.service.IConnectionServiceCallback;
import com.dorretix.utils.LicenseManager;
import com.dorretix.utils.UUIDTools;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.polidea.customwidget.TheMissingTabActivity;
import pl.polidea.customwidget.TheMissingTabHost;

public class MainActivity extends TheMissingTabActivity {

	/**
	 * Equals 65000 ms: one minute plus five seconds.
	 */
	public static final long TIMEOUT_PROGRESS = 1000 * 60 + 5000;

	public static final String MARKET_PACKAGE = "com.dorretix.mgc";

	/**
	 * Menu ids count up by one from 1, so SEARCH is 1 and LOGIN is 10; onOptionsItemSelected below
	 * dispatches on resource ids instead.
	 */
	public static final int OPTIONSMENU_ID_SEARCH = 1, OPTIONSMENU_ID_PROFILE = OPTIONSMENU_ID_SEARCH + 1, OPTIONSMENU_ID_CREATE_LANDMARK = OPTIONSMENU_ID_PROFILE + 1, OPTIONSMENU_ID_INVENTORY = OPTIONSMENU_ID_CREATE_LANDMARK + 1, OPTIONSMENU_ID_LOGOUT = OPTIONSMENU_ID_INVENTORY + 1,
			OPTIONSMENU_ID_TELEPORT_HOME = OPTIONSMENU_ID_LOGOUT + 1, OPTIONSMENU_ID_SLURL = OPTIONSMENU_ID_TELEPORT_HOME + 1, OPTIONSMENU_ID_INFO = OPTIONSMENU_ID_SLURL + 1, OPTIONSMENU_ID_PREFERENCES = OPTIONSMENU_ID_INFO
			+ 1, OPTIONSMENU_ID_LOGIN = OPTIONSMENU_ID_PREFERENCES + 1;

	/**
	 * Request codes for startActivityForResult; onActivityResult has cases for ACCOUNT_PICKER,
	 * LOGIN and PREFERENCES.
	 */
	public static final int ACTIVITY_LOGIN = 1, ACTIVITY_PREFERENCES = 2, ACTIVITY_NEARBYAVATARS = 3, ACTIVITY_ACCOUNT_PICKER = 4, ACTIVITY_REQUEST_POST_NOTIFICATION = 5;

	/**
	 * Tab indices follow the order of the addTab calls in onCreate and index tabIcons and
	 * tabIconHighlightLocks.
	 */
	public static final int TAB_CHAT = 0, TAB_IMS = 1, TAB_FRIENDS = 2, TAB_MAP = 3;

	/**
	 * Marks that no user id has been read yet; readDataFromService skips its message wipe while
	 * myUuid still holds this value.
	 */
	public static final UUID UUID_USER_NONE = new UUID(0, 1);

	/**
	 * Sender id used through serviceUuid when the login message is shown as a chat status line.
	 */
	public static final UUID UUID_SERVICE = new UUID(0, 0);

	/**
	 * Shared formatter for license dates, medium date with short time in the default locale.
	 */
	public static DateFormat stdDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	/**
	 * Name of the private preference file and its keys; the user settings read in loadPreferences
	 * live in a separate file.
	 */
	public static final String PREFERENCES = "MGC", PREFERENCES_SIM_SERIAL = "SimSerial", PREFERENCES_TOS_MGC_CONTENT = "TosMgcContent", PREFERENCES_TOS_MGC_ACCEPTED = "TosMgcAccepted", PREFERENCES_LICENSE_VALIDITY = "LicenseValidity", PREFERENCES_LICENSE_VERSION = "LicenseVersion",
			PREFERENCES_LICENSE_ACCOUNT = "LicenseAccount", PREFERENCES_SHOW_LOGIN_DIALOG_AFTER_ACCOUNT_PICKER = "showLoginAfterAccountPicker";

	/**
	 * Null until onServiceConnected publishes it, and null again after onPause or a disconnect;
	 * volatile because background threads poll it in loops.
	 */
	volatile IConnectionService service;

	ActivitySettings activitySettings;

	InventoryExplorer inventoryExplorer;

	ContextMenuHelper contextMenuHelper;

	PaymentHelper paymentHelper;

	ProfileHelper profileHelper;

	SearchHelper searchHelper;

	TeleportHelper teleportHelper;

	ContactsController contactsController;

	ChatController chatController;

	ImController imController;

	MapController mapController;

	TheMissingTabHost tabHost;

	/**
	 * Icons of the four tabs, kept so highlightTabIcon and clearCurrentTabsColorFilter can
	 * recolour and fade them after the tab host has taken them.
	 */
	Drawable[] tabIcons = null;

	/**
	 * One flag per tab, set while a blink animation runs, so a second highlight of the same tab is
	 * ignored until the first one ends.
	 */
	boolean[] tabIconHighlightLocks = null;

	private Dialog newLicenseDialog = null;

	private Dialog loginMessageDialog = null;

	private Dialog disableDozeModeDialog = null;

	private Dialog enableStatusbarNotificationsDialog = null;

	private Menu optionsMenu = null;

	String myName = "";

	/**
	 * Id of the current user as last read from the service; starts as UUID_USER_NONE.
	 */
	UUID myUuid = UUID_USER_NONE;

	UUID serviceUuid = UUID_SERVICE;

	String serviceName = "";

	/**
	 * Changed only by setModeOnline and setModeOffline, which run their transition work only when
	 * this flag actually flips.
	 */
	boolean isLoggedIn = false;

	/**
	 * Copied from the service in readDataFromService.
	 */
	String loginMessage = "";

	/**
	 * Set from the showImChannels intent extra in onResume and consumed in loadState to open the
	 * IM channel list instead of the saved tab.
	 */
	private boolean showImChannelsOnStart = false;

	/**
	 * Monitor on which the link-handling threads wait until onServiceConnected assigns service and
	 * calls notifyAll.
	 */
	private Object waitForServiceLock = new Object();

	private AlertDialog progressDialogReconnect;

	private AlertDialog aboutDialog;

	private ProgressDialog progressDialogLogout;

	private ProgressDialog progressDialogService;

	/**
	 * Last known license version; Pro enables the rate prompt in onCreate.
	 */
	public String licenseVersion = "";

	/**
	 * Rebuilt whenever the license version is read: in onCreate from preferences, after a login
	 * result and in readDataFromService.
	 */
	public FeatureManager featureManager;

	/**
	 * The installed or reused crash handler; onServiceConnected also reports state-restore
	 * failures to it.
	 */
	public OnlineStacktraceExceptionHandler onlineExceptionHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activitySettings = ActivitySettings.createInstance(this);
		activitySettings.onCreate();

		// Setup the exception handler by passing it back to previous one as
		// fallback, unless our handler is already installed.
		Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// When the online handler is already the default, as happens when the activity is created
		// again in the same process, it is reused instead of being wrapped a second time.
		if (previousExceptionHandler instanceof OnlineStacktraceExceptionHandler) {
			onlineExceptionHandler = (OnlineStacktraceExceptionHandler) previousExceptionHandler;

			// upload stored stacktraces off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					onlineExceptionHandler.uploadStacktraces();
				}
			}).start();
		} else {
			// Setup a custom exception handler that will be called as backup exception handler
			final CustomActionExceptionHandler customActionExceptionHandler = new CustomActionExceptionHandler(new CustomActionExceptionHandler.ICustomAction() {
				@Override
				public void run() {
					// Runs during a crash: stores the current UI state in the service so a later
					// onServiceConnected can hand it back to loadState; any failure, including a
					// null service, is only printed so the handler chain continues.
					try {
						Bundle state = new Bundle();
						getState(state);
						service.storeBundle(state);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
			// Order on an uncaught exception: the online handler first, then this state-saving
			// handler, then whatever handler was installed before.
			customActionExceptionHandler.setFallbackHandler(previousExceptionHandler);
			onlineExceptionHandler = new OnlineStacktraceExceptionHandler(this, "https://stacktraces.example/st_server.php");
			onlineExceptionHandler.setFallbackHandler(customActionExceptionHandler);

			Thread.setDefaultUncaughtExceptionHandler(onlineExceptionHandler);
		}

		setContentView(R.layout.main);

		tabIcons = new Drawable[4];
		tabIconHighlightLocks = new boolean[] {
				false, false, false, false
		};
		tabIcons[TAB_CHAT] = getResources().getDrawable(R.drawable.tab_chat);
		tabIcons[TAB_IMS] = getResources().getDrawable(R.drawable.tab_ims);
		tabIcons[TAB_FRIENDS] = getResources().getDrawable(R.drawable.tab_friends);
		tabIcons[TAB_MAP] = getResources().getDrawable(R.drawable.tab_map);

		tabHost = getTabHost();
		tabHost.setLandscapePicturesAboveTitles(true);
		// Each tab's tag is its localized title, which the change listener below compares against
		// to tell the tabs apart.
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tabChatTitle)).setIndicator(getText(R.string.main_tabChatTitle), tabIcons[TAB_CHAT]).setContent(R.id.main_chat_mainLayout));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tabImsTitle)).setIndicator(getText(R.string.main_tabImsTitle), tabIcons[TAB_IMS]).setContent(R.id.main_ims_mainLayout));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tabFriendsTitle)).setIndicator(getText(R.string.main_tabFriendsTitle), tabIcons[TAB_FRIENDS]).setContent(R.id.main_friends_mainLayout));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.main_tabMapTitle)).setIndicator(getText(R.string.main_tabMapTitle), tabIcons[TAB_MAP]).setContent(R.id.main_map_mainLayout));
		
		tabHost.setOnTabChangedListener(new TheMissingTabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Exactly one controller gets onTabShow and the other three onTabHide; a tag that
				// matches no title changes nothing.
				if (tabId.equals(getString(R.string.main_tabChatTitle))) {
					chatController.onTabShow();
					contactsController.onTabHide();
					imController.onTabHide();
					mapController.onTabHide();
				} else if (tabId.equals(getString(R.string.main_tabFriendsTitle))) {
					contactsController.onTabShow();
					chatController.onTabHide();
					imController.onTabHide();
					mapController.onTabHide();
				} else if (tabId.equals(getString(R.string.main_tabImsTitle))) {
					imController.onTabShow();
					chatController.onTabHide();
					contactsController.onTabHide();
					mapController.onTabHide();
				} else if (tabId.equals(getString(R.string.main_tabMapTitle))) {
					mapController.onTabShow();
					chatController.onTabHide();
					contactsController.onTabHide();
					imController.onTabHide();
				}
			}
		});

		// Created after setContentView so the layout already exists; the tab listener above calls
		// into the controllers, so they must exist before any tab change.
		inventoryExplorer = new InventoryExplorer(this);

		paymentHelper = new PaymentHelper(this);

		searchHelper = new SearchHelper(this);

		contextMenuHelper = new ContextMenuHelper(this);

		profileHelper = new ProfileHelper(this);

		teleportHelper = new TeleportHelper(this);

		contactsController = new ContactsController(this);

		chatController = new ChatController(this);

		imController = new ImController(this);

		mapController = new MapController(this);

		// Called only after all four controllers exist, because a tab change invokes the listener,
		// which calls each of them.
		tabHost.setCurrentTab(TAB_CHAT);

		// Removes stored terms and license data if the license string changed since the last
		// start, before the license version is read below.
		testSimSerialNumber();

		loadPreferences();

		// get saved license version and setup the featureManager to enable/disable features such as ads according to license version
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// An empty version stays in use until a login result or readDataFromService supplies the
		// real one.
		licenseVersion = prefs.getString(PREFERENCES_LICENSE_VERSION, "");
		featureManager = new FeatureManager(licenseVersion);

		// Started as well as bound, so the service keeps running after unbindService in onPause
		// and is not tied to this binding alone.
		startService(new Intent(this, ConnectionService.class));
		bindService(new Intent(this, ConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// ask Pro users to rate the app
		if ((licenseVersion != null) && (licenseVersion.length() > 0) && licenseVersion.equalsIgnoreCase("Pro")) {
			// Rate prompt only for a Pro license, compared ignoring case; the null and length
			// checks guard that comparison.
			RateThisApp.init(new RateThisApp.Config(40, 20));
			RateThisApp.onCreate(this);
			RateThisApp.showRateDialogIfNeeded(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search dialog only when logged in and not already showing; returning false
		// tells the platform not to start its own search UI.
		if (isLoggedIn) {
			if (!searchHelper.isDialogShowing()) searchHelper.showSearchDialog();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Not cancelable, and kept up until the background thread below has a bound service and
		// the UI has been synced.
		progressDialogService = ProgressDialog.show(MainActivity.this, null, getText(R.string.main_ConnectingToServicePleaseWait), true, false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Binds again because onPause unbinds and clears service; the thread then polls
				// every 100 ms until onServiceConnected sets the field.
				bindService(new Intent(MainActivity.this, ConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
				try {
					while (service == null)
						Thread.sleep(100);
				} catch (Exception e) {
					// An interruption ends the wait and only dismisses the progress dialog.
					if (progressDialogService != null) {
						progressDialogService.dismiss();
						progressDialogService = null;
					}
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							service.resetNotification(); // reset admin notification
							// Online or offline is taken from the service's own status, not from
							// isLoggedIn, so a login or logout that happened while paused is
							// picked up.
							if (service.getServiceStatus() == ConnectionService.PROCESS_STATUS_ONLINE) setModeOnline();
							else setModeOffline();
							int rs;
							rs = service.getReconnectStatus();
							// Same codes as evaluateReconnectStatus. For 0, 3 and 4, any reconnect
							// dialog is closed, and a null dialog throws into the empty catch. For
							// 1 and 2, the dialog is rebuilt with attempt 0.
							switch (rs) {
								case ConnectionService.RECONNECT_INACTIVE:
								case ConnectionService.RECONNECT_STATUS_CONNECTED:
								case ConnectionService.RECONNECT_STATUS_FAILED:
									try {
										progressDialogReconnect.dismiss();
									} catch (Exception e) {
									}
									break;
								case ConnectionService.RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY:
								case ConnectionService.RECONNECT_STATUS_TRYING:
									evaluateReconnectStatus(rs, 0);
									break;
							}
							// Controllers resume only after the mode is set; an exception skips
							// the rest of this block, but the progress dialogs below are still
							// dismissed.
							chatController.onResume();
							contactsController.onResume();
							imController.onResume();
							mapController.onResume();
							chatController.scrollToLastMessage();
						} catch (Exception e) {
						}
						if (progressDialogService != null) {
							progressDialogService.dismiss();
							progressDialogService = null;
						}
						// A logout dialog left from before the pause is also closed, since the
						// service status read above already reflects the result.
						if (progressDialogLogout != null) {
							progressDialogLogout.dismiss();
							progressDialogLogout = null;
						}
					}
				});
			}
		}).start();
		// The extra is consumed by replacing the intent, so a later onResume of the same activity
		// does not reopen the channel list.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean("showImChannels")) {
				showImChannelsOnStart = true;
				setIntent(new Intent());
			}
		}
		// Both checks run on every resume as well as in onNewIntent; each clears the intent once
		// its scheme matches, so a link is handled only once.
		checkForSecondlifeIntent();
		checkForMobilegridclientIntent();

		// Stays -1 when the lookup fails, which differs from the stored default of 0 and therefore
		// shows the about dialog.
		int appVersion = -1;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pi.versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}

		// Determine whether to show the About Dialog
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The about dialog appears once per new versionCode; at the same time the stored
		// terms-accepted flag is reset to false.
		if (aboutDialog == null && appVersion != sp.getInt("lastVersionStarted", 0)) {
			showAboutDialog();
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("lastVersionStarted", appVersion);
			editor.commit();
			getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(PREFERENCES_TOS_MGC_ACCEPTED, false).commit();
		}

		// check SIM serial
		testSimSerialNumber();

	}

	@Override
	protected void onPause() {
		// Detaches the callback first, so no more data objects arrive while paused.
		try {
			service.clearCallback();
		} catch (Exception e) {
		}
		try {
			// State goes to the service before unbinding, since storeBundle needs the live
			// binding; failures, including a null service, are ignored.
			Bundle state = new Bundle();
			getState(state);
			service.storeBundle(state);
		} catch (Exception e) {
		}
		try {
			unbindService(mConnection);
		} catch (Exception e) {
		}
		// Cleared so the polling threads in onResume and onActivityResult wait for the new
		// binding.
		service = null;
		chatController.onPause();
		contactsController.onPause();
		imController.onPause();
		mapController.onPause();
		if (progressDialogService != null) {
			progressDialogService.dismiss();
			progressDialogService = null;
		}
		paymentHelper.onPause();
		searchHelper.onPause();
		profileHelper.onPause();
		inventoryExplorer.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Same detach and unbind as in onPause; both are wrapped because they throw when service
		// is null or the binding is already gone.
		try {
			service.clearCallback();
		} catch (Exception e) {
		}
		try {
			unbindService(mConnection);
		} catch (Exception e) {
		}
		// Open dialogs are dismissed so none of them outlives the activity window.
		if (progressDialogLogout != null) progressDialogLogout.dismiss();
		if (progressDialogService != null) progressDialogService.dismiss();
		if (newLicenseDialog != null) newLicenseDialog.dismiss();
		if (loginMessageDialog != null) loginMessageDialog.dismiss();
		if (progressDialogReconnect != null) progressDialogReconnect.dismiss();

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so the two checks below read the new link through getIntent.
		setIntent(intent);
		checkForSecondlifeIntent();
		checkForMobilegridclientIntent();
	}

	private void checkForMobilegridclientIntent() {
		final Intent intent = getIntent();
		if (intent == null) return;
		String scheme = intent.getScheme();
		if ((scheme != null) && (scheme.equalsIgnoreCase("mobilegridclient"))) {
			// Replacing the intent before parsing makes the link one-shot even when parsing fails.
			setIntent(new Intent());
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Waits on the monitor instead of polling; notifyAll in onServiceConnected
					// wakes it, and the loop re-checks because service can be null again after
					// onPause.
					synchronized (waitForServiceLock) {
						while (service == null) {
							try {
								waitForServiceLock.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// URLDecoder turns percent escapes into characters and each '+'
								// into a space before matching.
								String decoded = URLDecoder.decode(intent.getData().toString().trim(), "UTF-8");

								// Six groups: numeric item type, item id, folder id, asset id,
								// owner id, and a name taking the rest. Example: a link ending
								// inventoryitem/3/<item>/<folder>/<asset>/<owner>/My Note gives
								// type 3 and name My Note, and each bracketed part must parse as a
								// UUID.
								Pattern p = Pattern.compile("^mobilegridclient://inventoryitem/([0-9]+)/([0-9a-zA-Z-]+)/([0-9a-zA-Z-]+)/([0-9a-zA-Z-]+)/([0-9a-zA-Z-]+)/(.+)$");
								Matcher m = p.matcher(decoded);
								// No match, a non-numeric type or a malformed UUID all end in the
								// catch below, which shows the parse error dialog.
								if (!m.find()) throw (new Exception("Pattern did not match URI ('" + decoded + "')."));

								InventoryFolderEntry inventoryFolderEntry = new InventoryFolderEntry();
								inventoryFolderEntry.itemType = Integer.parseInt(m.group(1).toString().trim());
								inventoryFolderEntry.id = UUID.fromString(m.group(2).trim());
								// The folder id is not kept in the entry; it is passed to the
								// explorer separately.
								UUID folderId = UUID.fromString(m.group(3).trim());
								inventoryFolderEntry.assetId = UUID.fromString(m.group(4).trim());
								inventoryFolderEntry.ownerId = UUID.fromString(m.group(5).trim());
								inventoryFolderEntry.name = m.group(6).trim();
								inventoryExplorer.openContextMenuForEmbeddedItem(folderId, inventoryFolderEntry);
							} catch (Exception e) {
								e.printStackTrace();
								LinkifiedAlertDialog.show(MainActivity.this, R.string.main_secondlifeUrlParseErrorTitle, R.string.main_secondlifeUrlParseErrorMessage);
							}
						}
					});
				}
			}).start();
		}
	}

	private void checkForSecondlifeIntent() {
		final Intent intent = getIntent();
		if (intent == null) return;
		String scheme = intent.getScheme();
		if ((scheme != null) && (scheme.equalsIgnoreCase("secondlife"))) {
			setIntent(new Intent());
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (waitForServiceLock) {
						while (service == null) {
							try {
								waitForServiceLock.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Uri.decode resolves percent escapes, such as %20 to a space, in
								// region names.
								String decoded = Uri.decode(intent.getData().toString().trim());
								startActivity(new Intent(MainActivity.this, MainActivity.class));

								final int x, y, z;
								final String regionName;
								Pattern p = Pattern.compile("^secondlife://(.+?)/([0-9]+)/([0-9]+)(/([0-9]+))?$");
								Matcher m = p.matcher(decoded);
								if (!m.find()) throw (new Exception("Pattern did not match URI ('" + decoded + "')."));
								regionName = m.group(1).toString().trim();
								x = Integer.parseInt(m.group(2).trim());
								y = Integer.parseInt(m.group(3).trim());
								int z_temp;
								// A missing z leaves group 5 null; the resulting exception is
								// caught and z becomes 0.
								try {
									z_temp = Integer.parseInt(m.group(5).trim());
								} catch (Exception e) {
									z_temp = 0;
								}
								z = z_temp;

								// The pattern admits only digits, so only values above 255 fail
								// here; numbers too large for an int already failed in parseInt.
								if ((x < 0) || (y < 0) || (x > 255) || (y > 255)) throw (new Exception("Coordinates overflow."));
								String title = getString(R.string.main_secondlifeUrlIntentReceivedTitle).replace("$1", regionName);
								if (!isLoggedIn) {
									String message = getString(R.string.main_secondlifeUrlIntentNotLoggedInMessage);
									LinkifiedAlertDialog.show(MainActivity.this, title, message);
								} else {
									String coordinates = regionName + " " + Integer.toString(x) + ", " + Integer.toString(y);
									// A z of 0, given or missing, is left out of the shown text,
									// e.g. My Region 128, 64.
									if (z > 0) coordinates = coordinates + ", " + Integer.toString(z);
									String message = getString(R.string.main_secondlifeUrlIntentReceivedMessage).replace("$1", coordinates);
									AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
									builder.setTitle(title);
									builder.setMessage(message);
									builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The teleport is still requested with z 0 when none
											// was given.
											teleportHelper.teleportToCoordinates(regionName, x, y, z);
										}
									});
									builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								LinkifiedAlertDialog.show(MainActivity.this, R.string.main_secondlifeUrlParseErrorTitle, R.string.main_secondlifeUrlParseErrorMessage);
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the IM tab while vImList is not a child of mainLayout returns to the channel
			// list and consumes the key; otherwise default handling applies.
			if ((tabHost.getCurrentTab() == TAB_IMS) && (imController.mainLayout.indexOfChild(imController.vImList) == -1)) {
				imController.showChannelList();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results arrive before onResume binds the service again, so a background thread polls
		// every 100 ms until service is set and then handles the result on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (service == null)
						Thread.sleep(100);
				} catch (Exception e) {
					if (progressDialogService != null) {
						progressDialogService.dismiss();
						progressDialogService = null;
					}
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (requestCode) {
							case ACTIVITY_ACCOUNT_PICKER:
								try {
									// A cancelled picker gives null data or no account name; the
									// exception or the null check then skips storing anything.
									Bundle bundle = data.getExtras();
									String licenseAccountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
									if (licenseAccountName != null) {
										// get previous showLoginAfterPicker from preferences
										SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
										// Read before the editor clears it, so the flag set by
										// showLicenseAccountDialog still decides whether login
										// opens next.
										boolean showLoginAfterPicker = prefs.getBoolean(PREFERENCES_SHOW_LOGIN_DIALOG_AFTER_ACCOUNT_PICKER, false);

										// store user-picked account name in preferences
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString(PREFERENCES_LICENSE_ACCOUNT, licenseAccountName);
										editor.putBoolean(PREFERENCES_SHOW_LOGIN_DIALOG_AFTER_ACCOUNT_PICKER, false);
										editor.commit();
										// The new license string is stored so the next
										// testSimSerialNumber sees no change and keeps TOS and
										// license data.
										prefs.edit().putString(PREFERENCES_SIM_SERIAL, LicenseManager.getLicenseString(MainActivity.this)).commit();

										// start LoginActivity if the picker was opened from the login menu
										if (showLoginAfterPicker) {
											startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), ACTIVITY_LOGIN);
										}
									}
								} catch (Exception e) {
								} // catches cancellations during account dialog

								break;
							case ACTIVITY_LOGIN:
								// Result codes 2 and 4 take the logged-in path, 4 also showing the
								// new-license dialog; any other code, including a cancelled login,
								// sets offline mode.
								if ((resultCode == 2) || (resultCode == 4)) {
									// Both dialogs are opened from fresh threads because their
									// methods wait for the service by sleeping, which must not
									// block the UI thread.
									if (resultCode == 4) {
										(new Thread(new Runnable() {
											@Override
											public void run() {
												showNewLicenseDialog();
											}
										})).start();
									}

									(new Thread(new Runnable() {
										@Override
										public void run() {
											showLoginMessageDialog();
										}
									})).start();

									try {
										if (!service.isCurrentGridSecondLifeGrid()) {
											LinkifiedAlertDialog.show(MainActivity.this, R.string.main_noSecondLifeGridDialogTitle, R.string.main_noSecondLifeGridDialogMessage);
										}
									} catch (RemoteException e1) {
									}
									// License expiry and version are saved so the about dialog can
									// show them later, and the feature manager is rebuilt for the
									// new version; a failure before commit saves nothing.
									try {
										SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putLong(PREFERENCES_LICENSE_VALIDITY, service.getLicenseExpiration());
										licenseVersion = service.getLicenseVersion();
										editor.putString(PREFERENCES_LICENSE_VERSION, licenseVersion);
										editor.commit();
										featureManager = new FeatureManager(licenseVersion);
										
										serviceName = service.getCurrentGrid().getName();
									} catch (Exception e) {
									}
									// Called after the license and grid name are read, so
									// readDataFromService and the controllers see the new login.
									setModeOnline();
									
									try {
										// The login message is shown as a status line with the
										// grid name read above as sender.
										chatController.displayStatusMessage(serviceUuid, serviceName, service.getLoginMessage(), null);
									} catch (Exception e) {
									}

									try {
										if (service.isClientOutdated()) {
											showUpdateClientDialog(false);
										}
									} catch (Exception e) {
									}


									// Ask user to disable doze mode
						            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						            // This check runs on each successful login, so the request
						            // repeats until the app is exempt from battery optimizations.
						            boolean batteryOptimizationsIgnored = powerManager.isIgnoringBatteryOptimizations(getPackageName());
						            
						            if (!batteryOptimizationsIgnored) {
										showDisableDozeModeDialog();
						            }

									// Ask user to enable status-bar notifications
						            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									    int permission = ContextCompat.checkSelfPermission(
									        MainActivity.this, Manifest.permission.POST_NOTIFICATIONS
									    );
									    if (permission != PackageManager.PERMISSION_GRANTED) {
									    	showEnableStatusbarNotificationsDialog();
									    }
									}
									

								} else {
									setModeOffline();
									try {
										if (service.isClientOutdated()) showUpdateClientDialog(true);
									} catch (Exception e) {
									}
								}
								break;
							case ACTIVITY_PREFERENCES:
								// Preferences are reloaded into ClientPreferencesHolder, the
								// auto-answer settings resent when logged in, and the service told
								// to reread its own copy.
								loadPreferences();
								sendImAutoAnswerSettingsToServer();
								try {
									service.reloadPreferences();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								break;
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sends the auto-answer texts in an IM_AUTO_ANSWER object, carrying the standby message in
	 * name and the lost message in groupName; empty strings are sent when auto-answer is disabled.
	 * Does nothing when logged out, and send failures are ignored.
	 */
	private void sendImAutoAnswerSettingsToServer() {
		if (isLoggedIn) {
			SLDOBasic sldo = new SLDOBasic();
			if (ClientPreferencesHolder.imAutoAnswer) {
				sldo.name = ClientPreferencesHolder.imAutoAnswerStandbyMessage;
				sldo.groupName = ClientPreferencesHolder.imAutoAnswerLostMessage;
			} else {
				sldo.name = "";
				sldo.groupName = "";
			}
			try {
				service.sendDataObject(new SLDO(IOCommand.IM_AUTO_ANSWER, sldo));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows a non-cancelable notice whose dismissal opens the system request to exempt this
	 * package from battery optimizations; it posts to the UI thread, so it can be called from any
	 * thread.
	 */
	private void showDisableDozeModeDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				disableDozeModeDialog = LinkifiedAlertDialog.create(MainActivity.this, R.string.main_disableDozeModeDialogTitle, R.string.main_disableDozeModeDialogMessage, 0, R.string.common_continue);

				disableDozeModeDialog.setCancelable(false);
				disableDozeModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// open settings to allow user to disable doze mode
				        Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						// The request names this app through a package: URI.
						intent.setData(Uri.parse("package:" + getPackageName()));
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				disableDozeModeDialog.show();
			}
		});

	}

	/**
	 * Asks for POST_NOTIFICATIONS through the Permissions library with a rationale text shown
	 * first; nothing further happens when the permission is granted.
	 */
	private void showEnableStatusbarNotificationsDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				String[] PERMISSIONS = { Manifest.permission.POST_NOTIFICATIONS };

				Permissions.Options options = new Permissions.Options();

				// A permanent denial is not redirected to the app settings screen.
				options
					.setRationaleDialogTitle("Info")
					.sendDontAskAgainToSettings(false);
				
				Permissions.check(MainActivity.this, PERMISSIONS, "Mobile Grid Client needs the notifications permission to show your login status and notify you on new messages.\n\nPlease give permission on next screen.", options, new PermissionHandler() {
					@Override
					public void onGranted() {
					}

				});
			}
		});
		

	}
	/**
	 * Blocks its thread, polling every 100 ms, until service is set, then builds the dialog on the
	 * UI thread; callers run it on a new thread. An interruption does not end the wait.
	 */
	private void showNewLicenseDialog() {
		// wait for service
		while (service == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				String title = null;
				String message = null;
				try {
					long licenseExpiration = service.getLicenseExpiration();
					String licenseVersion = service.getLicenseVersion();
					// A Demo license, in any case, gets its own title and only the expiry date;
					// other versions also put the version name in place of $2. If a service call
					// fails, title and message stay null.
					if (licenseVersion.equalsIgnoreCase("Demo")) {
						title = getString(R.string.login_demoLicenseTitle);
						message = getText(R.string.login_demoLicenseMessage).toString().replace("$1", stdDateFormat.format(new Date(licenseExpiration)));
					} else {
						title = getString(R.string.login_newLicenseTitle);
						message = getText(R.string.login_newLicenseMessage).toString().replace("$1", stdDateFormat.format(new Date(licenseExpiration))).replace("$2", licenseVersion);
					}
				} catch (Exception e) {
				}

				newLicenseDialog = LinkifiedAlertDialog.create(MainActivity.this, title, message);
				newLicenseDialog.setCancelable(false);
				newLicenseDialog.show();
			}
		});
	}

	/**
	 * Same wait as showNewLicenseDialog; the dialog appears only when the service returns a
	 * non-empty message, otherwise loginMessageDialog keeps its previous value.
	 */
	private void showLoginMessageDialog() {
		// wait for service
		while (service == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				String dialogMessage = null;
				try {
					dialogMessage = service.getLoginDialogMessage();
				} catch (Exception e) {
				}
				if ((dialogMessage != null) && (dialogMessage.length() > 0)) {
					loginMessageDialog = LinkifiedAlertDialog.show(MainActivity.this, R.string.login_alertTitleInformation, dialogMessage);
				}
			}
		});
	}

	/**
	 * force selects only the title and text; the buttons depend on the common_Android string. When
	 * it reads Android, ignoring case, Update Now logs out and opens the market search for this
	 * package and Later does nothing; otherwise only a Close button is offered.
	 */
	private void showUpdateClientDialog(boolean force) {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setCancelable(true);

		if ("Android".equalsIgnoreCase(getString(R.string.common_Android))) {
			builder.setPositiveButton(R.string.login_alertButtonUpdateNow, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						service.logout();
					} catch (Exception e) {
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pname:" + MARKET_PACKAGE));
					try {
						startActivity(intent);
					} catch (Exception e) {
						LinkifiedAlertDialog.show(MainActivity.this, R.string.login_alertUpdateClientErrorTitle, R.string.login_alertUpdateClientErrorMessage);
					}
				}
			});
			builder.setNegativeButton(R.string.login_alertButtonUpdateLater, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else builder.setNeutralButton(R.string.common_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		CharSequence message;

		if (force) {
			builder.setTitle(R.string.login_alertUpdateClientForceTitle);
			message = getText(R.string.login_alertUpdateClientForceMessage);
		} else {
			builder.setTitle(R.string.login_alertUpdateClientRecommendationTitle);
			message = getText(R.string.login_alertUpdateClientRecommendationMessage);
		}
		builder.setMessage(message);

		AlertDialog alert = builder.show();

		// The message view exists only after show, so it is reconfigured here to make web and
		// email links clickable and to use the dialog text colour.
		if (alert != null) {
			TextView messageText = (TextView) alert.findViewById(android.R.id.message);

			messageText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			messageText.setLinksClickable(true);
			messageText.setText(message);
			messageText.setTextColor(getResources().getColor(R.color.common_dialogText));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// enable and disable the menu depending on the login state
		menu.findItem(R.id.login).setVisible(!isLoggedIn);
		menu.findItem(R.id.logout).setVisible(isLoggedIn);
		menu.findItem(R.id.search).setVisible(isLoggedIn);
		menu.findItem(R.id.profile).setVisible(isLoggedIn);
		menu.findItem(R.id.inventory).setVisible(isLoggedIn);
		try {
			// openSlurl is visible only on the main grid while logged in; a failed service call
			// leaves its earlier visibility.
			if ((service != null) && (service.isCurrentGridSecondLifeMainGrid()) && (isLoggedIn)) {
				menu.findItem(R.id.openSlurl).setVisible(true);
			} else {
				menu.findItem(R.id.openSlurl).setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		menu.findItem(R.id.createLandmark).setVisible(isLoggedIn);
		menu.findItem(R.id.teleportHome).setVisible(isLoggedIn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.search:
				searchHelper.showSearchDialog();
				return true;
			case R.id.profile:
				// The own profile is requested with the id and name last read from the service.
				profileHelper.requestProfile(new AvatarInfo(myUuid, myName));
				return true;
			case R.id.openSlurl:
				mapController.openCurrentPositionWithSlurlDotCom();
				return true;
			case R.id.createLandmark:
				mapController.createLandmark();
				return true;
			case R.id.inventory:
				inventoryExplorer.showInventory();
				return true;
			case R.id.login:
				// From Android 10 (Q) on, login first needs a chosen license account; with none
				// stored, the account picker opens and login follows from onActivityResult.
				String licenseAccountName = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(PREFERENCES_LICENSE_ACCOUNT, null);
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (licenseAccountName == null)) {
					showLicenseAccountDialog(true);
				} else {
					startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), ACTIVITY_LOGIN);
				}
				return true;
			case R.id.logout:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.main_logoutDialogTitle);
				builder.setMessage(R.string.main_logoutDialogMessage);
				builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				return true;
			case R.id.teleportHome:
				teleportHelper.teleportToHome();
				return true;
			case R.id.info:
				showAboutDialog();
				return true;
			case R.id.help:
				// Opens the help address from resources; a missing viewer is ignored.
				Intent actIntent = new Intent(Intent.ACTION_VIEW);
				actIntent.setData(Uri.parse(getString(R.string.main_menuHelpURL)));
				try {
					startActivity(actIntent);
				} catch (Exception e) {
				}
				return true;
			case R.id.preferences:
				startActivityForResult(new Intent(MainActivity.this, ClientPreferencesActivity.class), ACTIVITY_PREFERENCES);
				return true;
		}

		return false;
	}

	/**
	 * Shows a non-cancelable progress dialog, asks the service to log out, then waits a fixed 15 s
	 * on a background thread. If handleLogout has not already closed and cleared the dialog by
	 * then, it is dismissed here and offline mode set; the notification is reset either way.
	 */
	private void logout() {
		progressDialogLogout = ProgressDialog.show(MainActivity.this, null, getText(R.string.main_LoggingOutPleaseWait), true, false);
		(new Thread() {
			@Override
			public void run() {
				try {
					service.logout();
				} catch (Exception e) {
				}
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialogLogout != null) {
							progressDialogLogout.dismiss();
							progressDialogLogout = null;
							setModeOffline();
						}
						try {
							service.resetNotification();
						} catch (Exception e) {
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only views tagged with an InventoryFolderEntry get a context menu; others get none.
		Object tag = v.getTag();
		if (tag instanceof InventoryFolderEntry) {
			contextMenuHelper.createContextMenuInventoryItem(menu, (InventoryFolderEntry) tag, true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return contextMenuHelper.onContextItemSelected(item);
	}

	/**
	 * A transparent SRC_ATOP filter undoes the highlight tint on the current tab's icon.
	 */
	public void clearCurrentTabsColorFilter() {
		int currentTab = tabHost.getCurrentTab();
		tabIcons[currentTab].setColorFilter(getResources().getColor(R.color.common_transparent), PorterDuff.Mode.SRC_ATOP);
		tabIcons[currentTab].invalidateSelf();
	}

	public void highlightTabIcon(final int tab) {
		highlightTabIcon(tab, false);
	}

	/**
	 * Tints the icon unless it belongs to the current tab and preserve is false, then blinks it on
	 * a background thread: after 100 ms alpha 64, after 250 ms 255, after 250 ms 64, and after a
	 * final 250 ms back to 255 with the lock released, about 850 ms in all. Synchronized so the
	 * lock test and set happen together; the tint is not removed here.
	 */
	public synchronized void highlightTabIcon(final int tab, boolean preserveColorFilterInCurrentTab) {
		if (tabIconHighlightLocks[tab]) return;
		tabIconHighlightLocks[tab] = true;
		final Drawable icon = tabIcons[tab];
		if ((tab != tabHost.getCurrentTab()) || preserveColorFilterInCurrentTab) {
			icon.setColorFilter(getResources().getColor(R.color.common_tabsHighlightColor), PorterDuff.Mode.SRC_ATOP);
		}
		(new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							icon.setAlpha(64);
							icon.invalidateSelf();
						}
					});
					Thread.sleep(250);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							icon.setAlpha(255);
							icon.invalidateSelf();
						}
					});
					Thread.sleep(250);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							icon.setAlpha(64);
							icon.invalidateSelf();
						}
					});
					// An interruption skips the remaining steps but still restores full alpha and
					// releases the lock below.
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						icon.setAlpha(255);
						icon.invalidateSelf();
						tabIconHighlightLocks[tab] = false;
					}
				});
			}
		}).start();
	}

	/**
	 * Replaces the dialog's message view with the about layout, fills version, license and terms
	 * texts from preferences, and makes it non-cancelable. On dismissal under Android 10 or later
	 * without a stored license account, the account picker opens with no login afterwards.
	 */
	private void showAboutDialog() {
		aboutDialog = LinkifiedAlertDialog.show(MainActivity.this, R.string.aboutDialog_title, "", android.R.drawable.ic_dialog_info);

		if (aboutDialog != null) {
			aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
					String licenseAccountName = prefs.getString(PREFERENCES_LICENSE_ACCOUNT, null);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (licenseAccountName == null) {
							showLicenseAccountDialog(false);
						}
					}
				}
			});
			aboutDialog.setCancelable(false);
			TextView message = (TextView) aboutDialog.findViewById(android.R.id.message);
			ViewGroup messageParent = (ViewGroup) message.getParent();
			// All views in the message's parent are removed, so the about layout's views are then
			// found through that parent or the dialog.
			messageParent.removeAllViews();
			messageParent.addView(View.inflate(MainActivity.this, R.layout.about, null));
			TextView tex;
			tex = (TextView) messageParent.findViewById(R.id.appDescription);
			tex.setText(R.string.aboutDialog_description);
			SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				StringBuilder version = new StringBuilder();
				version.append(getText(R.string.aboutDialog_version).toString().replace("$1", pi.versionName));
				version.append("\n" + "release");
				tex = (TextView) aboutDialog.findViewById(R.id.version);
				tex.setText(version.toString());
			} catch (Exception e) {
			}
			tex = (TextView) aboutDialog.findViewById(R.id.license);
			try {
				final long validUntil = prefs.getLong(PREFERENCES_LICENSE_VALIDITY, 0);
				final String version = prefs.getString(PREFERENCES_LICENSE_VERSION, "");
				String string = null;
				// The license line needs a positive expiry and a non-empty version; it then gives
				// date, stored license code and version when the code is known, a
				// not-yet-available text when it is not, and is hidden in every other case.
				if ((validUntil > 0) && (!version.equals(""))) {
					final String validUntilString = stdDateFormat.format(new Date(validUntil));
					final String simCode = prefs.getString(PREFERENCES_SIM_SERIAL, "");
					if ((simCode != null) && (!simCode.equals(""))) {
						string = getText(R.string.aboutDialog_licenseValidUntil).toString().replace("$1", validUntilString).replace("$2", simCode).replace("$3", version);
					} else {
						string = getText(R.string.aboutDialog_licenseCodeNotAvailableYet).toString();
					}
				}
				if (string == null) tex.setVisibility(View.GONE);
				else {
					tex.setVisibility(View.VISIBLE);
					tex.setText(string);
				}
			} catch (Exception e) {
			}
			String tosMgc = prefs.getString(PREFERENCES_TOS_MGC_CONTENT, null);
			LinearLayout eulaLayout = (LinearLayout) aboutDialog.findViewById(R.id.eulaLayout);
			// The terms section appears only when terms text was stored; testSimSerialNumber
			// removes that text when the license string changes.
			if (tosMgc != null) {
				eulaLayout.setVisibility(View.VISIBLE);
				tex = (TextView) eulaLayout.findViewById(R.id.eulaText);
				tex.setText(tosMgc);
			} else eulaLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The flag is committed before the picker opens because the result comes back in
	 * onActivityResult, which reads it there. The picker lists only accounts of type com.google,
	 * with none preselected.
	 */
	private void showLicenseAccountDialog(boolean showLoginAfterPicker) {

		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCES_SHOW_LOGIN_DIALOG_AFTER_ACCOUNT_PICKER, showLoginAfterPicker);
		editor.commit();

		startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, getString(R.string.licenseAccount_select_text), null, null, null), ACTIVITY_ACCOUNT_PICKER);

	}

	/**
	 * Restores UI state from the service's stored bundle and registers the callback before
	 * publishing the service field, so threads waiting for service proceed only after restoration.
	 * Restore failures go to the online exception handler; callback registration failures are
	 * ignored. Waiters on waitForServiceLock are woken last.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public synchronized void onServiceConnected(ComponentName className, IBinder iservice) {
			// Locks the activity so this work never overlaps handleDataObject's dispatch or the
			// synchronized state methods.
			synchronized (MainActivity.this) {
				IConnectionService service = IConnectionService.Stub.asInterface(iservice);
				try {
					Bundle state = service.getStoredBundle();
					if (state != null) {
						loadState(state);
					}
				} catch (Throwable t) {
					onlineExceptionHandler.caughtException(t);
				}
				try {
					service.setCallback(connectionServiceCallback);
				} catch (Throwable t) {
				}
				MainActivity.this.service = service;
			}
			synchronized (waitForServiceLock) {
				try {
					waitForServiceLock.notifyAll();
				} catch (Exception e) {
				}
			}
		}

		public synchronized void onServiceDisconnected(ComponentName className) {
			// Cleared so null checks and waiting threads treat the service as gone.
			service = null;
		}
	};

	/**
	 * Callbacks arrive on a binder thread, so every handler that touches views posts to the UI
	 * thread; login and connect events are ignored here.
	 */
	private IConnectionServiceCallback.Stub connectionServiceCallback = new IConnectionServiceCallback.Stub() {

		@Override
		public void handleLogin(int status) throws RemoteException {
		}

		@Override
		public void handleReconnect(final int status, final int attempt) throws RemoteException {
			evaluateReconnectStatus(status, attempt);
		}

		@Override
		public void handleConnect(final int status) throws RemoteException {
		}

		@Override
		public void handleLogout() throws RemoteException {
			// setModeOffline runs before the dialogs close; clearing progressDialogLogout makes
			// the delayed handler in logout skip its own setModeOffline.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setModeOffline();
					// make sure all modal dialogs are closed
					if (progressDialogLogout != null) {
						progressDialogLogout.dismiss();
						progressDialogLogout = null;
					}
					if (progressDialogReconnect != null) {
						progressDialogReconnect.dismiss();
						progressDialogReconnect = null;
					}
				}
			});
		}

		@Override
		public boolean handleDataObject(final SLDO sldo) throws RemoteException {
			runOnUiThread(new Runnable() {
				public void run() {
					synchronized (MainActivity.this) {
						switch (sldo.command) {
							case CHAT_MESSAGE:
								chatController.displayChatMessage(sldo);
								break;
							case INSTANT_MESSAGE:
							case GROUP_MESSAGE:
							case GROUP_NOTICE:
								imController.addMessage(sldo);
								break;
							case REGIONINFORMATION:
								mapController.updateRegionInformation((SLDORegionInfo) sldo.payload);
								break;
							case REGIONIMAGE:
								mapController.updateRegionImage((SLDOImage) sldo.payload);
								break;
							case AVATAR_POSITIONS:
								mapController.updateAvatarPositions((SLDOList) sldo.payload);
								break;
							case FRIENDSHIP_OFFER:
								contactsController.onFriendshipOffer((SLDOBasic) sldo.payload);
								break;
							// Friendship changes alter names and status shown in many views, so
							// each view that lists avatars is refreshed.
							case FRIENDSHIP_OFFER_RESPONSE:
								contactsController.onFriendshipOfferResponse((SLDOBasic) sldo.payload);
								imController.notifyDataSetChanged();
								chatController.notifyFriendlistChanged();
								mapController.redrawNearbyAvatars();
								searchHelper.notifyDataSetChanged();
								profileHelper.notifyDataSetChanged();
								break;
							case FRIENDSHIP_TERMINATE:
								contactsController.onFriendshipTerminate((SLDOBasic) sldo.payload);
								imController.notifyDataSetChanged();
								chatController.notifyFriendlistChanged();
								mapController.redrawNearbyAvatars();
								searchHelper.notifyDataSetChanged();
								profileHelper.notifyDataSetChanged();
								inventoryExplorer.notifyDataSetChanged();
								break;
							case FRIEND_ONLINESTATUS:
								contactsController.onFriendOnlineStatusChanged((SLDOBasic) sldo.payload);
								imController.notifyDataSetChanged();
								profileHelper.notifyDataSetChanged();
								inventoryExplorer.notifyDataSetChanged();
								break;
							case FRIENDLIST:
								contactsController.setFriendlist((SLDOList) sldo.payload);
								imController.notifyDataSetChanged();
								chatController.notifyFriendlistChanged();
								mapController.redrawNearbyAvatars();
								searchHelper.notifyDataSetChanged();
								profileHelper.notifyDataSetChanged();
								break;
							case BLOCKLIST:
								contactsController.setBlocklist((SLDOList) sldo.payload);
								break;
							case GROUPLIST:
								contactsController.setGrouplist((SLDOList) sldo.payload);
								imController.notifyDataSetChanged();
								profileHelper.notifyDataSetChanged();
								break;
							case GROUP_CHAT_RESULT:
								imController.onGroupChatResult((SLDOBasic) sldo.payload);
								break;
							case GROUP_JOIN:
								contactsController.onGroupJoinResult((SLDOBasic) sldo.payload);
								break;
							case GROUP_LEAVE:
								contactsController.onGroupLeaveResult((SLDOBasic) sldo.payload);
								break;
							case GROUP_INVITATION:
								contactsController.onGroupInvitation((SLDOBasic) sldo.payload);
								break;
							case GROUP_ROLES:
								contactsController.onGroupRoles((SLDOList) sldo.payload);
								break;
							case TELEPORT_LURE:
								teleportHelper.onTeleportLure((SLDOTeleport) sldo.payload);
								break;
							case TELEPORT_RESULT:
							case TELEPORT_TO:
							case TELEPORT_TO_COORDINATES:
								teleportHelper.onTeleportResult(sldo);
								break;
							case TELEPORT_HOME:
								teleportHelper.onTeleportHomeResponse((SLDOTeleport) sldo.payload);
								break;
							case PAYMENT_RECEIVED:
								paymentHelper.onPaymentReceived((SLDOTransaction) sldo.payload);
								break;
							case PAYMENT_MESSAGE:
								paymentHelper.onPaymentMessageReceived((SLDOTransaction) sldo.payload);
								break;
							case GIVE_MONEY:
								paymentHelper.onTransactionResult((SLDOTransaction) sldo.payload);
								break;
							case SEARCH_NAME:
								searchHelper.onSearchNameResult((SLDOList) sldo.payload);
								break;
							case INVENTORY_FOLDER_CONTENT:
								inventoryExplorer.onInventoryContent((SLDOInventoryContent) sldo.payload);
								break;
							case INVENTORY_ITEM:
								inventoryExplorer.onInventoryItem((SLDOInventoryItem) sldo.payload);
								break;
							case INVENTORY_FOLDER_CREATE:
								inventoryExplorer.onCreateFolderResult(sldo);
								break;
							case INVENTORY_NOTECARD_CREATE:
								inventoryExplorer.onCreateNotecardResult(sldo);
								break;
							case INVENTORY_ITEM_MOVE:
								inventoryExplorer.onInventoryItemMoveResult((SLDOBasic) sldo.payload);
								break;
							case INVENTORY_ITEM_DELETE:
								inventoryExplorer.onInventoryItemDeleteResult((SLDOBasic) sldo.payload);
								break;
							case INVENTORY_ITEM_PROPERTIES:
								inventoryExplorer.onItemProperties((SLDOInventoryProperties) sldo.payload);
								break;
							case PROFILE_PROPERTIES:
							case PROFILE_GROUPS:
							case PROFILE_PICKS:
								profileHelper.onProfileData((SLDOProfileInfo) sldo.payload);
								break;
							case INVENTORY_RECEIVED:
								// The log text gets the item message, the toast gets sender name
								// and message; both go to the chat as a status line from the
								// sender.
								SLDOBasic basic = (SLDOBasic) sldo.payload;
								String statusTextInventoryLog = getString(R.string.inventory_receivedLog).replace("$1", basic.message);
								String statusTextInventoryToast = getString(R.string.inventory_receivedToast);
								AvatarInfo senderInfo = new AvatarInfo(basic.uuid, basic.name);
								statusTextInventoryToast = statusTextInventoryToast.replace("$1", senderInfo.getName()).replace("$2", basic.message);
								chatController.displayStatusMessage(senderInfo.uuid, senderInfo.getName(), statusTextInventoryLog, statusTextInventoryToast);
								break;
							case GIVE_CARD:
								basic = (SLDOBasic) sldo.payload;
								String action;
								if (basic.result) {
									action = getString(R.string.inventory_giveCardSuccess);
								} else action = getString(R.string.inventory_giveCardError);
								action = action.replace("$1", new AvatarInfo(UUIDTools.UUID_ZERO, basic.name).getName());
								chatController.displayStatusMessage(null, null, action, action);
								break;
							case INVENTORY_ITEM_GIVE:
								basic = (SLDOBasic) sldo.payload;
								String infoDest;
								if (basic.result) {
									infoDest = getString(R.string.inventory_giveItemSuccess);
								} else infoDest = getString(R.string.inventory_giveItemError);
								infoDest = infoDest.replace("$1", new AvatarInfo(UUIDTools.UUID_ZERO, basic.name).getName());
								chatController.displayStatusMessage(null, null, infoDest, infoDest);
								break;
							case CREATE_LANDMARK:
								basic = (SLDOBasic) sldo.payload;
								String landmarkCreate;
								if (basic.result) {
									landmarkCreate = getString(R.string.inventory_createLandmarkSuccess);
								} else landmarkCreate = getString(R.string.inventory_createLandmarkError);
								// Unlike the give results above, the landmark name is inserted as
								// sent, without passing through AvatarInfo.
								landmarkCreate = landmarkCreate.replace("$1", basic.name);
								chatController.displayStatusMessage(null, null, landmarkCreate, landmarkCreate);
								break;
							default: {
								Log.e("MainActivity", "unsupported command '" + sldo.command.name() + "' received");
							}
						}
					}
				}
			});
			return true;
		}

	};

	/**
	 * Maps a reconnect status to dialog state on the UI thread: TRYING shows or updates the
	 * progress dialog, WAITING replaces it with a fresh waiting dialog, CONNECTED closes it, goes
	 * online and shows a toast, FAILED swaps it for an alert. Other codes do nothing, and dismiss
	 * on a null dialog throws into the empty catches.
	 */
	private void evaluateReconnectStatus(final int status, final int attempt) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (status) {
					case ConnectionService.RECONNECT_STATUS_TRYING: // reconnecting
						// For attempt 3, $1 becomes 3.
						String reconnectingMessage = getText(R.string.main_reconnectReconnecting).toString();
						// An attempt of 0 shows "..." in place of the number.
						if (attempt == 0) reconnectingMessage = reconnectingMessage.replace("$1", "...");
						else reconnectingMessage = reconnectingMessage.replace("$1", Integer.toString(attempt));
						// make sure progressDialogReconnect is still valid
						if ((progressDialogReconnect != null) && (!progressDialogReconnect.isShowing())) {
							try {
								progressDialogReconnect.dismiss();
							} catch (Exception e) {
							}
							progressDialogReconnect = null;
						}
						// Offline mode is set only when a new dialog is about to be created, so
						// later attempts just update the existing dialog's text.
						if (progressDialogReconnect == null) {
							setModeOffline();
						}
						progressDialogReconnect = showReconnectingDialog(progressDialogReconnect, reconnectingMessage);
						break;
					case ConnectionService.RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY: // waiting for connectivity
						try {
							progressDialogReconnect.dismiss();
						} catch (Exception e) {
						}
						setModeOffline();
						progressDialogReconnect = showReconnectingDialog(null, getText(R.string.main_reconnectWaitingForConnectivity).toString());
						break;
					case ConnectionService.RECONNECT_STATUS_CONNECTED: // reconnect successful
						try {
							progressDialogReconnect.dismiss();
						} catch (Exception e) {
						}
						setModeOnline();
						Toast.makeText(MainActivity.this, R.string.main_reconnectSuccess, Toast.LENGTH_LONG).show();
						break;
					case ConnectionService.RECONNECT_STATUS_FAILED: // reconnect failed
						try {
							progressDialogReconnect.dismiss();
						} catch (Exception e) {
						}
						setModeOffline();
						// The failure alert is kept in progressDialogReconnect so the next status
						// or a logout can close it.
						progressDialogReconnect = LinkifiedAlertDialog.show(MainActivity.this, R.string.main_reconnectFailedAlertTitle, R.string.main_reconnectFailedAlertMessage);
						break;
				}
			}
		});
	}

	/**
	 * With a null pd, builds a non-cancelable dialog whose message area is replaced by the
	 * reconnect layout; with an existing one, reuses its layout. Either way the text is set, and
	 * both the neutral button and a cancel disable the button, show a wait text and ask the
	 * service to log out. Returns null if the dialog could not be shown.
	 */
	private AlertDialog showReconnectingDialog(AlertDialog pd, String message) {
		View view;
		if (pd == null) {
			pd = LinkifiedAlertDialog.show(MainActivity.this, R.string.main_reconnectReconnectingTitle, "");
			if (pd == null) return null;
			pd.setCancelable(false);
			TextView m = (TextView) pd.findViewById(android.R.id.message);
			ViewGroup group = (ViewGroup) m.getParent();
			group.removeAllViews();
			view = View.inflate(MainActivity.this, R.layout.reconnect_dialog, null);
			group.addView(view);
		} else view = pd.findViewById(R.id.layout);
		final TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setText(message);
		// The neutral button is looked up on the shown dialog; its text and listener are set again
		// on every update.
		final Button cancelButton = pd.getButton(AlertDialog.BUTTON_NEUTRAL);
		cancelButton.setText(R.string.common_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelButton.setEnabled(false);
				textView.setText("Please wait...");
				try {
					service.logout();
				} catch (Exception e) {
				}
			}
		});
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelButton.setEnabled(false);
				textView.setText("Please wait...");
				try {
					service.logout();
				} catch (Exception e) {
				}
			}
		});
		return pd;
	}

	/**
	 * Empty: state comes back through the service in onServiceConnected, not from the platform
	 * bundle.
	 */
	@Override
	protected synchronized void onRestoreInstanceState(Bundle state) {
	}

	@Override
	protected synchronized void onSaveInstanceState(Bundle outState) {
		// the state is kept in the service, not in the activity's bundle
		try {
			Bundle state = new Bundle();
			getState(state);
			service.storeBundle(state);
		} catch (Exception e) {
		}
	}

	/**
	 * Restores only while the chat list holds at most two entries; with more, in-memory controller
	 * content is kept and only the tab choice below is applied. Sub-bundles are restored only when
	 * present, dialogs reopen only for flags that were true, and the two service-dependent dialogs
	 * start from new threads.
	 */
	private synchronized void loadState(Bundle state) {
		if (chatController.chatList.size() <= 2) {
			// The class loader lets the bundle unparcel the app's own Parcelable types.
			state.setClassLoader(getClass().getClassLoader());
			if (state.containsKey("contacts")) {
				contactsController.loadState(state.getBundle("contacts"));
			}
			if (state.containsKey("chat")) {
				chatController.loadState(state.getBundle("chat"));
			}
			if (state.containsKey("im")) {
				imController.loadState(state.getBundle("im"));
			}
			if (state.containsKey("map")) {
				mapController.loadState(state.getBundle("map"));
			}
			if (state.getBoolean("main_aboutDialog")) {
				showAboutDialog();
			}
			if (state.getBoolean("main_disableDozeModeDialog")) {
				showDisableDozeModeDialog();
			}
			if (state.getBoolean("main_enableStatusbarNotificationsDialog")) {
				showEnableStatusbarNotificationsDialog();
			}
			if (state.getBoolean("main_newLicenseDialog")) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						showNewLicenseDialog();
					}
				})).start();
			}
			if (state.getBoolean("main_loginMessageDialog")) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						showLoginMessageDialog();
					}
				})).start();
			}
			if (state.containsKey("inventory")) {
				inventoryExplorer.loadState(state.getBundle("inventory"));
			}
			if (state.containsKey("search")) {
				searchHelper.loadState(state.getBundle("search"));
			}
			if (state.containsKey("payment")) {
				paymentHelper.loadState(state.getBundle("payment"));
			}
			if (state.containsKey("profile")) {
				profileHelper.loadState(state.getBundle("profile"));
			}
		}
		// An IM-channel request wins over the saved tab; a missing main_currentTab key gives 0,
		// the chat tab.
		if (showImChannelsOnStart) {
			showImChannelsOnStart = false;
			tabHost.setCurrentTab(TAB_IMS);
			imController.showChannelList();
		} else tabHost.setCurrentTab(state.getInt("main_currentTab"));
	}

	/**
	 * Each controller and helper stores its own sub-bundle under a fixed key that loadState reads
	 * back; dialog flags are written only for dialogs that exist, so an absent key means not
	 * showing.
	 */
	private synchronized void getState(Bundle state) {
		state.putBundle("contacts", contactsController.getState());
		state.putBundle("chat", chatController.getState());
		state.putBundle("im", imController.getState());
		state.putBundle("map", mapController.getState());
		state.putBundle("inventory", inventoryExplorer.getState());
		state.putBundle("search", searchHelper.getState());
		state.putBundle("payment", paymentHelper.getState());
		state.putBundle("profile", profileHelper.getState());
		if (aboutDialog != null) state.putBoolean("main_aboutDialog", aboutDialog.isShowing());
		if (disableDozeModeDialog != null) state.putBoolean("main_disableDozeModeDialog", disableDozeModeDialog.isShowing());
		if (enableStatusbarNotificationsDialog != null) state.putBoolean("main_enableStatusbarNotificationsDialog", enableStatusbarNotificationsDialog.isShowing());
		if (newLicenseDialog != null) state.putBoolean("main_newLicenseDialog", newLicenseDialog.isShowing());
		if (loginMessageDialog != null) state.putBoolean("main_loginMessageDialog", loginMessageDialog.isShowing());
		state.putInt("main_currentTab", tabHost.getCurrentTab());
	}

	/**
	 * Refreshes user data from the service on every call, but the offline transition (menu
	 * rebuild, controllers, closing open dialogs and menus) runs only when isLoggedIn flips from
	 * true.
	 */
	private void setModeOffline() {
		readDataFromService(service);
		if (isLoggedIn) {
			isLoggedIn = false;
			activitySettings.invalidateOptionsMenu();
			chatController.onOffline();
			contactsController.onOffline();
			imController.onOffline();
			mapController.onOffline();
			
			searchHelper.closeAllDialogs();
			profileHelper.closeAllDialogs();

			try {
				// optionsMenu stays null until onCreateOptionsMenu runs; the catch covers that
				// case.
				optionsMenu.close();
			} catch (Exception e) {
			}
			contextMenuHelper.closeLastMenu();
			inventoryExplorer.closeAllDialogs();
		}
	}

	/**
	 * Counterpart of setModeOffline: the online transition runs once per flip and then resends the
	 * auto-answer settings, which needs isLoggedIn already true.
	 */
	private void setModeOnline() {
		readDataFromService(service);
		if (!isLoggedIn) {
			isLoggedIn = true;
			activitySettings.invalidateOptionsMenu();
			chatController.onOnline();
			contactsController.onOnline();
			imController.onOnline();
			mapController.onOnline();
			inventoryExplorer.onOnline();
			
			profileHelper.onOnline();

			sendImAutoAnswerSettingsToServer();
		}
	}

	/**
	 * Reads the user's id, name, login message and license from the given service. When the id
	 * changes from a real previous user to another, cached chat, IM and contact data are wiped;
	 * the first read after UUID_USER_NONE keeps them. A null service throws inside and leaves all
	 * fields as they were.
	 */
	private synchronized void readDataFromService(IConnectionService service) {
		try {
			UUID oldUuid = myUuid;
			myUuid = new UUID(service.getMyUuidMostSignificantBits(), service.getMyUuidLeastSignificantBits());
			if ((!oldUuid.equals(myUuid)) && (!oldUuid.equals(UUID_USER_NONE))) { // user logged in as a different user
				// wipe all cached messages
				chatController.clearAllMessages();
				imController.clearAllMessages();
				contactsController.clearLists();
			}

			myName = service.getLoginName();
			loginMessage = service.getLoginMessage();
			licenseVersion = service.getLicenseVersion();
			featureManager = new FeatureManager(licenseVersion);
		} catch (Exception e) {
		}
	}

	/**
	 * Compares the current license string with the stored one; on any difference, including a
	 * first start with nothing stored, terms acceptance, terms text and license validity are
	 * removed and the new string stored. A null license string changes nothing.
	 */
	private void testSimSerialNumber() {
		// testing if the SIM serial has changed since the last start
		String simSerialNew = LicenseManager.getLicenseString(this);
		if (simSerialNew != null) {
			SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			String simSerialOld = prefs.getString(PREFERENCES_SIM_SERIAL, "");
			if (!simSerialNew.equals(simSerialOld)) { // SIM has changed => clean up
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(PREFERENCES_TOS_MGC_ACCEPTED);
				editor.remove(PREFERENCES_TOS_MGC_CONTENT);
				editor.remove(PREFERENCES_LICENSE_VALIDITY);
				editor.putString(PREFERENCES_SIM_SERIAL, simSerialNew);
				editor.commit();
			}
		}

	}

	/**
	 * Reads the settings file in multi-process mode, so it is reread from disk on this call, and
	 * copies the values into ClientPreferencesHolder before refreshing the views. The chat font
	 * size sets the others: for 10, header 9, list 12 and group list about 13.3. A set
	 * privacyClear flag is reset and clears messages and lists once.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getBaseContext().getSharedPreferences(getBaseContext().getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		ClientPreferencesHolder.backgroundChatMessages = prefs.getBoolean("backgroundChatMessages", Boolean.parseBoolean(getString(R.string.preferences_default_backgroundChatMessages)));
		ClientPreferencesHolder.landscapeKeyboardFullScreen = prefs.getBoolean("landscapeKeyboardFullScreen", Boolean.parseBoolean(getString(R.string.preferences_default_landscapeKeyboardFullScreen)));
		ClientPreferencesHolder.friendStatusNotification = prefs.getBoolean("friendStatusNotification", Boolean.parseBoolean(getString(R.string.preferences_default_friendStatusNotification)));
		ClientPreferencesHolder.moneyReceivedNotification = prefs.getBoolean("moneyReceivedNotification", Boolean.parseBoolean(getString(R.string.preferences_default_moneyReceivedNotification)));
		// A font size string that is not a number throws NumberFormatException out of this method.
		float fontSize = Float.parseFloat(prefs.getString("chatListFontSize", getString(R.string.preferences_default_chatListFontSize)));
		ClientPreferencesHolder.chatListFontSizeMessage = fontSize;
		ClientPreferencesHolder.chatListFontSizeHeader = fontSize * 0.9F;
		ClientPreferencesHolder.listFontSizeNormal = fontSize * 1.2F;
		ClientPreferencesHolder.listFontSizeGroup = fontSize * 1.333F;
		if (prefs.getBoolean("privacyClear", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("privacyClear", false);
			editor.commit();
			chatController.clearAllMessages();
			imController.clearAllMessages();
			contactsController.clearLists();
		}
		ClientPreferencesHolder.inventoryListSortByName = prefs.getInt("inventoryListSortByName", 0);
		ClientPreferencesHolder.imAutoAnswer = prefs.getBoolean("imAutoAnswer", Boolean.parseBoolean(getString(R.string.preferences_default_imAutoAnswer)));
		ClientPreferencesHolder.imAutoAnswerStandbyMessage = prefs.getString("imAutoAnswerStandbyMessage", getString(R.string.preferences_default_imAutoAnswerStandbyMessage));
		ClientPreferencesHolder.imAutoAnswerLostMessage = prefs.getString("imAutoAnswerLostMessage", getString(R.string.preferences_default_imAutoAnswerLostMessage));
		chatController.notifyDataSetChanged();
		imController.updateEditTextInputMethod(null);
		imController.notifyDataSetChanged();
		contactsController.notifyDataSetChanged();
		chatController.updateEditTextInputMethod();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for this window after the input settings were reapplied.
		imm.hideSoftInputFromWindow(tabHost.getWindowToken(), 0);
	}

	/**
	 * Writes only the inventory sort order back to the default preference file, which by platform
	 * convention is the same package_preferences file that loadPreferences reads.
	 */
	public void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("inventoryListSortByName", ClientPreferencesHolder.inventoryListSortByName);
		editor.commit();
	}

}
