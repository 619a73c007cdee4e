package com.melsalix.stream.rtsp.header;

/**
 * The sequence number that pairs a reply with its request.
 */
public class CSeqHeader extends Header {

	public static final String NAME = "CSeq";

	private final int value;

	public CSeqHeader(int value) {
		super(NAME, Integer.toString(value));
		this.value = value;
	}

	/** A received "CSeq: n" line. */
	public CSeqHeader(String header) {
		super(header);
		// A null or non-numeric value throws NumberFormatException.
		value = Integer.parseInt(rawValue);
	}

	public int getValue() {
		return value;
	}
}
