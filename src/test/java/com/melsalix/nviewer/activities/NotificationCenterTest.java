/*
 * Runs the push notification center against a test cloud server and device server. The first test
 * gives the cloud 105 pushes and logs in from the connection list. It checks paging of 100 rows
 * and then 5 more, and follows a tapped row to PlaybackActivity at a time just before that alarm,
 * which must be reached. The second test expires the login token, so a 401 makes the app log in
 * again. It then changes the password, so the relogin is refused and the app drops its stored
 * login and closes the screen. text() reads one TextView of a list row.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;
import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsThePushesPageByPageAndATapOpensPlaybackAtTheAlarm() throws Exception {
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		// The port is taken and then released, so nothing listens on it when the app tries it.
		try (ServerSocket s = new ServerSocket(0)) {	// the relay finds no device: the direct address answers
			System.setProperty("pdc.device.http.port", "" + s.getLocalPort());
		}
		try {
			cloud.addDevice("noti1", Cloud.device("lobby", dev.mac, dev.httpPort(), dev.rtspPort()));
			// A base epoch second; push i gets timestamp t0 + i and channel index i % 4.
			long t0 = 1700000000;
			for (int i = 0; i < 105; i++)	// a page is 100
				cloud.addPush("noti1", dev.mac, "{\"type\":\"log15\",\"unixtimestamp\":\"" + (t0 + i) + "\",\"params\":[" + (i % 4)
						+ "],\"datestr\":\"2023-11-14 22:13:" + i + "\"}", "{\"loc-key\":\"log15\",\"body\":\"Motion " + i + "\"}");
			ConnectionListActivity list = Cloud.loginFromList("noti1", "noti1234").get();
			assertTrue(Cloud.await(() -> Cloud.row(list, "lobby") >= 0));	// the device is synced
			shadowOf(list).clearNextStartedActivities();
			Cloud.tap(list.findViewById(R.id.btn_notificationcenter));
			SequrinetPushNotificationCenterActivity c = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
					shadowOf(list).getNextStartedActivity()).setup().get();
			ListView lv = (ListView) c.findViewById(R.id.noticenter_listview);
			// Only the first page of 100 loads at first.
			assertTrue(Cloud.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 100));
			lv.setSelection(99);	// scrolled to the end: the next page comes
			assertTrue(Cloud.await(() -> lv.getAdapter().getCount() == 105));
			// Newest first over indexes 0 to 104, so row 102 is push 104 - 102 = 2, and 2 % 4 = 2
			// is shown one-based as CH3.
			View row = lv.getAdapter().getView(102, null, lv);	// newest first: push 2, on channel index 2
			assertEquals("lobby CH3 Motion 2", text(row, R.id.noticenter_servername) + " " + text(row, R.id.eventch) + " " + text(row, R.id.eventmsg));

			Cloud.click(lv, 102);
			Cloud.deviceLogin();
			assertTrue(Cloud.await(() -> shadowOf(c).peekNextStartedActivity() != null));
			Intent play = shadowOf(c).getNextStartedActivity();
			assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
			// Playback opens 3 s before the alarm: push 2 is at t0 + 2, so selTime is t0 - 1
			// seconds in ms; chId 3 is index 2 counted from one.
			assertEquals((t0 + 2 - 3) * 1000, play.getLongExtra("selTime", 0));
			assertEquals(3, play.getIntExtra("chId", 0));

			ActivityController<PlaybackActivity> pb = Robolectric.buildActivity(PlaybackActivity.class, play).create().start().postCreate(null).resume();
			SurfaceView video = (SurfaceView) pb.get().findViewById(R.id.itxsurfaceview);	// shown: the window gives it a surface
			// Robolectric gives no real surface, so each callback is told by hand of the surface
			// being created and sized before the screen is shown.
			for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(video.getHolder());
			shadowOf(video).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
			pb.visible();
			// A frame at or after t0 - 1 shows playback reached the requested start.
			assertTrue(Cloud.await(() -> pb.get().mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() >= (t0 - 1) * 1000));
			assertEquals("" + (t0 - 1), dev.requests("PLAY").get(0).params.get("Pb_start_time"));
			// The playback activity is torn down before the servers stop in finally.
			pb.pause().stop().destroy();
		} finally {
			dev.stop();
			// Cleared so the port override does not reach other tests.
			System.clearProperty("pdc.device.http.port");
		}
	}

	@Test
	public void a401LogsInAgainAndARefusedReloginDropsTheLoginAfterItsTwoRetries() throws Exception {
		CloudServer cloud = Cloud.server();
		cloud.addDevice("relog1", Cloud.device("gate", "001122334455", 80, 554));
		cloud.addPush("relog1", "001122334455", "{\"type\":\"log14\",\"unixtimestamp\":\"1\",\"params\":[0],\"datestr\":\"x\"}", "{\"body\":\"Alarm\"}");
		ConnectionListActivity list = Cloud.loginFromList("relog1", "first123").get();
		SharedPreferences prefs = list.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		// Kept to show the token changes after the relogin that follows the 401.
		String token = prefs.getString("X-AUTH-TOKEN", "");
		cloud.expireTokens();
		shadowOf(list).clearNextStartedActivities();
		Cloud.tap(list.findViewById(R.id.btn_notificationcenter));
		SequrinetPushNotificationCenterActivity c = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) c.findViewById(R.id.noticenter_listview);
		assertTrue(Cloud.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
		// Two logins: the first one from the list and the one after the 401.
		assertEquals(2, cloud.loginAttempts("relog1"));
		assertNotEquals(token, prefs.getString("X-AUTH-TOKEN", ""));
		assertTrue(Cloud.await(() -> cloud.pagesAsked("relog1").contains(1)));	// the list's one row asks for the next page: served before the sessions end

		cloud.expireTokens();
		// Changes the account's password, so the stored one is refused at the next relogin.
		cloud.addUser("relog1", "changed9", "");	// changed on another phone
		Cloud.tap(list.findViewById(R.id.btn_notificationcenter));	// opened again
		SequrinetPushNotificationCenterActivity again = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		String out = again.getString(R.string.logoutnetworkerror);
		assertTrue(Cloud.await(() -> out.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertEquals(again.getString(R.string.ipex_login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(2 + 3, cloud.loginAttempts("relog1"));	// the refused login and its two retries
		assertFalse(prefs.contains("X-AUTH-TOKEN") || prefs.contains("SequriID"));
		assertTrue(prefs.contains("SequriPW"));
		// Confirming the alert is what closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.await(again::isFinishing));
	}
}
