package com.melsalix.nviewer.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
