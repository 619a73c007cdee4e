package com.melsalix.stream;

import static org.junit.Assert.assertTrue;

import com.dorvero.bigbrother.common.ITX;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendRequestMsgFrameTypeTest {
	private static String play() {
		StringWriter out = new StringWriter();
		SendRequestMsg.send_RTSP_request(new BufferedWriter(out), "127.0.0.1:554");
		return out.toString();
	}

	@Test
	public void iframeOnlyGoesToTheSubStreamNeverToHd() {
		ITX.command = "PLAY";
		ITX.play_mode = 1;
		ITX.isIframeOnly = true;
		SendRequestMsg.HD = "1";
		ITX.current_view_cnt = 4;
		assertTrue(play(), play().contains("&Stream_index=2&Iframe_only=1 RTSP/1.0"));
		ITX.current_view_cnt = 1;
		assertTrue(play(), play().contains("&Stream_index=1&Iframe_only=0 RTSP/1.0"));
		ITX.command = "OPTIONS";
		ITX.isIframeOnly = false;
		SendRequestMsg.HD = "2";
	}
}
