package com.melsalix.stream.rtsp;

/**
 * A reply: "RTSP/1.0 code text", then the headers and the body.
 */
public class RTSPResponse extends RTSPMessage implements Response {

	private final int statusCode;
	private final String statusText;

	public RTSPResponse(int statusCode, String statusText) {
		this.statusCode = statusCode;
		this.statusText = statusText;
	}

	@Override
	protected String getStartLine() {
		// An empty status text still leaves the space after the code, giving "RTSP/1.0 200 ".
		return "RTSP/1.0 " + statusCode + " " + statusText;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}
}
