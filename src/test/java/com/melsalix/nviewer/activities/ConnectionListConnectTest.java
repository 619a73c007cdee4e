/*
 * Drives ConnectionListActivity against a DeviceServer started for each test and checks what a row
 * tap or the long-press connect menu leads to. Each test seeds the database through listWith and
 * triggers a connect. It then idles the main looper through await or Stage.within until a screen
 * starts, a dialog shows or a toast appears, and finally reads the requests DeviceServer recorded.
 * startDevice and stopDevice bracket every test, so a test that stops the server must start a new
 * one before it ends.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;
import com.melsalix.nviewer.view.LoginInputDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceServer;

/** Connecting from the device list through LoginModule against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListConnectTest {
	/**
	 * Created before each test and stopped after it; the tests read its ports and its recorded
	 * requests.
	 */
	DeviceServer dev;
	/**
	 * Set by listWith so that await and the assertions can read what the list started.
	 */
	ConnectionListActivity list;

	@Before
	public void startDevice() throws Exception {
		dev = DeviceServer.start(0, 0);
	}

	@After
	public void stopDevice() {
		dev.stop();
	}

	/** Opens the list on devices stored as {user, password, auto-login} triples. */
	ListView listWith(Object... rows) {
		// Rows are written before the activity is built, so the list loads them during setup.
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		// Steps through the varargs by three. For ("admin","1234",0,"","",1) it adds two devices
		// named dvr0 and dvr3, because the name takes the triple's start index rather than its
		// count. Each device points at the running server's HTTP and RTSP ports.
		for (int i = 0; i < rows.length; i += 3)
			db.addConnection("dvr" + i, "127.0.0.1", dev.httpPort(), dev.rtspPort(), (String) rows[i], (String) rows[i + 1], (Integer) rows[i + 2], null, null, -1);
		db.close();
		list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		return (ListView) list.findViewById(android.R.id.list);
	}

	static void tap(ListView lv, int position) {
		// Goes through the list's item click listener, using a row view built just for this call.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		// Runs the main-looper work the click posted before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Idles until the device has answered and the list started a screen or showed a dialog of the given type. */
	Intent await(Class<?> dialog) throws InterruptedException {
		// A one-element array lets the lambda keep the intent it found, since a lambda may only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		// Passing Void.class turns the dialog check off, because isInstance of Void holds for no
		// object and is false for null. Only a started activity can then end the wait.
		Stage.within(20, () -> (next[0] = shadowOf(list).getNextStartedActivity()) != null || dialog.isInstance(ShadowDialog.getLatestDialog()));
		// Null when the wait ended on a dialog rather than on a started screen.
		return next[0];
	}

	void assertLiveOpened(Intent live) {
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		// The intent's "conn" extra is the Connection the list built; matching ports show that it
		// targets this test's server.
		Connection c = live.getParcelableExtra("conn");
		assertEquals(dev.httpPort(), c.getHttpPort());
		assertEquals(dev.rtspPort(), c.getRtspPort());
		assertEquals("admin", c.getUserId());
	}

	static void press(Dialog d, int id) {
		// Sends only an ACTION_UP at (0,0), so the test relies on the dialog's buttons acting on
		// an up event with no down before it.
		d.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void tapWithSavedLoginOpensLiveView() throws Exception {
		// Auto-login is 1 and the password is right, so the tap connects without asking for a
		// login.
		tap(listWith("admin", "1234", 1), 0);
		assertLiveOpened(await(Void.class));
		// The live-status request reached the server with the saved user, so the login used the
		// stored row.
		assertEquals("admin", dev.requests("get_live.live.status").get(0).user);
	}

	@Test
	public void connectMenuAsksForLoginWhenAutoLoginIsOffOrCredentialsEmpty() throws Exception {
		// Row 0 has auto-login off, and row 1 has auto-login on but empty credentials; both must
		// lead to the login dialog.
		ListView lv = listWith("admin", "1234", 0, "", "", 1);

		ConnectionListTest.longPressMenu(lv, 0, R.id.m_connect);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoginInputDialog);
		// The dialog is filled in advance with the stored user id.
		assertEquals("admin", ((EditText) d.findViewById(R.id.input_id)).getText().toString());
		press(d, R.id.btn_logindialog_cancel);

		ConnectionListTest.longPressMenu(lv, 1, R.id.m_connect);
		d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LoginInputDialog);
		assertEquals("", ((EditText) d.findViewById(R.id.input_id)).getText().toString());
		((EditText) d.findViewById(R.id.input_id)).setText("admin");
		((EditText) d.findViewById(R.id.input_password)).setText("1234");
		// The credentials typed into the dialog are used for the connect, which opens the live
		// view.
		press(d, R.id.btn_logindialog_ok);
		assertLiveOpened(await(Void.class));
	}

	@Test
	public void wrongPasswordIsRefusedWithAToast() throws Exception {
		// The password 9999 is saved with auto-login on, so the server refuses the login.
		tap(listWith("admin", "9999", 1), 0);
		Stage.within(20, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Fail to connect.\nCheck the connecting information.", ShadowToast.getTextOfLatestToast());
		// No live-status request means the list stopped after the failed login.
		assertTrue(dev.requests("get_live.live.status").isEmpty());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void unreachableDeviceShowsLoginFailDialog() throws Exception {
		ListView lv = listWith("admin", "1234", 1);
		// With the server stopped before the tap, the connect fails on the network rather than at
		// the login, which leads to the dialog instead of the toast.
		dev.stop();
		tap(lv, 0);
		await(LoginFailConfirmDialog.class);
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginFailConfirmDialog);
		// Restarted only so that stopDevice has a running server to stop.
		dev = DeviceServer.start(0, 0);	// for stopDevice
	}
}
