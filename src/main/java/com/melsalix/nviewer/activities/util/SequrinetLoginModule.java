/*
 * Logs in to a remote service over Volley with the ID and password saved in the PrefName
 * preferences, then reports to an AfterLogin callback. A response with code 200 stores the
 * returned X-AUTH-TOKEN and sets SequriAutologin before funcAfterLogin runs. Other codes and
 * network errors resend the request, and once the retries are used up the token, saved ID and
 * autologin flag are removed and failToLogin runs.
 */
package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.nviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetLoginModule {
	private Context activity;
	private AfterLogin afterfunc;
	/**
	 * Counts retries for the life of this instance and is never reset, so one module issues at
	 * most two retries in total.
	 */
	private int retryCount = 0;
	String userId;
	String userPwd;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	public interface AfterLogin{
		public abstract void failToLogin();
		public abstract void funcAfterLogin();
	}

	public SequrinetLoginModule(Context act, AfterLogin func) {
		activity = act;
		afterfunc = func;
	}

	public void sequrinetLogin() {
		try {
			NfOkHttpStack customHttpStack = new NfOkHttpStack();
			// A new request queue is built on every call, including each retry.
			RequestQueue volley = MyVolley.newRequestQueue(activity , customHttpStack );
			SharedPreferences prefs = activity.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
			userId = prefs.getString("SequriID", "");
			userId = ITX.DecryptBynaryToString(userId);
			userPwd = prefs.getString("SequriPW", "");
			userPwd = ITX.DecryptBynaryToString(userPwd);
			// With no saved ID the method returns without sending a request or calling either
			// callback.
			if(userId.equals("")){
				return;
			}
			JSONObject jsonparams = new JSONObject();
			jsonparams.put("j_username", userId);
			jsonparams.put("j_password", userPwd);

			IpexApiRequest request = new IpexApiRequest( "/j_spring_security_check", jsonparams, loginListener,loginErrorListener );
			volley.add( request );
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> loginListener = new Response.Listener< JSONObject >() {
		@Override
		public void onResponse(JSONObject res) {
			try {
				if (200 == (res.getInt("code"))) {
					Toast.makeText( activity, R.string.ipex_logged_in, Toast.LENGTH_SHORT).show();
					
					JSONObject tokenObj = res.getJSONObject("data");
					String token = tokenObj.getString("X-AUTH-TOKEN");
					

					prefs = activity.getSharedPreferences( "PrefName", Context.MODE_PRIVATE);
					edit = prefs.edit();
					edit.putString( "X-AUTH-TOKEN", token);
					edit.putBoolean( "SequriAutologin", true );
					// commit writes synchronously, so the token is stored before funcAfterLogin
					// runs.
					edit.commit();
					afterfunc.funcAfterLogin();
				} else {
					// retryCount values 0 and 1 allow two resends, and the third failure clears
					// the saved login.
					if( retryCount < 2 ){
						sequrinetLogin();
						retryCount++;
					}else{
						Toast.makeText( activity, R.string.ipex_login_failed, Toast.LENGTH_SHORT).show();
						prefs = activity.getSharedPreferences( "PrefName", Context.MODE_PRIVATE);
						edit = prefs.edit();
						edit.remove( "X-AUTH-TOKEN");
						edit.remove( "SequriID" );
						edit.remove( "SequriAutologin" );
						edit.commit();
						afterfunc.failToLogin();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse( VolleyError error) {
			if( retryCount < 2 ){
				sequrinetLogin();
				retryCount++;
			}else{
				Toast.makeText( activity, R.string.ipex_login_failed, Toast.LENGTH_SHORT).show();
				prefs = activity.getSharedPreferences( "PrefName", Context.MODE_PRIVATE);
				edit = prefs.edit();
				edit.remove( "X-AUTH-TOKEN");
				edit.remove( "SequriID" );
				edit.remove( "SequriAutologin" );
				edit.commit();
				afterfunc.failToLogin();
			}
		}
	};
}
