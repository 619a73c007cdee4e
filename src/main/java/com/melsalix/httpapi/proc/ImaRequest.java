/*
 * Posts a JSON body to a fixed logging endpoint, with the lowercased MAC as user name and a
 * password derived from that MAC. The first attempt carries a Basic Authorization header. When the
 * server answers 401, AuthRetryPolicy stores the response headers through setChallengeHeader, and
 * the single retry calls getHeaders again, which now builds a Digest header from that challenge.
 * The reply body is decoded into a JSONObject for the listener.
 */
package com.melsalix.httpapi.proc;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;
import org.json.JSONObject;

public class ImaRequest extends JsonObjectRequest {

    static final String IMAHttpType ="https";
    static final int  IMAServerPort =8000;
    static final String IMAServerUrl ="log.vendor.example";
    static final String IMASendAPI="log/client/connection";
    /**
     * Built once at class load: the ima.host system property, when set, replaces scheme, host and
     * port, and the API path is always appended after a slash, so a property ending in a slash
     * yields a double slash.
     */
    static final String fullUrl = System.getProperty("ima.host", IMAHttpType + "://" + IMAServerUrl + ":" + IMAServerPort) + "/" + IMASendAPI;

    protected UsernamePasswordCredentials mCredential;
    protected Map<String, String> headers;
    /**
     * Headers of the last 401 response; null until then, and its presence switches getHeaders from
     * Basic to Digest.
     */
    protected Map<String, String> mChallengeHeader;
    private String mac = "";


    public ImaRequest(String mac,JSONObject jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST,fullUrl, jsonBody, listener, errorListener);
        // Both credential parts come from the same lowercased MAC; a null mac throws here.
        setUserNamePassword(mac.toLowerCase(), getDigestPassword(mac.toLowerCase()));
        // A 10 second timeout, one retry and backoff multiplier 1: room for the Basic attempt plus
        // one Digest attempt after a 401.
        setRetryPolicy(new AuthRetryPolicy(1, 1));
        setShouldCache(false);
    }

    /**
     * Derives the account password from a 12-digit hex MAC address
     * */
    private String getDigestPassword(String Mac) {
        // Any length other than 12 gives a null password; non-hex characters make parseInt throw
        // out of the constructor.
        if (Mac.length() != 12) {
            return null;
        }
        int[] radix = new int[6];
        int radixIndex = 0;
        // Splits the MAC into six bytes of two hex digits each, e.g. 001122334455 gives 0, 17, 34,
        // 51, 68, 85.
        for (int i = 0; i < Mac.length(); i += 2) {
            String sMac = Mac.substring(i, i + 2);
            radix[radixIndex] = Integer.parseInt(sMac, 16);
            radixIndex++;
        }
        int[] PWKey = new int[3];
        // Each sum is masked to one byte, with integer division; for the bytes above: 0+85/2=42,
        // 17+51=68, 34+68/3=56.
        PWKey[0] = (radix[0] + ((radix[5] & 0xff) / 2)) & 0xff;                        // 1st byte
        PWKey[1] = (radix[1] + radix[3]) & 0xff;                                      // 2nd byte
        PWKey[2] = (radix[2] + ((radix[4] & 0xff) / 3)) & 0xff;                        // 3rd byte


        // Two lowercase hex digits per key byte, six in all; the example gives 2a4438.
        return String.format("%02x%02x%02x", PWKey[0], PWKey[1], PWKey[2]);
    }

    public void setUserNamePassword(String username, String password) {
        mCredential = new UsernamePasswordCredentials(username, password);
    }
    public void setChallengeHeader(Map<String, String> headers) {
        mChallengeHeader = headers;
    }

    /**
     * Inner, non-static class, so retry can store the challenge on the enclosing request.
     */
    class AuthRetryPolicy extends DefaultRetryPolicy {
        public AuthRetryPolicy() {
            super();
        }

        public AuthRetryPolicy(int numberOfRetry, float backOffMultiplier) {
            super(10000, numberOfRetry, backOffMultiplier);
        }

        //keep the digest challenge of a 401 response for the retry
        @Override
        public void retry(VolleyError error) throws VolleyError {
            // Only a 401 with a response stores headers; other errors keep any earlier challenge.
            // super.retry counts the attempt and rethrows once the single retry is used.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
                setChallengeHeader(error.networkResponse.headers);
            }
            super.retry(error);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on each call, so the auth header follows the current challenge state.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        try {
            if (mCredential != null) {

                if (mChallengeHeader != null) {
                    String header = mChallengeHeader.get("WWW-Authenticate");
                    // The digest covers this method and path, which repeat IMASendAPI; the two
                    // must stay equal.
                    BasicHttpRequest request = new BasicHttpRequest("POST", "/log/client/connection");
                    AuthScheme authScheme = null;

                    // realm, nonce and qop come from the stored WWW-Authenticate value via the
                    // parser in NfApiStringRequest.
                    Map<String, String> sections = NfApiStringRequest.parseDigestChallenge(header);
                    String realm    = sections.get("realm");
                    String nonce    = sections.get("nonce");
                    String qop      = sections.get("qop");
                    // A challenge without Digest adds no Authorization header, so that attempt
                    // goes out without credentials.
                    if (header != null && header.contains("Digest")) {
                        authScheme = new DigestScheme();
                        ((DigestScheme) authScheme).overrideParamter("realm", realm);
                        ((DigestScheme) authScheme).overrideParamter("nonce", nonce);
                        ((DigestScheme) authScheme).overrideParamter("qop", qop);
                        Header auth = authScheme.authenticate(mCredential, request);
                        headers.put(auth.getName(), auth.getValue());
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("Accept", "application/json;");
                    }

                } else {
                    // Basic credentials do not depend on the request line, so a placeholder
                    // request is enough.
                    BasicHttpRequest request = new BasicHttpRequest("Simple", "/");
                    AuthScheme authScheme = null;
                    authScheme = new BasicScheme();
                    Header auth = authScheme.authenticate(mCredential, request);
                    headers.put(auth.getName(), auth.getValue());
                }
            }
        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("ImaRequest", "e : " + e);
        }
        // If building the auth header failed, the map is returned without it instead of failing
        // the request.
        return headers;
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Gson gson = new Gson();
        JSONObject result = null;
        try {
            // The charset is taken from the response's Content-Type.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result  = new JSONObject(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Decoding or JSON errors are only printed, so the listener can receive success with a
        // null object.
        return Response.success(result,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
