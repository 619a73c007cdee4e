/*
 * Holds the per-device connection details keyed by a MAC string: the target id, the HTTP and RTSP
 * ports, and a connection id for each. The constructor sets every port and id to -1, which reads
 * as unset until a setter stores a real value. Setters store values without checks.
 */
package com.prisara.IPS;

class Connection {
	private String mac;
	private String targetID;
	private int httpPort;
	private int rtspPort;
	private int httpConnectionID;
	private int rtspConnectionID;
	
	/**
	 * mac is fixed here and has no setter. Every other field can change later.
	 */
	Connection(String mac) {
		this.mac = mac;
		this.httpPort = -1;
		this.rtspPort = -1;
		this.httpConnectionID = -1;
		this.rtspConnectionID = -1;
		this.targetID = "";
	}
	
	String getMac() {
		return mac;
	}
	
	String getTargetID() {
		return targetID;
	}
	
	int getHttpPort() {
		return httpPort;
	}
	
	int getRtspPort() {
		return rtspPort;
	}
	
	int getHttpConnectionID() {
		return httpConnectionID;
	}
	
	int getRtspConnectionID() {
		return rtspConnectionID;
	}
	
	void setTargetID(String targetID) {
		this.targetID = targetID;
	}
	
	void setHttpPort(int port) {
		this.httpPort = port;
	}

	void setRtspPort(int port) {
		this.rtspPort = port;
	}

	void setHttpConnectionID(int connectionID) {
		this.httpConnectionID = connectionID;
	}

	void setRtspConnectionID(int connectionID) {
		this.rtspConnectionID = connectionID;
	}
}
