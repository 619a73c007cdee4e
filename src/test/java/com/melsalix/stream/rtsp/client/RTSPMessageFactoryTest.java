package com.melsalix.stream.rtsp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.stream.rtsp.IncompleteMessageException;
import com.melsalix.stream.rtsp.InvalidMessageException;
import com.melsalix.stream.rtsp.Response;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RTSPMessageFactoryTest {

	private final RTSPMessageFactory factory = new RTSPMessageFactory();

	private static void add(StreamBuffer b, String s) {
		byte[] d = s.getBytes(StandardCharsets.UTF_8);
		b.addData(d, d.length);
	}

	private void assertIncomplete(StreamBuffer b) throws Exception {
		// The position counts the bytes held. A message that is not yet complete must leave them
		// all in place.
		int stored = b.getData().position();
		try {
			factory.incomingMessage(b);
			fail();
		} catch (IncompleteMessageException e) {
			assertEquals(stored, b.getData().position());
		}
	}

	@Test
	public void readsOneMessageAtATimeAndWaitsForTheRest() throws Exception {
		StreamBuffer b = new StreamBuffer();
		// The data is cut inside a header name.
		add(b, "RTSP/1.0 200 OK\r\nCSeq: 4\r\nContent-Len");
		assertIncomplete(b);
		// The headers are now complete, but only 2 of the 3 body bytes have arrived.
		add(b, "gth: 3\r\nSession: 12AB;timeout=60\r\n\r\nv=");
		assertIncomplete(b);
		// "0" completes the body. '$', channel 0, length 1 and 'x' form a 5-byte interleaved
		// frame.
		add(b, "0$\0\0\1x");
		factory.incomingMessage(b);
		Response r = (Response) b.getMessage();
		assertEquals(200, r.getStatusCode());
		assertEquals(4, r.getCSeq().getValue());
		// The header is looked up regardless of case, and the ";timeout=60" part is not in the
		// value.
		assertEquals("Session: 12AB", r.getHeader("session").toString());
		assertArrayEquals("v=0".getBytes(), r.getBody());
		assertEquals(5, b.getData().position());	// the interleaved frame after it stays
	}

	@Test
	public void dropsAnUnreadableHeadSoTheNextMessageIsRead() throws Exception {
		StreamBuffer b = new StreamBuffer();
		// The first message has no RTSP status line.
		add(b, "HELLO\r\nCSeq: 1\r\n\r\nRTSP/1.0 401 Unauthorized\r\nCSeq: 2\r\n\r\n");
		try {
			factory.incomingMessage(b);
			fail();
		} catch (InvalidMessageException e) {
		}
		factory.incomingMessage(b);
		assertEquals(401, ((Response) b.getMessage()).getStatusCode());
		// Nothing is left after the second message.
		assertEquals(0, b.getData().position());
	}
}
