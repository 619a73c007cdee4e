/*
 * Sends a camera button command for one channel to the CGI endpoint as form parameters api, ch and
 * cmd. The copying constructor carries over channel and cmd from an earlier request, while host,
 * port and listeners come from its own arguments.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiFocusRequest extends NfApiStringRequest {

	/**
	 * Stays 0 until set, and is sent as ch.
	 */
	private int channel;
	/**
	 * Null until setCmd is called, and put into the parameter map as it is.
	 */
	private String cmd;

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi" ;

	private static Map<String, String> getDefaultParam(){
		Map<String,String> param = new HashMap<>();
		return param;
	}

	public NfApiFocusRequest(int method, String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, host, userName, port, uripath, getDefaultParam(), listener, errorListener);

	}

	public NfApiFocusRequest(NfApiFocusRequest request, int method,  String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException, AuthFailureError {
		super(method, host, userName, port, uripath, getDefaultParam(), listener, errorListener);
		setChannel(request.getChannel());
		setCmd(request.getCmd());
	}
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Unlike NfApiAlarmRequest, the parent's parameters are not merged, so the map holds only
		// these three keys.
		Map<String, String> paramMap = new HashMap<>();
		
		paramMap.put("api",     "set_setup.camera.compatibility_button_cmd");
		paramMap.put("ch", Integer.toString(channel));
		paramMap.put("cmd", cmd);

		return paramMap;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
}
