package com.melsalix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITXNativeTest {

	@Test
	public void decodesAnIFrameIntoTheBitmap() throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"color=c=red:s=320x180,drawbox=x=160:y=0:w=160:h=180:color=blue:t=fill", "-frames:v", "1",
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-f", "h264", "-").start();
		byte[] frame = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		assertEquals(0, ITXNative.itxDecodeInit2((byte) 1, 0));
		Bitmap bm = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		assertTrue(ITXNative.itxDecodeToBitmap(bm, frame, 320, 180, (byte) 1, (byte) 1, 0, true) > 0);
		int left = bm.getPixel(80, 180), right = bm.getPixel(560, 180);
		assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
		assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
		ITXNative.itxDecodeDelete2(0);
	}
}
