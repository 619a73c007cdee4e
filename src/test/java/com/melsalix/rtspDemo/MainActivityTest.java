package com.melsalix.rtspDemo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Spinner;

import com.melsalix.android.BitmapScreenView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void liveFromTheAddedServerIsDrawnInTheFirstChannelView() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			MainActivity a = c.get();
			Spinner servers = (Spinner) a.findViewById(R.id.spinner_server);
			((ServerSpinAdapter) servers.getAdapter()).add(new Server("rtsp://127.0.0.1:" + dev.rtspPort(), "admin", "1234", "00:11:22:33:44:55", "stand-in", false));
			servers.setSelection(0);
			a.findViewById(R.id.button4).performClick();	// LIVE
			BitmapScreenView ch1 = (BitmapScreenView) a.findViewById(R.id.videoView1);
			for (int i = 0; i < 100 && ch1.getDrawable() == null; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(100);
			}
			assertNotNull(ch1.getDrawable());
			Bitmap frame = ((BitmapDrawable) ch1.getDrawable()).getBitmap();
			assertNotEquals(frame.getPixel(frame.getWidth() / 8, frame.getHeight() / 2), frame.getPixel(frame.getWidth() * 7 / 8, frame.getHeight() / 2));
		} finally {
			c.pause();
			dev.stop();
		}
	}
}
