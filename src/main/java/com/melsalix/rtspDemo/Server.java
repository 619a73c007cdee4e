package com.melsalix.rtspDemo;

/**
 * One entry of the demo's server spinner: a camera or an N/DVR, its RTSP uri, credentials and
 * MAC address (the MAC is part of the stream's SEED key), with an optional description.
 */
public class Server {
	/**
	 * All fields are final and set once. None is checked, so any of them may be null.
	 */
	private final String uri;
	private final String uid;
	private final String password;
	private final String macAddr;
	private final String desc;
	private final boolean cam;

	public Server(String uri, String uid, String password, String macAddr, String desc, boolean cam) {
		this.uri = uri;
		this.uid = uid;
		this.password = password;
		this.macAddr = macAddr;
		this.desc = desc;
		this.cam = cam;
	}

	public String getUri() {
		return uri;
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isCam() {
		return cam;
	}
}
