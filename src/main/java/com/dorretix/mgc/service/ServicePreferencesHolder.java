/*
 * Static notification and reconnect settings shared across the process. They cover background and
 * foreground alerts and connection loss, start as false or null, and are read and written directly
 * with no locking or persistence here.
 */
package com.dorretix.mgc.service;

import android.net.Uri;

public class ServicePreferencesHolder {
    public static boolean backgroundNotification = false;
    public static boolean backgroundCpuWakeLockMethod2 = false;
    public static boolean backgroundChatMessages = false;
    public static Uri backgroundRingtone = null;
    public static boolean backgroundVibrate = false;
    public static boolean backgroundGroupNoticeDontNotify = false;
    public static boolean backgroundGroupImDontNotify = false;
    public static boolean backgroundGestureAway = false;
    public static boolean foregroundVibrate = false;
    public static Uri foregroundRingtone = null;
    public static boolean connectionReconnect = false;
    public static boolean connectionVibrate = false;
    public static Uri connectionRingtone = null;

}
