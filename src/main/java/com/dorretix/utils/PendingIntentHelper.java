/*
 * Adds FLAG_MUTABLE to the given PendingIntent flags, keeping all others.
 */
package com.dorretix.utils;

import android.app.PendingIntent;

public class PendingIntentHelper {

    public static int computeFlags(int flags) {
        flags = flags | PendingIntent.FLAG_MUTABLE;
        return flags;
    }

}
