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

import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.cloud.CloudServer;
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
}
