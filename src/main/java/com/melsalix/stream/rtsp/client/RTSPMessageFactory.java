/*
 * Parses the RTSP messages that arrive on a StreamBuffer and builds the client's outgoing ones.
 * incomingMessage finds the blank line that ends the head and parses the start line and the
 * headers. It then waits until Content-Length bytes of body are stored, hands the message to the
 * buffer and discards exactly its bytes. In both directions the method name picks the request
 * subclass, so an OPTIONS, DESCRIBE or SETUP carries its own reply handling.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.stream.rtsp.IncompleteMessageException;
import com.melsalix.stream.rtsp.InvalidMessageException;
import com.melsalix.stream.rtsp.MessageFactory;
import com.melsalix.stream.rtsp.RTSPMessage;
import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.RTSPResponse;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.header.CSeqHeader;
import com.melsalix.stream.rtsp.header.Header;
import com.melsalix.stream.rtsp.header.SessionHeader;
import com.melsalix.stream.rtsp.header.itx.SecurityType;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Builds the client's requests and reads the server's messages from the stream buffer, one at a
 * time, stopping at the end of each so interleaved data after it stays in the buffer.
 */
public class RTSPMessageFactory implements MessageFactory {

	@Override
	public void incomingMessage(StreamBuffer buffer) throws IncompleteMessageException, InvalidMessageException {
		// A read view of [0, stored) that leaves the buffer's own position alone
		ByteBuffer data = buffer.getData().duplicate();
		// The buffer's position marks how much is stored; flip turns that into the limit and
		// starts reading at 0.
		data.flip();
		int stored = data.remaining();

		int headEnd = -1;
		// Scans for CRLF CRLF, and i + 4 <= stored keeps all four reads in range; for example
		// "RTSP/1.0 200 OK\r\n\r\n" gives headEnd 15.
		for (int i = 0; i + 4 <= stored; i++) {
			if (data.get(i) == '\r' && data.get(i + 1) == '\n' && data.get(i + 2) == '\r' && data.get(i + 3) == '\n') {
				headEnd = i;
				break;
			}
		}
		// No blank line yet and nothing consumed, so the same call can succeed once more bytes
		// arrive.
		if (headEnd < 0) {
			throw new IncompleteMessageException();
		}
		byte[] head = new byte[headEnd];
		// Reads from index 0 up to the head end; the four separator bytes are left out.
		data.get(head);
		String[] lines = new String(head, Charset.forName("UTF-8")).split("\r\n");

		RTSPMessage message;
		int length = 0;
		try {
			// A limit of 3 keeps spaces in the reason phrase, so "RTSP/1.0 404 Not Found" gives
			// the text "Not Found". An unknown method, a missing field or a non-numeric code or
			// length throws a RuntimeException, which is caught below.
			String[] start = lines[0].split(" ", 3);
			if (start[0].startsWith("RTSP/")) {
				message = new RTSPResponse(Integer.parseInt(start[1]), start.length > 2 ? start[2] : "");
			} else {
				message = newRequest(Request.Method.valueOf(start[0]), start[1]);
			}
			for (int i = 1; i < lines.length; i++) {
				Header h = parseHeader(lines[i]);
				message.addHeader(h);
				// If Content-Length repeats, the last value wins; with none, the body is empty.
				if (h.getName().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(h.getRawValue());
				}
			}
		} catch (RuntimeException e) {
			// the unreadable head goes, so the next message can be read
			buffer.discardData(headEnd + 4);
			throw new InvalidMessageException(e);
		}

		// The body is not whole yet and nothing is discarded, so the head is parsed again on the
		// next call.
		if (stored < headEnd + 4 + length) {
			throw new IncompleteMessageException();
		}
		byte[] body = new byte[length];
		// The body starts after the separator; headEnd 15 with Content-Length 10 consumes 15 + 4 +
		// 10 = 29 bytes, and any interleaved data after that stays in the buffer.
		data.position(headEnd + 4);
		data.get(body);
		message.setBody(body);

		buffer.setMessage(message);
		buffer.discardData(headEnd + 4 + length);
	}

	private static Header parseHeader(String line) {
		// For a line without a colon, Math.max turns indexOf's -1 into an empty name, so the line
		// becomes a plain Header named by the whole line.
		String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
		if (name.equalsIgnoreCase(CSeqHeader.NAME)) {
			return new CSeqHeader(line);
		} else if (name.equalsIgnoreCase(SessionHeader.NAME)) {
			return new SessionHeader(line);
		} else if (name.equalsIgnoreCase(SecurityType.NAME)) {
			return new SecurityType(line);
		}
		return new Header(line);
	}

	private static RTSPRequest newRequest(Request.Method method, String uri) {
		switch (method) {
		case OPTIONS:
			return new RTSPOptionsRequest(uri);
		case DESCRIBE:
			return new RTSPDescribeRequest(uri);
		case SETUP:
			return new RTSPSetupRequest(uri);
		default:
			return new RTSPRequest(method, uri);
		}
	}

	@Override
	public Request outgoingRequest(String uri, Request.Method method, int cseq, Header... headers) {
		RTSPRequest request = newRequest(method, uri);
		addHeaders(request, cseq, headers);
		return request;
	}

	@Override
	public Response outgoingResponse(int code, String text, int cseq, Header... headers) {
		RTSPResponse response = new RTSPResponse(code, text);
		addHeaders(response, cseq, headers);
		return response;
	}

	private static void addHeaders(RTSPMessage message, int cseq, Header... headers) {
		// CSeq is always added first, so these messages pass the CSeq check in getBytes; a
		// CSeqHeader passed among the extra headers would come second and getCSeq would not see
		// it.
		message.addHeader(new CSeqHeader(cseq));
		for (Header h : headers) {
			if (h != null) {
				message.addHeader(h);
			}
		}
	}
}
