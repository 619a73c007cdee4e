/*
 * Builds the live-status request and copies fields from its parsed key/value response into static
 * state on ITX and CovertConfigure that other code reads. The request class only fixes the path.
 * procLiveStatus does all the work. It derives the channel count from act_vloss and resizes the
 * per-channel arrays to match. It then fills the per-channel loss flags and the alarm-output
 * flags, and stores the covert display, GMT time and fisheye mount values. Because every result
 * lands in shared statics, each call overwrites what an earlier response left there.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.utils.CovertConfigure;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiLiveStatusRequest extends NfApiStringRequest {
	/**
	 * The api selector rides in this query string, so the constructor passes null params to the
	 * base request.
	 */
	private static String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";

    public NfApiLiveStatusRequest(int method, String ip, String cgiUser, int cgiPasswd,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
		super(method, ip, cgiUser, cgiPasswd, uripath, null, listener, errorListener);
	}

    /**
     * Acts only when status is 0. Any other status leaves all shared state untouched. mapResp must
     * be non-null.
     */
    public static void procLiveStatus(Map<String,String> mapResp, int status) {
        if(status == 0) {
            if(mapResp.get("act_vloss") != null) {
                // One character per channel, so "0100" sets the channel count to 4.
                ITX.infoDVRChannel = mapResp.get("act_vloss").length();
                // Each array is reallocated only when it is missing or its length differs, so
                // contents survive while the channel count is unchanged. infoCamTitle and
                // infoCovertCh are only sized here, never filled.
                if(ITX.actVloss == null) {
                    ITX.actVloss = new String[ITX.infoDVRChannel];
                } else {
                    if(ITX.actVloss.length != ITX.infoDVRChannel) {
                        ITX.actVloss = new String[ITX.infoDVRChannel];
                    }
                }

                if(ITX.infoCamTitle == null) {
                    ITX.infoCamTitle = new String[ITX.infoDVRChannel];
                } else {
                    if(ITX.infoCamTitle.length != ITX.infoDVRChannel) {
                        ITX.infoCamTitle = new String[ITX.infoDVRChannel];
                    }
                }

                if(ITX.infoCovertCh == null) {
                    ITX.infoCovertCh = new int[ITX.infoDVRChannel];
                } else {
                    if(ITX.infoCovertCh.length != ITX.infoDVRChannel) {
                        ITX.infoCovertCh = new int[ITX.infoDVRChannel];
                    }
                }
                for (int i = 0; i < ITX.infoDVRChannel; i++) {
                    // Each character becomes a one-character string, e.g. "0100" gives
                    // {"0","1","0","0"}.
                    ITX.actVloss[i] = Character.toString(mapResp.get("act_vloss").charAt(i));
                }

            }
            if(mapResp.get("act_alarm_out_dvr") != null) {
                ITX.infoActAlarmOutDVR = mapResp.get("act_alarm_out_dvr");
                // This array is sized by infoAlarmAoutDVR, which is read here but not set. A value
                // of 0 yields an empty array and the loop copies nothing.
                if(ITX.actAlarmOutDVR == null) {
                    ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
                } else {
                    if(ITX.actAlarmOutDVR.length != ITX.infoAlarmAoutDVR) {
                        ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
                    }
                }
                // If the string is shorter than infoAlarmAoutDVR, the exception ends the copy at
                // the first missing character. Earlier slots hold new values and later slots keep
                // old ones. The trace is printed and the call continues.
                try {
                    for (int i = 0; i < ITX.infoAlarmAoutDVR; i++) {
                        ITX.actAlarmOutDVR[i] = Character.toString(ITX.infoActAlarmOutDVR.charAt(i));
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }

            // The sysdb versions are parsed and compared, but no update is triggered.
            if(mapResp.get("sysdb_cam_title") != null) {
                // Long.parseLong throws NumberFormatException for a non-numeric value, and that
                // escapes to the caller; the same holds for curr_gmttime.
                long tmp = Long.parseLong(mapResp.get("sysdb_cam_title"));
                if(ITX.sysdbCamTitle < tmp) {
                } else if(ITX.sysdbCamTitle > tmp) {
                }
            }
            if(mapResp.get("sysdb_covert") != null) {
                long tmp = Long.parseLong(mapResp.get("sysdb_covert"));
                if(ITX.sysdbCovert < tmp) {
                } else if(ITX.sysdbCovert > tmp) {
                }
            }
            if(mapResp.get("sysdb_tzone") != null) {
                long tmp = Long.parseLong(mapResp.get("sysdb_tzone"));
                if(ITX.sysdbTzone < tmp) {
                } else if(ITX.sysdbTzone > tmp) {
                }
            }

            if(mapResp.get("covert_disp") != null) {
                // Stored as the raw string, with no parsing.
                CovertConfigure.disp = mapResp.get("covert_disp");
            }

            if(mapResp.get("curr_gmttime") != null) {
                ITX.curr_gmttime = Long.parseLong(mapResp.get("curr_gmttime"));
            }

            if(mapResp.get("fisheye_mount") != null) {
                String tmp = mapResp.get("fisheye_mount");
                for(int i = 0; i < tmp.length(); i++) {
                    // Each digit character minus '0' gives its value, so "102" stores 1, 0, 2.
                    // fisheye_mount must already exist with at least as many slots as the string
                    // has characters.
                    ITX.fisheye_mount[i] = tmp.charAt(i) - '0';
                }
            }

        }
    }
}
