/*
 * Builds request paths for the device's web CGI endpoint and sends them through the inherited
 * getResponse, returning the map it gives back. Each call joins defaultPath, an api name and
 * optional query parameters, and it keeps no state between calls. The host, port and credentials
 * are passed on every call. run is empty, so running this object on a thread does nothing.
 */
package com.dorvero.bigbrother.controllers;

import java.util.Map;

public class LiveController extends BaseController implements Runnable {
	/**
	 * The path ends in "api=", so each method appends the api name directly, followed by any
	 * parameters that each start with "&".
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=";
	
	/* PTZ commands */
	public static final int PTZ_CMD_PAN_LEFT = 0;
	public static final int PTZ_CMD_PAN_RIGHT = 1;
	public static final int PTZ_CMD_TILT_UP = 2;
	public static final int PTZ_CMD_TILT_DOWN = 3;
	public static final int PTZ_CMD_ZOOM_WIDE = 4;
	public static final int PTZ_CMD_ZOOM_TELE = 5;
	public static final int PTZ_CMD_PT_LEFT_UP = 6;
	public static final int PTZ_CMD_PT_LEFT_DOWN = 7;
	public static final int PTZ_CMD_PT_RIGHT_UP = 8;
	public static final int PTZ_CMD_PT_RIGHT_DOWN = 9;
	public static final int PTZ_CMD_IRIS_OPEN = 10;
	public static final int PTZ_CMD_IRIS_CLOSE = 11;
	public static final int PTZ_CMD_FOCUS_NEAR = 12;
	public static final int PTZ_CMD_FOCUS_FAR = 13;
	public static final int PTZ_CMD_STOP = 14;
	public static final int PTZ_CMD_SET_PRESET = 15;
	public static final int PTZ_CMD_CLEAR_PRESET = 16;
	public static final int PTZ_CMD_GOTO_PRESET = 17;

	public Map<String, String> liveStatus(String ip, int port, String username, String password) {
		String path = defaultPath + "get_live.live.status";
		return getResponse(ip, port, path, username, password);
	}

	/**
	 * param1 is sent as three comma-joined numbers. For example x=1, y=-2, z=0 gives
	 * "&param1=1,-2,0". No value is URL-encoded.
	 */
	public Map<String, String> livePtz(String ip, int port, String username, String password, int channel, int cmd, int param1_x, int param1_y, int param1_z, int param2) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("&channel=" + channel);
		buffer.append("&cmd=" + cmd);
		buffer.append("&param1=" + param1_x + "," + param1_y + "," + param1_z);
		buffer.append("&param2=" + param2);

		String path = defaultPath + "set_live.live.ptz" + buffer.toString();
		return getResponse(ip, port, path, username, password);
	}

	/**
	 * Left empty, so a thread started with this object ends at once.
	 */
	@Override
	public void run() {
		
	}
}
