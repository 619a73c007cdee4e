package com.melsalix.stream.rtsp;

/**
 * A header the message must carry is missing.
 */
public class MissingHeaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the name of the missing header, such as CSeq.
	 */
	public MissingHeaderException(String header) {
		super(header);
	}
}
