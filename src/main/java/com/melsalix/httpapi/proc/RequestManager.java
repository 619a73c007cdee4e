/*
 * Holds one process-wide RequestManager that lazily creates a single Volley RequestQueue through
 * MyVolley. init must run before getInstance, which otherwise throws IllegalStateException.
 * setHttpStack must be called before the first getRequestQueue, because the queue is built once
 * with whatever stack is set at that moment.
 */
package com.melsalix.httpapi.proc;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.melsalix.httpapi.MyVolley;

public class RequestManager {

	private static RequestManager me;
	private RequestQueue mRequestQueue;

	private Context mContext;
	private HttpStack mHttpStack = null;
	
	public RequestManager(Context c) {
		this.mContext = c;
	}
	
	/**
	 * Later calls are ignored, so the first Context passed is the one the manager keeps.
	 */
	public static void init(Context c) {
		if (me == null)
			me = new RequestManager(c);
	}
	
	public static RequestManager getInstance() {
		if (me == null)
			throw new IllegalStateException("Request Manager is not init");

		return me;
	}

	/**
	 * After the first call, setHttpStack no longer changes the queue that is returned.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			mRequestQueue = MyVolley.newRequestQueue(mContext, mHttpStack);
		
		return mRequestQueue;
	}	
	
	public HttpStack getHttpStack() {
		return mHttpStack;
	}

	public void setHttpStack(HttpStack httpStack) {
		this.mHttpStack = httpStack;
	}


}
