/*
 * Requests the camera compatibility settings text from the device and makes sure the reply's
 * Content-Type names UTF-8 before the parent parses it. parseCameraName scans such text for
 * entries model0=, model1= and so on, and stores each value in ITX.CAMERA_MODEL at its index. It
 * is static and works on a string passed in, not on the request.
 */
package com.melsalix.httpapi.proc;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiCameraNameRequest extends NfApiStringRequest {
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    /**
     * The path already carries the api query, so null params are passed.
     */
    private static String uripath ="/cgi-bin/webra_fcgi.fcgi?api=get_setup.camera.compatibility_copy_setting_info";
    protected Map<String, String> headers;

    public NfApiCameraNameRequest(int method, String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, host, userName, port, uripath, null, listener, errorListener);
    }

    /**
     * Stops at the first missing index, so numbering must run from 0 without gaps, and
     * ITX.CAMERA_MODEL needs a slot for each index found. Example: model0=A\r\nmodel1=B stores A
     * and B.
     */
    public static void parseCameraName(String cameraList){
        int index = 0;
        int startPos = 0;
        int endPos = 0;
        String mark = null;
        String cameraName = null;
        String tempStr = cameraList;

        // each line "model<N>=<name>" gives the model of camera N
        while(tempStr.contains("model"+ Integer.toString(index)) ) {
            mark = "model" + Integer.toString(index) + "=";
            startPos = tempStr.indexOf(mark);
            // Distance from the mark to the next newline; for model0 in the example it is 9.
            endPos = tempStr.substring(tempStr.indexOf(mark)).indexOf('\n');
            // The last entry has no newline, so the value runs to the end: model1=B starts at 10
            // of 18 characters, giving endPos 8.
            if (endPos < 0) endPos = tempStr.length() - startPos;
            // The value between the mark and the line end, e.g. A\r for model0 before the carriage
            // return is removed.
            cameraName = tempStr.substring(startPos + mark.length(), startPos + endPos);
            if(cameraName.contains("\r")){
                cameraName = cameraName.replace("\r", "");
            }
            ITX.CAMERA_MODEL[index] = cameraName;
            Log.e("CAM"+index, ""+cameraName);
            // Drops only the text before the current mark; the next search still scans from this
            // entry.
            tempStr = tempStr.substring(startPos);
            index++;
        }
    }
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String contentType =  response.headers.get( "Content-Type" );
            // if content type is null, then set default charset UTF-8
            if ( contentType == null ) {
                Log.d("dddd", "content type was null");
                // Changes the response's own header map, which the parent's parsing reads
                // afterwards.
                response.headers.put( "Content-Type", TYPE_UTF8_CHARSET);
            }
            // if content type does not contain utf-8 charset then append it
            else if ( !contentType.contains( "UTF-8" ) ) {
                Log.d("dddd","content type had UTF-8 missing");
                // e.g. text/plain becomes text/plain;charset=UTF-8; the check is case-sensitive.
                contentType = contentType + ";" + TYPE_UTF8_CHARSET;
                response.headers.put( "Content-Type", contentType);
            }
        } catch ( Exception e ) {
        }
        // If the header map rejects the change, the exception is swallowed and parsing goes on
        // with the original headers.
        return super.parseNetworkResponse(response);
    }
}
