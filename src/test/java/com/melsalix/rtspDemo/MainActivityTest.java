/*
 * Plays live video in the rtspDemo MainActivity from two device servers and checks the first
 * channel's bitmap view. It checks the first drawing, drawing again after a switch to the surface
 * tab and back, and drawing from the second server once the first stops. within runs the main
 * looper in 100 ms steps with a sleep between them, and drawsAgain clears the view so that any
 * picture found later is a new one.
 */
package com.melsalix.rtspDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Spinner;
import android.widget.TabHost;

import com.melsalix.android.BitmapScreenView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static boolean within(int seconds, BooleanSupplier done) throws InterruptedException {
		// The condition is tested again after the loop, so one that turns true on the last step
		// still counts.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	/** The first channel's view is cleared and drawn anew. */
	static boolean drawsAgain(BitmapScreenView v) throws InterruptedException {
		ShadowLooper.idleMainLooper();
		v.setImageDrawable(null);
		return within(20, () -> v.getDrawable() != null);
	}

	@Test
	public void liveIsDrawnInTheFirstChannelViewAfterATabSwitchAndFromTheServerChosenNext() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0), other = DeviceServer.start(0, 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			MainActivity a = c.get();
			Spinner servers = (Spinner) a.findViewById(R.id.spinner_server);
			ServerSpinAdapter list = (ServerSpinAdapter) servers.getAdapter();
			// The two servers differ in user, password and MAC, so the PLAY request shows which
			// one the second live tap reached.
			list.add(new Server("rtsp://127.0.0.1:" + dev.rtspPort(), "admin", "1234", "00:11:22:33:44:55", "stand-in", false));
			list.add(new Server("rtsp://127.0.0.1:" + other.rtspPort(), "manager", "2222", "00:11:22:33:44:66", "other", false));
			servers.setSelection(0);
			a.findViewById(R.id.button4).performClick();	// LIVE
			BitmapScreenView ch1 = (BitmapScreenView) a.findViewById(R.id.videoView1);
			assertTrue(within(20, () -> ch1.getDrawable() != null));
			Bitmap frame = ((BitmapDrawable) ch1.getDrawable()).getBitmap();
			// Pixels at an eighth and at seven eighths of the width differ, so the frame is a
			// picture and not a flat fill.
			assertNotEquals(frame.getPixel(frame.getWidth() / 8, frame.getHeight() / 2), frame.getPixel(frame.getWidth() * 7 / 8, frame.getHeight() / 2));

			TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
			tabs.setCurrentTab(1);	// the surface tab: the bitmap drawer's thread ends at its next frame
			// A condition that never holds makes this a fixed two-second pause.
			within(2, () -> false);
			tabs.setCurrentTab(0);
			assertTrue("the bitmap tab draws again", drawsAgain(ch1));

			servers.setSelection(1);
			a.findViewById(R.id.button4).performClick();
			assertTrue(within(20, () -> !other.requests("PLAY").isEmpty()));
			assertEquals("manager", other.requests("PLAY").get(0).user);
			// Stopping the first server leaves the second as the only source a new picture can
			// come from.
			dev.stop();
			assertTrue("drawn from the server chosen next", drawsAgain(ch1));
		} finally {
			c.pause();
			dev.stop();
			other.stop();
		}
	}
}
