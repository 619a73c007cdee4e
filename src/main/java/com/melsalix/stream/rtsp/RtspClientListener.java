/*
 * Callbacks an RtspClient makes: replies paired with their requests, failed sends, errors, the
 * DESCRIBE body and the end of the stream.
 */
package com.melsalix.stream.rtsp;

public interface RtspClientListener {

	void generalError(RtspClient client, Throwable error);

	/** The SDP body of a DESCRIBE reply. */
	void mediaDescriptor(RtspClient client, String descriptor);

	void requestFailed(RtspClient client, Request request, Throwable cause);

	void response(RtspClient client, Request request, Response response);

	void EOFreceived(RtspClient client, String message);
}
