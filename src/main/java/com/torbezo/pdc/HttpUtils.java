/*
 * Sends one HTTP request through Apache HttpClient and returns the response body as a stream, or
 * throws BadStatusException with the status code and body when the status is not accepted. Each
 * call builds its own DefaultHttpClient, so no client, connection or other state is shared between
 * calls. The POST overloads that take a form map turn it into a UTF-8 URL-encoded form entity and
 * hand it to the entity overload. The auth variants add one OAuth Authorization header built by
 * getAuthHeader. POST, PUT and DELETE accept only 200, GET also accepts 100, and the returned
 * stream is left open for the caller to read.
 */
package com.torbezo.pdc;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * Http method package
 *
 */
public final class HttpUtils
{

	/** POST method **/
	public static final InputStream requestPost(String url, HashMap<String, String> hashmap, int timeout) throws IOException, BadStatusException
	{
		// A null form map becomes an empty one, so the request still goes out with an empty form
		// body instead of failing on the loop below.
		if(hashmap == null)
			hashmap = new HashMap<String, String>();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Pairs follow HashMap iteration order, not insertion order, so form fields may be sent in
		// any order.
		for(String key : hashmap.keySet())
			nvps.add(new BasicNameValuePair(key, hashmap.get(key)));
		// Null headers are passed on, so this overload sends no custom headers.
		return HttpUtils.requestPost(url, null, new UrlEncodedFormEntity(nvps, HTTP.UTF_8), timeout);
	}
	
	/** POST method with headers **/
	public static final InputStream requestPost(String url, HashMap<String, String> headers, HashMap<String, String> hashmap, int timeout) throws IOException, BadStatusException
	{
		if(hashmap == null)
			hashmap = new HashMap<String, String>();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for(String key : hashmap.keySet())
			nvps.add(new BasicNameValuePair(key, hashmap.get(key)));
		return HttpUtils.requestPost(url, headers, new UrlEncodedFormEntity(nvps, HTTP.UTF_8), timeout);
	}
	
	/** POST method with headers **/
	public static final InputStream requestPost(String url, HashMap<String, String> headers, HttpEntity entity, int timeout) throws IOException, BadStatusException
	{
		// The connection timeout, in milliseconds, is set only when timeout is above zero; zero or
		// a negative value keeps HttpClient's default. No socket read timeout is set, so a slow
		// body is not limited by this value.
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpPost method = new HttpPost(url);
		if(headers != null)
			for(String key : headers.keySet())
				method.addHeader(key, headers.get(key));
		if(entity != null)
			method.setEntity(entity);
		HttpResponse resp = httpClient.execute(method);
		// The body stream is taken before the status check so that a failing response still hands
		// its body to BadStatusException for the caller to inspect.
		InputStream is = resp.getEntity().getContent();
		int status_code = resp.getStatusLine().getStatusCode();
		// Only exactly 200 counts as success; other 2xx codes such as 201 or 204 are thrown as
		// BadStatusException.
		if(status_code != 200)
			throw new BadStatusException(status_code, is);
		return is;
	}
	
	public static final InputStream requestPostAuth(String url, HashMap<String, String> aoutParams, HashMap<String, String> hashmap, int timeout) throws IOException, BadStatusException
	{
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);	
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpPost method = new HttpPost(url);
		if(aoutParams != null)
		{
			// getAuthHeader returns null for an empty map, so a header is added only when at least
			// one parameter exists.
			BufferedHeader bufferedHeader = getAuthHeader(aoutParams);
			if(bufferedHeader != null)
				method.addHeader(bufferedHeader);
		}
		if(hashmap == null)
			hashmap = new HashMap<String, String>();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for(String key : hashmap.keySet())
			nvps.add(new BasicNameValuePair(key, hashmap.get(key)));
		method.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		HttpResponse resp = httpClient.execute(method);
		InputStream is = resp.getEntity().getContent();
		int status_code = resp.getStatusLine().getStatusCode();
		if(status_code != 200)
			throw new BadStatusException(status_code, is);
		else
			return is;
	}
	
	/** GET method **/
	public static final InputStream requestGet(String url, int timeout) throws IOException, BadStatusException
	{
		return HttpUtils.requestGet(url, null, timeout);
	}
	
	/** GET method with headers **/
	public static final InputStream requestGet(String url, HashMap<String, String> headers, int timeout) throws IOException, BadStatusException
	{
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet method = new HttpGet(url);
		if(headers != null)
			for(String key : headers.keySet())
				method.addHeader(key, headers.get(key));
		HttpResponse resp = httpClient.execute(method);
		InputStream is = resp.getEntity().getContent();
		int status_code = resp.getStatusLine().getStatusCode();
		// Unlike the POST, PUT and DELETE helpers, GET also treats 100 as success.
		if(status_code == 200 || status_code == 100)
			return is;
		else
			throw new BadStatusException(status_code, is);
	}
	
	/** GET method with authentication **/
	public static final InputStream requestGetAuth(String url, HashMap<String, String> aoutParams, int timeout) throws IOException, BadStatusException
	{
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);		
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpGet method = new HttpGet(url);
		if(aoutParams != null)
		{
			method.addHeader(getAuthHeader(aoutParams));
		}
		HttpResponse resp = httpClient.execute(method);
		InputStream is = resp.getEntity().getContent();
		int status_code = resp.getStatusLine().getStatusCode();
		if(status_code == 200 || status_code == 100)
			return is;
		else
			throw new BadStatusException(status_code, is);
	}
	
	/**
	 * Builds the OAuth header by appending ", key=\"value\"" for each entry, with the value
	 * percent-encoded by Uri.encode and the key left as is, then dropping the leading ", ". For
	 * example {a: "x y"} gives Authorization: OAuth a="x%20y"; pair order follows HashMap
	 * iteration.
	 */
	private static BufferedHeader getAuthHeader(HashMap<String, String> aoutParams)
	{
		StringBuffer sb = new StringBuffer();
		for(String key : aoutParams.keySet())
		{
			sb.append(", ");
			sb.append(key);
			sb.append("=");
			sb.append("\"");
			sb.append(Uri.encode(aoutParams.get(key)));
			sb.append("\"");
		}
		BufferedHeader bufferedHeader = null;
		// Each entry adds at least ", =\"\"", so the length passes 2 only when the map had an
		// entry; an empty map yields null.
		if(sb.length() > 2)
		{
			// The capacity is exact: the prefix plus the pairs minus the two dropped leading
			// characters. BufferedHeader splits the name at the colon, so the buffer must hold the
			// whole "Name: value" line.
			CharArrayBuffer buffer = new CharArrayBuffer("Authorization: OAuth ".length() + sb.length() - 2);
			buffer.append("Authorization: OAuth ");
			buffer.append(sb.substring(2));
			bufferedHeader = new BufferedHeader(buffer);
		}
		return bufferedHeader;
	}
	
	/** PUT method with headers **/
	public static final InputStream requestPut(String url, HashMap<String, String> headers, HttpEntity entity, int timeout) throws IOException, BadStatusException
	{
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		HttpPut method = new HttpPut(url);
		if(headers != null)
			for(String key : headers.keySet())
				method.addHeader(key, headers.get(key));
		if(entity != null)
			method.setEntity(entity);
		HttpResponse resp = httpClient.execute(method);
		// A response with no entity yields a null stream, so a 200 with no body returns null to
		// the caller.
		InputStream is = resp.getEntity() != null ? resp.getEntity().getContent() : null;
		int status_code = resp.getStatusLine().getStatusCode();
		if(status_code != 200)
			throw new BadStatusException(status_code, is);
		else
			return is;
	}
	
	/** DELETE method with headers **/
	public static final InputStream requestDelete(String url, HashMap<String, String> headers, StringEntity entity, int timeout) throws IOException, BadStatusException
	{
		HttpParams params = new BasicHttpParams();
		if(timeout > 0)
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// DELETE is sent by wrapping a POST, which can carry a body, and renaming the wrapper's
		// method to DELETE, so the optional entity travels with the DELETE request.
		HttpPost post = new HttpPost(url);
		if(entity != null)
			post.setEntity(entity);
		EntityEnclosingRequestWrapper method = null;
		try
		{
			method = new EntityEnclosingRequestWrapper(post);
			method.setMethod("DELETE");
        }
		catch(ProtocolException e)
        {
        		e.printStackTrace();
        }
		if(headers != null)
			for(String key : headers.keySet())
				method.addHeader(key, headers.get(key));
		HttpResponse resp = httpClient.execute(method);
		HttpEntity entity2 = resp.getEntity();
		System.out.println(resp.getStatusLine());
		// The stream may be null when the response has no entity, both on success and inside the
		// exception.
		InputStream is = entity2 != null ? entity2.getContent() : null;
		int status_code = resp.getStatusLine().getStatusCode();
		if(status_code != 200)
			throw new BadStatusException(status_code, is);
		else
			return is;	
	}
	
	/**
	 * Carries the rejected status code and the response body stream, which may be null for PUT or
	 * DELETE responses without a body.
	 */
	static public class BadStatusException extends Exception
	{

		private static final long serialVersionUID = 1L;
		private int status_code;
		private InputStream is;

		public BadStatusException(int status_code, InputStream is)
		{
			this.status_code = status_code;
			this.is = is;
		}

		public int getStatusCode()
		{
			return status_code;
		}

		public InputStream getInputStream()
		{
			return is;
		}

	}

}
