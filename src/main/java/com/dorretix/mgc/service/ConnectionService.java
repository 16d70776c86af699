/*
 * Runs as an Android background service that keeps one connection to a relay server, logs a grid
 * account in through it and passes data between that connection and a bound UI. A login request
 * arrives on the binder and runs on its own thread: connect() asks the balancer for a server and
 * opens a SecondLifeConnection, then login() and loginResultHandler() either tear the connection
 * down or start its worker thread, register a connectivity receiver and start the keepalive chain.
 * Incoming data reaches onData(). When no UI callback is set, or the UI refuses an item, it is
 * held in two bounded lists and may raise a notification; setCallback() later flushes those lists.
 * A network-error logout can start reestablishConnection(), which retries with the stored
 * credentials for up to three minutes. The secondlife field, the volatile status fields and the
 * two non-reference-counted wake locks are shared by binder threads, spawned threads and the main
 * thread.
 */
package com.dorretix.mgc.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorretix.excatcher.ExceptionCatcher;
import com.dorretix.excatcher.OnlineStacktraceExceptionHandler;
import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.GridEntry;
import com.dorretix.mgc.IO.Balancer;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.IO.SecondLifeConnection;
import com.dorretix.mgc.IO.SecondLifeEventListener;
import com.dorretix.mgc.IO.ServerSocketAddress;
import com.dorretix.mgc.LicenseMode;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOTeleport;
import com.dorretix.mgc.client.MainActivity;
import com.dorretix.utils.HashGenerator;
import com.dorretix.utils.LicenseManager;
import com.dorretix.utils.PendingIntentHelper;
import com.dorretix.utils.SocketConnection;
import com.dorretix.utils.UUIDTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements SecondLifeEventListener so the connection's onData, onLogout, onPing and onKeepAlive
 * calls land here; loginResultHandler registers this object on each new connection before starting
 * its worker thread.
 */
public class ConnectionService extends Service implements SecondLifeEventListener
{
	//Constants for keepalive
	public static final String ACTION_KEEPALIVE = "com.dorretix.secondlife.service.KEEP_ALIVE";
	public static final String ACTION_RECONNECT = "com.dorretix.secondlife.service.RECONNECT";

	//Vars for handling keepalives (alarm)
	private PendingIntent keepAlivePendingIntent = null;
	/**
	 * Explicit intent aimed at this service; handleCommand recognises a keepalive tick by its
	 * ACTION_KEEPALIVE action, whether the Handler path or the alarm path delivers it.
	 */
	private Intent keepAliveIntent = null;
	/**
	 * Guards the scheduling of the next keepalive tick, so startKeepAlive and the rescheduling in
	 * handleCommand cannot both swap the handler or alarm at the same time.
	 */
	private Object keepAliveLock = new Object();
	//keepalive handler (method 2)
	private Handler keepAliveHandler = null;

	//Vars to use the server balancer
	private Balancer serverBalancer = null;
	/**
	 * Guards the lazy creation of serverBalancer in getServerBalancer, which binder threads and
	 * login threads can reach at the same time.
	 */
	private Object serverBalancerLock = new Object();

	//Secondlife connection
	private SecondLifeConnection secondlife = null;
	/**
	 * Runs the connection's own Runnable; a new thread is created and started for each successful
	 * login, including logins made by a reconnect.
	 */
	private Thread worker  = null;
	/**
	 * Wall-clock time of the first successful login of a session; reconnects keep the value and
	 * onLogout resets it to 0. The connected notification shows it as its time.
	 */
	private long loggedInAt = 0;

	//Login status - error codes
	public static final int LOGIN_ALREADY_LOGGEDIN = 100;
	/**
	 * Negative codes are failures returned by connect() or loginResultHandler() and forwarded to
	 * the UI through handleLogin. loginResultHandler returns the literals -2, -5, -6 and -7, which
	 * equal LOGIN_ERROR_LICENSE_INVALID, CHARGING, INTERNAL and INSUFFICIENT_MONEY here.
	 */
	public static final int LOGIN_ERROR_LICENSE_INVALID = -2;
	public static final int LOGIN_ERROR_LOGIN = -3;
	public static final int LOGIN_ERROR_CONNECTION = -4;
	public static final int LOGIN_ERROR_LICENSE_CHARGING = -5;
	public static final int LOGIN_ERROR_LICENSE_INTERNAL = -6;
	public static final int LOGIN_ERROR_LICENSE_INSUFFICIENT_MONEY = -7;
	public static final int LOGIN_ERROR_LICENSE_CREATION = -8;
	public static final int LOGIN_ERROR_SERVERPROBLEM = -10;
	public static final int LOGIN_ERROR_WRONGDATA = -1;
	public static final int LOGIN_ERROR_VERSION = -11;
	public static final int LOGIN_ERROR_TOS = -12;
	public static final int LOGIN_ERROR_READCRITICAL = -13;	

	//Success codes: must not be negative
	public static final int LOGIN_CONNECTED = 1;
	/**
	 * Callers test success with "> 0" (the binder login and reestablishConnection), so every new
	 * success code must stay positive.
	 */
	public static final int LOGIN_SUCCESS = 2;
	public static final int LOGIN_SUCCESS_NEW_LICENSE = 4;
	
	//Service status
	public static final int PROCESS_STATUS_OFFLINE = -1;
	/**
	 * Value of processStatus as the binder reports it through getServiceStatus; resetNotification
	 * picks the notification from it.
	 */
	public static final int PROCESS_STATUS_CONNECTING = 1;
	public static final int PROCESS_STATUS_LOGGINGIN = 2;
	public static final int PROCESS_STATUS_ONLINE = 3;

	/**
	 * Starts at 0, which matches no PROCESS_STATUS_ value until onCreate sets OFFLINE. It is
	 * volatile because binder threads, the receiver thread and the connection's worker all read
	 * it.
	 */
	private volatile int processStatus = 0;
	/**
	 * Last result of connect() or login() from a binder login; reset to 0 when a new login starts.
	 */
	private volatile int loginStatus = 0;
	/**
	 * One of the RECONNECT_ values; reestablishConnection moves it from WAITING to TRYING to
	 * CONNECTED or FAILED, and the binder login or logout sets it back to INACTIVE.
	 */
	private volatile int reconnectStatus = 0;

	public static final int RECONNECT_INACTIVE = 0;
	public static final int RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY = 1;
	public static final int RECONNECT_STATUS_TRYING = 2;
	public static final int RECONNECT_STATUS_CONNECTED = 3;
	public static final int RECONNECT_STATUS_FAILED = 4;


	//used to reconnect
	private String loginFirstname = "";
	/**
	 * Stored so that reestablishConnection can call login(true, ...) with the same account;
	 * loginPassword holds the hashed form built in the binder login, never the clear text.
	 */
	private String loginLastname = "";
	private String loginPassword = "";
	/**
	 * Empty default entry, so getCurrentGrid and the grid checks have an object to work on before
	 * the first login.
	 */
	private GridEntry loginGrid = new GridEntry("", "");
	private String loginLocation = "";
	/**
	 * Filled in onCreate from a raw resource. It stays null if loading fails, and is passed on
	 * unchanged to the balancer and to every socket.
	 */
	private X509Certificate[] loginTrustedRootCertificates = null;

	//results from login()
	private UUID loginUuid = new UUID(0, 1);
	/**
	 * Both messages are cleared at the start of connect() and login() and filled by
	 * loginResultHandler; reestablishConnection also inspects the dialog text to decide whether to
	 * give up.
	 */
	private String loginMessage = "";
	private String loginDialogMessage = "";
	/**
	 * Cached copies of the license data; getLicenseExpiration and getLicenseVersion refresh them
	 * from the live connection when one exists.
	 */
	private long licenseExpiration = 0;
	private String licenseVersion = "";
	/**
	 * Set by the binder logout and reset by the binder login; reestablishConnection polls it every
	 * 5 s while it waits, then ends the reconnect.
	 */
	private boolean abortReconnect = false;

	//version
	private String clientVersion = "";

	//Notifications NOTIFICATIONTYPE_
	public static final int NOTIFICATIONTYPE_CONNECTING = 1;
	/**
	 * Also used as the int extra "notificationType" in delete intents, so handleCommand can post a
	 * notification again after the user swipes it away.
	 */
	public static final int NOTIFICATIONTYPE_CONNECTED = 2;
	public static final int NOTIFICATIONTYPE_NEWMESSAGE_BACKGROUND = 3;
	public static final int NOTIFICATIONTYPE_NEWMESSAGE_FOREGROUND = 4;
	public static final int NOTIFICATIONTYPE_SERVER_STOPPED = 5;
	public static final int NOTIFICATIONTYPE_CONNECTIONERROR = 6;
	public static final int NOTIFICATIONTYPE_LINDENLAB_LOGOUT = 7;
	public static final int NOTIFICATIONTYPE_INACTIVITY = 8;
	//notification channel ids
	private String notificationChannelIdConnected = null;
	/**
	 * Set only on Android O and later, each as a fixed prefix plus the app's versionCode; earlier
	 * versions leave them null and build notifications without a channel.
	 */
	private String notificationChannelIdDisconnect = null;
	private String notificationChannelIdMessageFg = null;
	private String notificationChannelIdMessageBg = null;

	//bundle stored for the UI
	private Bundle storedBundle = null;

	//stuff for standby if UI is not active
	private volatile boolean inStandby = false;
	/**
	 * Holds non-chat items, and status lines written by the service, while no UI callback is set
	 * or the UI refuses them; onData also uses this list as its lock.
	 */
	private volatile ArrayList<SLDO> dataQueueCommon = new ArrayList<SLDO>();
	/**
	 * Holds ordinary chat lines received in the background, and only while the
	 * backgroundChatMessages preference is on.
	 */
	private volatile ArrayList<SLDO> dataQueueChat = new ArrayList<SLDO>();
	/**
	 * The size check runs before the add and uses ">", so the lists peak one above these limits:
	 * 1001 common and 1051 chat items, dropping the oldest first.
	 */
	private static final int DATAQUEUE_COMMON_MAX_SIZE = 1000;
	private static final int DATAQUEUE_CHAT_MAX_SIZE = 1050;
	/**
	 * 3 * 60 * 1000 = 180000 ms, measured against elapsedRealtime from the start of
	 * reestablishConnection and covering both the wait for connectivity and the retries.
	 */
	private final static long RECONNECT_TIMEOUT = 3 * 60 * 1000;
	/**
	 * Rebuilt by each loadPreferences call and handed to the connection, which uses it while in
	 * standby mode.
	 */
	private IOCommand[] standbyAwareCommandsArray = null;
	//use callback lock when accessing or changing callback variable
	private Object callbackLock = new Object();

	//Resources
	NotificationManager notificationManager = null;
	/**
	 * Remote UI callback, or null when no UI is bound. It is set and cleared under callbackLock;
	 * most calls on it sit in try/catch, so a missing or dead UI only logs a stack trace.
	 */
	volatile IConnectionServiceCallback callback = null;
	ConnectivityManager connectivityManager = null;
	/**
	 * Both locks are made non-reference-counted in onCreate, so one release() ends them however
	 * many acquire() calls came before; the CPU lock is mostly taken with timeouts.
	 */
	PowerManager.WakeLock cpuWakeLock = null;
	WifiManager.WifiLock wifiWakeLock = null;
	/**
	 * Registered by loginResultHandler on each successful login and unregistered by onLogout and
	 * the binder logout; it reacts to connectivity broadcasts only while the service is online.
	 */
	private BroadcastReceiver connectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (processStatus == PROCESS_STATUS_ONLINE) {
                //we should check the connection here
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (secondlife != null) {
                                // 34000 ms keeps the CPU awake while the test runs; in Handler
                                // keepalive mode adjustCpuWakeLockTime raises it to 70000.
                                cpuWakeLock.acquire(adjustCpuWakeLockTime(34000));
                                secondlife.testConnection();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    };

	//used to create the wifi lock
	private WifiManager wifiManager;

	/**
	 * Sets up the crash handler, system services, trusted certificate, wake locks, keepalive
	 * intent, preferences, version string and notification channels; everything here must exist
	 * before the first login.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		//register the crash handler if not done yet
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installs the crash reporter only once and chains the previous default handler as its
		// fallback, so a repeated onCreate does not wrap it twice.
		if (!(defaultHandler instanceof OnlineStacktraceExceptionHandler)) {
			OnlineStacktraceExceptionHandler handler = new OnlineStacktraceExceptionHandler(this, null);
			handler.setFallbackHandler(defaultHandler);
			ExceptionCatcher.register(handler);
		}
		processStatus = PROCESS_STATUS_OFFLINE;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		//trusted server certificate
		try {
			// If reading or parsing the certificate fails, the exception is only printed and
			// loginTrustedRootCertificates stays null.
			InputStream certStream = getResources().openRawResource(R.raw.server_cert);
			loginTrustedRootCertificates = new X509Certificate[]{(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream)};
		} catch (Exception e) {
			e.printStackTrace();
		}
		//wake locks
		cpuWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ConnectionService.cpuWakeLock");
		// Without this, every timed acquire() would need its own release(); this code calls
		// acquire() with timeouts far more often than release().
		cpuWakeLock.setReferenceCounted(false);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		wifiWakeLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ConnectionService.wifiWakeLock");
		wifiWakeLock.setReferenceCounted(false);
		//keepalive intent
		keepAliveIntent = new Intent("MGC_keepAlive");
		// setAction below replaces the action given to the constructor, so handleCommand only
		// needs to compare against ACTION_KEEPALIVE.
		keepAliveIntent.setClass(this, ConnectionService.class);
		keepAliveIntent.addFlags(PendingIntentHelper.computeFlags(0));
		keepAliveIntent.setAction(ACTION_KEEPALIVE);
		keepAliveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 1 with FLAG_CANCEL_CURRENT; stopKeepAlive cancels the alarm with this same
		// PendingIntent object.
		keepAlivePendingIntent = PendingIntent.getService(this, 1, keepAliveIntent, PendingIntentHelper.computeFlags(PendingIntent.FLAG_CANCEL_CURRENT));
		// Fills ServicePreferencesHolder before any login, because startKeepAlive and the
		// notification code read it.
		loadPreferences();
		try {
			// If the package lookup fails, clientVersion stays "" and is still sent to the
			// balancer and the connection.
			clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		initNotificationChannels(getBaseContext());
	}

	/**
	 * Builds the balancer on first use from the license string and caches it for the life of the
	 * service. It returns null while no license string exists; connect() checks the license before
	 * it calls this.
	 */
	private Balancer getServerBalancer() {
		synchronized (serverBalancerLock) {
			if (serverBalancer == null) {
				String licenseString = LicenseManager.getLicenseString(this);
				if (licenseString != null) {
					serverBalancer = new Balancer(licenseString, clientVersion, loginTrustedRootCertificates);
				}
			}
		}
		return serverBalancer;
	}

	/**
	 * Called after each successful login. It schedules the first tick 60 s ahead; each tick in
	 * handleCommand schedules the next one while the connection is logged in, so the chain ends by
	 * itself after logout.
	 */
	public void startKeepAlive() {
		synchronized (keepAliveLock) {
			//aquire wakelocks
			wifiWakeLock.acquire();
			// With the Handler method active the 5000 ms becomes 70000 ms; the next line raises it
			// to 70 s again anyway.
			cpuWakeLock.acquire(adjustCpuWakeLockTime(5000));

			//use handler rather then alarm
			if (ServicePreferencesHolder.backgroundCpuWakeLockMethod2) {
				// The Handler path needs the CPU awake until the delayed post runs, so it holds
				// the lock for 70 s against the 60 s delay.
				cpuWakeLock.acquire(adjustCpuWakeLockTime(70000));
				// A tick still pending from an earlier session would start a second chain.
				if (keepAliveHandler != null) {
					keepAliveHandler.removeCallbacksAndMessages(null);
				}
				// A Handler on the main looper; a non-null keepAliveHandler is also what makes
				// adjustCpuWakeLockTime enforce its 70 s minimum.
				keepAliveHandler = new Handler(Looper.getMainLooper());
				keepAliveHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //calls for the keepalive intent 1 minute later
                        try {
                            startService(keepAliveIntent);
                        } catch (Exception ex) {
                        }
                    }
                }, 60000);//60 seconds
				//use alarm
			} else {
				// Clearing the handler switches adjustCpuWakeLockTime back to the timeouts as
				// given.
				keepAliveHandler = null;
				
				AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
				// setExactAndAllowWhileIdle on ELAPSED_REALTIME_WAKEUP still fires in idle mode; a
				// failure is only printed, and no keepalive is then scheduled.
				try {
					//Newer API since 6.0
					mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + 60000, keepAlivePendingIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancels the alarm only when a connection object exists and reports not logged in; with no
	 * connection at all nothing is cancelled. Handler ticks are not removed here; they stop
	 * because handleCommand posts no new one once logged out.
	 */
	public void stopKeepAlive() {
		synchronized (keepAliveLock) {
			try {
				SecondLifeConnection connection = secondlife;
				if (connection != null && !connection.isLoggedIn()) {
					AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
					mgr.cancel(keepAlivePendingIntent);
				} //else not allowed to stop while still connected
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports whether the active network is connected; a disconnected result is overridden to true
	 * when os.name is "qnx", and any exception yields false.
	 */
	private boolean hasConnectivity() {
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			} else {
				//this check is sometimes false even when the device is connected
				//ignore on qnx platforms
				String osName = System.getProperty("os.name");
				// System.getProperty can return null; the resulting NullPointerException is caught
				// below and the method returns false.
				if (osName.equalsIgnoreCase("qnx")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false; //always return not connected in case of an exception
	}

	/**
	 * START_STICKY makes the system restart the service after it is killed; the restart delivers a
	 * null intent, which handleCommand treats as a preference reload.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		//always start sticky
		handleCommand(intent);
		return START_STICKY;
	}

	public void onStart(Intent intent, int startId) {
		//This is the old onStart method that will be called on the pre-2.0
		//platform.  On 2.0 or later we override onStartCommand() so this
		//method will not be called.
		handleCommand(intent);
	}

	/**
	 * Example: in Handler mode a request for 5000 or 34000 ms becomes 70000, while 90000 stays
	 * 90000; in alarm mode every value passes through unchanged.
	 */
	private long adjustCpuWakeLockTime(long time) {
		//for method 2 target wake lock time has to be at least 70 seconds
		if (keepAliveHandler != null && time < 70000) {
			time = 70000;
		}
		return time;
	}

	/**
	 * Chooses one of three paths: a keepalive tick, a request to post a notification type again
	 * (sent by notification delete intents), or, for any other or null intent, a reload of
	 * preferences.
	 */
	private void handleCommand(Intent intent) {
		//cpu lock
		cpuWakeLock.acquire(adjustCpuWakeLockTime(5000));

		String action = null;
		Bundle extra = null;
		if (intent != null) {
			action = intent.getAction();
			extra = intent.getExtras();
		}
		if (action != null && action.equals(ACTION_KEEPALIVE))//keep alive
		{
			// The tick runs on its own thread because start commands arrive on the main thread and
			// sending the keepalive works on the network.
			new Thread(new Runnable() {
                public void run() {
                    if (secondlife != null && secondlife.isLoggedIn()) {
                        wifiWakeLock.acquire();
                        cpuWakeLock.acquire(adjustCpuWakeLockTime(5000));

                        //reschedule
                        synchronized (keepAliveLock) {
                            // The next tick is scheduled before the keepalive is sent, so the
                            // chain continues even if sending blocks or fails.
                            if (keepAliveHandler != null) {
                                cpuWakeLock.acquire(adjustCpuWakeLockTime(70000));
                                keepAliveHandler.postDelayed(new Runnable() {
                                    @Override
									public void run() {
										try {
											startService(keepAliveIntent);
										} catch (Exception ex) {
										}
									}
                                }, 60000);//60 seconds
                            } else {
                                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                                try {
                                    //Newer API since 6.0
                                    mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + 60000, keepAlivePendingIntent);
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (secondlife != null) {
                            // Re-read from the field because another thread may have set
                            // secondlife to null since the check above.
                            secondlife.sendAndTestKeepAlive();
                        }
                    } else {
                        // Connection gone or logged out: no new tick is scheduled, which ends the
                        // chain.
                        stopKeepAlive();
                    }
                }
			}).start();
		} else if (extra != null && extra.containsKey("notificationType")
				&& extra.getInt("notificationType") > 0) {
			//show notification on specific action
			//but if we're logged in we want to show "connected" - not "connecting"
			if (secondlife != null && secondlife.isLoggedIn()) {
				// Every delete intent that posts CONNECTED, and any other type while logged in,
				// ends up showing the ongoing connected notification again instead of a stale
				// warning.
				showNotification(NOTIFICATIONTYPE_CONNECTED);
			} else {
				showNotification(extra.getInt("notificationType"));
			}
		} else {
			// Reached for the sticky restart's null intent and for plain startService calls
			// without extras.
			loadPreferences();
		}
	}

	/**
	 * Both steps are wrapped separately, so a null or already closed connection still lets the
	 * service finish destroying.
	 */
	public void onDestroy() {
		try {
			secondlife.clearEventListener();
		} catch (Exception e) {
		}
		try {
			secondlife.closeConnection();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returning false means onRebind is never called; with callback cleared, later data goes to
	 * the queues until setCallback supplies a new one.
	 */
	public boolean onUnbind(Intent intent) {
		synchronized (callbackLock)
		{
			callback = null; //no longer interested in communication because the UI is gone
		}
		return false; //no rebind
	}

	/**
	 * Written to the "MGC-CS" private preferences with commit(), which writes synchronously on the
	 * calling thread.
	 */
	private void storeLicenseVersion() {
		//Store license version in private preferences
		SharedPreferences loginPreferences = getSharedPreferences("MGC-CS", Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor editor = loginPreferences.edit();
			editor.putString("LicenseVersion", licenseVersion);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the app's default preference file; each default comes from a string resource through
	 * Boolean.valueOf, so any text other than "true" (ignoring case) counts as false.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(getBaseContext().getPackageName() + "_preferences", MODE_MULTI_PROCESS);

		ServicePreferencesHolder.backgroundNotification = sharedPreferences.getBoolean("backgroundNotification", Boolean.valueOf(getString(R.string.preferences_default_backgroundNotification)));
		ServicePreferencesHolder.backgroundRingtone = loadPreferencesRingtone(sharedPreferences, "backgroundRingtone", R.string.preferences_default_backgroundRingtone);
		ServicePreferencesHolder.backgroundVibrate = sharedPreferences.getBoolean("backgroundVibrate", Boolean.valueOf(getString(R.string.preferences_default_backgroundVibrate)));
		ServicePreferencesHolder.backgroundGestureAway = sharedPreferences.getBoolean("backgroundGestureAway", Boolean.valueOf(getString(R.string.preferences_default_backgroundGestureAway)));
		ServicePreferencesHolder.backgroundGroupImDontNotify = sharedPreferences.getBoolean("backgroundGroupImDontNotify", Boolean.valueOf(getString(R.string.preferences_default_backgroundGroupImDontNotify)));
		ServicePreferencesHolder.backgroundGroupNoticeDontNotify = sharedPreferences.getBoolean("backgroundGroupNoticeDontNotify", Boolean.valueOf(getString(R.string.preferences_default_backgroundGroupNoticeDontNotify)));
		ServicePreferencesHolder.foregroundRingtone = loadPreferencesRingtone(sharedPreferences, "foregroundRingtone", R.string.preferences_default_foregroundRingtone);
		ServicePreferencesHolder.foregroundVibrate = sharedPreferences.getBoolean("foregroundVibrate", Boolean.valueOf(getString(R.string.preferences_default_foregroundVibrate)));
		ServicePreferencesHolder.connectionReconnect = sharedPreferences.getBoolean("connectionReconnect", Boolean.valueOf(getString(R.string.preferences_default_connectionReconnect)));
		ServicePreferencesHolder.connectionRingtone = loadPreferencesRingtone(sharedPreferences, "connectionRingtone", R.string.preferences_default_connectionRingtone);
		ServicePreferencesHolder.connectionVibrate = sharedPreferences.getBoolean("connectionVibrate", Boolean.valueOf(getString(R.string.preferences_default_connectionVibrate)));
		ServicePreferencesHolder.backgroundChatMessages = sharedPreferences.getBoolean("backgroundChatMessages", Boolean.valueOf(getString(R.string.preferences_default_backgroundChatMessages)));
		ServicePreferencesHolder.backgroundCpuWakeLockMethod2 = sharedPreferences.getBoolean("backgroundCpuWakeLockMethod2", Boolean.valueOf(getString(R.string.preferences_default_backgroundCpuWakeLockMethod2)));

		//Update list of events to notify while in standby
		if (ServicePreferencesHolder.backgroundChatMessages) {
			// With background chat enabled the list also contains CHAT_MESSAGE, giving twelve
			// commands against eleven in the other branch.
			standbyAwareCommandsArray = new IOCommand[]{IOCommand.CHAT_MESSAGE, IOCommand.INSTANT_MESSAGE, IOCommand.GROUP_MESSAGE, IOCommand.GROUP_NOTICE, IOCommand.TELEPORT_LURE, IOCommand.FRIENDSHIP_OFFER, IOCommand.FRIENDLIST, IOCommand.GROUPLIST, IOCommand.PAYMENT_RECEIVED, IOCommand.PING, IOCommand.KEEPALIVE, IOCommand.LOGOUT};
		} else {
			standbyAwareCommandsArray = new IOCommand[]{IOCommand.INSTANT_MESSAGE, IOCommand.GROUP_MESSAGE, IOCommand.GROUP_NOTICE, IOCommand.TELEPORT_LURE, IOCommand.FRIENDSHIP_OFFER, IOCommand.FRIENDLIST, IOCommand.GROUPLIST, IOCommand.PAYMENT_RECEIVED, IOCommand.PING, IOCommand.KEEPALIVE, IOCommand.LOGOUT};
		}
		// Pushes the new settings into a live connection on a separate thread, since this method
		// also runs on the main thread from handleCommand.
		if (secondlife != null && secondlife.isLoggedIn()) {
			new Thread() {
				public void run() {
					try {
						secondlife.setStandbyAwareCommands(standbyAwareCommandsArray);
						secondlife.setAwaySetting(ServicePreferencesHolder.backgroundGestureAway);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();

		}
	}

	/**
	 * Maps a stored ringtone choice to a Uri: "DEFAULT_NOTIFICATION_URI" becomes the system
	 * default sound, "" becomes null (no sound when passed to setSound), and anything else is
	 * parsed as a Uri.
	 */
	private Uri loadPreferencesRingtone(SharedPreferences sharedPreferences, String preferenceName, int ressource) {
		String soundPreference = sharedPreferences.getString(preferenceName, getString(ressource));
		if (soundPreference.equals("DEFAULT_NOTIFICATION_URI")) {
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		} else if (soundPreference.equals("")) {
			return null;
		} else {
			return Uri.parse(soundPreference);
		}
	}

	//Connectivityhandling
	private void reestablishConnection() {
		// Blocks the calling thread for up to about three minutes. Phase one polls connectivity
		// every 5 s; phase two tries connect plus login with 20 s pauses. abortReconnect is
		// checked during both waits.
		cpuWakeLock.acquire(adjustCpuWakeLockTime(5000));

		//No reconnect if already online or in process of re-/connecting
		if ((secondlife != null && secondlife.isLoggedIn())
				|| processStatus == PROCESS_STATUS_CONNECTING
				|| processStatus == PROCESS_STATUS_LOGGINGIN
				|| reconnectStatus == RECONNECT_STATUS_TRYING
				|| reconnectStatus == RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY) {
			// The guard keeps a second reconnect, or a user login in progress, from starting
			// another loop.
			return;
		}
		reconnectStatus = RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY;
		processStatus = PROCESS_STATUS_CONNECTING;
		showNotification(NOTIFICATIONTYPE_CONNECTING);
		// One start time covers both phases, so time spent waiting for a network shortens the
		// retry phase.
		long reconnectStarted = SystemClock.elapsedRealtime();
		try  {
			// callback may be null when no UI is bound; the exception is caught and the reconnect
			// carries on.
			callback.handleReconnect(RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY, 0);
		} catch  (Exception e) {
			e.printStackTrace();
		}
		writeConnectionStatusToChat("Lost connection.\nWaiting for connectivity...");
		while (!hasConnectivity()) {
			// 7000 ms covers the 5 s sleep below with a margin, renewed on each pass.
			cpuWakeLock.acquire(adjustCpuWakeLockTime(7000));
			if (abortReconnect) {
				writeConnectionStatusToChat("Reconnect was aborted by user.");
				reconnectStatus = RECONNECT_STATUS_FAILED;
				processStatus = PROCESS_STATUS_OFFLINE;
				hideNotification();
				try  {
					callback.handleLogout();
				} catch  (Exception e) {
					e.printStackTrace();
				}
				// Keeps the CPU 20 s (70 s in Handler mode) for the rest of the shutdown, but
				// frees the Wi-Fi lock at once.
				cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
				wifiWakeLock.release();
				return;
			}
			// If connectivity never returns within 180000 ms the reconnect fails without a single
			// attempt.
			if (SystemClock.elapsedRealtime() - reconnectStarted > RECONNECT_TIMEOUT) {
				writeConnectionStatusToChat("Reconnect timed out.");
				reestablishConnectionFailed();
				cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
				return;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The do-while makes at least one attempt. With a network already up and instant attempts,
		// tries start at 0, 20, 40 ... 180 s: ten tries, since the check at 180 s still passes
		// with "<=".
		int reconnectTriesCounter = 0;
		do {
			// 30 s covers one connect plus login; it is renewed for each try.
			cpuWakeLock.acquire(adjustCpuWakeLockTime(30000));
			reconnectStatus = RECONNECT_STATUS_TRYING;
			try  {
				// Pre-increment, so the UI sees 1 for the first try.
				callback.handleReconnect(RECONNECT_STATUS_TRYING, ++reconnectTriesCounter);
			} catch  (Exception e) {
				e.printStackTrace();
			}
			//1st: connect
			try {
				writeConnectionStatusToChat("Trying to reconnect (" + reconnectTriesCounter + ")...");
				int connectResponse = connect();
				if (connectResponse == LOGIN_CONNECTED) {
					// Reconnect logins ask for no license mode and do not accept terms.
					int loginResponse = login(true, null, false);
					if (loginResponse > 0)
					{
						writeConnectionStatusToChat("Connected.");
						showNotification(NOTIFICATIONTYPE_CONNECTED);
						reconnectStatus = RECONNECT_STATUS_CONNECTED;
						try  {
							callback.handleReconnect(RECONNECT_STATUS_CONNECTED, 0);
						} catch  (Exception e) {
							e.printStackTrace();
						}
						cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
						return;
					} else if (loginResponse == LOGIN_ERROR_TOS || loginResponse == LOGIN_ERROR_READCRITICAL) {
						writeConnectionStatusToChat("Couldn't connect because of an error with the TOS.");
						reestablishConnectionFailed();
						return;
					} else if (loginDialogMessage != null && loginDialogMessage.startsWith("The system is logging you out right now") && loginDialogMessage.contains("Your Account will not be available until")) {
						writeConnectionStatusToChat("Connected.\n\nLogin Message:\n" + loginDialogMessage);
						reestablishConnectionFailed();
						return;
					}
				} else if (connectResponse == LOGIN_ERROR_VERSION) {
					// Retrying cannot succeed with an outdated client, so the loop ends here.
					writeConnectionStatusToChat("Please update Mobile Grid Client to latest version.");
					reestablishConnectionFailed();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//something failed: kill current connection
			try {
				// A failed attempt may leave a half-open connection from connect(); killing it
				// lets the next connect() start fresh. Login failures have already nulled the
				// field in loginResultHandler.
				if (secondlife != null) {
					secondlife.killConnection();
					secondlife = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//wait a moment before next re-try
			for (int loop = 0; loop < 4; loop++) {
				// The 20 s pause is split into four 5 s sleeps so a user abort is noticed within 5
				// s.
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (abortReconnect) {
					reconnectStatus = RECONNECT_STATUS_FAILED;
					processStatus = PROCESS_STATUS_OFFLINE;
					hideNotification();
					try  {
						callback.handleLogout();
					} catch  (Exception e) {
						e.printStackTrace();
					}
					cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
					wifiWakeLock.release();
					return;
				}
			}
		} while (SystemClock.elapsedRealtime() - reconnectStarted <= RECONNECT_TIMEOUT);

		// Reached only when the do-while condition fails after a full pause, that is, once more
		// than 180000 ms have passed since reconnectStarted.
		writeConnectionStatusToChat("Reconnect timed out.");
		reestablishConnectionFailed();
	}

	/**
	 * Builds a chat line with the zero UUID and no sender name, and routes it through onData as a
	 * system message. Without a UI it therefore lands in the common queue, not the chat queue.
	 */
	private void writeConnectionStatusToChat(String message) {
		try {
			SLDOBasic basic = new SLDOBasic();
			basic.uuid = UUIDTools.UUID_ZERO;
			basic.name = null;
			basic.chatType = 0;
			basic.timestamp = System.currentTimeMillis();
			basic.message = message;
			onData(new SLDO(IOCommand.CHAT_MESSAGE, basic), true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared end of every failed reconnect: drops the connection, marks it failed and offline,
	 * posts the error notification (which also writes a chat line) and tells the UI.
	 */
	private void reestablishConnectionFailed() {
		try {
			secondlife.killConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		secondlife = null;
		reconnectStatus = RECONNECT_STATUS_FAILED;
		processStatus = PROCESS_STATUS_OFFLINE;
		showNotification(NOTIFICATIONTYPE_CONNECTIONERROR);
		try {
			callback.handleReconnect(RECONNECT_STATUS_FAILED, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Releasing and then re-acquiring leaves only a short hold: 2000 ms, or 70000 ms in
		// Handler mode.
		wifiWakeLock.release();
		cpuWakeLock.release();
		cpuWakeLock.acquire(adjustCpuWakeLockTime(2000));
	}

	//Handling connections and logins
	private int connect() {
		// Returns LOGIN_ALREADY_LOGGEDIN without touching the live session; the binder login uses
		// this to reattach a UI during a reconnect.
		if (secondlife != null && secondlife.isLoggedIn()) {
			return LOGIN_ALREADY_LOGGEDIN;
		}
		// A connection object that exists but is not logged in is stale and is killed before a new
		// one is opened.
		if (secondlife != null) {
			try {
				secondlife.killConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			secondlife = null;
		}

		loginMessage = "";
		loginDialogMessage = "";

		//check connectivity
		if (!hasConnectivity()) {
			processStatus = PROCESS_STATUS_OFFLINE;
			return LOGIN_ERROR_CONNECTION;
		}
		//Get the license key
		String licenseString = LicenseManager.getLicenseString(this);
		// The license string is requested a second time before giving up with
		// LOGIN_ERROR_LICENSE_CREATION.
		if (licenseString == null)
		{
			licenseString = LicenseManager.getLicenseString(this);
			if (licenseString == null) {	
				processStatus = PROCESS_STATUS_OFFLINE;
				return LOGIN_ERROR_LICENSE_CREATION;
			}			
		}
		//Connect
		processStatus = PROCESS_STATUS_CONNECTING;
		ServerSocketAddress targetServer = null;
		// The license check above means getServerBalancer() can build a balancer here.
		targetServer = getServerBalancer().requestServerAddress();
		if (targetServer == null) {
			processStatus = PROCESS_STATUS_OFFLINE;
			// A null address is reported as a version error when the balancer flagged an update,
			// otherwise as a connection error.
			if (getServerBalancer().clientNeedsUpdate) {
				return LOGIN_ERROR_VERSION;
			} else  {
				return LOGIN_ERROR_CONNECTION;
			}
		}
		secondlife = new SecondLifeConnection(clientVersion, licenseString);
		secondlife.setConnectionData(targetServer, loginTrustedRootCertificates);
		// On failure the field is reset to null, so later code sees no connection instead of an
		// unconnected one.
		if (!secondlife.connect()) {
			processStatus = PROCESS_STATUS_OFFLINE;
			secondlife = null;
			return LOGIN_ERROR_CONNECTION;
		}
		return LOGIN_CONNECTED;
	}

	/**
	 * Needs the connection set by a successful connect(). It passes true as the first login
	 * argument unless the server address is flagged alreadyLoggedIn, maps a thrown exception to
	 * -1, and lets loginResultHandler decide the outcome.
	 */
	private int login(boolean isReconnect, LicenseMode requestLicense, boolean agreeToTos) {
		processStatus = PROCESS_STATUS_LOGGINGIN;
		loginMessage = ""; 
		loginDialogMessage = ""; 
		secondlife.setLoginData(loginFirstname, loginLastname, loginPassword, loginGrid.getUri(), loginLocation);
		int loginResult; 
		try 
		{        
			loginResult = secondlife.login(!secondlife.getServerAddress().alreadyLoggedIn, requestLicense, agreeToTos);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			loginResult = -1;
		}     
		return loginResultHandler(loginResult);	
	}

	/**
	 * Every failure branch goes offline, copies the dialog message, kills the connection and sets
	 * it to null. Any code not listed, including unknown ones, takes the default branch and counts
	 * as logged in.
	 */
	private int loginResultHandler(int loginResult) {
		switch (loginResult) 
		{
		case SecondLifeConnection.LOGIN_ERROR_READCRITICAL:
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_READCRITICAL;
		case SecondLifeConnection.LOGIN_ERROR_TOS: //TOS needs to be accepted
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_TOS;
		case SecondLifeConnection.LOGIN_ERROR_VERSION:
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_VERSION;
		case -7: //InsufficientMoney:
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return -7;
		case -6:  //InternalError: 
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return -6;
		case -5:  //Charge failed
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return -5;
		case SecondLifeConnection.LOGIN_ERROR_SERVERPROBLEM: //Connection error
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_SERVERPROBLEM; 
		case SecondLifeConnection.LOGIN_ERROR_WRONGDATA: //Login error
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_WRONGDATA; 
		// A license failure also stores the reported expiration and version and reloads
		// preferences, so the UI can show why the license failed.
		case -2: //License problem
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			licenseExpiration = secondlife.getLicenseExpiration();
			licenseVersion = secondlife.getLicenseVersion();
			storeLicenseVersion();
			secondlife.killConnection();
			secondlife = null;
			loadPreferences();
			return -2;
		// A connection error from the login step is reported to callers as LOGIN_ERROR_LOGIN, not
		// LOGIN_ERROR_CONNECTION.
		case SecondLifeConnection.LOGIN_ERROR_CONNECTION:
			processStatus = PROCESS_STATUS_OFFLINE;
			loginDialogMessage = secondlife.getLoginDialogMessage();
			secondlife.killConnection();
			secondlife = null;
			return LOGIN_ERROR_LOGIN;
		default://Logged in!			
			// Success copies identity and license data out of the connection before the worker
			// starts, since the binder getters read these fields.
			loginUuid= secondlife.getMyUuid();
			loginFirstname = secondlife.getFirstname();
			loginLastname = secondlife.getLastname();    					
			loginDialogMessage = secondlife.getLoginDialogMessage();
			loginMessage = secondlife.getLoginMessage();
			licenseExpiration = secondlife.getLicenseExpiration();
			licenseVersion = secondlife.getLicenseVersion();
			storeLicenseVersion();

			// Only the first login of a session sets the time, so the connected notification keeps
			// the original time across reconnects.
			if (loggedInAt == 0) {
				loggedInAt = System.currentTimeMillis();
			} //else no update anymore
			loadPreferences();
			// Listener, standby commands, away setting and standby mode are set before the worker
			// thread starts, so its first events already follow this configuration.
			secondlife.setEventListener(this);
			secondlife.setStandbyAwareCommands(standbyAwareCommandsArray);
			secondlife.setAwaySetting(ServicePreferencesHolder.backgroundGestureAway);
			secondlife.setStandbyMode(inStandby);
			worker = new Thread(secondlife);
			worker.start();   

			processStatus = PROCESS_STATUS_ONLINE;
			showNotification(NOTIFICATIONTYPE_CONNECTED);
			// Registered on each successful login, reconnects included; onLogout unregisters it
			// before any reconnect.
			this.registerReceiver(connectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			startKeepAlive();
			// A raw result of 3 means a license was issued during this login; every other success
			// reports LOGIN_SUCCESS.
			if (loginResult == 3) {
				return LOGIN_SUCCESS_NEW_LICENSE; 
			} else {
				return LOGIN_SUCCESS;
			}
		}
	} 
	/**
	 * Reads the whole private file into a byte array sized from its channel, rebuilds a Parcel
	 * from it and reads one Bundle. An IOException, such as a missing file, returns null.
	 */
	private Bundle bundleFromFile(String filename) {
		Parcel parcel = Parcel.obtain(); 
		FileInputStream fileInputStream; 
		try {
			fileInputStream = openFileInput(filename);
			int i = (int)fileInputStream.getChannel().size();
			byte[] bytes = new byte[i];
			fileInputStream.read(bytes, 0, i);
			fileInputStream.close();
			parcel.unmarshall(bytes, 0, i);
			// unmarshall leaves the read position at the end of the data; readBundle needs it back
			// at the start.
			parcel.setDataPosition(0);
			Bundle bundle = parcel.readBundle(); 
			bundle.putAll(bundle); 
			return bundle;
		} catch (IOException e) {
			return null;            
		}
		finally
		{
			// Runs on both the success and the null path, so the obtained Parcel is always
			// returned to the pool.
			parcel.recycle();
		}
	}

	/**
	 * Writes the Bundle's parcel form to a private file, replacing earlier content;
	 * getStoredBundle reads it back through bundleFromFile. Failures are only logged.
	 */
	private void bundleToFile(Bundle bundle, String filename)
	{
		try
		{
			FileOutputStream fos = getBaseContext().openFileOutput(filename, Context.MODE_PRIVATE);
			Parcel parcel = Parcel.obtain(); 
			bundle.writeToParcel(parcel, 0); 
			fos.write(parcel.marshall());
			fos.flush();
			fos.close(); 
		}
		catch(Exception e)
		{
			Log.e("bundleToFile", e.getMessage());
		}
	} 

	//Message handling
	@Override
	public void onData(SLDO data) {
		// Data from the connection is never a system message; only writeConnectionStatusToChat
		// passes true.
		onData(data, false);
	}

	/**
	 * First flushes the common queue, then the chat queue, in order, stopping at the first item
	 * the UI refuses, then delivers the new item. A null item only flushes. A brief CPU hold comes
	 * first: 1000 ms, or 70000 ms in Handler mode.
	 */
	public void onData(SLDO data, boolean isSystemMessage) {
		//stay awake to handle this event
		cpuWakeLock.acquire(adjustCpuWakeLockTime(1000));

		// Locking the common queue makes the queueing path, the flush and delivery one at a time,
		// so queued items keep their order.
		synchronized (dataQueueCommon) {
			//is the UI still active or in standby mode
			if (callback == null) {
				//UI can't deal with data right now
				queueData(data, isSystemMessage, true);
			} else {
				//callback's alive - try to send data to UI
				try {
					//deliver queued data
					while (!dataQueueCommon.isEmpty()) {
						//peek for object
						SLDO queuedData = dataQueueCommon.get(0);
						//try to process 
						if (callback.handleDataObject(queuedData)) {
							//no error - remove from queue
							dataQueueCommon.remove(0);
						} else {
							//refused - keep it queued for the next delivery
							break;
						}
					}
					// When background chat is off nothing is added to the chat queue, so there is
					// nothing to flush.
					if (ServicePreferencesHolder.backgroundChatMessages) {
						while (!dataQueueChat.isEmpty()) {
							//peek for object
							SLDO queuedData = dataQueueChat.get(0);
							//try to process
							if (callback.handleDataObject(queuedData)) {
								//no error - remove from queue
								dataQueueChat.remove(0);
							} else {
								//refused - keep it queued for the next delivery
								break;
							}
						}
					}
					// data is null when setCallback triggers a flush.
					if (data != null) {
						if (callback.handleDataObject(data)) {
							//give feedback for new messages
							switch (data.command) {
							case INSTANT_MESSAGE:
							case GROUP_MESSAGE:
								// Messages sent by the user's own avatar raise no notification.
								if (((SLDOBasic) data.payload).uuid.equals(secondlife.getMyUuid())) {
									return;
								}
								break;
							case TELEPORT_LURE:
							case GROUP_NOTICE:
							case FRIENDSHIP_OFFER:
								break;
							// Every other accepted command, plain chat included, raises no
							// notification.
							default:
								return;
							}
							// Played through notify(0), not startForeground, so the ongoing status
							// notification stays in place.
							showNotification(NOTIFICATIONTYPE_NEWMESSAGE_FOREGROUND);
						} else {
							// The UI is bound but refused the item; it is queued without a
							// background notification and delivered on the next call.
							queueData(data, isSystemMessage, false);
						}
					}
				} catch (Exception e) {
					// If the callback became null during the exception, the item is handled again
					// through the queueing path instead of being lost.
					if (data == null || callback != null) {
						e.printStackTrace();
					} else {
						//UI disappeared meanwhile - handle the data again
						onData(data);
					}
				}
			}
		}
	}

	/**
	 * Decides whether the item deserves a background notification, then appends it to the right
	 * bounded list. showNotification is false when the UI is bound but refused the item.
	 */
	private void queueData(SLDO data, boolean isSystemMessage, boolean showNotification) {
		if (data != null) {
			boolean showBackgroundNotification =  false;
			switch (data.command) {
			case INSTANT_MESSAGE:
			case FRIENDSHIP_OFFER:
				// Items whose payload UUID is the user's own never raise a notification.
				if (!((SLDOBasic) data.payload).uuid.equals(secondlife.getMyUuid())) {
					showBackgroundNotification = true;
				}
				break;
			case TELEPORT_LURE:
				if (!((SLDOTeleport) data.payload).uuid.equals(secondlife.getMyUuid())) {
					showBackgroundNotification = true;
				}
				break;
			case GROUP_MESSAGE:
				// Group messages notify only when the user has not turned off group-IM
				// notifications.
				if (!ServicePreferencesHolder.backgroundGroupImDontNotify && !((SLDOBasic) data.payload).uuid.equals(secondlife.getMyUuid())) {
					showBackgroundNotification = true;
				}
				break;
			case GROUP_NOTICE:
				if (!ServicePreferencesHolder.backgroundGroupNoticeDontNotify)  {
					showBackgroundNotification = true;
				}
				break; 
			case CHAT_MESSAGE:
				// Non-system chat goes only to the chat queue, or is dropped when background chat
				// is off; system status lines fall through to the common queue.
				if (!isSystemMessage) {
					//chat messages are always only in background buffer
					if (ServicePreferencesHolder.backgroundChatMessages) {
						// Example: at 1052 items one is removed first, so the queue goes back to
						// 1051 after the add.
						if (dataQueueChat.size() > DATAQUEUE_CHAT_MAX_SIZE) {
							dataQueueChat.remove(0);
						}
						dataQueueChat.add(data);
					}
					return;
				} //else do as normally
			default:;
			} //switch
			//show new message notification
			if (showNotification && showBackgroundNotification) {
				// Posted before the item is stored; showNotification itself returns at once when
				// background notifications are turned off.
				showNotification(NOTIFICATIONTYPE_NEWMESSAGE_BACKGROUND);
			}
			//other messages
			if (dataQueueCommon.size() > DATAQUEUE_COMMON_MAX_SIZE) {
				// Drops the oldest item when the list already holds more than 1000.
				dataQueueCommon.remove(0);
			}
			dataQueueCommon.add(data);
		}
	}

	public void onPing() {
		// Only extends the CPU hold so the connection can answer: 2000 ms, or 70000 ms in Handler
		// mode.
		cpuWakeLock.acquire(adjustCpuWakeLockTime(2000));
	}

	public void onKeepAlive() {
		cpuWakeLock.acquire(adjustCpuWakeLockTime(2000));
	}

	//Logout events
	@Override
	public void onLogout(int reason) {
		// Common cleanup runs first for every reason: offline status, receiver removed, connection
		// killed, login time reset; the switch then decides between notifying and reconnecting.
		processStatus = PROCESS_STATUS_OFFLINE;

		try  {
			// Throws when the receiver is not registered, for example after the binder logout
			// already removed it; the exception is caught and cleanup continues.
			unregisterReceiver(connectivityChanged);
		} catch  (Exception e) {
			e.printStackTrace();
		}

		if (secondlife != null) 
		{
			secondlife.killConnection();
			secondlife = null;
		}

		loggedInAt = 0;

		switch(reason)
		{
		// Ends the session with the grid-logout notification; the status text is also written to
		// chat.
		case SecondLifeConnection.LOGOUTREASON_LINDENLABS:

			try  {
				callback.handleLogout();
			} catch  (Exception e) {
				e.printStackTrace();
			}

			showNotification(NOTIFICATIONTYPE_LINDENLAB_LOGOUT);
			cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
			wifiWakeLock.release();
			return;

		// Reconnects only when the user enabled it; reestablishConnection then blocks this thread
		// until it succeeds, fails or is aborted.
		case SecondLifeConnection.LOGOUTREASON_NETWORKERROR: //connection error
			
			if (ServicePreferencesHolder.connectionReconnect) {
				reestablishConnection();
			} else {
				writeConnectionStatusToChat("Network error.\nLost connection.");
				try  {
					callback.handleLogout();
				} catch  (Exception e) {
					e.printStackTrace();
				}

				showNotification(NOTIFICATIONTYPE_CONNECTIONERROR);
				cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
				wifiWakeLock.release();
			}
			return;

		// Reason code 3 ends the session without a reconnect and removes the notification instead
		// of showing an error.
		case 3: //kicked

			try  {
				callback.handleLogout();
			} catch  (Exception e) {
				e.printStackTrace();
			}

			hideNotification();
			cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
			wifiWakeLock.release();
			return;
			//no reconnect

		case SecondLifeConnection.LOGOUTREASON_SERVERINITIATED: //server stopped

			try  {
				callback.handleLogout();
			} catch  (Exception e) {
				e.printStackTrace();
			}

			showNotification(NOTIFICATIONTYPE_SERVER_STOPPED);
			cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
			wifiWakeLock.release();
			//no reconnect

			return;

		case SecondLifeConnection.LOGOUTREASON_INACTIVITY: //kicked due to inactivity
			
			try  {
				callback.handleLogout();
			} catch  (Exception e) {
				e.printStackTrace();
			}

			showNotification(NOTIFICATIONTYPE_INACTIVITY);
			cpuWakeLock.acquire(adjustCpuWakeLockTime(20000));
			wifiWakeLock.release();
			//no reconnect

			return;
		// Any other reason gets only the common cleanup above; no notification changes and the
		// locks stay as they are.
		default: break; //no connect
		}
	}

	//Notification function
	private synchronized void hideNotification() {
		// Removes both the foreground state and the notification that showNotification posted with
		// id R.string.app_name.
		stopForeground(true);
	}

	/**
	 * Creates four channels on Android O and later. Their ids carry the versionCode, so each app
	 * version registers fresh channels, since a channel's sound and vibration cannot be changed
	 * after it is created.
	 */
	private void initNotificationChannels(Context context){	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		try {
			this.notificationChannelIdConnected = "connected" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			this.notificationChannelIdDisconnect = "disconnected" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			this.notificationChannelIdMessageFg = "messageFg" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			this.notificationChannelIdMessageBg = "messageBg" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;	
		} catch (PackageManager.NameNotFoundException nnfe) {
		}	
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The connected channel is silent and shows no badge, because it carries the ongoing
		// status notification.
		NotificationChannel channel = new NotificationChannel(notificationChannelIdConnected, "Connected", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getString(R.string.app_name));
		channel.setSound(null, null);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);

		channel = new NotificationChannel(notificationChannelIdDisconnect, "Disconnected", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getString(R.string.app_name));
		channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
		// Long pulse pattern so a lost connection is easy to tell apart from the shorter message
		// pattern below.
		channel.setVibrationPattern(new long[]{0, 200, 200, 200, 200, 200, 200, 200, 200, 200});
		channel.enableVibration(true);
		channel.setLightColor(getResources().getColor(R.color.service_notificationLedColorLostConnection));
		channel.enableLights(true);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);

		channel = new NotificationChannel(notificationChannelIdMessageFg, "New message when in foreground", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getString(R.string.app_name));
		channel.setSound(null, null);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);

		channel = new NotificationChannel(notificationChannelIdMessageBg, "New message when in background", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(context.getString(R.string.app_name));
		channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
		channel.setVibrationPattern(new long[]{0, 250, 250, 250});
		channel.enableVibration(true);
		channel.setLightColor(getResources().getColor(R.color.service_notificationLedColorNewIM));
		channel.enableLights(true);
		channel.setShowBadge(true);
		manager.createNotificationChannel(channel);
	}

	/**
	 * Synchronized on the service with hideNotification so posts and removals do not interleave.
	 * Most types end in startForeground with one fixed id, so each call replaces the ongoing
	 * notification; the foreground-message type uses notify(0) instead.
	 */
	synchronized private void showNotification(int notificationType) {
		NotificationCompat.Builder builder = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Before Android O there are no channels, so the builder is made without one and
			// starts silent.
			builder = new NotificationCompat.Builder(this);
			builder.setSound(null);
		} else {
			switch (notificationType) {
			case NOTIFICATIONTYPE_CONNECTED:
			case NOTIFICATIONTYPE_CONNECTING:
				builder = new NotificationCompat.Builder(this, notificationChannelIdConnected);
				break;
			case NOTIFICATIONTYPE_NEWMESSAGE_BACKGROUND:
				builder = new NotificationCompat.Builder(this, notificationChannelIdMessageBg);
				break;
			case NOTIFICATIONTYPE_NEWMESSAGE_FOREGROUND:
				builder = new NotificationCompat.Builder(this, notificationChannelIdMessageFg);
				break;
			case NOTIFICATIONTYPE_SERVER_STOPPED:
			case NOTIFICATIONTYPE_CONNECTIONERROR:
			case NOTIFICATIONTYPE_LINDENLAB_LOGOUT:
			case NOTIFICATIONTYPE_INACTIVITY:
				builder = new NotificationCompat.Builder(this, notificationChannelIdDisconnect);
				break;
			}
		}

		// Default tap action: open the main screen.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntentHelper.computeFlags(0));
		switch (notificationType) {
		case NOTIFICATIONTYPE_CONNECTING:
			builder.setSmallIcon(R.drawable.statusbaricon_new_warning);
			builder.setColor(getResources().getColor(R.color.statusbaricon_warning));
			builder.setWhen(System.currentTimeMillis());
			// Swiping the warning away sends the CONNECTED type back to handleCommand, which posts
			// again whatever matches the current login state.
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.service_notificationMessageConnecting));					
			builder.setContentIntent(contentIntent); //show mainview on tapping the notification
			break;
		case NOTIFICATIONTYPE_CONNECTED:
			builder.setSmallIcon(R.drawable.statusbaricon_new_normal);
			builder.setColor(getResources().getColor(R.color.statusbaricon_normal));

			// Uses the first-login time, so reconnects do not reset the time shown.
			builder.setWhen(loggedInAt);
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			AvatarInfo avatarInfo  = new AvatarInfo(null, loginFirstname + " " + loginLastname);
			builder.setContentText(getText(R.string.service_notificationMessageConnected) + " " + avatarInfo.getName() + ".");					

			builder.setContentIntent(contentIntent); //show mainview on tapping the notification
			break;
		case NOTIFICATIONTYPE_NEWMESSAGE_BACKGROUND:
			// Background message notifications are skipped entirely when the user turned them off.
			if (!ServicePreferencesHolder.backgroundNotification) {
				return;
			}
			if (ServicePreferencesHolder.backgroundVibrate) {
				// Without vibration the defaults switch to lights only and an explicit {0} pattern
				// keeps the device still.
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			} else {
				builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
				builder.setVibrate(new long[] {0});
			}
			builder.setSound(ServicePreferencesHolder.backgroundRingtone);
			if (!ServicePreferencesHolder.backgroundNotification) {		
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				notificationManager.notify(0, builder.build());
				return;
			} else {
				builder.setSmallIcon(R.drawable.statusbaricon_new_message);
				builder.setColor(getResources().getColor(R.color.statusbaricon_message));

				Intent imIntent = new Intent(this, MainActivity.class);
				// Extra read by the main screen to open the IM channel list when the notification
				// is tapped.
				imIntent.putExtra("showImChannels", true);

				imIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())); //unique data so the intent is not merged with earlier ones
				imIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   

				PendingIntent imContentIntent = PendingIntent.getActivity(this, 0, imIntent, PendingIntentHelper.computeFlags(0));
				builder.setContentTitle(getText(R.string.app_name));
				builder.setContentText(getText(R.string.service_notificationMessageNewMessage));						
				builder.setContentIntent(imContentIntent);
				builder.setLights(getResources().getColor(R.color.service_notificationLedColorNewIM), 500, 1000); //only applies to phones with supported led
				builder.setWhen(System.currentTimeMillis());
				builder.setTicker(getText(R.string.service_notificationMessageNewMessage));
				// Carries the background-message type, so a swipe while still logged in posts the
				// connected notification again and otherwise posts this type again.
				builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", notificationType), PendingIntentHelper.computeFlags(0)));
			}
			break;
		case NOTIFICATIONTYPE_NEWMESSAGE_FOREGROUND:
			if (ServicePreferencesHolder.foregroundVibrate) {
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			} else {
				builder.setVibrate(new long[] {0});
			}
			builder.setSound(ServicePreferencesHolder.foregroundRingtone);
			builder.setSmallIcon(R.drawable.statusbaricon_new_message);
			// A separate id 0 so the foreground-message alert does not replace the ongoing
			// notification.
			notificationManager.notify(0, builder.build());
			return;
		case NOTIFICATIONTYPE_SERVER_STOPPED:
			builder.setSmallIcon(R.drawable.statusbaricon_new_error);
			builder.setColor(getResources().getColor(R.color.statusbaricon_error));
			builder.setWhen(System.currentTimeMillis());
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.service_notificationMessageServerError));			
			builder.setContentIntent(contentIntent);
			builder.setTicker(getText(R.string.service_notificationMessageServerError));
			if (ServicePreferencesHolder.connectionVibrate) {
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
			builder.setLights(getResources().getColor(R.color.service_notificationLedColorLostConnection), 500, 1000); //only applies to phones with supported led
			builder.setSound(ServicePreferencesHolder.connectionRingtone);
			// Each error type also writes its text into chat, so the reason stays visible in the
			// conversation.
			writeConnectionStatusToChat(getString(R.string.service_notificationMessageServerError));
			break;
		case NOTIFICATIONTYPE_CONNECTIONERROR:
			builder.setSmallIcon(R.drawable.statusbaricon_new_error);
			builder.setColor(getResources().getColor(R.color.statusbaricon_error));
			builder.setWhen(System.currentTimeMillis());
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.service_notificationMessageConnectionError));						
			builder.setContentIntent(contentIntent);
			builder.setTicker(getText(R.string.service_notificationMessageConnectionError));
			if (ServicePreferencesHolder.connectionVibrate) {
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
			builder.setLights(getResources().getColor(R.color.service_notificationLedColorLostConnection), 500, 1000); //only applies to phones with supported led
			builder.setSound(ServicePreferencesHolder.connectionRingtone);
			writeConnectionStatusToChat(getString(R.string.service_notificationMessageConnectionError));
			break;
		case NOTIFICATIONTYPE_LINDENLAB_LOGOUT:
			builder.setSmallIcon(R.drawable.statusbaricon_new_error);
			builder.setColor(getResources().getColor(R.color.statusbaricon_error));
			builder.setWhen(System.currentTimeMillis());
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.service_notificationMessageGridError));						
			builder.setContentIntent(contentIntent);
			builder.setTicker(getText(R.string.service_notificationMessageGridError));
			if (ServicePreferencesHolder.connectionVibrate) {
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
			builder.setLights(getResources().getColor(R.color.service_notificationLedColorLostConnection), 500, 1000); //only applies to phones with supported led
			builder.setSound(ServicePreferencesHolder.connectionRingtone);
			writeConnectionStatusToChat(getString(R.string.service_notificationMessageGridError));
			break;
		case NOTIFICATIONTYPE_INACTIVITY:
			builder.setSmallIcon(R.drawable.statusbaricon_new_error);
			builder.setColor(getResources().getColor(R.color.statusbaricon_error));
			builder.setWhen(System.currentTimeMillis());
			builder.setDeleteIntent(PendingIntent.getService(this, 0, new Intent(this, ConnectionService.class).putExtra("notificationType", NOTIFICATIONTYPE_CONNECTED), PendingIntentHelper.computeFlags(0)));
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(getText(R.string.service_notificationMessageInactivity));						
			builder.setContentIntent(contentIntent);
			builder.setTicker(getText(R.string.service_notificationMessageInactivity));
			if (ServicePreferencesHolder.connectionVibrate) {
				builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
			}
			builder.setLights(getResources().getColor(R.color.service_notificationLedColorLostConnection), 500, 1000); //only applies to phones with supported led
			builder.setSound(ServicePreferencesHolder.connectionRingtone);
			// A license version of "Std", ignoring case, gets an extended inactivity text.
			if (licenseVersion.equalsIgnoreCase("Std")) {
				writeConnectionStatusToChat(getText(R.string.service_notificationMessageInactivityExtraForStdVersion).toString());
			} else {
				writeConnectionStatusToChat(getString(R.string.service_notificationMessageInactivity));
			}
			break;
		}
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// A fixed id, so each call replaces the previous foreground notification and keeps the
		// service in the foreground.
		startForeground(R.string.app_name, builder.build());
	}//showNotification

	//Helper for checking input
	private static boolean isSecondLifeGrid(String gridUri) {
		try {
			// Case-insensitive. The domain must stand alone or follow a scheme or a subdomain dot,
			// and may be followed only by a port, path or query. A null argument throws, and the
			// catch returns false.
			return gridUri.matches("(?i)(.*\\.|.*://|)lindenlab\\.com(:.*|/.*|\\?.*|)"); //matches: subdomain, protocol, catch trailing domains and arguments/paths
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Methods run on binder threads. login, logout, data sends and callback changes move their
	 * work to new threads; the getters return fields directly, and getEula and getLicenseCharges
	 * block the caller on the network.
	 */
	private final IConnectionService.Stub binder = new IConnectionService.Stub() {
		// The whole login runs on a new thread and reports progress through handleConnect and the
		// result through handleLogin; returning at once keeps the binder call from waiting on the
		// network.
		public void login(final String firstname, final String lastname, final String password,
				final LicenseMode mode, final GridEntry grid, final String location,
				final boolean tosAccepted) {
			new Thread() {
				public void run() {
					//reset vars
					reconnectStatus = RECONNECT_INACTIVE;
					// Clears any abort left by an earlier logout so a later reconnect is not
					// cancelled at once.
					abortReconnect = false;
					loginStatus = 0;
					//Notification
					showNotification(NOTIFICATIONTYPE_CONNECTING);

					//Store login details
					loginFirstname = firstname;
					loginLastname = lastname;

					//hash password (Second Life passwords are cut to 16 characters)
					String passwordToHash = password;
					// The password is cut to 16 characters only for grids that isSecondLifeGrid
					// accepts.
					if (ConnectionService.isSecondLifeGrid(grid.getUri())) {
						if (password.length() > 16) {
							passwordToHash = password.substring(0, 16);
						}
					}
					try {
						// The stored password is "$1$" followed by the lowercase MD5 hex of the
						// possibly shortened password; if hashing fails the login is reported as
						// wrong data.
						loginPassword = "$1$" + HashGenerator.getMd5Hash(passwordToHash).toLowerCase(Locale.US);
					} catch (Exception e) {
						e.printStackTrace();
						loginDialogMessage = getString(R.string.login_alertErrorLogindataWrongDataCouldNotHashPassword);
						try  {
							callback.handleLogin(LOGIN_ERROR_WRONGDATA); //wrong data - can't hash password
						} catch  (Exception ex) {
							ex.printStackTrace();
						}
						hideNotification();
						return;
					}
					loginGrid = grid;
					loginLocation = location;
					// An empty start location becomes "last".
					if (loginLocation.length() <= 0) {
						loginLocation = "last";
					}

					//Step1: connect - check for already connected
					loginStatus = connect();

					//check connection data
					if (loginStatus == LOGIN_ALREADY_LOGGEDIN) { //already logged in (reconnect might be active)
						// A session is already live, for example after a reconnect; the UI is told
						// so and the locks and ongoing notification are renewed without logging in
						// again.
						try  {
							callback.handleLogin(LOGIN_ALREADY_LOGGEDIN);
						} catch  (Exception e) {
							e.printStackTrace();
						}
						try {
							wifiWakeLock.acquire();
							cpuWakeLock.acquire(adjustCpuWakeLockTime(30000));
						} catch (Exception e) {
						}
						showNotification(NOTIFICATIONTYPE_CONNECTED);

						return;

					} else if (loginStatus == LOGIN_ERROR_CONNECTION) { //no connection or no server
						try  {
							callback.handleLogin(LOGIN_ERROR_CONNECTION);
						} catch  (Exception e) {
							e.printStackTrace();
						}
						hideNotification();
						return;

					} else if (loginStatus == LOGIN_ERROR_VERSION) { //wrong version
						try  {
							callback.handleLogin(LOGIN_ERROR_VERSION);
						} catch  (Exception e) {
							e.printStackTrace();
						}
						hideNotification();
						return;

					} else if (loginStatus == LOGIN_ERROR_LICENSE_CREATION) { //could not read or create credentials
						try  {
							callback.handleLogin(LOGIN_ERROR_LICENSE_CREATION);
						} catch  (Exception e) {
							e.printStackTrace();
						}
						hideNotification();
						return;
					}
					//show "connected" state
					try  {
						// Tells the UI that the server connection is open before the slower grid
						// login starts.
						callback.handleConnect(LOGIN_CONNECTED);
					} catch  (Exception e) {
						e.printStackTrace();
					}

					try {
						//keep alive
						wifiWakeLock.acquire();
						cpuWakeLock.acquire(adjustCpuWakeLockTime(10000));
					} catch (Exception e) {
						}
					//2nd: log in to grid
					try 
					{
						// A user login passes the chosen license mode and terms flag, unlike the
						// reconnect path.
						loginStatus = ConnectionService.this.login(false, mode, tosAccepted);
						if (loginStatus > 0) {
							showNotification(NOTIFICATIONTYPE_CONNECTED);
						} else {
							hideNotification();
							// On failure the Wi-Fi lock is freed here; on success it stays held
							// for the session.
							wifiWakeLock.release();
						}
						// Reports both success and failure; if callback is null the exception is
						// only printed.
						callback.handleLogin(loginStatus);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}.start();
		}

		// Setting abortReconnect before closing keeps a network-error logout during closing from
		// starting reconnects, and ends any reconnect loop at its next 5 s check.
		public void logout() {
			reconnectStatus = RECONNECT_INACTIVE;
			abortReconnect = true; //to avoid the service immediately trying to reconnect if onLogout is called
			new Thread() {
				public void run() {
					try {
						// Runs in order: receiver removed, connection closed, locks freed, then a
						// short CPU hold (2000 ms, or 70000 in Handler mode).
						unregisterReceiver(connectivityChanged);
						secondlife.closeConnection();
						wifiWakeLock.release();
						cpuWakeLock.release();
						cpuWakeLock.acquire(adjustCpuWakeLockTime(2000));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		// Sends off the binder thread; with no connection the item is silently dropped.
		public void sendDataObject(final SLDO data) {
			new Thread() {
				public void run() {
					if (null != secondlife) {
						secondlife.sendData(data);
					}
				}
			}.start();
		}

		public int getServiceStatus() {
			return processStatus;
		}

		public int getLoginStatus() {
			return loginStatus;
		}

		public String getLoginMessage() {
			return loginMessage;
		}

		public String getLoginDialogMessage() {
			return loginDialogMessage;
		}

		public String getLoginName() {
			return loginFirstname + " " + loginLastname;
		}

		// The UUID crosses the binder as two longs; the UI rebuilds it from both halves.
		public long getMyUuidMostSignificantBits() {
			return loginUuid.getMostSignificantBits();
		}

		public long getMyUuidLeastSignificantBits() {
			return loginUuid.getLeastSignificantBits();
		}

		// Called when the UI goes away: clears the callback so data is queued, and puts a
		// logged-in connection into standby with the away setting.
		public void clearCallback() throws RemoteException  {
			new Thread() {
				public void run() {
					//has to be synced because accessing from different threads
					synchronized (callbackLock) {
						callback = null;
						if (secondlife != null && secondlife.isLoggedIn()) {
							inStandby = true;
							secondlife.setAwaySetting(ServicePreferencesHolder.backgroundGestureAway);
							secondlife.setStandbyMode(true);
						}
					}
				}
			}.start();
		}

		// Installs the new UI callback, leaves standby, tests the connection, then calls
		// onData(null) so everything queued while the UI was away is delivered in order.
		public void setCallback(final IConnectionServiceCallback callbackInterface) throws RemoteException  {
			new Thread() {
				public void run() {
					//has to be synced because accessing from different threads
					synchronized (callbackLock) {
						callback = callbackInterface;
						inStandby = false;
						if (secondlife != null) {
							secondlife.setStandbyMode(false);
						}
					}
					if (secondlife != null) {
						try {
							secondlife.testConnection();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					onData(null); //deliver queued data
				}
			}.start();
		}

		public void reloadPreferences() throws RemoteException  {
			// Runs loadPreferences on the binder thread; a live connection gets the new settings
			// on a separate thread.
			loadPreferences();
		}

		public void resetNotification() throws RemoteException  {
			// Posts the notification matching the current state; while offline, a reconnect that
			// is waiting or trying still counts as connecting.
			switch (processStatus) {
			case PROCESS_STATUS_ONLINE:
				showNotification(NOTIFICATIONTYPE_CONNECTED);
				break;
			case PROCESS_STATUS_CONNECTING:
				showNotification(NOTIFICATIONTYPE_CONNECTING);
				break;
			case PROCESS_STATUS_LOGGINGIN:
				showNotification(NOTIFICATIONTYPE_CONNECTING);
				break;
			case PROCESS_STATUS_OFFLINE:
				if (reconnectStatus == RECONNECT_STATUS_TRYING || reconnectStatus == RECONNECT_STATUS_WAITING_FOR_CONNECTIVITY) {
					showNotification(NOTIFICATIONTYPE_CONNECTING);
				} else {
					hideNotification();
				}
				break;
			default:
				break;
			} //switch
		}

		// Opens a separate short-lived encrypted socket with a 25 s timeout, sends "getEula" and
		// joins every line until the server closes. Any failure, including a null server address,
		// returns null.
		public String getEula() throws RemoteException  {
			String eula = null;
			SocketConnection connection = null;
			try {
				ServerSocketAddress targetServer = null;
				targetServer = getServerBalancer().requestServerAddress();
				connection = new SocketConnection(targetServer.address, targetServer.port, loginTrustedRootCertificates);
				connection.setTimeout(25000);
				if (connection.connect()) {
					if (connection.startEncryption()) {
						if (connection.writeLine("getEula")) {
							StringBuffer buffer = new StringBuffer();
							String line;
							while ((line = connection.readLine(false)) != null) {
								buffer.append(line).append("\n");
							}
							eula = buffer.toString();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// connection is still null if the balancer or the constructor failed; the
					// exception is caught here.
					connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return eula;
		}

		// Sends "getCharge" on a separate encrypted socket and reads lines split on "<m>". Only
		// six-field lines are used: field 1 as text, the others as integers. A single unparsable
		// number makes the whole call return null.
		public LicenseMode[] getLicenseCharges() throws RemoteException {
			SocketConnection connection = null;
			try {
				ServerSocketAddress targetServer = null;
				targetServer = getServerBalancer().requestServerAddress();
				connection = new SocketConnection(targetServer.address, targetServer.port, loginTrustedRootCertificates);
				connection.setTimeout(25000);
				if (connection.connect()) {
					if (connection.startEncryption()) {
						if (connection.writeLine("getCharge")) {
							try  {
								ArrayList<LicenseMode> charges = new ArrayList<LicenseMode>();
								String line;
								while ((line = connection.readLine(false)) != null) {
									String[] chargeSplit = line.split("<m>");
									if (chargeSplit.length == 6) {
										charges.add(new LicenseMode(Integer.parseInt(chargeSplit[0]), chargeSplit[1], Integer.parseInt(chargeSplit[2]), Integer.parseInt(chargeSplit[3]), Integer.parseInt(chargeSplit[4]), Integer.parseInt(chargeSplit[5])));
									}
								}
								return charges.toArray(new LicenseMode[charges.size()]);
							} 
							catch  (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		public long getLicenseExpiration() throws RemoteException {
			// Refreshes the cached value from the live connection; otherwise the last value seen
			// at login is returned.
			if (secondlife != null) {
				licenseExpiration = secondlife.getLicenseExpiration();
			}
			return licenseExpiration;
		}

		public String getLicenseVersion() throws RemoteException {
			// Also persists the version and reloads preferences, as a successful login does.
			if (secondlife != null) {
				licenseVersion = secondlife.getLicenseVersion();
				storeLicenseVersion();
				loadPreferences();
			}
			return licenseVersion;
		}

		public int getReconnectStatus() throws RemoteException {
			return reconnectStatus;
		}

		public GridEntry getCurrentGrid() throws RemoteException {
			return loginGrid;
		}

		public boolean isClientOutdated() throws RemoteException {
			return getServerBalancer().clientNeedsUpdate;
		}

		public boolean isCurrentGridSecondLifeGrid() throws RemoteException {
			try  {
				return isSecondLifeGrid(loginGrid.getUri());
			} catch  (Exception e)  {
				e.printStackTrace();
				return false;
			}
		}

		public boolean isSecondLifeGrid(final String gridUri) throws RemoteException {
			return ConnectionService.isSecondLifeGrid(gridUri);
		}

		public boolean isCurrentGridSecondLifeMainGrid() throws RemoteException {
			try  {
				return isSecondLifeMainGrid(loginGrid.getUri());
			} catch  (Exception e)  {
				e.printStackTrace();
				return false;
			}
		}

		// True only for an exact match with the first entry of the grid_uris resource array; a
		// null argument or a missing array returns false.
		public boolean isSecondLifeMainGrid(final String gridUri) throws RemoteException {
			try  {
				return gridUri.equals(getResources().getStringArray(R.array.grid_uris)[0]);
			} catch  (Exception e)  {
				e.printStackTrace();
				return false;
			}
		}

		// Asks LicenseManager twice before answering false.
		public boolean isLicenseCodeAvailable() throws RemoteException  {
			String licenseString = null;
			licenseString = LicenseManager.getLicenseString(ConnectionService.this);
			if (licenseString != null) {
				return true;
			}
			licenseString = LicenseManager.getLicenseString(ConnectionService.this);
			if (licenseString != null) {
				return true;
			}
			return false;

		}

		public Bundle getStoredBundle() throws RemoteException {
			// One-shot: the file is deleted after reading, so a second call returns null until
			// storeBundle writes again.
			Bundle b = bundleFromFile("storedBundleFile");
			deleteFile("storedBundleFile");
			return b;
		}

		public void storeBundle(Bundle b) throws RemoteException {
			// Overwrites any Bundle stored earlier; getStoredBundle returns it once.
			bundleToFile(b, "storedBundleFile");
		}
	};
}
