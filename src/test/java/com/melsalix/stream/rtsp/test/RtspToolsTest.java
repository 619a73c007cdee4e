package com.melsalix.stream.rtsp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.device.DeviceServer;

/** The command-line tools run in-process against the device stand-in; what they print (their RTSP log) is captured. */
@RunWith(RobolectricTestRunner.class)
public class RtspToolsTest {
	DeviceServer dev;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void start() throws Exception {
		dev = DeviceServer.start(0, 0);
		// Log output is printed into out, with autoflush, so the checks see it as soon as the tool
		// returns.
		ShadowLog.stream = new PrintStream(out, true);
	}

	@After
	public void stop() {
		// Reset so that later tests do not write into this buffer.
		ShadowLog.stream = null;
		dev.stop();
	}

	List<String> methods() {
		List<String> m = new ArrayList<String>();
		for (DeviceServer.Req r : dev.requests()) m.add(r.method);
		return m;
	}

	String[] args() {
		return new String[] {"rtsp://127.0.0.1:" + dev.rtspPort() + "/live", "admin", "1234"};
	}

	@Test
	public void optionsAsksTheAddressTheSettingGives() throws Throwable {
		// The tool takes its address from this property, which is cleared afterwards so other
		// tests do not see it.
		System.setProperty("rtsp.uri", "rtsp://127.0.0.1:" + dev.rtspPort() + "/live/main");
		try {
			OPTIONSTest.main(new String[0]);
		} finally {
			System.clearProperty("rtsp.uri");
		}
		assertTrue(out.toString(), out.toString().contains("D/RTSPMessage: Send : OPTIONS * RTSP/1.0"));
		assertTrue(out.toString().contains("Resopnse : RTSP/1.0 200 OK\r\nCSeq: 0\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN"));
	}

	@Test
	public void playLogsInPlaysEightChannelsAndTearsDown() throws Throwable {
		PLAYTest.main(args());
		assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "DESCRIBE", "SETUP", "PLAY", "TEARDOWN"), methods());
		// 0xff sets eight bits, one for each channel played.
		assertEquals("0x000000ff", dev.requests("PLAY").get(0).params.get("Live_video_channel_mask"));
		assertTrue(out.toString(), out.toString().contains("Resopnse : RTSP/1.0 401 Unauthorized"));
		assertTrue(out.toString().contains("Send : TEARDOWN rtsp://127.0.0.1:" + dev.rtspPort() + "/live RTSP/1.0"));
	}

	/**
	 * The timeout fails the test instead of hanging if the tool does not end after the refusal.
	 */
	@Test(timeout = 30000)
	public void aWrongPasswordEndsTheTool() throws Throwable {
		PLAYTest.main(new String[] {args()[0], "admin", "4321"});
		// After the second DESCRIBE is refused, nothing more is sent.
		assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "DESCRIBE"), methods());
	}

	@Test
	public void playbackFollowsThePausedLiveStream() throws Throwable {
		PBTest.main(args());
		assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "DESCRIBE", "SETUP", "PLAY", "PAUSE", "PLAY", "TEARDOWN"), methods());
		// The second PLAY is the playback, asking for four channels (0xf).
		assertEquals("0x0000000f", dev.requests("PLAY").get(1).params.get("Pb_video_channel_mask"));
		assertTrue(out.toString(), out.toString().contains("Send : PLAY rtsp://127.0.0.1:" + dev.rtspPort() + "/live?Pb_video_channel_mask=0x0000000f"));
	}
}
