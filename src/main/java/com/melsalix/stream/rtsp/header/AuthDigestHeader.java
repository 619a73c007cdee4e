package com.melsalix.stream.rtsp.header;

/**
 * "Authorization: Digest ..." with the value DigestAuthentication computes.
 */
public class AuthDigestHeader extends Header {

	public static final String NAME = "Authorization";

	public AuthDigestHeader(String value) {
		super(NAME, value);
	}
}
