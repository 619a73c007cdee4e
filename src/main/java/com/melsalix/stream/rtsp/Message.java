package com.melsalix.stream.rtsp;

import com.melsalix.stream.rtsp.header.CSeqHeader;
import com.melsalix.stream.rtsp.header.Header;

/**
 * An RTSP request or response: start line, headers and body.
 */
public interface Message {

	/**
	 * The whole message as sent on the wire. A message without CSeq cannot be sent.
	 */
	byte[] getBytes() throws MissingHeaderException;

	/** Null if the message has no CSeq header. */
	CSeqHeader getCSeq();

	/** The first header of that name (case-insensitive), or null. */
	Header getHeader(String name);
}
