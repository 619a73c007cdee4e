/*
 * Sends ITXDecoder2 a real H.264 stream made by an ffmpeg process and checks the colours of the
 * decoded bitmap. frame wraps raw H.264 bytes in the 24-byte little-endian codec header that
 * ITXCodecHeader parses. The test sends the parameter sets first and the picture second. It takes
 * one BitmapData from the output queue for each input.
 */
package com.melsalix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ITXDecoder2Test {

	/** An H.264 key frame as the device sends it: the 24-byte codec header (channel 0, H.264, key frame, 320x180). */
	static ITXRTPData frame(byte[] h264) {
		ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		// The payload length is written into the header as a little-endian int, so it must equal
		// the size of the bytes later set as payload.
		b.put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 1).putInt(h264.length);
		b.put((byte) 5).put((byte) 0).put((byte) 163).put((byte) 8).putInt(1700000000).putInt(0).putInt(0);
		ITXRTPData d = new ITXRTPData();
		d.setHeader(ITXCodecHeader.getITXHeader(b.array()));
		d.setPayload(h264);
		return d;
	}

	@Test
	public void keyFrameIsDrawnIntoTheBitmap() throws Exception {
		// ffmpeg draws one 320x180 frame, red on the left half and blue on the right, encodes it
		// as baseline H.264 and writes the raw stream to stdout, so the test needs ffmpeg on the
		// path.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"color=c=red:s=320x180,drawbox=x=160:w=160:h=180:color=blue:t=fill", "-frames:v", "1",
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-f", "h264", "-").start();
		byte[] es = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		int cut = 0;	// the parameter sets (SPS 7, PPS 8) come first, then the picture
		// Stops at the first 00 00 01 start code whose NAL type, the low five bits of the next
		// byte, is neither 7 nor 8; any other unit begins the picture part.
		while (!(es[cut] == 0 && es[cut + 1] == 0 && es[cut + 2] == 1) || (es[cut + 3] & 0x1f) == 7 || (es[cut + 3] & 0x1f) == 8)
			cut++;

		ITXDecoder2 decoder = new ITXDecoder2(16);
		decoder.useDefaultQueue(false);
		decoder.startDecode();
		try {
			decoder.getInput_queue().put(frame(Arrays.copyOf(es, cut)));
			// poll waits at most ten seconds and returns null if the decoder gives nothing.
			BitmapData out = decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS);
			assertFalse(out.isToDraw());	// parameter sets only: nothing to draw

			decoder.getInput_queue().put(frame(Arrays.copyOfRange(es, cut, es.length)));
			out = decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS);
			assertTrue(out.isToDraw());
			Bitmap bm = out.getBitmap();
			// Samples the centre of each half, away from the colour edge at x = 160, where 4:2:0
			// chroma blends the two colours.
			int left = bm.getPixel(bm.getWidth() / 4, bm.getHeight() / 2), right = bm.getPixel(bm.getWidth() * 3 / 4, bm.getHeight() / 2);
			// Loose thresholds allow for the colour error of lossy coding and YUV-to-RGB
			// conversion.
			assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
			assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
		} finally {
			// The decoder is stopped and its object destroyed even when an assertion fails.
			decoder.stopDecode();
			decoder.destroyDecoderObject();
		}
	}
}
