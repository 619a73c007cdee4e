/*
 * Tests adding and editing cloud devices from ConnectionListActivity. A device is added by typed
 * address or by a QR-code link, and one that only the relay reaches is opened through the pdc
 * proxy. saveOn is the shared step: it takes the intent the list started and checks its funcNum,
 * then fills and saves AddConnectionForSequrinet. It then feeds a result back and resumes the
 * list. Cloud supplies the shared CloudServer, the login and the tap and wait helpers.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;
import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class AddConnectionForSequrinetTest {

	private static void type(AddConnectionForSequrinet a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills and saves the add/edit screen the list started, then returns to the list. */
	private static void saveOn(ActivityController<ConnectionListActivity> list, int funcNum, Consumer<AddConnectionForSequrinet> fill) throws Exception {
		ShadowChoreographer.setPaused(true);	// frames wait for the clock: the screen's hint animation restarts itself forever
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		// funcNum selects the screen's mode, and each caller passes the mode the list should have
		// asked for.
		assertEquals(funcNum, next.getIntExtra("funcNum", 0));
		// The list is paused before the new screen comes up, as the system would do.
		list.pause();
		AddConnectionForSequrinet a = Robolectric.buildActivity(AddConnectionForSequrinet.class, next).setup().get();
		fill.accept(a);
		// The device login is typed after fill, so every save carries the same credentials.
		type(a, R.id.user_id_for_sequrinet, "admin");
		type(a, R.id.user_pw_for_sequrinet, "1234");
		Cloud.tap(a.findViewById(R.id.save_add_sequrinet_server));
		// The screen finishes only after its save completes, so this waits instead of checking at
		// once.
		assertTrue(Cloud.await(a::isFinishing));
		// The list gets result code 0, RESULT_CANCELED, for the intent it started, and is then
		// resumed.
		shadowOf(list.get()).receiveResult(next, 0, null);
		list.resume();
	}

	@Test
	public void addsByTheAddressReadingTheMacFromTheDeviceThenEditsTheName() throws Exception {
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			ActivityController<ConnectionListActivity> list = Cloud.loginFromList("add1", "add12345");
			// Clearing the record makes the next started activity the one the add button opens.
			shadowOf(list.get()).clearNextStartedActivities();
			Cloud.tap(list.get().findViewById(R.id.addserver));
			saveOn(list, 103, a -> {
				Cloud.tap(a.findViewById(R.id.DDNS));
				type(a, R.id.dvr_server_name_for_sequrinet, "shop");
				type(a, R.id.ipaddr_add, "127.0.0.1");
				type(a, R.id.httpport_add, "" + dev.httpPort());
				type(a, R.id.rtspport_add, "" + dev.rtspPort());
			});
			// The MAC was never typed, so the cloud record must hold the device's own MAC.
			assertEquals(dev.mac, cloud.devices("add1").get(0).getAsJsonObject().get("camMacAddress").getAsString());	// from system.manage
			int pos = Cloud.row(list.get(), "shop");

			ListView lv = (ListView) list.get().findViewById(android.R.id.list);
			// Calls the long-click listener directly with a freshly built row view, which should
			// open the row's popup menu.
			lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.m_edit));
			saveOn(list, 104, a -> type(a, R.id.dvr_server_name_for_sequrinet, "shop front"));
			// The edit must rename the one device rather than add a second: the cloud list holds
			// exactly one name.
			assertEquals("[shop front]", cloud.devices("add1").asList().stream().map(d -> d.getAsJsonObject().get("camName").getAsString()).toList().toString());
			assertTrue(Cloud.row(list.get(), "shop front") >= 0);
		} finally {
			dev.stop();
		}
	}

	@Test
	public void aQrCodeLinkAddsTheDeviceItNames() throws Exception {
		shadowOf(Cloud.loginFromList("qr1", "qr123456").get()).clearNextStartedActivities();
		// The link's id, ddns, p1 and p2 must end up as the device's MAC, url, HTTP port and RTSP
		// port.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sequrinet://qrcode?id=0011A5C3D2E9&ddns=127.0.0.1&p1=8081&p2=5541"));
		ActivityController<ConnectionListActivity> list = Robolectric.buildActivity(ConnectionListActivity.class, link).setup();
		// The list opens the add screen by itself once it reads the link.
		assertTrue(Cloud.await(() -> shadowOf(list.get()).peekNextStartedActivity() != null));
		saveOn(list, 108, a -> type(a, R.id.dvr_server_name_for_sequrinet, "garage"));
		JsonObject d = Cloud.server().devices("qr1").get(0).getAsJsonObject();
		for (String k : new String[] {"camMacAddress", "url", "httpPort", "rtspPort"})
			assertEquals(k, Cloud.device("garage", "0011A5C3D2E9", 8081, 5541).get(k), d.get(k));
	}

	@Test
	public void aDeviceOnlyTheRelayReachesOpensTheLiveViewThroughThePdcProxy() throws Exception {
		Field only = ConnectController.class.getDeclaredField("connectionController");	// keeps the first context it is given: an earlier test's
		only.setAccessible(true);
		// Setting the static field to null makes the next getInstance build a controller for this
		// test's context.
		only.set(null, null);
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		// The pdc properties are set to the DeviceServer's ports and cleared in finally, so later
		// tests do not see them.
		System.setProperty("pdc.device.http.port", "" + dev.httpPort());
		System.setProperty("pdc.device.rtsp.port", "" + dev.rtspPort());
		// Binding and then closing a socket gives a local port with no listener.
		try (ServerSocket closed = new ServerSocket(0)) {
			closed.close();	// the device's public address: nothing answers there
			JsonObject d = Cloud.device("warehouse", dev.mac, closed.getLocalPort(), closed.getLocalPort());
			d.addProperty("contractNo", "1.0.0.58");	// vendor 58: relay only
			cloud.addDevice("relay1", d);
			ConnectionListActivity list = Cloud.loginFromList("relay1", "relay123").get();
			assertTrue(Cloud.await(() -> Cloud.row(list, "warehouse") >= 0));
			shadowOf(list).clearNextStartedActivities();
			// After the click the connect asks for the device login, which deviceLogin answers.
			Cloud.click((ListView) list.findViewById(android.R.id.list), Cloud.row(list, "warehouse"));
			Cloud.deviceLogin();

			assertTrue(Cloud.await(() -> shadowOf(list).peekNextStartedActivity() != null));
			Intent live = shadowOf(list).getNextStartedActivity();
			Connection conn = live.getParcelableExtra("conn");
			assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
			assertTrue(conn.getHttpPort() != dev.httpPort());	// the proxy's port
			assertEquals(3, ITX.eNT_Network_Connection);	// relay
			assertTrue(Cloud.await(() -> cloud.connectionLog().stream().anyMatch(e -> e.get("result_pdc").getAsInt() == 1)));	// logged as a relay connect

			ActivityController<LiveViewActivity> view = Robolectric.buildActivity(LiveViewActivity.class, live).setup();
			String relayed = list.getString(R.string.infomsgrelay);
			assertTrue(Cloud.await(() -> relayed.equals(ShadowToast.getTextOfLatestToast())));
			// A bitmap in the decoder's output queue shows that frames came through the relay and
			// were decoded.
			assertTrue(Cloud.await(() -> !view.get().mDecoder.output_queue_bmdata.isEmpty()));	// the relayed stream decodes
			// The live view is torn down before finally shuts down pdc and the device.
			view.pause().stop().destroy();
		} finally {
			// pdc_finalize runs even on failure, so the proxy does not carry into later tests.
			ConnectController.getInstance(RuntimeEnvironment.getApplication()).pdc_finalize();
			dev.stop();
			System.clearProperty("pdc.device.http.port");
			System.clearProperty("pdc.device.rtsp.port");
		}
	}
}
