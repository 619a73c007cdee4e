/*
 * Opens peer connections to a target through the IPS native library on a background daemon thread,
 * for HTTP (500), RTSP (501) or both (502). The caller sets the listener, then runMakeConnection
 * starts the thread, and run picks the connect routine while holding the shared list's lock. Each
 * routine retries higher ports on bind failure and records the resulting ports and connection IDs
 * into con and the list. Results go to the listener, and errorHandling reports failures.
 */
package com.prisara.IPS;

import android.util.Log;

import java.util.ArrayList;

class MakeConnection implements Runnable {

	/**
	 * Callbacks run on the worker thread. A negative response means failure, with -1 in the port
	 * and type fields.
	 */
	interface makeConListener {
		public void connectionResponse(int response, int port, int type, int connType);
		public void connectionResponseBoth(int response, int httpPort, int rtspPort, int httpConnType, int rtspConnType);
	}

	private final static int CONNECTION_TYPE_P2P = 400;
	private final static int CONNECTION_TYPE_RELAY = 401;

	private static final String name = "ipsMakeConnection";

	private ArrayList<Connection> cons;
	private Connection con;
	private int httpPort;
	private int protocol;

	private Thread thread;

	private makeConListener cbListener;

	/**
	 * The thread is created here but not started; a Thread runs only once, so one instance serves
	 * one connection attempt.
	 */
	MakeConnection(ArrayList<Connection> cons, Connection con, int port, int protocol) {
		this.cons = cons;
		this.con = con;
		this.httpPort = port;
		this.protocol = protocol;

		thread = new Thread(this, name);
		thread.setDaemon(true);
	}

	@Override
	protected void finalize() throws Throwable {
		destroyConnection();
		super.finalize();
	}

	void setMakeConListener(makeConListener listener) {
		this.cbListener = listener;
	}

	/**
	 * flag true suppresses the success callback, and run passes false. Retrying advances the
	 * httpPort field itself, so a later call starts from the port that last bound.
	 */
	private void connectHttp(boolean flag) {

		try {
			String targetID = con.getTargetID();
			int httpConnection;
			int connectionType;
			Log.d("IPSManager MC", "Try connection http id : " + targetID);
			Log.d("IPSManager MC", "Try connection port : " + httpPort);
			httpConnection = IPSLibraryCall.ips_connect_manual(targetID, httpPort, 500);

			// A result of -2 is the port bind error, so the next port is tried. Starting at 19998,
			// for example, the code tries 19998, 19999 and 20000, then stops and handles the last
			// result.
			while (httpConnection == -2 && httpPort != 20000) {
				Log.d("IPSManager MC", "Try connection port : " + httpPort);
				httpPort++;
				httpConnection = IPSLibraryCall.ips_connect_manual(targetID, httpPort, 500);
			}

			if (errorHandling(httpConnection, false)) {
				connectionType = IPSLibraryCall.ips_get_connection_type(httpConnection);

				// If the list has no entry equal to con, con is added; otherwise the stored entry
				// gets the same port and ID.
				int idx = cons.indexOf(con);

				con.setHttpPort(httpPort);
				con.setHttpConnectionID(httpConnection);
				if (idx == -1) {
					cons.add(con);
				} else {
					cons.get(idx).setHttpPort(httpPort);
					cons.get(idx).setHttpConnectionID(httpConnection);
				}

				Log.v("IPSManager MC", "HTTP Connection " + httpPort + " " + connectionType + " ID " + httpConnection);

				if (!flag) {
					cbListener.connectionResponse(httpConnection, httpPort, 500, connectionType);
				}
			}
		} catch (Exception e) {
			Log.e("IPSManager MC", "connectHttp Catch Exception " + e);
			e.printStackTrace();
		}
	}

	private void connectRtsp(boolean flag) {

		try {
			String targetID;
			int rtspPort;
			int rtspConnection;
			int connectionType;

			targetID = con.getTargetID();
			// RTSP starts from the HTTP base port and, unlike connectHttp, advances only a local
			// copy.
			rtspPort = httpPort;
			Log.d("IPSManager MC", "Try connection rtsp id : " + targetID);
			Log.d("IPSManager MC", "Try connection port : " + rtspPort);
			rtspConnection = IPSLibraryCall.ips_connect_manual(targetID, rtspPort, 501);

			while (rtspConnection == -2 && rtspPort != 20000) {
				Log.d("IPSManager MC", "Try connection port : " + rtspPort);
				rtspPort++;
				rtspConnection = IPSLibraryCall.ips_connect_manual(targetID, rtspPort, 501);
			}

			if (errorHandling(rtspConnection, false)) {
				connectionType = IPSLibraryCall.ips_get_connection_type(rtspConnection);
				int idx = cons.indexOf(con);
				con.setRtspPort(rtspPort);
				con.setRtspConnectionID(rtspConnection);
				if (idx == -1) {
					cons.add(con);
				} else {
					cons.get(idx).setRtspPort(rtspPort);
					cons.get(idx).setRtspConnectionID(rtspConnection);
				}
				Log.v("IPSManager MC", "RTSP Connection " + rtspPort + " " + connectionType + " ID " + rtspConnection);

				if (!flag) {
					cbListener.connectionResponse(rtspConnection, rtspPort, 501, connectionType);
				}
			}
		} catch (Exception e) {
			Log.e("IPSManager MC", "connectRtsp Catch Exception " + e);
			e.printStackTrace();
		}
	}

	private void connectBoth() {
		int httpConnection;
		int rtspConnection;
		// Ports are tried in pairs, HTTP on the base and RTSP one above: a base of 10000 gives
		// 10000/10001, then 10002/10003 on retry. Locals are used, so the httpPort field stays
		// unchanged.
		int httpPort = this.httpPort;
		int rtspPort = this.httpPort + 1;

		int httpType;
		int rtspType;

		try {
			// Try connect
			String targetID = con.getTargetID();
			Log.d("IPSManager MC", "Try connection http & rtsp id : " + targetID);
			Log.d("IPSManager MC", "Try connection http port : " + httpPort);
			Log.d("IPSManager MC", "Try connection rtsp port : " + rtspPort);

			// The reply is a semicolon-separated string of overall result, HTTP ID and RTSP ID. A
			// short or non-numeric reply throws into the catch, so no callback is sent.
			String[] response = IPSLibraryCall.ips_connect_web_rtsp(targetID, httpPort, rtspPort).split(";");
			int rt = Integer.parseInt(response[0]);
			httpConnection = Integer.parseInt(response[1]);
			rtspConnection = Integer.parseInt(response[2]);

			// Retry with the next port pair while port binding fails
			while (rt == -1 && (httpConnection == -2 || rtspConnection == -2) && httpPort < 20000 && rtspPort < 20000) {
				httpPort += 2;
				rtspPort += 2;
				Log.d("IPSManager MC", "Try connection http port : " + httpPort);
				Log.d("IPSManager MC", "Try connection rtsp port : " + rtspPort);

				response = IPSLibraryCall.ips_connect_web_rtsp(con.getTargetID(), httpPort, rtspPort).split(";");
				rt = Integer.parseInt(response[0]);
				httpConnection = Integer.parseInt(response[1]);
				rtspConnection = Integer.parseInt(response[2]);
			}

			if (errorHandling(rt, true)) {
				int httpConnType = IPSLibraryCall.ips_get_connection_type(httpConnection);
				int rtspConnType = IPSLibraryCall.ips_get_connection_type(rtspConnection);

				con.setHttpPort(httpPort);
				con.setHttpConnectionID(httpConnection);
				con.setRtspPort(rtspPort);
				con.setRtspConnectionID(rtspConnection);

				int idx = cons.indexOf(con);

				if (idx == -1) {
					cons.add(con);
				} else {
					cons.get(idx).setHttpPort(httpPort);
					cons.get(idx).setHttpConnectionID(httpConnection);
					cons.get(idx).setRtspPort(rtspPort);
					cons.get(idx).setRtspConnectionID(rtspConnection);
				}

				// Native types 1 and 2 map to the P2P and relay codes for the listener; anything
				// else reports -1.
				if (httpConnType == 1)
					httpType = CONNECTION_TYPE_P2P;
				else if (httpConnType == 2)
					httpType = CONNECTION_TYPE_RELAY;
				else
					httpType = -1;

				if (rtspConnType == 1)
					rtspType = CONNECTION_TYPE_P2P;
				else if (rtspConnType == 2)
					rtspType = CONNECTION_TYPE_RELAY;
				else
					rtspType = -1;

				Log.v("IPSManager MC", "HTTP Connection " + httpPort + " " + httpType + " ID " + httpConnection);
				Log.v("IPSManager MC", "RTSP Connection " + rtspPort + " " + rtspType + " ID " + rtspConnection);

				cbListener.connectionResponseBoth(rt, httpPort, rtspPort, httpType, rtspType);
			}
		} catch (Exception e) {
			Log.e("IPSManager MC", "connectBoth Catch Exception " + e);
			e.printStackTrace();
		}
	}

	/**
	 * A negative value is logged by kind and reported at once with -1 ports and types, through the
	 * both-callback when b is true. Returning false then makes the caller skip its success path.
	 */
	private boolean errorHandling(int error, boolean b) {
		if (error < 0) {
			switch (error) {
			case -4:
				Log.e("IPSManager MC", "IPS is not running");
				break;
			case -2:
				Log.e("IPSManager MC", "Port bind error");
				break;
			case -1:
				Log.e("IPSManager MC", "Connection error");
				break;
			default:
				Log.e("IPSManager MC", "Unknown Connection error");
				break;
			}

			if (b)
				cbListener.connectionResponseBoth(error, -1, -1, -1, -1);
			else
				cbListener.connectionResponse(error, -1, protocol, -1);

			return false;
		} else
			return true;
	}

	@Override
	public void run() {

		// Holding the cons lock keeps out other code that locks the list while it is searched and
		// extended.
		if (protocol == 502) {
			synchronized (cons) {
				connectBoth();
			}
		} else {
			synchronized (cons) {
				switch (protocol) {
				case 500:
					connectHttp(false);
					break;
				case 501:
					connectRtsp(false);
					break;
				default:
					Log.e("IPSManager MC", "Connection -> Unknown Type");
					cbListener.connectionResponse(-1, -1, protocol, -1);
					break;
				}
			}
		}
		Log.v("IPSManager MC", "Connection End");
	}

	void runMakeConnection() {
		Log.d("IPSManager MC", "Connection Start");
		// The isAlive check prevents a second start while the thread runs, but a call after it has
		// finished throws IllegalThreadStateException.
		if (!thread.isAlive())
			thread.start();
	}

	private void destroyConnection() {
		Log.d("IPSManager MC", "Connection Finalize");
		if (thread != null)
			thread.interrupt();
	}
}
