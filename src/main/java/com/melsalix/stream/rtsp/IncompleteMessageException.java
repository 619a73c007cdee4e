package com.melsalix.stream.rtsp;

import java.io.IOException;

/**
 * More bytes are needed before the message in the buffer is whole; nothing was consumed.
 */
public class IncompleteMessageException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * It has no message or cause; the only thing it says is that the message is not yet whole.
	 */
	public IncompleteMessageException() {
	}
}
