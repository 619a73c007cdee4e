/*
 * Sends api set_live.live.relay with a channel number as form parameters to the CGI endpoint. The
 * second constructor copies only the channel from an existing request; host, port and listeners
 * come from its own arguments. getParams builds api and channel first, then merges the parent's
 * parameters.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiAlarmRequest extends NfApiStringRequest {

	/**
	 * Stays 0 until set, and is sent as channel.
	 */
	private int channel;

	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi" ;

	private static Map<String, String> getDefaultParam(){
		Map<String,String> param = new HashMap<>();
		return param;
	}

	public NfApiAlarmRequest(int method, String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, host, userName, port, uripath, getDefaultParam(), listener, errorListener);

	}

	public NfApiAlarmRequest(NfApiAlarmRequest request, int method,  String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException, AuthFailureError {
		super(method, host, userName, port, uripath, getDefaultParam(), listener, errorListener);
		setChannel(request.getChannel());
	}
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> paramMap = new HashMap<>();
		
		paramMap.put("api",     "set_live.live.relay");
		paramMap.put("channel", Integer.toString(channel));
		// The parent's entries go in last, so a same-named key there replaces api or channel; the
		// parent's getParams runs twice here.
		if (super.getParams() != null) {
			paramMap.putAll(super.getParams());
		}

		return paramMap;
	}

	/**
	 * Same effect as setChannel.
	 */
	public void setAlarmParams(int channel) {
		setChannel(channel);
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

}
