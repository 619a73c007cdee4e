package com.melsalix.stream.rtsp;

/**
 * A request as the client sends it: "METHOD uri RTSP/1.0", then the headers. Replies to PLAY,
 * PAUSE and TEARDOWN need no handling of their own.
 */
public class RTSPRequest extends RTSPMessage implements Request {

	/**
	 * Each 401 moves the client one step on: PLAIN, DIGEST (retry with the digest), AUTH_END (give
	 * up), then PLAIN again.
	 */
	public enum AUTH_MODE {
		PLAIN, DIGEST, AUTH_END
	}

	private final Method method;
	private final String uri;

	public RTSPRequest(Method method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	@Override
	protected String getStartLine() {
		// The uri goes into the start line exactly as it was given, with no escaping.
		return method.name() + " " + uri + " RTSP/1.0";
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public String getURI() {
		return uri;
	}

	@Override
	public void handleResponse(RtspClient client, Response response) throws NotAuthorizedException {
	}
}
