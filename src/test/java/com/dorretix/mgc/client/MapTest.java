/*
 * Checks the Map tab under Robolectric through a Session that plays the server: the test answers
 * the app's numbered requests, whose replies split fields by "<m>" and sub-fields by "<s>", and
 * watches the views. One test follows a region reply and two positions into the header, the drawn
 * dots, the friends list, the chat distance, the info dialog, the web map link and a landmark
 * request. Two more log in on a custom grid, where the region image arrives as a Base64 reply, and
 * check that an image arriving after a newer region reply is dropped and requested again.
 */
package com.dorretix.mgc.client;

import static com.dorretix.mgc.client.Session.MY_UUID;
import static com.dorretix.mgc.client.Session.U1;
import static com.dorretix.mgc.client.Session.U3;
import static com.dorretix.mgc.client.TeleportTest.chat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorretix.mgc.R;
import com.dorretix.utils.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void deviceUpForMinutes() {
		// image requests are throttled for a minute after elapsedRealtime 0, which a device is long past
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
	}

	/** Logs in, opens the Map tab and answers the updater's requests; returns the image container. */
	static ViewGroup mapOf(Session s) {
		// Tab index 3 is the Map tab; selecting it makes the app send requests "43" and then "36",
		// which expect checks in that order.
		s.activity.tabHost.setCurrentTab(3);
		s.expect("43");
		s.expect("36");
		// Region reply with U3 first, then the region name and further fields, including the
		// parcel name and music address that the info dialog shows later.
		s.send("36<m>" + U3 + "<m>Sun Cove<m>Sim 1<m>1000<m>1001<m>Beach<m>http://music.example");
		// Position reply with one entry per avatar, split by "<s>" into id, name and x, y, z: own
		// at 128, 64, 22 and a second entry at 131, 68, 22.
		s.send("43<m>" + MY_UUID + "<s>Test Resident<s>128<s>64<s>22<m>" + U1 + "<s>Ann Smith<s>131<s>68<s>22");
		return s.activity.findViewById(R.id.main_map_mainLayout).findViewById(R.id.imageContainer);
	}

	/** Logs in off the main grid, where the region image comes from the proxy, once asked for. */
	static Session onACustomGrid() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gridName", "Custom grid")
				.putString("gridCustomUri", "https://login.agni.lindenlab.com:443/cgi-bin/login.cgi").commit();
		Session s = Session.login("Ext");
		// On this grid the app also sends request "37" after login, which the tests below answer
		// with the tile image.
		s.expect("37");
		return s;
	}

	@Test
	public void updaterTileFromTheMapServerDotsNearbyInfoSlurlAndLandmark() throws Exception {
		Session s = Session.login("Ext");
		MainActivity a = s.activity;
		ViewGroup image = mapOf(s);
		// A chat message "hi" carrying U1, the id of the second position entry, used below to
		// check the distance shown beside the sender.
		s.send("21<m>Ann Smith<m>" + U1 + "<m>1<m>1700000000000<m>hi");
		Session.await(() -> image.getChildAt(0) instanceof MapImageView && ((MapImageView) image.getChildAt(0)).getDrawable() != null);
		assertEquals("Sun Cove 128, 64, 22", ((TextView) a.findViewById(R.id.main_map_mainLayout).findViewById(R.id.text)).getText().toString());
		assertEquals("Sun Cove 128, 64, 22", a.chatController.vTitle.getText().toString());
		MapImageView map = (MapImageView) image.getChildAt(0);
		List<String> dots = new ArrayList<>();
		// Draws onto a Canvas that records only filled circles, as a rounded centre and ARGB
		// colour, so outlines and other shapes are ignored.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				if (paint.getStyle() == Paint.Style.FILL) {
					dots.add(Math.round(x) + "," + Math.round(y) + " " + Integer.toHexString(paint.getColor()));
				}
			}
		});
		// The map fits a centred square of the view's smaller side, with y growing upward from its
		// bottom edge over 256 units. For example, a 512×400 view gives size 400, left 56, bottom
		// 400 and scale 1.5625, so own position 128, 64 lands at 256, 300.
		int size = Math.min(map.getWidth(), map.getHeight()), left = (map.getWidth() - size) / 2, bottom = (map.getHeight() - size) / 2 + size;
		float scale = size / 256f;
		// The second entry's dot comes first, in grey, and the own dot last, in blue.
		assertEquals(Arrays.asList(Math.round(left + 131 * scale) + "," + Math.round(bottom - 68 * scale) + " ff424242",
				Math.round(left + 128 * scale) + "," + Math.round(bottom - 64 * scale) + " ff1565c0"), dots);

		ExpandableListView friends = a.findViewById(R.id.main_friends_mainLayout).findViewById(R.id.list);
		assertEquals("Ann Smith", friends.getExpandableListAdapter().getChild(0, 0).toString());
		Session.await(() -> chat(s).contains("hi"));
		// Finds the row index of the "hi" message so it can be rendered through the chat adapter.
		int ann = a.chatController.chatList.indexOf(a.chatController.chatList.stream().filter(m -> "hi".equals(m.message)).findFirst().get());
		ViewGroup row = (ViewGroup) a.chatController.listAdapter.getView(ann, null, a.chatController.vChatList);
		// The distance from 128, 64, 22 to 131, 68, 22 is √(3²+4²+0²) = 5 m.
		assertEquals("Ann Smith (◎5m)", ((TextView) row.findViewById(R.id.name)).getText().toString());

		a.findViewById(R.id.main_map_mainLayout).findViewById(R.id.info).performClick();
		String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertEquals("Region: Sun Cove\nParcel: Beach\nParcel music: http://music.example\nYour position: 128, 64, 22\n"
				+ "Web map link: https://slurl.com/secondlife/Sun+Cove/128/64/22", info);
		shadowOf(a).clickMenuItem(R.id.openSlurl);
		assertEquals("https://slurl.com/secondlife/Sun+Cove/128/64/22", shadowOf(a).getNextStartedActivity().getDataString());

		shadowOf(a).clickMenuItem(R.id.createLandmark);
		// Creating a landmark sends request "59" with the map title as its name; the "false" reply
		// makes the app report the failure in chat.
		assertEquals("59<m>Sun Cove 128, 64, 22", s.expect("59"));
		s.send("59<m>false<m>Sun Cove 128, 64, 22");
		Session.await(() -> chat(s).contains("The landmark \"Sun Cove 128, 64, 22\" could not be created."));
		s.close();
	}

	@Test
	public void offTheMainGridTheRegionImageComesFromTheProxy() throws Exception {
		Session s = onACustomGrid();
		ViewGroup image = mapOf(s);
		// Answers request "37" for U3 with the tile file's bytes in Base64, which the map then
		// shows.
		s.send("37<m>" + U3 + "<m>" + Base64.encodeBytes(Files.readAllBytes(Paths.get("stubs/data/tile.jpg"))));
		Session.await(() -> image.getChildAt(0) instanceof MapImageView && ((MapImageView) image.getChildAt(0)).getDrawable() != null);
		s.activity.findViewById(R.id.main_map_mainLayout).findViewById(R.id.info).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith("Your position: 128, 64, 22"));
		s.close();
	}

	@Test
	public void anImageOfTheRegionLeftIsDroppedAndTheNewRegionsAskedFor() throws Exception {
		Session s = onACustomGrid();
		ViewGroup image = mapOf(s);
		// A second region reply, with U1 first, arrives before the image for U3.
		s.send("36<m>" + U1 + "<m>Moon Bay<m>Sim 2<m>1002<m>1003<m>Dock<m>http://music.example");
		s.send("37<m>" + U3 + "<m>" + Base64.encodeBytes(Files.readAllBytes(Paths.get("stubs/data/tile.jpg"))));
		// The late U3 image is dropped and a fresh "37" request goes out, so the container holds
		// no map image.
		s.expect("37");
		assertFalse(image.getChildAt(0) instanceof MapImageView);
		s.close();
	}
}
