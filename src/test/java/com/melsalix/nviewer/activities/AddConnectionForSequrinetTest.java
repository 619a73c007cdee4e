package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import android.app.Dialog;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;
import java.net.ServerSocket;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class AddConnectionForSequrinetTest {

	private static void type(AddConnectionForSequrinet a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the add/edit screen the list started, saves, and hands its end back to the list. */
	private static void saveOn(ActivityController<ConnectionListActivity> list, int funcNum, java.util.function.Consumer<AddConnectionForSequrinet> fill) throws Exception {
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(AddConnectionForSequrinet.class.getName(), next.getComponent().getClassName());
		assertEquals(funcNum, next.getIntExtra("funcNum", 0));
		list.pause();
		AddConnectionForSequrinet a = Robolectric.buildActivity(AddConnectionForSequrinet.class, next).setup().get();
		fill.accept(a);
		Cloud.tap(a.findViewById(R.id.save_add_sequrinet_server));
		assertTrue(Cloud.await(a::isFinishing));
		shadowOf(list.get()).receiveResult(next, 0, null);
		list.resume();
	}

	private static int row(ConnectionListActivity list, String name) {
		ListAdapter ad = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (name.equals(((ServerInfo) ad.getItem(i)).servername)) return i;
		return -1;
	}

	@Test
	public void addsByTheAddressReadingTheMacFromTheDeviceThenEditsTheName() throws Exception {
		ShadowChoreographer.setPaused(true);	// frames wait for the clock: the screen's hint animation restarts itself forever
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			cloud.addUser("add1", "add12345", "add1@example.com");
			ActivityController<ConnectionListActivity> list = Cloud.loginFromList("add1", "add12345");
			shadowOf(list.get()).clearNextStartedActivities();
			Cloud.tap(list.get().findViewById(R.id.addserver));
			saveOn(list, 103, a -> {
				Cloud.tap(a.findViewById(R.id.DDNS));
				type(a, R.id.dvr_server_name_for_sequrinet, "shop");
				type(a, R.id.ipaddr_add, "127.0.0.1");
				type(a, R.id.httpport_add, "" + dev.httpPort());
				type(a, R.id.rtspport_add, "" + dev.rtspPort());
				type(a, R.id.user_id_for_sequrinet, "admin");
				type(a, R.id.user_pw_for_sequrinet, "1234");
				((CheckBox) a.findViewById(R.id.chk_auto_login_for_sequrinet)).setChecked(true);
			});
			assertTrue(!dev.requests("get_setup.system.manage").isEmpty());
			JsonObject d = cloud.devices("add1").get(0).getAsJsonObject();
			assertEquals(dev.mac, d.get("camMacAddress").getAsString());
			assertEquals("shop", d.get("camName").getAsString());
			assertEquals(dev.httpPort(), d.get("httpPort").getAsInt());
			int pos = row(list.get(), "shop");
			assertTrue(pos >= 0);

			ListView lv = (ListView) list.get().findViewById(android.R.id.list);
			lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.m_edit));
			saveOn(list, 104, a -> {
				assertEquals(dev.mac, ((EditText) a.findViewById(R.id.macaddr_add)).getText().toString());
				type(a, R.id.dvr_server_name_for_sequrinet, "shop front");
			});
			assertEquals("shop front", cloud.devices("add1").get(0).getAsJsonObject().get("camName").getAsString());
			assertEquals(1, cloud.devices("add1").size());
			assertTrue(row(list.get(), "shop front") >= 0);
		} finally {
			dev.stop();
		}
	}

	@Test
	public void aQrCodeLinkAddsTheDeviceItNames() throws Exception {
		ShadowChoreographer.setPaused(true);
		CloudServer cloud = Cloud.server();
		cloud.addUser("qr1", "qr123456", "qr1@example.com");
		shadowOf(Cloud.loginFromList("qr1", "qr123456").get()).clearNextStartedActivities();
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sequrinet://qrcode?id=0011A5C3D2E9&ddns=127.0.0.1&p1=8081&p2=5541"));
		ActivityController<ConnectionListActivity> list = Robolectric.buildActivity(ConnectionListActivity.class, link).setup();
		assertTrue(Cloud.await(() -> shadowOf(list.get()).peekNextStartedActivity() != null));
		saveOn(list, 108, a -> {
			assertEquals("0011A5C3D2E9", ((EditText) a.findViewById(R.id.macaddr_add)).getText().toString());
			type(a, R.id.dvr_server_name_for_sequrinet, "garage");
			type(a, R.id.user_id_for_sequrinet, "admin");
			type(a, R.id.user_pw_for_sequrinet, "1234");
		});
		JsonObject d = cloud.devices("qr1").get(0).getAsJsonObject();
		assertEquals("0011A5C3D2E9", d.get("camMacAddress").getAsString());
		assertEquals("127.0.0.1", d.get("url").getAsString());
		assertEquals(8081, d.get("httpPort").getAsInt());
		assertEquals(5541, d.get("rtspPort").getAsInt());
	}

	@Test
	public void aDeviceOnlyTheRelayReachesOpensTheLiveViewThroughThePdcProxy() throws Exception {
		CloudServer cloud = Cloud.server();
		DeviceServer dev = DeviceServer.start(0, 0);
		System.setProperty("pdc.device.http.port", "" + dev.httpPort());
		System.setProperty("pdc.device.rtsp.port", "" + dev.rtspPort());
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();	// the device's public address: nothing answers there
		}
		try {
			cloud.addUser("relay1", "relay123", "relay1@example.com");
			JsonObject d = new JsonObject();
			d.addProperty("camName", "warehouse");
			d.addProperty("camMacAddress", dev.mac);
			d.addProperty("url", "127.0.0.1");
			d.addProperty("httpPort", closed);
			d.addProperty("rtspPort", closed);
			d.addProperty("contractNo", "1.0.0.58");	// vendor 58: relay only
			cloud.addDevice("relay1", d);
			ConnectionListActivity list = Cloud.loginFromList("relay1", "relay123").get();
			assertTrue(Cloud.await(() -> row(list, "warehouse") >= 0));

			shadowOf(list).clearNextStartedActivities();
			ListView lv = (ListView) list.findViewById(android.R.id.list);
			int pos = row(list, "warehouse");
			lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
			assertTrue(Cloud.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_id) != null));
			Dialog login = ShadowDialog.getLatestDialog();	// the device's own login
			((EditText) login.findViewById(R.id.input_id)).setText("admin");
			((EditText) login.findViewById(R.id.input_password)).setText("1234");
			Cloud.tap(login.findViewById(R.id.btn_logindialog_ok));

			assertTrue(Cloud.await(() -> shadowOf(list).peekNextStartedActivity() != null));
			Intent live = shadowOf(list).getNextStartedActivity();
			assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
			Connection conn = live.getParcelableExtra("conn");
			assertEquals("127.0.0.1", conn.getHost());
			assertTrue(conn.getHttpPort() != dev.httpPort() && conn.getHttpPort() != closed);	// the proxy's port
			assertEquals(3, ITX.eNT_Network_Connection);	// relay
			assertTrue(Cloud.await(() -> !cloud.connectionLog().isEmpty()));
			assertEquals(dev.mac.toLowerCase(), cloud.connectionLog().get(0).get("user").getAsString());

			ActivityController<LiveViewActivity> view = Robolectric.buildActivity(LiveViewActivity.class, live).setup();
			String relayed = list.getString(R.string.infomsgrelay);
			assertTrue(Cloud.await(() -> relayed.equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(Cloud.await(() -> !view.get().mDecoder.output_queue_bmdata.isEmpty()));	// the relayed stream decodes
			view.pause().stop().destroy();
		} finally {
			ConnectController.getInstance(RuntimeEnvironment.getApplication()).pdc_finalize();
			dev.stop();
			System.clearProperty("pdc.device.http.port");
			System.clearProperty("pdc.device.rtsp.port");
		}
	}
}
