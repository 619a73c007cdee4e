package com.melsalix.stream.rtsp;

public interface Request extends Message {

	/**
	 * The names are the wire tokens: name() goes straight into the start line and into the digest.
	 */
	enum Method {
		OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN
	}

	Method getMethod();

	/** The request URI as it was given to the message factory. */
	String getURI();

	/**
	 * Called with the reply to this request before the client listener hears of it.
	 */
	void handleResponse(RtspClient client, Response response) throws NotAuthorizedException;
}
