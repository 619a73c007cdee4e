/*
 * Opens a DVR's web setup page in a WebView after logging in to the device over HTTP. When
 * ITX.infoSupportWebra2 is set, onResume posts a Webra2 JSON login whose success listener stores
 * session cookies, and both of its listeners then load the page. Otherwise it sends an
 * NfApiAuthRequest with the connection's credentials, loads the page directly, and uses the auth
 * reply to check setup permission. Volley callbacks and the WebView clients share the conn, host,
 * mWebView and chkPause fields, and dialogs are raised through mHandler and onCreateDialog.
 * onPause always finishes the activity and calls restartPackage unless chkPause shows that a
 * navigation started here.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.proc.NfApiAuthRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiWebra2Login;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.utils.MyTimeZoneManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DVRSetupActivity extends Activity {

	/**
	 * These values serve both as Handler message codes and as showDialog ids, so onCreateDialog
	 * receives the same numbers.
	 */
	final static private int PERMISSION_DIALOG = -4;
	final static private int DISCONNECT_DIALOG = -5;
	
	private WebView mWebView;
	private Button btnLiveView;
	private ImageView btnRefresh;
	private CookieManager	cookieManager;

	public Handler mHandler;

	/**
	 * A value of 0 means leaving this screen was not a navigation started here; the live view
	 * button and the dialog and SSL choices set it to 1, so onPause skips restartPackage.
	 */
	int chkPause;
	ActivityManager activityManager;
	MyTimeZoneManager	timeZoneManager;
	URL	url;
	String host;
	public Context app;
	Connection conn;
	
	protected NfApiAuthRequest authRequest;
	protected NfApiWebra2Login  webraSupport;
	
	protected RequestQueue	mRequestQueue;
	protected RequestManager	mRequestManager;

	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	/**
	 * Keyed by the request class's simple name: an entry is set to 0 when its request is queued,
	 * and the auth listener sets its entry to 1 when a reply arrives.
	 */
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();
	
	
	public DVRSetupActivity() {
	    // Because it is built in the constructor, the Handler binds to the thread that creates the
	    // activity; posting PERMISSION_DIALOG or DISCONNECT_DIALOG shows the matching dialog.
	    this.mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case PERMISSION_DIALOG: 
	                	showDialog(PERMISSION_DIALOG);
	                    break;
	                case DISCONNECT_DIALOG:
	                	showDialog(DISCONNECT_DIALOG);
	                	break;
	            }
	        }
	    };
	}
	
	/**
	 * A failed Webra2 login still loads the setup page, so the WebView's own HTTP auth handling is
	 * left to cover the login.
	 */
	protected Response.ErrorListener webra2ErrorListener = new Response.ErrorListener() {
 	@Override public void onErrorResponse(VolleyError error) {
     	boolean bError = error instanceof AuthFailureError;
     	mWebView.loadUrl(host);
     	}        
     };
     
     Timer	 timer = new Timer();
     View.OnClickListener clickListener = new View.OnClickListener() {
          public void onClick(View v) {
            // The departure is marked as navigation before LiveViewActivity starts, so onPause,
            // which always finishes this activity, does not call restartPackage.
            if(v.getId() == R.id.title_btn_liveview){
          	   chkPause = 1;
          	   Intent	intent = new Intent();

          	   intent.setClass(getBaseContext(), LiveViewActivity.class);
          	   intent.putExtra("conn", conn);
          	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          	   
          	   startActivity(intent);
             }
          else if(v.getId() == R.id.title_btn_refresh)
         	  mWebView.reload();
          }
     };
     
     private Response.Listener<String> authListener = new Response.Listener<String>() {
    	 @Override
    	 public void onResponse(String nfResponseString) {
    		 
    		 // The plain-text reply is parsed into a map and passed to nfAuthChecker before the
    		 // permission test, so checkUserAuthority sees fresh data. If the user lacks the setup
    		 // right, PERMISSION_DIALOG is posted, and that dialog's only button leaves the
    		 // screen.
    		 Map<String, String> authInfo 
    		 	= NfApiStringRequest.parseString(nfResponseString);
    		 
    		nfAuthChecker.update(authInfo);
    		 
    		 httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
    		 
    	    if(!checkUserAuthority())
    	    	mHandler.sendEmptyMessage(PERMISSION_DIALOG);
         }
     };
	
     private com.android.volley.Response.Listener<org.json.JSONObject> webra2Listener = new Response.Listener<JSONObject>(){

	@Override
	public void onResponse(JSONObject webraResponse) {
		   try {
			
			// Expects data._session to hold userid, grpid, ISESSIONID and permission. Any missing
			// key throws JSONException and skips all four cookies, but the page still loads below.
			JSONObject data = webraResponse.getJSONObject("data");
			JSONObject _session =  data.getJSONObject("_session");
			
			String userId = _session.getString("userid");
			String grpId =  _session.getString("grpid");
			String iSessionId = _session.getString("ISESSIONID");
			String permission = _session.getString("permission");
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("ISESSIONID", iSessionId);
			params.put("userid", userId);
			params.put("grpid", grpId);
			params.put("permission", permission);
			
			// Each value is set as its own cookie for the setup page URL in host, so the WebView
			// sends the session when it loads host.
			cookieManager.setCookie(host, "ISESSIONID"+"="+iSessionId);
			cookieManager.setCookie(host, "userid"+"="+userId);
			cookieManager.setCookie(host, "grpid"+"="+grpId);
			cookieManager.setCookie(host, "permission"+"="+permission);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mWebView.loadUrl(host);
		
        
		
	}
};
	
	protected Response.ErrorListener httpLiveErrorListener = 
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			// retry with the other SSL setting when the server cannot be reached
			if(e instanceof NoConnectionError) {
				try {
					// switchSSL flips the scheme before the new request reads getUseSSLString. The
					// retry uses getConnectionRetryErrorListener, which only logs, so a second
					// failure does not retry again; errors other than NoConnectionError are
					// ignored.
					conn.switchSSL();
					authRequest = 
							new NfApiAuthRequest(
									Request.Method.GET, 
									conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), 
									authListener,
									getConnectionRetryErrorListener);
					authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					authRequest.setTag(this);
					mRequestQueue.add(authRequest);
				} catch (MalformedURLException e1) {
				}
			}
		}
	};
	
	private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("SetupActivity", "Connection error");
		}
	};	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.setup);

        CookieSyncManager.createInstance(DVRSetupActivity.this);
        // The launching intent must carry a Connection under "conn", and getExtras() returning
        // null would throw here. createInstance above must run before
        // CookieSyncManager.getInstance in onResume.
        conn = getIntent().getExtras().getParcelable("conn");        
        timeZoneManager = ITX.mytzman;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		   RequestManager.init(getBaseContext());

        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
        
		// Sync starts here and stops in onPause, and cookies are accepted before the Webra2
		// listener sets the session cookies.
		CookieSyncManager.getInstance().startSync();
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		try {
			// A MalformedURLException here skips both login paths, but the view setup after the
			// try still runs.
			url = new URL(conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), "");
		// On the Webra2 path the page is loaded only from the login listeners, which read host and
		// mWebView. Both are assigned further down this method, so they must be set before a
		// response is delivered.
		if(ITX.infoSupportWebra2)
		{

	        JSONObject requestBody = new JSONObject();
	        JSONObject login = new JSONObject();
			
			try {
				login.put("userid",ITX.userName);
				login.put("passwd", ITX.userPass);
				// The body sent is {"login":{"userid":..., "passwd":..., "maxage":"86400"}}, with
				// the credentials taken from ITX rather than from conn.
				login.put("maxage", "86400");
				
				requestBody.put("login", login);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

	        webraSupport = 
	        		new NfApiWebra2Login(
	        				Request.Method.POST, 
	        				conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), 
	        				requestBody, 
	        				NfApiWebra2Login.makeParam(),
	        				webra2Listener,
	        				webra2ErrorListener);
	   
	        
	        try {
				Map<String,String> header = webraSupport.getHeaders();
				
				webraSupport.setHeaders(header);
				webraSupport.setTag(this);
		        
				// If getHeaders throws AuthFailureError, neither this entry nor the request is
				// added, and no listener will load the page.
				httpInitJobs.put(NfApiWebra2Login.class.getSimpleName(), 0);

	        	mRequestQueue.add(webraSupport);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
		}
		else
		{
	        // Without Webra2 this request only checks permission; the page itself is loaded
	        // directly near the end of this method.
	        authRequest = 
	        		new NfApiAuthRequest(
	        				Request.Method.GET,
	        				conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), 
	        				authListener, 
	        				httpLiveErrorListener);

	        authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
	        authRequest.setTag(this);
	        
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
	        mRequestQueue.add(authRequest);
		}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
        btnLiveView = (Button)findViewById(R.id.title_btn_liveview);
		btnRefresh = (ImageView)findViewById(R.id.title_btn_refresh);

		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		chkPause = 0;

		btnLiveView.setOnClickListener(clickListener);
		btnRefresh.setOnClickListener(clickListener);

		host = "";
		if(ITX.infoSupportWebra2)
		{
			host = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/#/setup/camera/title?no_frame";
		}
		else
		{
			// Models whose name contains "IPX" open the title page, and all others open the camera
			// page.
			if(Pattern.matches(".*IPX.*", ITX.modelName))
				host = conn.getUseSSLString()+"://"+conn.getHost()+":"+conn.getHttpPort()+"/html/setup_cam_title.htm?no_frame"; 
			else
				host = conn.getUseSSLString()+"://"+conn.getHost()+":"+conn.getHttpPort()+"/html/setup_cam_cam.htm?no_frame"; 
		}
		
		mWebView = (WebView)findViewById(R.id.setup_webview);
		mWebView.setWebChromeClient(new SetupWebChromeClient());
		mWebView.setWebViewClient(new SetupWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Credentials are stored for the exact host string with realm "SmartView";
		// onReceivedHttpAuthRequest below also answers each challenge with conn's credentials.
		mWebView.setHttpAuthUsernamePassword(host, "SmartView", conn.getUserId(), conn.getUserPw());
		if(!ITX.infoSupportWebra2)
			mWebView.loadUrl(host);	
		mWebView.getSettings().setBuiltInZoomControls(true); 
		mWebView.getSettings().setSupportZoom(true); 
	}

	@Override
	protected void onPause() {
		// finish() runs on every pause, so returning to this screen always recreates the activity
		// through onCreate and repeats the login in onResume.
		timer.cancel();
		CookieSyncManager.getInstance().stopSync();
		if(chkPause == 0)
			activityManager.restartPackage(getPackageName());
		finish();
		super.onPause();
	}

	private boolean	checkUserAuthority() {
		// The code passed to hasAuthority is the local constant AUTH_SETUP_MENU, and the answer
		// depends on the data stored by the checker's last update.
		final int	AUTH_SETUP_MENU = 4;
		return nfAuthChecker.hasAuthority(AUTH_SETUP_MENU);
	}

	/**
	 * Called by showDialog with the ids posted through mHandler; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int messageID) {
		Dialog errDialog = null;

		switch(messageID) {
		case DISCONNECT_DIALOG:
			errDialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
			break;
		case PERMISSION_DIALOG:
			errDialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
			break;
		}

		return errDialog;
	}
	
	public Dialog displayAlertDialog (Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		// The dialog cannot be cancelled, so OK is its only exit. OK goes to the connection list
		// when ITX.loginGroup is null and otherwise back to live view with the same conn, setting
		// chkPause first so onPause skips restartPackage.
		builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				chkPause = 1;
				Intent intent = new Intent();
				if(ITX.loginGroup == null) {
					intent.setClass(getBaseContext(), ConnectionListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				startActivity(intent);
				finish();
			}});

		builder.setCancelable(false);

		return builder.create();
	}
	
	private class SetupWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads in this WebView, and returning true keeps the system from handing
			// the URL to another app.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Each challenge is answered with the stored connection's credentials, whatever its
			// host or realm.
			handler.proceed(conn.getUserId(), conn.getUserPw());
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			// The page load waits on the user's choice: Ok proceeds past the certificate error,
			// and Cancel aborts it and opens live view with chkPause set. The dialog is built on
			// app, which is this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(app);

			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle(R.string.ssl_error_title);
			builder.setMessage(R.string.ssl_error_message);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					chkPause = 1;
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}})

				.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}});

			builder.show();
		}
	}
	
	private	class SetupWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The page's alert() is replaced with a native dialog titled "Setup" that cannot be
			// cancelled. Returning true tells the WebView the alert is handled, and the script
			// resumes once OK calls confirm().
			new AlertDialog.Builder(app)
			.setTitle("Setup")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setCancelable(false)
			.create()
			.show();

			return true;
		}
	}
}
