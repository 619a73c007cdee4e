package com.melsalix.stream.rtsp;

import com.melsalix.stream.SendRequestMsg;

import java.net.URI;

/**
 * RFC 2617 Digest without qop, as SendRequestMsg builds it: HA1 = MD5(user:realm:password),
 * HA2 = MD5(method:uri), response = MD5(HA1:nonce:HA2), each as 32 lower-case hex digits. The uri
 * is the one given here, for every method.
 */
public class DigestAuthentication {

	private final URI uri;
	private final String userName;
	private final String password;
	private String realm;
	private String nonce;

	public DigestAuthentication(URI uri, String userName, String password, String realm, String nonce) {
		this.uri = uri;
		this.userName = userName;
		this.password = password;
		this.realm = realm;
		this.nonce = nonce;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/** The value of the Authorization header for a request of that method. */
	public String getResponseHeader(Request.Method method) {
		// Computed on every call, so a realm or nonce set after a 401 takes effect on the next
		// request.
		String ha1 = SendRequestMsg.MD5_Hash(new String[] { userName, realm, password });
		// method.name() is the upper-case wire token, such as DESCRIBE, so it matches the request
		// line.
		String ha2 = SendRequestMsg.MD5_Hash(new String[] { method.name(), uri.toString() });
		String response = SendRequestMsg.MD5_Hash(new String[] { ha1, nonce, ha2 });
		return "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + response + "\"";
	}
}
