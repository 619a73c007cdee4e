/*
 * Builds a Volley string request for the device's system-management setup, passing the caller's
 * method, address, params and listeners to NfApiStringRequest along with a fixed FastCGI path.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiSystemInfoRequest extends NfApiStringRequest{

	private final static String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system.manage";

	public NfApiSystemInfoRequest(int method, 
									String scheme, 
									String host,
									int port,
									Map<String, String> params,
									Response.Listener<String> listener,
									Response.ErrorListener errorListner) 
											throws MalformedURLException {
		super(method, scheme, host, port, uripath, params, listener, errorListner);
	}
	
	/**
	 * Returns a new mutable map whose only entry repeats the api value that uripath already
	 * carries in its query string, for callers to pass as params.
	 */
	public static Map<String, String> makeParam() {
		Map<String, String> map = new HashMap<String, String>();	

		map.put("api", "get_setup.system.manage");
		return map;
	}
}
