package com.melsalix.stream.rtsp;

import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.stream.rtsp.header.Header;

public interface MessageFactory {

	/**
	 * Parses the message at the front of the buffer, hands it over with buffer.setMessage and
	 * discards its bytes. A message not yet whole throws IncompleteMessageException and leaves the
	 * buffer as it was.
	 */
	void incomingMessage(StreamBuffer buffer) throws IncompleteMessageException, InvalidMessageException;

	/** Null headers are skipped. */
	Request outgoingRequest(String uri, Request.Method method, int cseq, Header... headers);

	/**
	 * RTSPMessageFactory puts the CSeq header from cseq first in both messages, so getBytes
	 * accepts them.
	 */
	Response outgoingResponse(int code, String text, int cseq, Header... headers);
}
