package com.melsalix.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melsalix.decoder.ITXDecoder2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class ITXRTSPTaskTest {

	@Test
	public void liveFramesOfTheAskedChannelReachTheDecoderQueue() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		ITXRTSPTask task = null;
		try {
			ITXDecoder2 decoder = new ITXDecoder2(16);
			decoder.useDefaultQueue(true);
			final List<Integer> codes = new ArrayList<Integer>();
			task = new ITXRTSPTask("rtsp://127.0.0.1:" + dev.rtspPort(), "admin", "1234", ITXRTSPTask.RTSP_SVR_TYPE.RTSP_DVR,
					"00:11:22:33:44:55", decoder.getInput_queue(), null);
			task.setTaskListener(new ITXRTSPTask.RtspTaskListener() {
				public void onRtspTaskResponse(int code, Object obj) { codes.add(code); }
				public void onRtspTaskFrameReceived(int type, Object obj) { }
				public void onRtspTaskFirstFrameReceived(int type, Object obj) { }
				public void onRtspTaskException(Exception e, Object obj) { }
				public void onRtspTaskEOFreceived(String macAddr) { }
				public void onRtspTaskCallback(Object obj) { }
				public void clearQueueAfterStream() { }
			});
			// 1 << 2 is 4, which sets only bit 2, so every frame must carry channel id 2.
			task.setChMask(1 << 2);
			Thread thread = new Thread(task, "RTSPTASK");
			// A daemon thread cannot keep the test JVM running if the task never stops.
			thread.setDaemon(true);
			thread.start();
			task.live();

			for (int i = 0; i < 3; i++) {
				// Waits up to 30 s for each frame.
				ITXRTPData frame = decoder.getInput_queue().poll(30, TimeUnit.SECONDS);
				assertNotNull("frame " + i, frame);
				assertEquals(2, frame.getHeader().getChannelId());
				assertEquals(1, frame.getHeader().getCodecType());	// H.264
				assertEquals(frame.getHeader().getFrameSize(), frame.getPayload().length);
				// Byte 4 follows a four-byte prefix, and its low five bits are the NAL unit type.
				if (i == 0) assertEquals(7, frame.getPayload()[4] & 0x1f);	// live starts on a key frame: SPS first
			}

			List<String> sent = new ArrayList<String>();
			List<String> users = new ArrayList<String>();
			for (DeviceServer.Req r : dev.requests()) {
				sent.add(r.method);
				users.add(r.user);
			}
			// The task sends a PAUSE ahead of the PLAY, and the second DESCRIBE is the retry after
			// the 401.
			assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "DESCRIBE", "SETUP", "PAUSE", "PLAY"), sent);
			assertNull(users.get(1));	// refused with 401, then answered with Digest
			assertEquals("admin", users.get(2));
			// One code for each response in order, and the 401 is reported too.
			assertEquals(Arrays.asList(200, 401, 200, 200, 200, 200), codes);
		} finally {
			// Ends the task's loop, and so its daemon thread.
			if (task != null) task.setRunning(false);
			dev.stop();
		}
	}
}
