/*
 * Shared steps for the cloud-screen tests. server makes one CloudServer per JVM on first use and
 * calls pointApp on it. loginFromList drives the list's login line through SequrinetLoginActivity
 * and passes the result back to the list. device builds a cloud device record. row, click, tap and
 * deviceLogin work the list and the dialogs, and await runs the main looper until a condition
 * holds.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.ServerInfo;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.CloudServer;

/** One cloud stand-in per JVM (IpexApiRequest reads its host once) and the cloud screens' tests' shared steps. */
public final class Cloud {
	private static CloudServer server;

	public static synchronized CloudServer server() throws Exception {
		// synchronized, so tests in other threads share the one instance made on first call.
		if (server == null)
			server = new CloudServer(0).pointApp();
		return server;
	}

	/** Logs in from the server list's login line (with the push token FCM gave this install) and returns to the list. */
	static ActivityController<ConnectionListActivity> loginFromList(String id, String pw) throws Exception {
		server().addUser(id, pw, id + "@example.com");
		ActivityController<ConnectionListActivity> list = Robolectric.buildActivity(ConnectionListActivity.class).setup();
		// The push token is saved before the login, as "fcm-" plus the id, so each user's token
		// differs.
		list.get().getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("mobileToken", "fcm-" + id).commit();
		tap(list.get().findViewById(R.id.txt_loginmsg_serverlist));
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SequrinetLoginActivity.class.getName(), next.getComponent().getClassName());
		// Pauses the list before the login screen is built, as the system would.
		list.pause();
		Activity login = Robolectric.buildActivity(SequrinetLoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.sequrinet_id_edit)).setText(id);
		((EditText) login.findViewById(R.id.sequrinet_pw_edit)).setText(pw);
		tap(login.findViewById(R.id.sequrinet_login_btn));
		// Login finishes its activity when it succeeds, so the wait fails the test otherwise.
		assertTrue(await(login::isFinishing));
		// Passes the login's own result code back to the list, then resumes it.
		shadowOf(list.get()).receiveResult(next, shadowOf(login).getResultCode(), null);
		return list.resume();
	}

	static JsonObject device(String name, String mac, int httpPort, int rtspPort) {
		JsonObject d = new JsonObject();
		d.addProperty("camName", name);
		d.addProperty("camMacAddress", mac);
		d.addProperty("url", "127.0.0.1");
		d.addProperty("httpPort", httpPort);
		d.addProperty("rtspPort", rtspPort);
		return d;
	}

	static int row(Activity list, String name) {
		ListAdapter ad = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
		// A list without an adapter yet gives -1; otherwise the first row whose servername matches
		// wins.
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			if (name.equals(((ServerInfo) ad.getItem(i)).servername)) return i;
		return -1;
	}

	static void click(ListView lv, int pos) {
		// performItemClick with a freshly built row view does what a touch on row pos would.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
	}

	/** Answers the device login a connect asks for. */
	static void deviceLogin() throws Exception {
		// A dialog counts only once it holds the input_id field, so some other open dialog is
		// never filled in.
		assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.input_id) != null));
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_id)).setText("admin");
		((EditText) d.findViewById(R.id.input_password)).setText("1234");
		tap(d.findViewById(R.id.btn_logindialog_ok));
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later at (1, 1) goes through the view's own touch handling
		// and makes a click, unlike calling performClick directly.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Runs the main looper until the condition holds (30 s at most). */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		return Stage.within(30, done);
	}
}
