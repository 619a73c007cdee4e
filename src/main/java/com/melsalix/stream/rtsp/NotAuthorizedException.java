package com.melsalix.stream.rtsp;

/**
 * Declared by {@link Request#handleResponse}. The requests here throw none: a 401 goes on to the
 * client listener as a response, which retries with Digest or gives up.
 */
public class NotAuthorizedException extends Exception {

	/**
	 * It adds nothing beyond the version field: no message, cause or data.
	 */
	private static final long serialVersionUID = 1L;
}
