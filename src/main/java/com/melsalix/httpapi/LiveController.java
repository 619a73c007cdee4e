/*
 * Builds request paths for the live-view API on the same fcgi endpoint and sends them through
 * BaseController.getResponse. The result is the parsed response map, which callers such as
 * ConnectController pass to checkResponse.
 */
package com.melsalix.httpapi;

import com.dorvero.bigbrother.controllers.BaseController;

import java.util.Map;

public class LiveController extends BaseController {
	/**
	 * Command codes for the cmd argument of livePtz; livePtz does not check that cmd is one of
	 * them.
	 */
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
	
	/**
	 * The API name and any arguments are appended directly after "api=".
	 */
	private String defaultPath = "/cgi-bin/webra_fcgi.fcgi?api=";
	public Map<String, String> liveStatus(String host, int port, String id, String pw)
	{
		return super.getResponse(host, port, defaultPath + "get_live.live.status",id,pw);
	}
	/**
	 * The three param1 values are sent joined by commas as one argument; for example 1, 2 and 3
	 * give "&param1=1,2,3". Values go into the URL unencoded.
	 */
	public Map<String, String> livePtz(String host, int port, String id, String pw,
			                            int channel, int cmd, int param1_0, int param1_1,
			                            int param1_2, int param2)
	{
		StringBuffer arg = new StringBuffer();
		arg.append("&channel="+channel);
		arg.append("&cmd="+cmd);
		arg.append("&param1="+param1_0+","+param1_1+","+param1_2);
		arg.append("&param2="+param2);
		
		// For example, channel 0, cmd 14 and zero parameters request
		// "/cgi-bin/webra_fcgi.fcgi?api=set_live.live.ptz&channel=0&cmd=14&param1=0,0,0&param2=0".
		return super.getResponse(host, port, defaultPath + "set_live.live.ptz"+arg.toString(), id, pw);
	}
}
