package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.melsalix.nviewer.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.cloud.CloudServer;

/** One cloud stand-in per test JVM (IpexApiRequest reads its host once), taps and a bounded wait. */
final class Cloud {
	private static CloudServer server;

	static synchronized CloudServer server() throws Exception {
		if (server == null)
			server = new CloudServer(0).pointApp();
		return server;
	}

	/**
	 * Opens the server list logged out, taps its login line and logs in on the screen it opens (with the push
	 * token FCM gave this install), then hands the result back to the list as Android would.
	 */
	static ActivityController<ConnectionListActivity> loginFromList(String id, String pw) throws Exception {
		ActivityController<ConnectionListActivity> list = Robolectric.buildActivity(ConnectionListActivity.class).setup();
		list.get().getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("mobileToken", "fcm-" + id).commit();
		tap(list.get().findViewById(R.id.txt_loginmsg_serverlist));
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SequrinetLoginActivity.class.getName(), next.getComponent().getClassName());
		list.pause();
		Activity login = Robolectric.buildActivity(SequrinetLoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.sequrinet_id_edit)).setText(id);
		((EditText) login.findViewById(R.id.sequrinet_pw_edit)).setText(pw);
		tap(login.findViewById(R.id.sequrinet_login_btn));
		assertTrue(await(login::isFinishing));
		shadowOf(list.get()).receiveResult(next, shadowOf(login).getResultCode(), null);
		return list.resume();
	}

	/** A finger down and up on the view, as the screens' touch listeners expect. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
