package com.melsalix.stream.rtsp;

/**
 * The bytes in the buffer are no RTSP message; the cause tells why.
 */
public class InvalidMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the runtime error the parse hit, such as a bad number or an unknown method.
	 */
	public InvalidMessageException(Throwable cause) {
		super(cause);
	}
}
