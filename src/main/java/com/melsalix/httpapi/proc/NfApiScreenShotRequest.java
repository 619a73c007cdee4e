/*
 * Requests a raw JPEG. The caller builds the map with makeParam and passes it to the constructor,
 * which hands it to the base request unchanged.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiScreenShotRequest extends NfApiStringRequest {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?";

	public NfApiScreenShotRequest(int method, String ip, String cgiUser,
			int cgiPasswd, Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, params, listener,
				errorListener);
	}

	public static Map<String, String> makeParam(){
		Map<String, String> params = new HashMap<String, String>();

		params.put("api", "get_jpeg_raw");
		// The channel is always "0". To use another channel, change the returned map before
		// constructing.
		params.put("chno", "0");

		return params;
	}
}
