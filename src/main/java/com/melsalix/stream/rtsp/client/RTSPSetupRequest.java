/*
 * A SETUP request whose 200 reply hands the server's session id to the client.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.header.SessionHeader;

public class RTSPSetupRequest extends RTSPRequest {

	private String userName;
	private String password;

	public RTSPSetupRequest(String uri) {
		super(Method.SETUP, uri);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** A 200 opens the session that PLAY, PAUSE and TEARDOWN then name. */
	@Override
	public void handleResponse(RtspClient client, Response response) {
		if (response.getStatusCode() == 200) {
			// Replies read by RTSPMessageFactory carry Session as a SessionHeader, so the cast
			// holds for them; a 200 without a Session header passes null.
			client.setSession((SessionHeader) response.getHeader(SessionHeader.NAME));
		}
	}
}
