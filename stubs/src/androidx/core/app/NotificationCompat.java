/*
 * Small stand-in for androidx.core's NotificationCompat, which no registry outside Google's serves.
 * Written from this app's callers (ConnectionService) with only the members they call; every call
 * is handed on to the platform's android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

	public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;

	public static final int DEFAULT_LIGHTS = Notification.DEFAULT_LIGHTS;

	public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

	public static class Builder {

		private final Notification.Builder builder;

		/**
		 * Without a channel; used before API 26, where channels don't exist.
		 */
		public Builder(Context context) {
			this(context, null);
		}

		/**
		 * From API 26 on the notification is posted to the given channel, which the caller has
		 * created beforehand. Older platforms ignore the id.
		 */
		@SuppressWarnings("deprecation")
		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26) {
				builder = new Notification.Builder(context, channelId);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setColor(int argb) {
			builder.setColor(argb);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			builder.setTicker(tickerText);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setDeleteIntent(PendingIntent intent) {
			builder.setDeleteIntent(intent);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setLights(int argb, int onMs, int offMs) {
			builder.setLights(argb, onMs, offMs);
			return this;
		}

		public Builder setVisibility(int visibility) {
			builder.setVisibility(visibility);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
