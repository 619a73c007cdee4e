/*
 * A DESCRIBE request whose 200 reply is decoded as UTF-8 and handed to the listener as SDP, before
 * the listener's response callback runs.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;

import java.nio.charset.Charset;

public class RTSPDescribeRequest extends RTSPRequest {

	public RTSPDescribeRequest(String uri) {
		super(Method.DESCRIBE, uri);
	}

	/** A 200 carries the SDP, which goes to the listener's mediaDescriptor. */
	@Override
	public void handleResponse(RtspClient client, Response response) {
		// Only a 200 is read, and without a listener the body is dropped.
		if (response.getStatusCode() == 200 && client.getClientListener() != null) {
			client.getClientListener().mediaDescriptor(client, new String(response.getBody(), Charset.forName("UTF-8")));
		}
	}
}
