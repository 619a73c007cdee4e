package com.melsalix.stream.rtsp.header;

/**
 * The session id from the SETUP reply, sent back with PLAY, PAUSE and TEARDOWN. Parameters after
 * the id (";timeout=60") are dropped.
 */
public class SessionHeader extends Header {

	public static final String NAME = "Session";

	/** A received "Session: id[;timeout=n]" line. */
	public SessionHeader(String header) {
		super(header);
		// Example: "12345678;timeout=60" becomes "12345678".
		int semi = rawValue.indexOf(';');
		if (semi >= 0) {
			rawValue = rawValue.substring(0, semi).trim();
		}
	}
}
