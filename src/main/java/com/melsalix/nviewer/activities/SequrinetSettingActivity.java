/*
 * Shows a settings screen for a remote account and runs its logout as a chain of HTTP requests.
 * The panel shown depends on the stored autologin flag. Logout first sends a DELETE for the stored
 * mobile token index, then posts a server logout, and finally clears the stored credentials and
 * resets the screen. A 401 on the delete logs in again and retries. The "PrefName" preferences,
 * the request queue and the progress dialog `prg` are shared by the callbacks; `prefs` and
 * `requestQueue` are only set in onResume, so every request path depends on onResume having run
 * first.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.connection.DBAdapter;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetSettingActivity extends Activity {
	/**
	 * Request codes for the two child screens; onActivityResult does not look at them.
	 */
	private final static int OPEN_LOGIN_SEQURI  = 102;
	private final static int PRIVACY_PROTECTION = 300;
	/**
	 * Result code from a child screen, checked in onActivityResult and passed back to this
	 * screen's caller.
	 */
	private final static int LOGIN_SUCCESS		= 200;
	
	private Activity activity;
	private WebView privacy;
	private String url;
	
	/**
	 * Handed to MyVolley.newRequestQueue each time onResume builds a queue.
	 */
	HttpStack httpstack = new NfOkHttpStack();
	protected RequestQueue requestQueue ;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	/**
	 * Shown by deleteToken and dismissed by whichever callback ends that logout chain.
	 */
	ProgressDialog prg;
	private DBAdapter mDBAdapter = null;

	private Response.Listener<JSONObject> selectTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// If "code" is missing or not an int, errorCode stays 0 and the final else shows the
			// network error toast.
			int errorCode = 0;

			try{
				errorCode = response.getInt("code");
			}catch(Exception e ){

			}
			if( 200 == errorCode){
				try {
					// Only the first element of "data" is used; an empty array throws
					// JSONException and nothing is stored, so onResume will request the index
					// again.
					int mobileTokenIDX = response.getJSONArray("data").getJSONObject(0).getInt("tokenIdx");
					// This is the same preferences file as `prefs`, so deleteToken and onResume
					// see the stored index.
					SharedPreferences local_prefs = activity.getSharedPreferences("PrefName", activity.MODE_PRIVATE);
					SharedPreferences.Editor local_edit = local_prefs.edit();
					local_edit.putInt("mobileTokenIDX", mobileTokenIDX);
					local_edit.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(400 == errorCode) {
				Toast.makeText(
						activity,getString(R.string.parametererror),
						Toast.LENGTH_SHORT).show();
			} else if( 500 == errorCode) {
				Toast.makeText(
						activity,getString(R.string.servererror),
						Toast.LENGTH_SHORT).show();
			} else if(501 == errorCode) {
				Toast.makeText(
						activity,getString(R.string.macaddrerror),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						activity,getString(R.string.networkerror),
						Toast.LENGTH_SHORT).show();
			}
		}
    };
	
	private Response.ErrorListener selectTokenErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(activity, getString(R.string.networkerror),
					Toast.LENGTH_SHORT).show();
		}
	};
	
	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// The dialog is dismissed and the local logout done before the code is checked, so the
			// credentials are cleared whatever the server answers; only a 200 also removes
			// database rows.
			prg.dismiss();
			logoutComplete();
			int errorCode;

			try{
				errorCode = response.getInt("code");
				if( HttpURLConnection.HTTP_OK ==  errorCode){
					// drop the stored connections that belong to the logged-out account
					mDBAdapter.open();
					Cursor cursor = mDBAdapter.fetchAllConnectionInfo_for_sequri();
					while(cursor.moveToNext()){
						// Rows with a non-empty string in column 6 are deleted by the integer in
						// column 5.
						if(!"".equals(cursor.getString(6)))
							mDBAdapter.deleteConnection_SequrinetIdx(cursor.getInt(5));
					}
					mDBAdapter.close();
				} else if(HttpURLConnection.HTTP_BAD_REQUEST == errorCode) {
					Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				} else if(HttpURLConnection.HTTP_INTERNAL_ERROR == errorCode) {
					Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				} else if(501 == errorCode) {
					Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				}
			}catch(JSONException e) {
				e.printStackTrace();
			}
		}
    };
	
	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// A transport failure still clears the local login, so the user is never left logged
			// in on the device after pressing logout.
			prg.dismiss();
			logoutComplete();
			
		}
	};
	
	private Response.Listener<JSONObject> deleteTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			int errorCode = 0;
			try{
				// If "code" cannot be read, errorCode stays 0 and the else branch still sends
				// the server logout.
				errorCode = response.getInt("code");
			} catch (Exception e) {
				
			}
			
			if( 200 == errorCode) {               
			
				// The push settings are dropped only when the server confirms that the token was
				// deleted.
				edit = prefs.edit();
				edit.remove("enablePush");
				edit.remove("mobileTokenIDX");
				edit.commit();
	    		
				sequrinet_logout();
		 
			} else if(401 == errorCode) {
				// session expired: log in again, then retry deleting the token
				new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
					
					@Override
					public void funcAfterLogin() {
						// deleteToken shows a new dialog and reassigns `prg`, so the current one
						// must be dismissed first or its reference would be lost while it is still
						// on screen.
						prg.dismiss();
						deleteToken();
					}

				@Override
				public void failToLogin() {
					prg.dismiss();
					logoutComplete();
					AlertDialog.Builder ad;
					ad = new AlertDialog.Builder(activity);
					ad.setIcon(R.drawable.alert_dialog_icon).setTitle(getString(R.string.logout))
					.setMessage(getString(R.string.logoutnetworkerror))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						// The handler is empty; pressing the button only closes the dialog.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}
				})
				.sequrinetLogin();
			} else {
				// Any other code, including the default 0, still goes on to the server logout. In
				// that case "enablePush" is kept, because logoutComplete does not remove it.
				sequrinet_logout();
			 }
		}
	};
	
	private Response.ErrorListener deleteTokenErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// A failed token deletion does not stop the logout.
			sequrinet_logout();
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    	// Must come before setContentView, because Android rejects window features once content
    	// has been set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.sequrinetsetting);
	    activity = this;
	    
	}


	@Override
	protected void onResume() {
    	super.onResume();
	    
	    try{
	    	// Runs on every resume, so a new queue replaces the old one; if setup throws,
	    	// `requestQueue` keeps its previous value.
	    	RequestManager.init(getBaseContext());
	    	requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	    
		mDBAdapter			= DBAdapter.getInstance(activity);
	    

	    
		boolean bAutoLogin = false;
    	String secuirityID = "";
    	String x_auth_token = "";
    	prefs = getSharedPreferences("PrefName", activity.MODE_PRIVATE);
		bAutoLogin = prefs.getBoolean("SequriAutologin", false);
		secuirityID = prefs.getString("SequriID", "1");
		// The stored ID is passed through ITX.DecryptBynaryToString before it is shown. A missing
		// entry defaults to "1".
		secuirityID = ITX.DecryptBynaryToString(secuirityID);
		
		x_auth_token = prefs.getString("X-AUTH-TOKEN", "none");
		
    	
    	// An autologin flag of true is treated as logged in: the logout panel and the stored ID
    	// are shown.
    	if(bAutoLogin){
    	    ((LinearLayout)findViewById(R.id.securinet_setting_login_layout)).setVisibility(View.GONE);
    		((LinearLayout)findViewById(R.id.securinet_setting_logout_layout)).setVisibility(View.VISIBLE);
    		((TextView) findViewById(R.id.txt_id_info)).setText(secuirityID);
    		
    		ImageButton easyip_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_easyip);
    		easyip_btn.setImageResource(R.drawable.sequrinet_used_check);
    		ImageButton push_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_push);
    		
    		if( prefs.getBoolean("enablePush", false))
    			push_btn.setImageResource(R.drawable.sequrinet_used_check);
    		else
    			push_btn.setImageResource(R.drawable.sequrinet_unused_check);
    		// fetch the mobile token index if it is not stored yet
						int mobileTokenIDX = prefs.getInt("mobileTokenIDX", -1);
						// -1 is the default for a missing entry. Fetching the index here lets
						// deleteToken find it later.
						if(-1 == mobileTokenIDX) {
							getMobilePushToken();
						}
    		
    		// Both check buttons are hidden in either branch, but their images are still set.
    		easyip_btn.setVisibility(View.GONE);
    		push_btn.setVisibility(View.GONE);
    	}else{
    		((LinearLayout)findViewById(R.id.securinet_setting_login_layout)).setVisibility(View.VISIBLE);
    		((LinearLayout)findViewById(R.id.securinet_setting_logout_layout)).setVisibility(View.GONE);
    		ImageButton easyip_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_easyip);
    		easyip_btn.setImageResource(R.drawable.sequrinet_unused_check);
    		ImageButton push_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_push);
    		push_btn.setImageResource(R.drawable.sequrinet_unused_check);
    		
    		easyip_btn.setVisibility(View.GONE);
    		push_btn.setVisibility(View.GONE);
    	}
    	
		((Button)findViewById(R.id.btn_privacy)).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acting only on ACTION_UP and returning true consumes the whole gesture, so no
				// click handling runs on this button.
				if(event.getAction()==MotionEvent.ACTION_UP){
					Intent intent = new Intent();
					intent.setClass(activity, PrivacyProtectionPolicyActivity.class);
					SequrinetSettingActivity.this.startActivityForResult(intent, PRIVACY_PROTECTION);
				}
				return true;
			}
		});
		

		((Button)findViewById(R.id.btn_securinet_login)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					Intent intent = new Intent(activity, SequrinetLoginActivity.class);
					startActivityForResult(intent, OPEN_LOGIN_SEQURI);
				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});
		
		((Button)findViewById(R.id.btn_securinet_logout)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					deleteToken();
				}
				return true;
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any child result equal to LOGIN_SUCCESS, whatever the request code, closes this screen
		// and passes the same code up.
		if(resultCode == LOGIN_SUCCESS){
			setResult(LOGIN_SUCCESS);
			finish();
		}
	}
    
	/**
	 * Starts logout by sending a DELETE for the stored token index with the saved auth token; for
	 * example, an index of 42 targets "/service/user/token/info/42", and deleteTokenListener
	 * continues the chain.
	 */
	private void deleteToken() {
		JSONObject jsonRequest = new JSONObject();
		int mobileTokenIDX = prefs.getInt("mobileTokenIDX", -1);
		String x_auth_token = prefs.getString("X-AUTH-TOKEN", "");
		// Without an index the logout cannot start. The index is requested and the user is told
		// that logout failed, so a second press is needed once the index has arrived.
		if(mobileTokenIDX != -1) {

					IpexApiRequest deleteTokenRequest = new IpexApiRequest(
									Request.Method.DELETE,
									"/service/user/token/info/"+mobileTokenIDX ,
									jsonRequest,
									deleteTokenListener,
									deleteTokenErrorListener);
				   
					try {
	    				// Headers are changed by reading the request's map, adding the token and
	    				// setting the map back.
	    				Map<String, String> headers = deleteTokenRequest.getHeaders();
	    				headers.put("X-AUTH-TOKEN", x_auth_token);
	    				deleteTokenRequest.setHeaders(headers);
	    			} catch (AuthFailureError e1) {
	    				e1.printStackTrace();
	    			}
					
			// The dialog is shown before the request is queued, so a fast response cannot dismiss
			// it before it exists.
			prg = ProgressDialog.show(activity, 
					getString(R.string.waittitle), 
					getString(R.string.waitlogout), true); 
			    				
	
			requestQueue.add(deleteTokenRequest);
		} else {
			getMobilePushToken();
			Toast.makeText(activity, getString(R.string.ipex_logout_failed), Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Posts the server logout with the saved auth token; logoutListener or logoutErrorListener
	 * then performs logoutComplete.
	 */
	private void sequrinet_logout() {
		String x_auth_token = prefs.getString("X-AUTH-TOKEN", "");
		try{
			JSONObject jsonRequest = new JSONObject();
			
			IpexApiRequest sequrinetLogoutRequest = new IpexApiRequest(
				"/j_spring_security_logout", jsonRequest, logoutListener, logoutErrorListener);
			try {
				Map<String, String> headers = sequrinetLogoutRequest.getHeaders();
				headers.put("X-AUTH-TOKEN", x_auth_token);
				sequrinetLogoutRequest.setHeaders(headers);
			} catch (AuthFailureError e1) {
				e1.printStackTrace();
			}
			requestQueue.add(sequrinetLogoutRequest);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Requests the list of the account's mobile tokens; selectTokenListener stores the first
     * tokenIdx under "mobileTokenIDX". It is called from onResume and from deleteToken when that
     * key is missing.
     */
    public void getMobilePushToken() {
	   JSONObject jsonRequest2 = new JSONObject();
	   String x_auth_token = prefs.getString("X-AUTH-TOKEN", "");
	   IpexApiRequest mobileTokenRequest = new IpexApiRequest(
				"/service/user/token/infos",
				jsonRequest2,
				selectTokenListener,
				selectTokenErrorListener);
		try {
			Map<String,String> headers = mobileTokenRequest.getHeaders();
			headers.put("X-AUTH-TOKEN", x_auth_token);
			mobileTokenRequest.setHeaders(headers);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		requestQueue.add(mobileTokenRequest);
   }

	/**
	 * Removes the login keys and "mobileTokenIDX" but not "enablePush", then switches the screen
	 * to the logged-out panel and shows a toast.
	 */
	private void logoutComplete() {
		edit = prefs.edit();
		edit.remove("SequriID");
		edit.remove("SequriIDPWSave");
		edit.remove("SequriAutologin");
		edit.remove("mobileTokenIDX");
		edit.remove("mobileToken");
		edit.remove("X-AUTH-TOKEN");
		edit.commit();
		((LinearLayout)findViewById(R.id.securinet_setting_login_layout)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.securinet_setting_logout_layout)).setVisibility(View.GONE);
		ImageButton easyip_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_easyip);
		easyip_btn.setImageResource(R.drawable.sequrinet_unused_check);
		ImageButton push_btn = (ImageButton)findViewById(R.id.sequrinet_used_check_push);
		push_btn.setImageResource(R.drawable.sequrinet_unused_check);
		Toast.makeText(activity, getString(R.string.ipex_logged_out),
				Toast.LENGTH_SHORT).show();
	}

}
