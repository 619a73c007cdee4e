/*
 * Builds a timeline search. makeParam turns the start time and paging values into string params,
 * and the caller passes that map into the constructor, which forwards it unchanged.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchByTimeLineRequest extends NfApiStringRequest {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?";

	public NfApiSearchByTimeLineRequest(int method, String ip, String cgiUser,
			int cgiPasswd, Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, params, listener,
				errorListener);
	}

	/**
	 * search.timeline 요청 파라미터를 만든다.
	 */
	public static Map<String, String> makeParam(long s_time, int resolution, int count, int split_channel) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("api","search.timeline");
		params.put("start_time", Long.toString(s_time));
		params.put("resolution", Integer.toString(resolution));
		params.put("count", Integer.toString(count));
		// split_channel is sent as the given integer. NfApiSearchTimelineRequest instead maps a
		// boolean to "1" or "0".
		params.put("split_channel",Integer.toString(split_channel));

		return params;
	}
}
