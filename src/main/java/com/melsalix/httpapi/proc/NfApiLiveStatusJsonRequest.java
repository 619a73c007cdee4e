package com.melsalix.httpapi.proc;

import com.android.volley.Response;
import com.melsalix.httpapi.NfApiLiveStatusModel;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiLiveStatusJsonRequest extends NfApiJsonRequest<NfApiLiveStatusModel> {

	/**
	 * The API name goes in the path's query, and params is null, so makeURL adds no further query
	 * parameters.
	 */
	private static String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";
	
	/**
	 * Request the live status and return a parsed object from the response.
	 *
	 * @param headers      Map of request headers
	 */
	public NfApiLiveStatusJsonRequest (int method, String scheme, String host, int port,
			Map<String, String> headers,
			Response.Listener<NfApiLiveStatusModel> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super (method, scheme, host, port, uripath, NfApiLiveStatusModel.class, headers, null,
				listener, errorListener);
	}
	
	

}
