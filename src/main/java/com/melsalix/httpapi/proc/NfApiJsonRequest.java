/*
 * Generic Volley request that fetches a device API URL and turns its key=value text body into an
 * object of the given class through Gson. The constructor builds the URL, adding parameters as a
 * query only for GET. It also installs a retry policy that stores the challenge headers from a
 * 401. On the resend, getHeaders answers that challenge with Digest; with no stored challenge it
 * sends Basic credentials up front. checkResponse maps a parsed return_code onto the status
 * constants.
 */
package com.melsalix.httpapi.proc;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melsalix.httpapi.NfApiModel;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;

public class NfApiJsonRequest<T> extends Request<T> {

    /**
     * Codes returned by checkResponse; FAIL_TO_CONNECT also covers a missing or unknown
     * return_code.
     */
    public static final int SUCCESS_TO_CONNECT = 0;
    public static final int DEVICE_RESOURCE_FULL = 1;
    public static final int DEVICE_INTERNAL_ERR = 2;
    public static final int REQ_PARAMETER_ERR = 3;
    public static final int AUTHENTICATION_ERR = 4;
    public static final int FAIL_TO_CONNECT = 5;

    /** The Map of the request parameters. */
    protected Map<String, String> params;

    /** The Map of the Header parameters. **/
    protected final Map<String, String> headers;

    protected String scheme = "http";
    protected String host;
    protected int port;

    /** Target class for Gson. */
    protected Class<T> clazz;
    /** The Listener **/
    protected Response.Listener<T> mListener;
    /** 요청 uri 경로 **/
    protected String uripath;

	/**
	 * Headers of the last 401 response; once set, getHeaders uses Digest instead of Basic.
	 */
	private Map<String, String> mChallengeHeader;
	private UsernamePasswordCredentials mCredential ;

	// scheme, host, port, uri로 URL을 구성하고 GET이면 파라미터를 쿼리로 붙인다.
	private static String makeURL(int method, String scheme, String host, int port, String uripath, Map<String,String> param ) throws MalformedURLException{
		
		URL url = new URL (scheme, host, port, uripath);
				
		Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
		if(method == Method.GET){
			if(param != null){
				for(Iterator<Entry<String,String>> it = param.entrySet ().iterator (); it.hasNext (); ){
				    Entry<String, String> entry = it.next();
				    String key = entry.getKey();
				    String value = entry.getValue();

				    System.out.printf( "%s = %s%n", key, value);
					builder.appendQueryParameter (key, value);
				}
			}
		}
		
		return builder.toString ();
	}
	
	/**
	 * Keeps the scheme, authority and query of url, but replaces its path with uri taken as
	 * already encoded.
	 */
	private static String makeURL(int method, URL url, String uri, Map<String,String> param ) {
		
		Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
		builder.encodedPath ( uri );
		if(method == Method.GET){
			if(param != null){
				for(Iterator<Entry<String,String>> it = param.entrySet ().iterator (); it.hasNext (); ){
				    Entry<String, String> entry = it.next();
				    String key = entry.getKey();
				    String value = entry.getValue();

				    System.out.printf( "%s = %s%n", key, value);
					builder.appendQueryParameter (key, value);
				}
			}
		}
		
		return builder.toString ();
	}
	
    /**
     * Make a request and return a parsed object from the response.
     *
     * @param clazz Relevant class object, for Gson's reflection
     */
    public NfApiJsonRequest(int method, String scheme, String host, int port
                            , String uripath, Class<T> clazz, Map<String, String> headers
                            , Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener )
    throws MalformedURLException {
        // The URL must exist before super runs, hence the static helper. For non-GET methods,
        // params are stored but not sent.
        super(method, makeURL(method, scheme, host, port, uripath, params), errorListener);
        this.uripath = uripath;
        this.mListener = listener;
        this.headers = headers;
        this.params = params;
        this.clazz = clazz;
        
        // Default retry settings allow one resend, which is what lets a 401 challenge be answered.
        // Caching is off so each call reaches the device.
        setRetryPolicy (new AuthRetryPolicy ());
        setShouldCache( false );
    }

    /**
     * Inner rather than static, so it can hand the challenge to its enclosing request.
     */
    class AuthRetryPolicy extends DefaultRetryPolicy {

        public AuthRetryPolicy() {
        	super();
        }
        
    	public AuthRetryPolicy(int maxNumRetries, float backoffMultiplier) {
			super(2500, maxNumRetries, backoffMultiplier);
		}

		@Override
		public void retry(VolleyError error) throws VolleyError {
			
			// The challenge is stored before super.retry, so it is kept even when that call throws
			// because no retries remain.
			if(error.networkResponse != null && error.networkResponse.statusCode == 401 ){
				setChallengeHeader (error.networkResponse.headers);
			}
			
			super.retry (error);
			
			
		}
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
    	
        Gson gson = new Gson();
        try {
        	
        	// On API level 10 and below, the Date header is dropped before the cache headers are
        	// parsed.
        	if(Build.VERSION.SDK_INT <= 10){
        		String dateHeader = response.headers.remove( "Date");
        	}
            // With no charset in Content-Type, HttpHeaderParser decodes the body as ISO-8859-1.
            String jsonString = new String (response.data, HttpHeaderParser.parseCharset(response.headers));
            
            return Response.success(gson.fromJson(makeJSON(jsonString), clazz), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Any parse failure goes to the error listener.
        return Response.error(new ParseError());
    }
    
    protected JsonObject makeJSON (String dataStr) throws Exception {
    	
		// Lines are split only on CRLF, and each keeps the text before its first and second '='.
		// For example, "return_code=0x00000000\r\nname=a=b" gives
		// {"return_code":"0x00000000","name":"a"}. Lines with no '=' or an empty value are
		// skipped.
		String[] linetokens = dataStr.split("\r\n");

		JsonObject returnJsonObj = new JsonObject();

	    for(String line : linetokens){
	    	String[] fieldTokens = line.split("=");
	    	if (fieldTokens.length > 1) {
	    		// Integer.getInteger reads a system property named by the value rather than
	    		// parsing it, so the value is stored as a string unless such a property exists.
	    		Integer numData = Integer.getInteger(fieldTokens[1]);
	    		if (numData != null) {
	    			returnJsonObj.addProperty(fieldTokens[0], numData);
	    		} else {
	    			returnJsonObj.addProperty(fieldTokens[0], fieldTokens[1]);
	    		}
	    	}
	    }
	    
	    return returnJsonObj;
    }
    
    

    @Override
    protected void deliverResponse (T response) {
    	mListener.onResponse (response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
    	
    	// The caller's headers are merged last, so they override an Authorization header built
    	// here.
    	Map<String, String> headers = new HashMap<String,String>(super.getHeaders());
    	
    	try {
	    	if(mCredential != null ){
				
				if(mChallengeHeader != null ){
					
					final String authHeader = mChallengeHeader.get ("WWW-Authenticate");
					BasicHttpRequest httpreq = null;
					// The digest covers the request URI: the path and query of the real URL for
					// GET, or only uripath otherwise.
					if(getMethod ( ) == Method.GET)
					{
						httpreq = new BasicHttpRequest ("GET", new URL(getUrl()).getFile());
					}
					else
					{
						httpreq = new BasicHttpRequest ( "POST", uripath);
					}
					
					
					Map<String, String> digestOption = NfApiStringRequest.parseDigestChallenge(authHeader);
					String realm = digestOption.get("realm");
					String nonce = digestOption.get("nonce");
					String qop = digestOption.get("qop");
					
					// An Authorization header is added only when the challenge names Digest.
					if ((authHeader != null) && (authHeader.contains( "Digest")) ) {
						DigestScheme digestscheme = new DigestScheme();
						digestscheme.overrideParamter ( "realm", realm );
						digestscheme.overrideParamter ( "nonce", nonce );
						digestscheme.overrideParamter ( "qop", qop );
						
						Header header = digestscheme.authenticate ( mCredential, httpreq );
						headers.put ( header.getName (), header.getValue () );
						
						
					}
				}
				else{
					BasicHttpRequest httpreq = new BasicHttpRequest ( "Simple", "/" );
					BasicScheme bs = new BasicScheme ();
					Header header = bs.authenticate ( mCredential, httpreq );
					headers.put ( header.getName (), header.getValue () );
				}
				
			}
    	}
    	catch(AuthenticationException e){
    		// Failures are only printed, and the request goes out without an Authorization header.
    		e.printStackTrace();
    	}
    	catch(Throwable t){
    		t.printStackTrace();
    	}
	    	
        if (this.headers != null)
        {
        	headers.putAll(this.headers);
        }
       
        return headers;
    }
    
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
    	return super.getParams ();
    }

    /**
     * Compares exact text, so "0x00000004" gives AUTHENTICATION_ERR but "0x4" gives
     * FAIL_TO_CONNECT.
     */
    public static int checkResponse(NfApiModel response){

        String result = response.return_code;

        if(result == null){
            return NfApiJsonRequest.FAIL_TO_CONNECT;
        }

        if(result.equals("0x00000000")){
            return NfApiJsonRequest.SUCCESS_TO_CONNECT;
        }else if(result.equals("0x00000001")){
            return NfApiJsonRequest.DEVICE_RESOURCE_FULL;
        }else if(result.equals("0x00000002")){
            return NfApiJsonRequest.DEVICE_INTERNAL_ERR;
        }else if(result.equals("0x00000003")){
            return NfApiJsonRequest.REQ_PARAMETER_ERR;
        }else if(result.equals("0x00000004")){
            return NfApiJsonRequest.AUTHENTICATION_ERR;
        }else{
            return NfApiJsonRequest.FAIL_TO_CONNECT;
        }
    }


	@Override
	protected VolleyError parseNetworkError (VolleyError volleyError) {
		if(volleyError instanceof NoConnectionError){
		}
		return super.parseNetworkError (volleyError);
	}
	@Override
	public void deliverError (VolleyError error) {
		super.deliverError (error);
	}

	/**
	 * Must be called before the request runs, since getHeaders adds authentication only when
	 * credentials exist.
	 */
	public void setUserNamePassword( String username, String  password ){
		
		mCredential = new UsernamePasswordCredentials ( username, password );
	}
	
	public void setChallengeHeader( Map<String, String>  header ){
		mChallengeHeader = header;
	}

}
