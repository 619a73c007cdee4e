/*
 * Tests the connection list's add, edit, delete, thumbnail, QR-scan, HD-setting and export/import
 * flows under Robolectric, with no device server. Each flow seeds or reads the DBAdapter database
 * directly and drives the screens through touch events, menu listeners and activity results. It
 * then checks the stored rows, credentials decrypted with ITX.DecryptBynaryToString, list rows or
 * toasts. Child screens are built by hand from the intent the parent started, and their result is
 * fed back with receiveResult, because Robolectric only records started activities. The static
 * helpers longPressMenu and openSetup are also called from the other test classes in this package.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.connection.DBAdapter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {

	/**
	 * Sends one synthetic event at (0,0) and then idles the looper so posted work runs. Callers
	 * pick ACTION_DOWN or ACTION_UP to match the action each button reacts to.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The cast requires the id to name an EditText in the given activity.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void addedDeviceIsStoredAndListed() {
		// setup runs the activity through resume on an empty database.
		ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		touch(list.findViewById(R.id.addserver), MotionEvent.ACTION_UP);
		// The add screen is started for a result, and its intent is used twice: to build the child
		// screen and to deliver the result back.
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		AddConnectionActivity a = Robolectric.buildActivity(AddConnectionActivity.class, add).setup().get();
		type(a, R.id.dvr_server_name, "Shop");
		type(a, R.id.url, "http://127.0.0.1");
		type(a, R.id.http_port, "8080");
		type(a, R.id.rtsp_port, "554");
		type(a, R.id.user_id, "admin");
		type(a, R.id.user_pw, "1234");
		a.findViewById(R.id.save).performClick();
		// RESULT_OK shows that the form passed validation and saved the device.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Delivering the result lets the list reload from the database, and idling the looper then
		// runs the refresh.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();

		DBAdapter db = DBAdapter.getInstance(list).open();
		// Cursor columns as this test reads them: 1 is the name, 2 the address, 5 the encrypted
		// user and 6 the encrypted password.
		Cursor c = db.fetchAllConnectionInfo();
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("127.0.0.1", c.getString(2));
		// The user is stored encrypted and comes back as typed once decrypted.
		assertEquals("admin", ITX.DecryptBynaryToString(c.getString(5)));
		c.close();
		db.close();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Shop", ((TextView) row.findViewById(R.id.server_list_name)).getText().toString());
	}

	@Test
	public void addRefusesEmptyNameOrAddressAndBadPorts() {
		// Each row makes one field invalid and expects the matching toast. The third row shows
		// that port 70000, above the largest TCP port 65535, is refused, and that the message
		// joins the value and the text with no space between them.
		String[][] cases = {	// name, address, HTTP port, RTSP port, toast
				{"", "127.0.0.1", "80", "554", "Enter the server name."},
				{"Shop", "", "80", "554", "Enter the address."},
				{"Shop", "127.0.0.1", "70000", "554", "70000is not a valid HTTP port."},
				{"Shop", "127.0.0.1", "80", "", "Enter the RTSP port."}};
		AddConnectionActivity a = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		// One activity serves every case, and all four fields are retyped each round so that only
		// the listed field is wrong.
		for (String[] t : cases) {
			type(a, R.id.dvr_server_name, t[0]);
			type(a, R.id.url, t[1]);
			type(a, R.id.http_port, t[2]);
			type(a, R.id.rtsp_port, t[3]);
			a.findViewById(R.id.save).performClick();
			assertEquals(t[4], ShadowToast.getTextOfLatestToast());
		}
		// The form stays open after every refusal, and the count below shows that nothing was
		// saved.
		assertFalse(a.isFinishing());
		DBAdapter db = DBAdapter.getInstance(a).open();
		assertEquals(0, db.CountRecord());
		db.close();
	}

	/**
	 * The activity is handed back through the one-element array, while the ListView is the return
	 * value.
	 */
	static ListView listWith(ConnectionListActivity[] out, String name) {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		// Adds one device with auto-login on and ports 80 and 554. No server listens there, so
		// tests using this helper must not connect.
		db.addConnection(name, "127.0.0.1", 80, 554, "admin", "1234", 1, null, null, -1);
		db.close();
		// The bitmap is stored before the activity is built so the list finds it when it binds its
		// rows; its width of 16 is what the thumbnail test checks.
		DiskLruImageCache.getDiskLruImageCache(RuntimeEnvironment.getApplication(), "thumbnails", 10485760, Bitmap.CompressFormat.JPEG, 70)
				.putBitmap("1", Bitmap.createBitmap(16, 9, Bitmap.Config.RGB_565));	// the first row's last live picture
		out[0] = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		return (ListView) out[0].findViewById(android.R.id.list);
	}

	/**
	 * Calls the long-click listener directly instead of sending touches, then clicks the chosen
	 * item in the popup that the listener showed. The item id must exist in that popup, or
	 * findItem returns null.
	 */
	static void longPressMenu(ListView lv, int position, int itemId) {
		View row = lv.getAdapter().getView(position, null, lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, lv.getAdapter().getItemId(position));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The shadow returns the listener the activity registered on the popup.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editChangesTheRow() {
		ConnectionListActivity[] l = new ConnectionListActivity[1];
		ListView lv = listWith(l, "Shop");
		longPressMenu(lv, 0, R.id.m_edit);
		Intent edit = shadowOf(l[0]).getNextStartedActivityForResult().intent;
		// Built from the list's intent, whose "_id" extra names the row being edited.
		EditConnection e = Robolectric.buildActivity(EditConnection.class, edit).setup().get();
		// The fields are filled in advance from the stored row, with the user shown decrypted.
		assertEquals("admin", ((EditText) e.findViewById(R.id.user_id)).getText().toString());
		type(e, R.id.dvr_server_name, "Home");
		type(e, R.id.user_pw, "5678");
		e.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

		DBAdapter db = DBAdapter.getInstance(e).open();
		// Reads the edited row back by the id that the edit intent carried.
		Cursor c = db.fetchConnection(edit.getLongExtra("_id", 0));
		assertEquals("Home", c.getString(1));
		// The user stays the same while the name and the password change.
		assertEquals("admin", ITX.DecryptBynaryToString(c.getString(5)));
		assertEquals("5678", ITX.DecryptBynaryToString(c.getString(6)));
		c.close();
		db.close();
		// After the result the list rebuilds its rows, so a newly built row view shows the new
		// name.
		shadowOf(l[0]).receiveResult(edit, Activity.RESULT_OK, null);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Home", ((TextView) row.findViewById(R.id.server_list_name)).getText().toString());
	}

	@Test
	public void listShowsThumbnailAndDeleteAsksThenRemovesTheRow() {
		ConnectionListActivity[] l = new ConnectionListActivity[1];
		ListView lv = listWith(l, "Shop");
		ImageView thumb = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.server_list_preview);
		// The thumbnail is the cached 16x9 bitmap, so its width is 16.
		assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		longPressMenu(lv, 0, R.id.m_delete);
		// The delete item asks first, and only the positive button removes the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DBAdapter db = DBAdapter.getInstance(l[0]).open();
		assertEquals(0, db.CountRecord());
		db.close();
		// The adapter count drops to zero, which shows the list refreshed after the delete.
		assertEquals(0, ((ListView) l[0].findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void qrButtonAsksForAScannerAndLeavesTheForm() {
		AddConnectionActivity a = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		type(a, R.id.dvr_server_name, "Shop");
		// The QR button is driven with ACTION_DOWN.
		touch(a.findViewById(R.id.conn_add_by_qrcode), MotionEvent.ACTION_DOWN);
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.melsalix.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(0x0BC0, scan.requestCode);
		// No activity resolves the scan action in this environment, yet the form stays open and
		// keeps its typed name.
		assertNull(a.getPackageManager().resolveActivity(scan.intent, 0));	// no scanner here
		assertFalse(a.isFinishing());
		assertEquals("Shop", ((EditText) a.findViewById(R.id.dvr_server_name)).getText().toString());
	}

	static NViewerSetupActivity openSetup(ConnectionListActivity list) {
		// btnMap is found through the window's views and touched first, then btn_setup_config is
		// touched. The setup activity is built from the intent this starts.
		touch(list.getWindow().findViewById(R.id.btnMap), MotionEvent.ACTION_UP);
		touch(list.findViewById(R.id.btn_setup_config), MotionEvent.ACTION_UP);
		// Each call builds a new setup activity, so any state it shows comes from storage and not
		// from an earlier instance.
		return Robolectric.buildActivity(NViewerSetupActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void hdSwitchIsKeptInPreferences() {
		ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		NViewerSetupActivity s = openSetup(list);
		ToggleButton hd = (ToggleButton) s.findViewById(R.id.check_nviewer_setup_hd);
		// The switch is off by default when the preferences are empty.
		assertFalse(hd.isChecked());
		touch(hd, MotionEvent.ACTION_DOWN);
		// Toggling stores the string "HD" under the key "HD" in "PrefName", read back here
		// directly.
		assertEquals("HD", s.getSharedPreferences("PrefName", 0).getString("HD", ""));
		// A second setup screen reads the preference and starts checked.
		assertTrue(((ToggleButton) openSetup(list).findViewById(R.id.check_nviewer_setup_hd)).isChecked());
	}

	/**
	 * Touches the button with ACTION_DOWN, then accepts the confirmation dialog it shows.
	 */
	static void confirm(View button) {
		touch(button, MotionEvent.ACTION_DOWN);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void serverListIsExportedToJsonAndImportedBack() throws Exception {
		ConnectionListActivity[] l = new ConnectionListActivity[1];
		listWith(l, "Shop");
		// Granted so that the setup screen's storage permission checks pass for the export and the
		// import.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NViewerSetupActivity s = openSetup(l[0]);
		confirm(s.findViewById(R.id.export_server_list));
		// The path where the export is expected, under external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "nViewer/serverlist.txt");
		JSONObject row = new JSONArray(new String(Files.readAllBytes(file.toPath()))).getJSONObject(0);
		assertEquals("Shop", row.getString("servername"));
		assertEquals("admin", ITX.DecryptBynaryToString(row.getString("user")));	// as the database keeps it
		// Ports are written as strings, so 80 comes back as "80".
		assertEquals("80", row.getString("httpport"));

		DBAdapter db = DBAdapter.getInstance(s).open();
		// Wipes the table and adds a different row, so the import must replace rather than merge:
		// afterwards only one row, "Shop", is left.
		db.deleteAllConnection();
		db.addConnection("Other", "10.0.0.1", 81, 555, "", "", 0, null, null, -1);
		db.close();
		confirm(s.findViewById(R.id.import_server_list));
		// Reopens the same adapter that was closed above.
		db.open();
		Cursor c = db.fetchAllConnectionInfo();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Shop", c.getString(1));
		// The password saved by listWith comes back through export and import.
		assertEquals("1234", ITX.DecryptBynaryToString(c.getString(6)));
		c.close();
		db.close();
	}
}
