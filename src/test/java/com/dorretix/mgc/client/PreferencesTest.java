/*
 * Checks that preferences changed on ClientPreferencesActivity reach both ClientPreferencesHolder
 * and ServicePreferencesHolder once MainActivity gets that activity's result. The test opens the
 * screen through the preferences menu item and builds it from the intent MainActivity started. It
 * changes the chat font size and the reconnect checkbox, then finishes the screen and hands
 * MainActivity a cancelled result.
 */
package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.dorretix.mgc.R;
import com.dorretix.mgc.service.ServicePreferencesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void changedPreferencesReachMainActivityAndServiceOnReturn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lastVersionStarted", 180).commit();
		MainActivity main = AppHost.<MainActivity>launch(null).get();
		assertTrue(AppHost.idleUntil(() -> main.service != null, 5000));
		// These are the values before the change: a 14 font size and reconnect on.
		assertEquals(14f, ClientPreferencesHolder.chatListFontSizeMessage, 0f);
		assertTrue(ServicePreferencesHolder.connectionReconnect);

		shadowOf(main).clickMenuItem(R.id.preferences);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ClientPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		ClientPreferencesActivity screen = Robolectric.buildActivity(ClientPreferencesActivity.class, intent).setup().get();
		((ListPreference) screen.findPreference("chatListFontSize")).setValue("18");
		((CheckBoxPreference) screen.findPreference("connectionReconnect")).setChecked(false);
		screen.finish();

		// A cancelled result is enough, because the test expects the new values to be read
		// whatever the result code is.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(AppHost.idleUntil(() -> ClientPreferencesHolder.chatListFontSizeMessage == 18f && !ServicePreferencesHolder.connectionReconnect, 5000));
		// 16.2 is 18 × 0.9, and the test expects this header size once the message size has become
		// 18.
		assertEquals(16.2f, ClientPreferencesHolder.chatListFontSizeHeader, 0.01f);
	}
}
