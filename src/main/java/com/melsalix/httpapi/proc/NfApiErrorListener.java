/*
 * Keeps the failed request so a subclass's retryOnSSL can read it through getRequest and replace
 * it through setRequest. Errors other than NoConnectionError are dropped unless a subclass
 * overrides onErrorResponse.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * NF Specific Error Handler Class
 */
public abstract class NfApiErrorListener implements Response.ErrorListener {

    private NfApiStringRequest request;

    public NfApiErrorListener(NfApiStringRequest request) {
        super();
        this.request = request;
    }

    /**
     * Calls retryOnSSL when the error is a NoConnectionError.
     * @param error
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof NoConnectionError) {
            retryOnSSL();
        }
    }


    public NfApiStringRequest getRequest() {
        return request;
    }

    public void setRequest(NfApiStringRequest request) {
        this.request = request;
    }

    abstract public void retryOnSSL();
}
