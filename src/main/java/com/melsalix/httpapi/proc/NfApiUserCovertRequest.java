/*
 * Requests the user-management setup from the device's FastCGI endpoint. Both constructors give
 * NfApiStringRequest the fixed path and a default parameter map from getDefaultParam. getParams
 * puts the api key back each time Volley asks for the body parameters.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class NfApiUserCovertRequest extends NfApiStringRequest {
    private final static String uripath = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.usr.usrmanage";

    public NfApiUserCovertRequest(int method,
            String scheme,
            String host,
            int port,
            Response.Listener<String> listener,
            Response.ErrorListener errorListner)
                    throws MalformedURLException {
        super(method, scheme, host, port, uripath, getDefaultParam(), listener, errorListner);
    }

    /**
     * Also declares AuthFailureError, so callers must handle both checked exceptions.
     */
    public NfApiUserCovertRequest(NfApiUserCovertRequest request,
            int method,
            String scheme,
            String host,
            int port,
            Response.Listener<String> listener,
            Response.ErrorListener errorListner)
                    throws MalformedURLException, AuthFailureError {
        super(method, scheme, host, port, uripath, getDefaultParam(), listener, errorListner);
    }

    /**
     * Each call builds a new map, so no two requests start from the same mutable parameter map.
     */
    private static Map<String, String> getDefaultParam() {
        Map<String, String> fresh = new HashMap<String, String>();
        fresh.put("api", "get_setup.usr.usrmanage");
        return fresh;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Copying the inherited params means the put below leaves the stored map unchanged, and
        // any api value already in params is replaced in the returned copy.
        Map<String, String> def = new HashMap<String, String>(params);
        def.put("api", "get_setup.usr.usrmanage");
        return def;
    }

}
