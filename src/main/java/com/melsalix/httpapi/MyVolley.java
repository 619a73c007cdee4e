package com.melsalix.httpapi;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public class MyVolley {

	// A new, started queue over the given stack (null: Volley's default HurlStack)
	public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
		// Nothing is cached here. Every call starts another queue with its own threads.
		return Volley.newRequestQueue(context, stack);
	}
}
