/*
 * Sends JSON requests to a fixed API host, prefixing every relative url with HOST and forcing JSON
 * Accept and Content-Type headers. The host comes from the ipex.host system property when set. The
 * constructor without a method leaves the choice to JsonObjectRequest, which uses GET for a null
 * body and POST otherwise.
 */
package com.melsalix.httpapi.proc;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class IpexApiRequest extends JsonObjectRequest {

    /**
     * Read once at class load; url arguments are appended with no separator, so callers supply the
     * leading slash.
     */
    private static final String HOST = System.getProperty("ipex.host", "https://ipex.vendor.example:8443") ;

    protected String  scheme        = "https";

    protected static Map<String, String> params;
    protected Map<String, String>   mHeaders;
    protected Uri uri ;
    protected int port;
    protected String uripath;




    public IpexApiRequest(int method, String url, JSONObject jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, HOST + url, jsonBody, listener, errorListener);
    }

    public IpexApiRequest(String url, JSONObject jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(HOST + url, jsonBody, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        return super.getBody();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Created lazily and reused, so headers given to setHeaders survive, and each call adds
        // the parent's headers and the two JSON entries.
        if(mHeaders == null)
            mHeaders = new LinkedHashMap<String, String>();

        mHeaders.putAll(super.getHeaders());
        mHeaders.put("Accept","application/json");
        mHeaders.put("Content-Type","application/json");
        return mHeaders;
    }

    /**
     * The map is stored as given and getHeaders writes into it, so it must be mutable.
     */
    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }
}
