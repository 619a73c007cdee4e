/*
 * Timeline search that returns NfApiSearchTimelineModel. Callers set start, resolution, count and
 * split flag through setParams before queueing, and getParams sends them. makeJSON turns the text
 * response into a JsonObject for the base class to map into the model. Each CRLF line is split at
 * '=' into a key and value. count serves both as a request param and as the chunk width used to
 * split RTRes.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melsalix.httpapi.NfApiSearchTimelineModel;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchTimelineRequest extends NfApiJsonRequest<NfApiSearchTimelineModel> {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?api=search.timeline";

	private long start_time = 0;
	private int resolution = 0;
	private int count = 0;
	/**
	 * Sent as "1" or "0" by getParams.
	 */
	private boolean split_channel = false;

    public NfApiSearchTimelineRequest(int method, String ip, String cgiUser, int cgiPasswd,
			Response.Listener<NfApiSearchTimelineModel> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, NfApiSearchTimelineModel.class, null, null, listener, errorListener);
	}

	@Override
	protected JsonObject makeJSON(String resp) throws Exception {
		JsonObject jsonObj = new JsonObject();

		//각각의 키/값을 '\r\n'으로 구분하여 을 하기 위해
		String[] container = resp.split("\r\n");

		for(String value : container) {
			//각각의 키/값을 '='으로 구분하여 나눈다.
			String[] kvCont = value.split("=");

			if(kvCont.length > 1) {
				if(kvCont[0].equals("RTRes")) {
					// The RTRes length must be an exact multiple of count, and count must be
					// non-zero for the modulo. With count 4, "00110200" becomes ["0011","0200"].
					if(kvCont[1].length() % count != 0) {
						throw new Exception("Invalid RTRes");
					}
					ArrayList<String> tempList = new ArrayList<>();
					JsonArray array = new JsonArray();
					for(int i = 0 ; i < kvCont[1].length() ; i++) {
						JsonPrimitive p = new JsonPrimitive(kvCont[1].substring(i,i+count));
						array.add(p);
						// Combined with the loop's own increment, i advances by count for each
						// chunk.
						i = i + count - 1;
					}
					jsonObj.add("RTRes", array);
				} else {
					Integer num = Integer.getInteger(kvCont[1]);
					if(num != null) {
						jsonObj.addProperty(kvCont[0], num);
					} else {
						jsonObj.addProperty(kvCont[0], kvCont[1]);
					}
				}
			}
		}

		return jsonObj;

	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Fields go in first, and base params are added after, so same-named base keys override
		// them.
		Map<String, String> params = new HashMap<String, String>();

		params.put("start_time", Long.toString(start_time));
		params.put("resolution", Integer.toString(resolution));
		params.put("count", Integer.toString(count));
		params.put("split_channel",split_channel ? "1" : "0");

		// putAll needs a non-null map from the base class.
		params.putAll(super.getParams());
		return params;
	}

	/**
	 * Call this before queueing. count also fixes the RTRes chunk width that makeJSON uses.
	 */
	public void setParams(long start_time, int resolution, int count, boolean split_channel) {
		setStart_time(start_time);
		setResolution(resolution);
		setCount(count);
		setSplit_channel(split_channel);
	}

	public long getStart_time() {
		return start_time;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isSplit_channel() {
		return split_channel;
	}

	public void setSplit_channel(boolean split_channel) {
		this.split_channel = split_channel;
	}

	public static String getUripath() {
		return uripath;
	}
}
