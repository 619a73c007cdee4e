package com.melsalix.stream.rtsp;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
		String ha1 = md5(userName + ":" + realm + ":" + password);
		String ha2 = md5(method.name() + ":" + uri);
		String response = md5(ha1 + ":" + nonce + ":" + ha2);
		return "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + uri + "\", response=\"" + response + "\"";
	}

	// The hash of SendRequestMsg.MD5_Hash, which does not compile yet (it waits on FrameTypeSelector).
	private static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			String hex = new BigInteger(1, d).toString(16);
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
