package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.JoystickView;
import com.melsalix.nviewer.connection.Connection;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class LiveViewJoystickTest {
	@Test
	public void joystickPushedRightSendsContinuousPanRight() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			ITX.infoDVRChannel = 4;
			Connection conn = new Connection(1, "dvr", "127.0.0.1", dev.httpPort(), dev.rtspPort(), "admin", "1234", 0, false, "00:11:22:33:44:55", -1, "m", "http");
			LiveViewActivity a = Robolectric.buildActivity(LiveViewActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("conn", conn)).setup().get();
			JoystickView j = (JoystickView) a.findViewById(R.id.joystickView);
			j.layout(0, 0, 200, 200);
			j.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
			boolean sent = false;
			for (int i = 0; i < 50 && !sent; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(100);
				for (DeviceServer.Req r : dev.requests("set_live.live.ptz"))
					sent |= "25".equals(r.params.get("cmd")) && "0".equals(r.params.get("channel"));	// CONT_PTZ_RIGHT on channel 1
			}
			assertTrue(sent);
		} finally {
			dev.stop();
		}
	}
}
