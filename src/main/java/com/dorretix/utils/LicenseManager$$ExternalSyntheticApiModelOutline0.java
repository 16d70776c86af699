/*
 * Wraps the NotificationChannel constructor in one static call; the no-argument m does nothing.
 */
package com.dorretix.utils;

import android.app.NotificationChannel;

public final /* synthetic */ class LicenseManager$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ void m() {
    }
}
