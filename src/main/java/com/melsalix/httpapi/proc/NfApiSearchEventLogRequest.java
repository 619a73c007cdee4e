/*
 * Builds the event log search. makeParam maps each of eight mask bits to its own "1"/"0" flag, so
 * every flag key is always present. It then adds start and end in whole seconds and the sort
 * order. The caller passes the map into the constructor unchanged.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchEventLogRequest extends NfApiStringRequest {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?";

	/**
	 * Bit positions 0–7 line up one-to-one with the flag keys in makeParam. For example, a mask of
	 * 3 turns on the alarm and motion flags.
	 */
	public static final int EVENT_LOG_MASK_ALARM	= (1<<0);
	public static final int EVENT_LOG_MASK_MOTION	= (1<<1);
	public static final int EVENT_LOG_MASK_RECORD	= (1<<2);
	public static final int EVENT_LOG_MASK_SETUP	= (1<<3);
	public static final int EVENT_LOG_MASK_SMART	= (1<<4);
	public static final int EVENT_LOG_MASK_SYSTEM	= (1<<5);
	public static final int EVENT_LOG_MASK_VLOSS	= (1<<6);
	public static final int EVENT_LOG_MASK_VA		= (1<<7);

	public NfApiSearchEventLogRequest(int method, String ip, String cgiUser,
			int cgiPasswd, Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, params, listener,
				errorListener);
	}

	/**
	 * Truncates to whole seconds. A null calendar yields 0, so a missing bound is sent as 0.
	 */
	private static long getUnixTimestamp(Calendar cal){
		long unixTime = 0;
		if(cal != null){
			unixTime = cal.getTimeInMillis() / 1000L;
		}
		return unixTime;
	}

	public static Map<String, String> makeParam(long event_mask, Calendar st, Calendar et, boolean  logsort) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("api","search.eventlog");

		// Each bit is tested on its own, so a mask of 0 sends every flag as "0".
		if((event_mask & EVENT_LOG_MASK_ALARM) != 0){
			params.put("alarmvent", "1");
		}else{
			params.put("alarmvent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_MOTION) != 0){
			params.put("motionevent", "1");
		}else{
			params.put("motionevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_RECORD) != 0){
			params.put("recordevent", "1");
		}else{
			params.put("recordevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_SETUP) != 0){
			params.put("setupevent", "1");
		}else{
			params.put("setupevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_SMART) != 0){
			params.put("smartevent", "1");
		}else{
			params.put("smartevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_SYSTEM) != 0){
			params.put("systemevent", "1");
		}else{
			params.put("systemevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_VLOSS) != 0){
			params.put("vlossevent", "1");
		}else{
			params.put("vlossevent", "0");
		}

		if((event_mask & EVENT_LOG_MASK_VA) != 0){
			params.put("vaevent", "1");
		}else{
			params.put("vaevent", "0");
		}

		// The millisecond fields are always 0.
		params.put("start_time", Long.toString(getUnixTimestamp(st)));
		params.put("start_time_msec", Integer.toString(0));
		params.put("end_time", Long.toString(getUnixTimestamp(et)));
		params.put("end_time_msec", Integer.toString(0));
		// logsort true is sent as "1", false as "0".
		params.put("logsort", logsort ? "1" : "0");

		return params;
	}
}
