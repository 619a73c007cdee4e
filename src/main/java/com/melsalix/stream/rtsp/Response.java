package com.melsalix.stream.rtsp;

public interface Response extends Message {

	/**
	 * The request handlers and the test client compare this with 200 and 401.
	 */
	int getStatusCode();

	/** The Content-Length bytes after the headers; empty if there are none. */
	byte[] getBody();
}
