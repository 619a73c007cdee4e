package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudServer;
import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	@Test
	public void listsThePushesPageByPageAndATapOpensPlaybackAtTheAlarm() throws Exception {
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		try (ServerSocket s = new ServerSocket(0)) {	// the relay finds no device: the direct address answers
			System.setProperty("pdc.device.http.port", "" + s.getLocalPort());
			System.setProperty("pdc.device.rtsp.port", "" + s.getLocalPort());
		}
		try {
			cloud.addUser("noti1", "noti1234", "noti1@example.com");
			JsonObject d = new JsonObject();
			d.addProperty("camName", "lobby");
			d.addProperty("camMacAddress", dev.mac);
			d.addProperty("url", "127.0.0.1");
			d.addProperty("httpPort", dev.httpPort());
			d.addProperty("rtspPort", dev.rtspPort());
			cloud.addDevice("noti1", d);
			long t0 = 1700000000;
			for (int i = 0; i < 105; i++)	// a page is 100
				cloud.addPush("noti1", dev.mac, "{\"type\":\"log15\",\"unixtimestamp\":\"" + (t0 + i) + "\",\"params\":[" + (i % 4)
						+ "],\"datestr\":\"2023-11-14 22:13:" + i + "\"}", "{\"loc-key\":\"log15\",\"body\":\"Motion " + i + "\"}");
			ConnectionListActivity list = Cloud.loginFromList("noti1", "noti1234").get();
			assertTrue(Cloud.await(() -> ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() == 1));	// the device is synced
			shadowOf(list).clearNextStartedActivities();
			Cloud.tap(list.findViewById(R.id.btn_notificationcenter));
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(SequrinetPushNotificationCenterActivity.class.getName(), next.getComponent().getClassName());

			SequrinetPushNotificationCenterActivity c = Robolectric.buildActivity(SequrinetPushNotificationCenterActivity.class, next).setup().get();
			ListView lv = (ListView) c.findViewById(R.id.noticenter_listview);
			assertTrue(Cloud.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 100));
			lv.setSelection(99);	// scrolled to the end: the next page comes
			assertTrue(Cloud.await(() -> lv.getAdapter().getCount() == 105));
			View row = lv.getAdapter().getView(102, null, lv);	// newest first: push 2
			assertEquals("lobby", ((TextView) row.findViewById(R.id.noticenter_servername)).getText().toString());
			assertEquals("CH3", ((TextView) row.findViewById(R.id.eventch)).getText().toString());
			assertEquals("Motion 2", ((TextView) row.findViewById(R.id.eventmsg)).getText().toString());

			lv.performItemClick(row, 102, lv.getAdapter().getItemId(102));
			assertTrue(Cloud.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_id) != null));
			Dialog login = ShadowDialog.getLatestDialog();	// the device's own login
			((EditText) login.findViewById(R.id.input_id)).setText("admin");
			((EditText) login.findViewById(R.id.input_password)).setText("1234");
			Cloud.tap(login.findViewById(R.id.btn_logindialog_ok));
			assertTrue(Cloud.await(() -> shadowOf(c).peekNextStartedActivity() != null));
			Intent play = shadowOf(c).getNextStartedActivity();
			assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
			assertEquals((t0 + 2 - 3) * 1000, play.getLongExtra("selTime", 0));
			assertEquals(3, play.getIntExtra("chId", 0));

			ActivityController<PlaybackActivity> pb = Robolectric.buildActivity(PlaybackActivity.class, play).setup();
			SurfaceView video = (SurfaceView) pb.get().findViewById(R.id.itxsurfaceview);	// shown: the window gives it a surface
			for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
				cb.surfaceCreated(video.getHolder());
			shadowOf(video).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
			assertTrue(Cloud.await(() -> !dev.requests("PLAY").isEmpty()));
			assertEquals("" + (t0 + 2 - 3), dev.requests("PLAY").get(0).params.get("Pb_start_time"));
			assertTrue(Cloud.await(() -> pb.get().mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() >= (t0 + 2 - 3) * 1000));
			pb.pause().stop().destroy();
		} finally {
			dev.stop();
			System.clearProperty("pdc.device.http.port");
			System.clearProperty("pdc.device.rtsp.port");
		}
	}
}
