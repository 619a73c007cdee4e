/*
 * Runs ITXRTSPTask on its own thread against two servers: a DeviceServer, whose requests and
 * frames are checked, and a bare socket that answers every request with an empty 200. Heard
 * records each response code and queues each exception the task reports. live builds the task with
 * the decoder's input queue as the destination for frames, selects channel 2, starts its daemon
 * thread and then asks for live play. Each test clears the running flag in finally.
 */
package com.melsalix.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melsalix.decoder.ITXDecoder2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class ITXRTSPTaskTest {
	static class Heard implements ITXRTSPTask.RtspTaskListener {
		final List<Integer> codes = new ArrayList<Integer>();
		/**
		 * A blocking queue lets the second test wait up to 30 seconds for the first reported
		 * exception.
		 */
		final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
		public void onRtspTaskResponse(int code, Object obj) { codes.add(code); }
		public void onRtspTaskFrameReceived(int type, Object obj) { }
		public void onRtspTaskFirstFrameReceived(int type, Object obj) { }
		public void onRtspTaskException(Exception e, Object obj) { errors.add(e); }
		public void onRtspTaskEOFreceived(String macAddr) { }
		public void onRtspTaskCallback(Object obj) { }
		public void clearQueueAfterStream() { }
	}

	static ITXRTSPTask live(int port, ITXDecoder2 decoder, Heard heard) throws Exception {
		ITXRTSPTask task = new ITXRTSPTask("rtsp://127.0.0.1:" + port, "admin", "1234", ITXRTSPTask.RTSP_SVR_TYPE.RTSP_DVR,
				"00:11:22:33:44:55", decoder.getInput_queue(), null);
		task.setTaskListener(heard);
		// With bit 2 set, the mask is 4, matching the channel id 2 that every received frame must
		// carry.
		task.setChMask(1 << 2);
		Thread thread = new Thread(task, "RTSPTASK");
		// A daemon thread does not keep the JVM running if the task never ends.
		thread.setDaemon(true);
		thread.start();
		task.live();
		return task;
	}

	@Test
	public void liveFramesOfTheAskedChannelReachTheDecoderQueue() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		ITXRTSPTask task = null;
		try {
			ITXDecoder2 decoder = new ITXDecoder2(16);
			decoder.useDefaultQueue(true);
			Heard heard = new Heard();
			task = live(dev.rtspPort(), decoder, heard);

			for (int i = 0; i < 3; i++) {
				// poll returns null after 30 seconds without a frame, and the next assertion
				// reports that by its index.
				ITXRTPData frame = decoder.getInput_queue().poll(30, TimeUnit.SECONDS);
				assertNotNull("frame " + i, frame);
				assertEquals(2, frame.getHeader().getChannelId());
				assertEquals(1, frame.getHeader().getCodecType());	// H.264
				assertEquals(frame.getHeader().getFrameSize(), frame.getPayload().length);
				// The payload is read as a four-byte start code followed by the NAL header, whose
				// low five bits give the type.
				if (i == 0) assertEquals(7, frame.getPayload()[4] & 0x1f);	// live starts on a key frame: SPS first
			}

			List<String> sent = new ArrayList<String>();
			List<String> users = new ArrayList<String>();
			for (DeviceServer.Req r : dev.requests()) {
				sent.add(r.method);
				users.add(r.user);
			}
			// DESCRIBE appears twice because the first is refused and then retried with
			// credentials, and a PAUSE comes before the PLAY.
			assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "DESCRIBE", "SETUP", "PAUSE", "PLAY"), sent);
			assertNull(users.get(1));	// refused with 401, then answered with Digest
			assertEquals("admin", users.get(2));
			// The response codes line up one to one with the requests above.
			assertEquals(Arrays.asList(200, 401, 200, 200, 200, 200), heard.codes);
		} finally {
			if (task != null) task.setRunning(false);
			dev.stop();
		}
	}

	@Test
	public void aRecorderThatDescribesNoStreamEndsTheTaskWithAnError() throws Exception {
		ITXRTSPTask task = null;
		// Port 0 picks any free port, which getLocalPort later reads back for the task's URL.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread recorder = new Thread(() -> {	// answers each request 200 OK with no body, so DESCRIBE names no stream
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					String cseq = null;
					// Headers are gathered until the blank line that ends a request; only a
					// request that had a CSeq line is answered, and the answer echoes that line.
					for (String line; (line = in.readLine()) != null; ) {
						if (line.startsWith("CSeq")) {
							cseq = line;
						} else if (line.isEmpty() && cseq != null) {
							s.getOutputStream().write(("RTSP/1.0 200 OK\r\n" + cseq + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
							cseq = null;
						}
					}
				} catch (IOException e) {
				}
			});
			recorder.setDaemon(true);
			recorder.start();
			Heard heard = new Heard();
			task = live(server.getLocalPort(), new ITXDecoder2(16), heard);
			// The task is expected to report an exception within 30 seconds instead of playing.
			assertNotNull(heard.errors.poll(30, TimeUnit.SECONDS));
		} finally {
			if (task != null) task.setRunning(false);
		}
	}
}
