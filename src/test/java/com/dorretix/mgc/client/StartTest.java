/*
 * Launches MainActivity with no login and checks the offline start. The service must bind and the
 * app must not be logged in. There must be four tabs with the first one selected, and the options
 * menu must show login but not logout or inventory. The about dialog with the EULA text must be
 * showing. A second launch must show no dialog holding that text.
 */
package com.dorretix.mgc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;

import com.dorretix.mgc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOfflineWithFourTabsBindsTheServiceAndShowsAboutOncePerVersion() {
		MainActivity activity = AppHost.<MainActivity>launch(null).get();
		assertTrue(AppHost.idleUntil(() -> activity.service != null, 5000));
		assertFalse(activity.isLoggedIn);
		ShadowTabHost tabs = shadowOf(activity.tabHost);
		for (int title : new int[] {R.string.main_tabChatTitle, R.string.main_tabImsTitle, R.string.main_tabFriendsTitle, R.string.main_tabMapTitle}) {
			assertNotNull(tabs.getSpecByTag(activity.getString(title)));
		}
		assertEquals(0, activity.tabHost.getCurrentTab());
		// A RoboMenu lets the test call the menu callbacks directly and count the items they add.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu));
		// The test expects exactly 11 items after both callbacks have run.
		assertEquals(11, menu.size());
		assertTrue(menu.findItem(R.id.login).isVisible());
		assertFalse(menu.findItem(R.id.logout).isVisible() || menu.findItem(R.id.inventory).isVisible());
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(about.findViewById(R.id.eulaText));
		about.dismiss();

		// Reset so that the check below sees only the dialogs of the second launch.
		ShadowDialog.reset();
		MainActivity second = AppHost.<MainActivity>launch(null).get();
		// Waits for the binding and for the newest dialog to be closed.
		assertTrue(AppHost.idleUntil(() -> second.service != null && !ShadowDialog.getLatestDialog().isShowing(), 5000));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertNull(shown.findViewById(R.id.eulaText));
		}
	}
}
