/*
 * Small stand-in for androidx.core's ContextCompat, which no registry outside Google's serves.
 * Written from this app's callers (MainActivity) with only the member they call; it hands on to
 * the platform's Context.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	/**
	 * PackageManager.PERMISSION_GRANTED when this process holds the permission, else
	 * PackageManager.PERMISSION_DENIED.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission must not be null");
		}
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
