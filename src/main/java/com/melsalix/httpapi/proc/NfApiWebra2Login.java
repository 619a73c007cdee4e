/*
 * Sends a login request as JSON to the device's webra endpoint and hands the JSON reply to the
 * listener. Extra headers given through setHeaders are merged by getHeaders with Volley's own, and
 * the JSON content headers are then forced. makeParam builds a login map from the static ITX
 * credential fields and a maxage value.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login request sending and receiving JSON.
 */
public class NfApiWebra2Login extends JsonObjectRequest {

	private final static String uripath = "/cgi-bin/webra.fcgi?login";

	protected Map<String, String> mHeaders;

	public NfApiWebra2Login(int method,
			String scheme,
			String host,
			int port,
			JSONObject jsonRequest,
			Map<String, String> params,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListner)
					throws MalformedURLException {
		super (scheme + "://" + host + ":" + port + uripath, jsonRequest, listener, errorListner);
	}

	public void setHeaders (Map<String, String> headers) {
		this.mHeaders = headers;
	}

	public static Map<String, String> makeParam() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", ITX.userName);
		params.put("passwd", ITX.userPass);
		params.put("maxage", "86400");	// Once a day.

		return params;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Created only when setHeaders was not called; a map passed to setHeaders is filled in
		// place. Volley's headers overwrite its same-named keys, and the two JSON headers are
		// written last, so they always win.
		if (mHeaders == null) {
			mHeaders = new LinkedHashMap<String, String>();
		}

		mHeaders.putAll(super.getHeaders());

		mHeaders.put("Accept", "application/json");
		mHeaders.put("Content-Type", "application/json");

		return mHeaders;
	}
}
