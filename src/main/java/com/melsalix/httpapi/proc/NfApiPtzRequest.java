/*
 * Builds the live PTZ control request. A caller sets channel, command and two parameter strings,
 * either directly, through setPtzParams, or through setPtz, which composes param1 from speed and
 * offsets. getParams reads those fields when the request body is built, so they must be set before
 * the request is queued. The second constructor copies the four fields from an existing request
 * into a fresh one with new connection details.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiPtzRequest extends NfApiStringRequest {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi";

	/**
	 * PTZCMD
	 */
	public static final int PTZ_CMD_PAN_LEFT			= 0;
	public static final int PTZ_CMD_PAN_RIGHT			= 1;
	public static final int PTZ_CMD_TILT_UP				= 2;
	public static final int PTZ_CMD_TILT_DOWN			= 3;
	public static final int PTZ_CMD_ZOOM_WIDE			= 4;
	public static final int PTZ_CMD_ZOOM_TELE			= 5;
	public static final int PTZ_CMD_PT_LEFT_UP			= 6;
	public static final int PTZ_CMD_PT_LEFT_DOWN		= 7;
	public static final int PTZ_CMD_PT_RIGHT_UP			= 8;
	public static final int PTZ_CMD_PT_RIGHT_DOWN		= 9;
	public static final int PTZ_CMD_IRIS_OPEN			= 10;
	public static final int PTZ_CMD_IRIS_CLOSE			= 11;
	public static final int PTZ_CMD_FOCUS_NEAR			= 12;
	public static final int PTZ_CMD_FOCUS_FAR			= 13;
	public static final int PTZ_CMD_STOP				= 14;
	public static final int PTZ_CMD_SET_PRESET			= 15;
	public static final int PTZ_CMD_CLEAR_PRESET		= 16;
	public static final int PTZ_CMD_GOTO_PRESET			= 17;

	/**
	 * Continuous-move direction codes. setPtz passes them as cmd and also checks them to decide
	 * whether to rescale speed.
	 */
	private static final int CONT_PTZ_RIGHT			= 25;
	private static final int CONT_PTZ_DOWN			= 27;
	private static final int CONT_PTZ_LEFT			= 24;
	private static final int CONT_PTZ_UP			= 26;
	private static final int CONT_PTZ_RIGHTUP		= 32;
	private static final int CONT_PTZ_RIGHTDOWN		= 33;
	private static final int CONT_PTZ_LEFTUP		= 30;
	private static final int CONT_PTZ_LEFTDOWN		= 31;

	private int channel;
	private int cmd;
	private String param1;
	private String param2;

    public NfApiPtzRequest(int method, String ip, String cgiUser, int cgiPasswd,
			Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		// getDefaultParam returns an empty map, so the base request starts with no fixed params.
		super(method, ip, cgiUser, cgiPasswd, uripath, getDefaultParam(), listener, errorListener);
	}

    public NfApiPtzRequest(NfApiPtzRequest orig, int method, String ip, String cgiUser, int cgiPasswd,
			Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException, AuthFailureError {
    	super(method, ip, cgiUser, cgiPasswd, uripath, getDefaultParam(), listener, errorListener);

    	setChannel(orig.getChannel());
    	setCmd(orig.getCmd());
    	setParam1(orig.getParam1());
    	setParam2(orig.getParam2());
    }


	/**
	 * NfApiPtzRequest에서 사용될 파라미터들 중 변하지 않는 값은 여기서 지정한다.
	 */
	private static Map<String, String> getDefaultParam() {
		Map<String, String> params = new HashMap<String, String>();

		return params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
    	// A new map is built on every call. Base params are added last, so a same-named key from
    	// the superclass replaces the values put here.
    	Map<String, String> params = new HashMap<String, String>();

    	params.put("api", "set_live.live.ptz");
    	params.put("channel", Integer.toString(channel));
    	params.put("cmd", Integer.toString(cmd));
		// param1 and param2 are null until set, and a null is put into the map as-is.
		params.put("param1", param1);
		params.put("param2", param2);

    	if(super.getParams() != null) {
    		params.putAll(super.getParams());
    	}
    	return params;
	}

    public void setPtzParams(int ch, int CMD, String param1, String param2) {
    	setChannel(ch);
    	setCmd(CMD);
    	setParam1(param1);
    	setParam2(param2);
    }

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

    public void setPtz(int ch, int dir, int speed, int horizontal, int vertical, int step) {
        // The major version comes from the first two characters of swver, e.g. "49.2" gives 49. A
        // null swver counts as 0.
        int swver = ITX.swver != null ? Integer.parseInt(ITX.swver.substring(0, 2)) : 0;
        // Newer firmware takes a rescaled speed for continuous moves.
        if ((ITX.infoSupportWebra2 || swver >= 49) && speed >= 51
                && (dir == CONT_PTZ_UP || dir == CONT_PTZ_DOWN || dir == CONT_PTZ_LEFT || dir == CONT_PTZ_RIGHT
                || dir == CONT_PTZ_LEFTUP || dir == CONT_PTZ_LEFTDOWN || dir == CONT_PTZ_RIGHTUP
                || dir == CONT_PTZ_RIGHTDOWN)) {
            // speed / 10 is integer division, so d is a whole number. Speed 75 gives 7, and 7 ×
            // 25.5 = 178.5, truncated to 178. Speeds under 51 and non-continuous directions pass
            // through unchanged.
            double d = speed / 10;
            speed = (int) (d * 25.5);
        }
        String param1;
        // param1 has the form "speed,horizontal,vertical", e.g. "178,0,1". param2 carries the step
        // count.
        param1 = speed + "," + horizontal + "," + vertical;
        String param2 = Integer.toString(step);
        setChannel(ch);
        setCmd(dir);
        setParam1(param1);
        setParam2(param2);
    }
}
