/*
 * Shows a camera's setup web page in a WebView for the connection passed in the launching intent,
 * and checks over Volley whether the user has the needed authority. onResume queues the auth
 * request and loads the page at the same time. The auth response updates nfAuthChecker, and if
 * authority 4 is missing it posts PERMISSION_DIALOG through mHandler. That dialog's Ok button
 * leaves for another activity. chkPause tells onPause whether the activity is leaving through its
 * own navigation.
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
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.proc.NfApiAuthRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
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

public class SetupActivity extends Activity {
	/**
	 * These negative ids serve both as Handler message codes and as showDialog ids, so a message's
	 * what value is passed straight on to onCreateDialog.
	 */
	private static final int PERMISSION_DIALOG = -4;
	private static final int DISCONNECT_DIALOG = -5;

	private WebView mWebView;
	private Button btnLiveView;
	private ImageView btnRefresh;
	ActivityManager activityManager;
	/**
	 * Reset to 0 on each resume and set to 1 just before this activity starts another one itself,
	 * so that the following onPause skips restartPackage.
	 */
	int chkPause;
	Connection conn;
	URL url;
	public Context app;

	MyTimeZoneManager mytzman;

	protected RequestManager mRequestManager;
	protected RequestQueue mRequestQueue;

	/**
	 * Lets the Volley callbacks ask for a dialog by sending a message; message codes other than
	 * the two dialog ids are ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISCONNECT_DIALOG:
				showDialog(DISCONNECT_DIALOG);
				break;
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
			}
		}
	};

	protected NfApiAuthRequest authRequest;
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();
	/**
	 * Maps a request class name to 0 once it is queued and to 1 once its response has arrived.
	 */
	protected Map<String, Integer> httpInitJobs = new HashMap<String, Integer>();

	Timer timer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.setup);

		// The launching intent must carry extras with a Parcelable "conn", otherwise getExtras or
		// the Connection calls below fail.
		conn = getIntent().getExtras().getParcelable("conn");

		// 서버와 단말간 timezone연동
		mytzman = ITX.mytzman;
	}

	@Override
	protected void onResume() {
		super.onResume();

		RequestManager.init(getBaseContext());
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();

		try {
			// A MalformedURLException from here or from the request constructor skips only the
			// auth request, and the setup page below still loads.
			url = new URL(conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), "");

			authRequest = new NfApiAuthRequest(Request.Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), authListener,
					httpLiveErrorListener);
			authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			authRequest.setTag(this);

			// Add a request to your RequestQueue.
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 0);
			mRequestQueue.add(authRequest);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
		btnRefresh = (ImageView) findViewById(R.id.title_btn_refresh);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		chkPause = 0;

		btnLiveView.setOnClickListener(clickListener);
		btnRefresh.setOnClickListener(clickListener);

		String setupUrl;
		// Pattern.matches has to match the whole string, hence .* on both sides: any model name
		// containing "IPX" gets the title page, and every other model gets the camera page.
		if (Pattern.matches(".*IPX.*", ITX.modelName)) {
			setupUrl = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_title.htm?no_frame";
		} else {
			setupUrl = conn.getUseSSLString() + "://" + conn.getHost() + ":" + conn.getHttpPort() + "/html/setup_cam_cam.htm?no_frame";
		}

		mWebView = (WebView) findViewById(R.id.setup_webview);
		mWebView.setWebChromeClient(new SetupWebChromeClient());
		mWebView.setWebViewClient(new SetupWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Stores the credentials for the "SmartView" realm ahead of time;
		// onReceivedHttpAuthRequest also supplies them when the connection's host asks.
		mWebView.setHttpAuthUsernamePassword(setupUrl, "SmartView", conn.getUserId(), conn.getUserPw());
		mWebView.loadUrl(setupUrl);

		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);

	}

	@Override
	protected void onPause() {
		timer.cancel();
		// When chkPause is 0 the activity is being left by other means than its own navigation, so
		// the package is restarted; finish runs either way, so the activity never stays in the
		// back stack.
		if (chkPause == 0) {
			activityManager.restartPackage(getPackageName());
		}
		finish();
		super.onPause();
	}

	private final Response.Listener<String> authListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> parsedMap = NfApiStringRequest.parseString(response);
			nfAuthChecker.update(parsedMap);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), 1);
			// A missing authority is reported through mHandler rather than by calling showDialog
			// directly.
			if (!checkUserAuthority()) {
				mHandler.sendEmptyMessage(PERMISSION_DIALOG);
			}
		}
	};

	private boolean checkUserAuthority() {
		// Returns true only when the checker grants authority code 4.
		if (!nfAuthChecker.hasAuthority(4)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Used only for the retry request, so a second failure is just logged: there is no further
	 * retry and no dialog.
	 */
	private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(SetupActivity.class.getSimpleName(), "Connection error");
		}
	};

	protected Response.ErrorListener httpLiveErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Only NoConnectionError triggers a retry, and other errors are ignored. The retry is
			// rebuilt from conn after switchSSL, so it uses the scheme conn reports at that point.
			if (error instanceof NoConnectionError) {
				try {
					conn.switchSSL();
					authRequest = new NfApiAuthRequest(Request.Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(),
							authListener, getConnectionRetryErrorListener);
					authRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					// Here this is the error listener itself, so the retry carries a different tag
					// than the first request.
					authRequest.setTag(this);

					// Add a request to your RequestQueue.
					mRequestQueue.add(authRequest);
				} catch (MalformedURLException e) {
				}
			}
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.title_btn_liveview) {
				// Set before startActivity so the onPause it causes does not restart the package;
				// CLEAR_TOP removes any activities above an existing LiveViewActivity.
				chkPause = 1;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (v.getId() == R.id.title_btn_refresh) {
				mWebView.reload();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DISCONNECT_DIALOG: {
			return displayAlertDialog(SetupActivity.this, "Connection lost", "Unable to connect to the server at this time.\n"
					+ "Please try again in a little while.");
		}
		case PERMISSION_DIALOG: {
			return displayAlertDialog(SetupActivity.this, "No permission", "User authority setting has been changed by administrator.");
		}
		}
		// Any id other than the two handled above gives no dialog.
		return null;
	}

	public Dialog displayAlertDialog(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Add the buttons
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				chkPause = 1;
				Intent intent = new Intent();

				// Without a login group go back to the connection list, otherwise to the live view
				if (ITX.loginGroup == null) {
					intent.setClass(getBaseContext(), ConnectionListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				startActivity(intent);
				finish();
			}
		});

		// Not cancelable, so the only way out is Ok, which always navigates away and finishes.
		builder.setCancelable(false);
		return builder.create();

	}

	private class SetupWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every followed link inside this WebView; returning true stops the default
			// handling.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Credentials go only to the connection's own host; any other host gets the default
			// WebViewClient handling.
			if (isConnectionHost(host)) {
				handler.proceed(conn.getUserId(), conn.getUserPw());
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}

		private boolean isConnectionHost(String host) {
			if (host == null || conn.getHost() == null) {
				return false;
			}
			// Compared case-insensitively with the bare host or with host:port, so with host h and
			// port 8080 both "h" and "h:8080" match.
			return host.equalsIgnoreCase(conn.getHost()) || host.equalsIgnoreCase(conn.getHost() + ":" + conn.getHttpPort());
		}
		
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The page load waits until the user picks a button: Cancel cancels it and returns to
			// live view, while Ok proceeds.
			AlertDialog.Builder builder = new AlertDialog.Builder(app);
			builder.setIcon(R.drawable.alert_dialog_icon);
			builder.setTitle(R.string.ssl_error_title);
			builder.setMessage(R.string.ssl_error_message);

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					// Set before leaving so that onPause does not restart the package.
					chkPause = 1;
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), LiveViewActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.show();
		}
	}

	private class SetupWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Shows JavaScript alerts as native dialogs; the script stays blocked until OK calls
			// confirm, and because the dialog cannot be cancelled, OK is the only way to release
			// it.
			new AlertDialog.Builder(app).setTitle("Setup").setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			// Returning true tells the WebView this alert is handled here and that it should wait
			// for the result.
			return true;
		}
	}
}
