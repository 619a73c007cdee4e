/*
 * Builds the AI event search. makeParam turns a bitmask into a comma-separated object keyword list
 * and a search type, then adds the channel mask, time range in seconds, sort order and paging
 * fields. The caller passes the map to the constructor. Bits 0–1 choose the type, bits 2–10 the
 * instruction classes, and bits 11–14 the illegal classes.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NfApiSearchEventAIRequest extends NfApiStringRequest {
	private static final String uripath = "/cgi-bin/webra_fcgi.fcgi?";

    /**
     * Bits 2–10 each append one or more keywords in bit order. The OTHER bit adds a fixed group of
     * labels.
     */
    public static final int EVENT_AI_OPTION_INSTRUCTION_HUMAN	    = (1<<2);
    public static final int EVENT_AI_OPTION_INSTRUCTION_BICYCLE	    = (1<<3);
    public static final int EVENT_AI_OPTION_INSTRUCTION_MOTOBIKE    = (1<<4);
    public static final int EVENT_AI_OPTION_INSTRUCTION_BUS		    = (1<<5);
    public static final int EVENT_AI_OPTION_INSTRUCTION_CAR		    = (1<<6);
    public static final int EVENT_AI_OPTION_INSTRUCTION_BIRD	    = (1<<7);
    public static final int EVENT_AI_OPTION_INSTRUCTION_DOG		    = (1<<8);
    public static final int EVENT_AI_OPTION_INSTRUCTION_CAT		    = (1<<9);
    public static final int EVENT_AI_OPTION_INSTRUCTION_OTHER	    = (1<<10);

    /**
     * These bits append the same labels as their instruction counterparts, so setting both BICYCLE
     * bits lists "bicycle" twice.
     */
    public static final int EVENT_AI_OPTION_ILLIGAL_BICYCLE	        = (1<<11);
    public static final int EVENT_AI_OPTION_ILLIGAL_MOTORBIKE       = (1<<12);
    public static final int EVENT_AI_OPTION_ILLIGAL_BUS		        = (1<<13);
    public static final int EVENT_AI_OPTION_ILLIGAL_CAR		        = (1<<14);

    /**
     * If both type bits are set, the instruction bit wins and type is "0". If neither is set, no
     * type key is sent.
     */
    public static final int EVENT_AI_TYPE_INSTRUCTION		        = (1<<0);
    public static final int EVENT_AI_TYPE_ILLIGAL			        = (1<<1);

	public NfApiSearchEventAIRequest(int method, String ip, String cgiUser,
			int cgiPasswd, Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener)
			throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, params, listener,
				errorListener);
	}

	/**
	 * Dividing milliseconds by 1000 truncates to whole seconds. A null calendar yields 0.
	 */
	private static long getUnixTimestamp(Calendar cal){
		long unixTime = 0;
		if(cal != null){
			unixTime = cal.getTimeInMillis() / 1000L;
		}
		return unixTime;
	}

	public static Map<String, String> makeParam(long event_mask, Calendar st, Calendar et, boolean  logsort, String ch_mask, int search_id, int  count){
		Map<String, String> params = new HashMap<String, String>();

        // Each match appends a leading ", ", which is trimmed once at the end.
        String search_keyword = "";


        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_HUMAN) != 0){
            search_keyword += ", person";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_BICYCLE) != 0){
            search_keyword += ", bicycle";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_MOTOBIKE) != 0){
            search_keyword += ", motorbike";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_BUS) != 0){
            search_keyword += ", bus";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_CAR) != 0){
            search_keyword += ", car";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_BIRD) != 0){
            search_keyword += ", bird";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_DOG) != 0){
            search_keyword += ", dog";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_CAT) != 0){
            search_keyword += ", cat";
        }

        if((event_mask & EVENT_AI_OPTION_INSTRUCTION_OTHER) != 0){
            search_keyword += ", aeroplane, boat, bottle, chair, cow, diningtable, pottedplant, sheep, sofa, train, tvmonitor";
        }

        if((event_mask & EVENT_AI_OPTION_ILLIGAL_BICYCLE) != 0){
            search_keyword += ", bicycle";
        }

        if((event_mask & EVENT_AI_OPTION_ILLIGAL_MOTORBIKE) != 0){
            search_keyword += ", motorbike";
        }

        if((event_mask & EVENT_AI_OPTION_ILLIGAL_BUS) != 0){
            search_keyword += ", bus";
        }

        if((event_mask & EVENT_AI_OPTION_ILLIGAL_CAR) != 0){
            search_keyword += ", car";
        }


        if(search_keyword.length() > 0){
            // Drops the first ", ". HUMAN plus CAR gives ", person, car", which becomes "person,
            // car". An empty mask sends an empty keyword.
            search_keyword = search_keyword.substring(2);
        }

        params.put("search_keyword", search_keyword);

		params.put("api","get_search.search.dva");
		params.put("ch_mask", ch_mask);
		// st and et are dereferenced directly here, so both must be non-null. The millisecond
		// fields are always "0".
		params.put("start_time",Long.toString(st.getTimeInMillis() / 1000L));
		params.put("start_msec","0");
		params.put("end_time", Long.toString(et.getTimeInMillis() / 1000L));
		params.put("end_msec", "0");
		params.put("logsort",logsort ? "1" : "0");
		// A search_id of 0 selects mode "0" and any other id selects "1". The id itself also goes
		// into search_logid.
		params.put("search_mode", search_id == 0 ? "0" : "1");

        if ((event_mask & EVENT_AI_TYPE_INSTRUCTION) != 0) {
            params.put("type", "0");
        } else if ((event_mask & EVENT_AI_TYPE_ILLIGAL) != 0) {
            params.put("type", "1");
        }

		params.put("search_logid", Integer.toString(search_id));
		params.put("count", Integer.toString(count));

		return params;
	}
}
