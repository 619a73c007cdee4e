/*
 * Sends one HTTP request through Volley and hands the response body to a listener as a string
 * decoded with the charset named in the response headers. The URL is built from scheme, host, port
 * and path. getHeaders adds Basic authorization when credentials are set and no challenge is
 * stored. After a 401, AuthRetryPolicy stores that response's headers, so the retry signs a Digest
 * answer instead. Static helpers turn a device return_code, from a model or from key=value text
 * read by parseString, into a status constant and a message.
 */
package com.melsalix.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melsalix.httpapi.NfApiModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;

/**
 * Callers set credentials with setUserNamePassword before the request is queued, since getHeaders
 * reads them on each attempt.
 */
public class NfApiStringRequest extends Request<String> {

	protected Response.Listener<String> mListener;
	protected String   scheme = "http";
	protected Map<String, String> params;
	protected String uripath;
	protected String host;
	protected int port;
	protected Uri uri;
	protected UsernamePasswordCredentials mCredential;
	/**
	 * Headers of the last 401 response, written by AuthRetryPolicy.retry; null until the first
	 * challenge arrives.
	 */
	protected Map<String,String> mChallengeHeader;
	/**
	 * Extra headers merged last in getHeaders, so they override the host and authorization entries
	 * built there.
	 */
	protected Map<String,String> headers;

    /**
     * Status values returned by checkResponse and turned into text by getResponseMessage.
     */
    public final static int SUCCESS_TO_CONNECT = 0;
    public final static int DEVICE_RESOURCE_FULL = 1;
    public final static int DEVICE_INTERNAL_ERR = 2;
    public final static int REQ_PARAMETER_ERR = 3;
    public final static int AUTHENTICATION_ERR = 4;
    public final static int FAIL_TO_CONNECT = 5;

    /*constructor for Digest Authorization*/
    public NfApiStringRequest(int method, String scheme, String host, int port, String uripath,
			Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListner) throws MalformedURLException {
		// makeURL runs before the fields are set because super needs the URL; a scheme
		// java.net.URL does not know raises MalformedURLException here.
		super(method, makeURL(scheme, host, port, uripath), errorListner);
		this.scheme = scheme;
		this.mListener = listener;
		this.params = params;
		this.uripath = uripath;
		// One retry with a 10000 ms timeout, which is exactly the round trip needed to answer a
		// Digest challenge.
		setRetryPolicy(new AuthRetryPolicy(1, (float) 1.0));
		setShouldCache(false);
	}

	public NfApiStringRequest(int method, String host, int port, String uripath,
			Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListner) throws MalformedURLException {
		// Defaults the scheme to "http".
		this(method, "http", host, port, uripath, params,
				listener, errorListner);
	}

	static String makeURL(String scheme, String host, int port, String uripath) throws MalformedURLException {
		return new URL(scheme, host, port, uripath).toExternalForm();
	}

	static Uri makeURI(String url, String uripath) {
		Uri uriBuilder = Uri.parse(url);
		Uri.Builder uriBuild = uriBuilder.buildUpon();

		uriBuild.encodedPath(uripath);
		Uri encodeUri = uriBuild.build();

		return encodeUri;
	}

	/**
	 * Same path replacement as makeURI, returned as a string.
	 */
	static String makeURL(URL url, String uripath) {
		Uri uriBuilder = Uri.parse(url.toString());
		Uri.Builder uriBuild = uriBuilder.buildUpon();

		uriBuild.encodedPath(uripath);
		Uri encodeUri = uriBuild.build();
		return encodeUri.toString();
	}

	public static int checkResponse(NfApiModel response) {

		// A null code or any code not listed below maps to FAIL_TO_CONNECT.
		String return_code = response.return_code;

	       if (return_code == null)
	        	return FAIL_TO_CONNECT;
	        else if (return_code.equals("0x00000000")){
	        	return SUCCESS_TO_CONNECT;
	        } else if (return_code.equals("0x00000001")){
	        	return DEVICE_RESOURCE_FULL;
	        } else if (return_code.equals("0x00000002")){
	        	return DEVICE_INTERNAL_ERR;
	        } else if (return_code.equals("0x00000003")){
	        	return REQ_PARAMETER_ERR;
	        } else if (return_code.equals("0x00000004")){
	        	return AUTHENTICATION_ERR;
	        } else {
	        	return FAIL_TO_CONNECT;
	        }
	}

	public static int checkResponse(Map<String,String> response) {
		String return_code;	// String Type.
		String return_msg;	// String Type.

		return_msg = response.get("return_msg");
		// A map without a "return_code" key gives null, so the result is FAIL_TO_CONNECT.
		return_code = response.get("return_code");

       if (return_code == null)
        	return FAIL_TO_CONNECT;
        else if (return_code.equals("0x00000000")){
        	return SUCCESS_TO_CONNECT;
        } else if (return_code.equals("0x00000001")){
        	return DEVICE_RESOURCE_FULL;
        } else if (return_code.equals("0x00000002")){
        	return DEVICE_INTERNAL_ERR;
        } else if (return_code.equals("0x00000003")){
        	return REQ_PARAMETER_ERR;
        } else if (return_code.equals("0x00000004")){
        	return AUTHENTICATION_ERR;
        } else {
        	return FAIL_TO_CONNECT;
        }
	}

	/**
	 * Splits each line at its first '=': "return_code=0x00000000\nreturn_msg=OK" gives two
	 * entries, "a=b=c" gives key "a" with value "b=c", and lines without '=' are skipped. A
	 * repeated key keeps its last value.
	 */
	public static Map<String, String> parseString(String rawStr) {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader br = new BufferedReader(new StringReader(rawStr));
		String strLine;

		try {
			while ((strLine = br.readLine()) != null)   {
				strLine.substring(strLine.indexOf("=")+1,strLine.length());
				int delimLoc = strLine.indexOf("=");
				if (delimLoc > -1) {
					map.put(strLine.substring(0, delimLoc), strLine.substring(delimLoc+1));
					continue;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return map;
	}
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;

		try {
			if (Build.VERSION.SDK_INT <= 10)	{	// drop the Date header on old devices
				response.headers.remove("Date");
			}
			// Decodes with the charset from Content-Type; if that name is unsupported, the
			// platform default charset is used instead.
			parsed = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Copies the base headers into a new map, so the entries added here do not change the map
		// super returns.
		Map<String, String> addHeaders = new HashMap<String, String>(super.getHeaders());

		/* Host header for IPv6 addresses, without the scope id. */
		if (convertIPv6ForHost().length() > 0) {
			// Without brackets in the URL the helper returns "" and no host header is added.
			addHeaders.put("host", convertIPv6ForHost());
		}

		AuthScheme 	scheme;
		Header 		header;
		HttpRequest wwwRequest = null;

		String 		realm;
		String 		nonce;
		String 		qop;
		String 		method;

		try {
			if (mCredential != null) {
				// A stored challenge without "Digest" adds no authorization header at all.
				if (mChallengeHeader != null) {
					String authChallenge = mChallengeHeader.get("WWW-Authenticate");

					/* Any method other than GET is signed as POST. */
					method = getMethod() == Method.GET ? "GET" : "POST";

					/* In case of Digest type Authentication. */
					wwwRequest = new BasicHttpRequest(method, uripath);

					if (authChallenge != null && authChallenge.contains("Digest")) {
						Map<String, String> authParams = parseDigestChallenge(authChallenge);
						realm = authParams.get("realm");
						nonce = authParams.get("nonce");
						qop = authParams.get("qop");
						scheme = new DigestScheme();
						((DigestScheme) scheme).overrideParamter("realm", realm);
						((DigestScheme) scheme).overrideParamter("nonce", nonce);
						((DigestScheme) scheme).overrideParamter("qop", qop);
						header = ((DigestScheme) scheme).authenticate(mCredential, wwwRequest);
						addHeaders.put(header.getName(), header.getValue());
					}
				}
				else {
					scheme = new BasicScheme();

					wwwRequest = new BasicHttpRequest("Simple", "/");
					// Basic authorization needs only the credentials; the method and path given
					// here do not enter the header value.
					header = scheme.authenticate(mCredential, wwwRequest);

					addHeaders.put(header.getName(), header.getValue());
				}
			}
		} catch (AuthenticationException e) {
			// Any failure is only printed, and the headers go out without authorization.
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (headers != null) {
			addHeaders.putAll(headers);
		}

		return addHeaders;
	}

	/* The items of a Digest challenge by name, in any order; a value runs from its first '='. */
	static Map<String, String> parseDigestChallenge(String authChallenge) {
		// Skips the six characters of "Digest" and splits the rest on commas: 'Digest realm="r",
		// nonce="n", qop="auth"' gives realm=r, nonce=n, qop=auth with quotes removed and
		// whitespace trimmed.
		String[] authStr = authChallenge.substring(authChallenge.indexOf("Digest") + 6).split(",");
		Map<String, String> authParams = new HashMap<String, String>();
		for (String part : authStr) {
			int delim = part.indexOf("=");
			if (delim > -1) {
				authParams.put(part.substring(0, delim).trim(), part.substring(delim + 1).trim().replace("\"", ""));
			}
		}
		return authParams;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// A null map becomes an empty one, so Volley always receives a map.
		if (params == null)
			params = new HashMap<String, String>();
		Set<String> keys = params.keySet();
		Iterator<String> itr = keys.iterator();
		for (int idx = 0; idx < keys.size(); idx++) {
			String key = itr.next();
		}
		return params;
	}


	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		return super.parseNetworkError(volleyError);
	}


	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	public void setUserNamePassword(String userName, String userPass) {
		mCredential = new UsernamePasswordCredentials(userName, userPass);
	}

	public void setChallengeHeader(Map<String,String> headers) {
		mChallengeHeader = headers;
	}

	private	String	convertIPv6ForHost(){
		String url = getUrl();
		int leftBracket = url.indexOf("[");
		int rightBracket = url.indexOf("]");

		if (leftBracket > 0 && rightBracket > 0){
			String plainIP6 = url.substring(leftBracket, rightBracket+1);

			/* Hidden Scope id e.g fe80::2a9e:fcff:fe14:958%wlan0 -> [fe80::2a9e:fcff:fe14:958] */
			if (plainIP6.contains("%wlan") || plainIP6.contains("p2p")){
				// Keeps the part before '%' and closes the bracket again, because the split drops
				// it along with the scope id.
				String delim[] = plainIP6.split("%");
				plainIP6 = delim[0] + "]";
			}
			return plainIP6;
		}
		else {
			return "";
		}
	}

	 /**
	  * An inner, non-static class, so retry can call setChallengeHeader on the request that owns
	  * it.
	  */
	 class AuthRetryPolicy extends DefaultRetryPolicy {

		public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
			super(10000, maxNumRetries, backoffMultiplier);
		}


		@Override
		public void retry(VolleyError error) throws VolleyError {
			if (error.networkResponse !=null) {
				/* Keep the challenge so the retry can answer it. */
				if (error.networkResponse.statusCode == 401) {
					// The next attempt runs getHeaders again and now builds the Digest header from
					// these headers.
					setChallengeHeader (error.networkResponse.headers);
				}
			}


			// Called after the challenge is stored, so a 401 still uses up the one allowed retry,
			// and a second failure reaches the error listener.
			super.retry(error);

		}


	}
	 /**
	  * Any value outside the six constants gives "HTTP Error".
	  */
	 public static String getResponseMessage(int ret) {

		 if (ret == FAIL_TO_CONNECT) {
			 return "HTTP Failed";
		 }
		 else if (ret == SUCCESS_TO_CONNECT) {
			 return "HTTP API Request success.";
		 }
		 else if (ret == DEVICE_RESOURCE_FULL) {
			 return "Device Resource full.";
		 }
		 else if (ret == DEVICE_INTERNAL_ERR) {
			 return "Device internal error.";
		 }
		 else if (ret == REQ_PARAMETER_ERR) {
			 return "HTTP API Request Parameter error";
		 }
		 else if (ret == AUTHENTICATION_ERR) {
			 return "HTTP API Request Authetincation error.";
		 }

		 return "HTTP Error";
	 }
}
