/*
 * Runs a push alert end to end under Robolectric. The test registers a user, a device and a push
 * on the CloudServer. It saves the encoded cloud login in shared preferences and the device login
 * in DBAdapter, then broadcasts the push intent. The Firebase receiver starts pushMessageService,
 * which posts a notification. Opening that notification runs PushActivity, and the
 * PlaybackActivity intent it starts must point at the alarm's channel, time and device.
 */
package com.melsalix.nviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvero.bigbrother.common.ITX;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.activities.PlaybackActivity;
import com.melsalix.nviewer.activities.PushActivity;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.melsalix.nviewer.activities.Cloud;

import stubs.cloud.CloudServer;
import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
	static final String USER = "user@example.com";

	@Test
	public void pushAlertOpensPlaybackAtTheAlarm() throws Exception {
		CloudServer cloud = Cloud.server();	// one per JVM: the app reads the host once
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// the default FirebaseApp, made at start by the manifest's init provider (Robolectric installs no providers itself)
			Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.videcon.smartviewer.firebaseinitprovider");
			assertNotNull(FirebaseInstanceId.getInstance());	// what SequrinetLoginActivity.registFCM asks for the token
			cloud.addUser(USER, "secret", USER);
			JsonObject d = new JsonObject();
			d.addProperty("camName", "dvr");
			d.addProperty("camMacAddress", dev.mac);
			d.addProperty("url", "127.0.0.1");
			d.addProperty("httpPort", dev.httpPort());
			d.addProperty("rtspPort", dev.rtspPort());
			d.addProperty("contractNo", dev.swver);
			d.addProperty("advanced", "m");
			int camIdx = cloud.addDevice(USER, d);
			// alarm input 2 (params are 0-based) at 1700000000
			String message = new JSONObject().put("type", "log14").put("unixtimestamp", 1700000000).put("params", new JSONArray().put(1))
					.put("url", "127.0.0.1").put("httpport", dev.httpPort()).put("rtspport", dev.rtspPort()).put("mac", dev.mac).toString();
			// The body is the text the posted notification must show later.
			String alert = new JSONObject().put("loc-key", "alarm").put("body", "Alarm in 2").toString();
			// addPush returns the index that the push payload carries as msgIdx.
			int msgIdx = cloud.addPush(USER, dev.mac, message, alert);

			// the cloud login as SequrinetLoginActivity saves it, the device's login as the server list saves it
			app.getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit()
					.putString("SequriID", Arrays.toString(ITX.GseedEncrypte(USER.getBytes(), USER.length())))
					.putString("SequriPW", Arrays.toString(ITX.GseedEncrypte("secret".getBytes(), 6))).commit();
			DBAdapter db = DBAdapter.getInstance(app).open();
			// The row ties the device MAC and camIdx to the cloud user, so the Connection passed
			// to playback can be checked against both.
			db.addConnection_for_sequri(dev.mac, "admin", "1234", 1, camIdx, "dvr", USER);
			db.close();

			// the push as it reaches the phone: the library's receiver gets it and starts the MESSAGING_EVENT service
			String gcm = new JSONObject().put("data", new JSONObject().put("msgIdx", msgIdx).put("message", message).toString()).put("alert", alert).toString();
			// The whole payload travels as one JSON string in the gcm extra: data holds msgIdx and
			// the message, next to the alert.
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
					.putExtra("from", "123456789012").putExtra("gcm", gcm));
			Intent started = null;
			// Polls up to 400 times at 50 ms, about 20 s, running queued main-looper work each
			// round, because the service start does not come straight from sendBroadcast.
			for (int i = 0; i < 400 && started == null; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
				started = shadowOf(app).getNextStartedService();
			}
			assertEquals("com.google.firebase.MESSAGING_EVENT", started.getAction());
			assertEquals(pushMessageService.class.getName(), started.getComponent().getClassName());
			// Robolectric records a started service without running it, so the test creates the
			// service from that intent and calls onStartCommand itself.
			Robolectric.buildService(pushMessageService.class, started).create().startCommand(0, 1);

			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = null;
			// Waits, up to 400 polls of 50 ms, for a notification posted with id 0.
			for (int i = 0; i < 400 && n == null; i++) {
				Thread.sleep(50);
				n = shadowOf(nm).getNotification(0);
			}
			assertNotNull(n);
			assertEquals("Alarm in 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			// opening the alert: PushActivity logs in to the cloud, fetches the push and the device, logs in to the device
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			// setup runs create, start and resume, which begins the cloud and device logins.
			PushActivity push = Robolectric.buildActivity(PushActivity.class, open).setup().get();
			Intent play = null;
			// Each round advances the main looper 100 ms and sleeps 100 ms of real time, up to 200
			// rounds, while the network calls complete.
			for (int i = 0; i < 200 && play == null; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(100);
				play = shadowOf(push).getNextStartedActivity();
			}
			assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
			assertEquals(2, play.getIntExtra("chId", 0));
			// Playback starts three seconds before the alarm: (1700000000 - 3) * 1000 ms, which is
			// 1699999997000.
			assertEquals((1700000000L - 3) * 1000, play.getLongExtra("selTime", 0));
			assertEquals(3, play.getIntExtra("back", 0));
			assertTrue(play.getBooleanExtra("IsSequrinet", false));
			Connection conn = play.getParcelableExtra("conn");
			// The Connection handed to playback must be the saved cloud device, matching both its
			// camIdx and its MAC.
			assertEquals(camIdx, conn.getSequrinetCamIdx());
			assertEquals(dev.mac, conn.getMac());
		} finally {
			// Only the device server is stopped; the shared cloud server stays up for the JVM's
			// other tests.
			dev.stop();
		}
	}
}
