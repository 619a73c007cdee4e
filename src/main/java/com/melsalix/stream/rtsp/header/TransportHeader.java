/*
 * Builds the value of an outgoing Transport header from a lower transport and its parameters.
 */
package com.melsalix.stream.rtsp.header;

/**
 * "Transport: RTP/AVP/TCP;param;param", or RTP/AVP/UDP.
 */
public class TransportHeader extends Header {

	public static final String NAME = "Transport";

	public enum LowerTransport {
		TCP, UDP
	}

	public TransportHeader(LowerTransport transport, String... parameters) {
		super(NAME, "RTP/AVP/" + transport.name());
		for (String p : parameters) {
			// For example, TCP with "interleaved=0-1" gives "RTP/AVP/TCP;interleaved=0-1"; with no
			// parameters the value is just the profile.
			rawValue += ";" + p;
		}
	}
}
