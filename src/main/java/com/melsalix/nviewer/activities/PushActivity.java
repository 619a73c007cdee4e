/*
 * Opens recorded playback for the event named by an incoming push link. Each resume first runs the
 * Sequrinet login; when that succeeds, onRequest reads the msgidx query parameter and getPushList
 * asks the push list service for that message, whose first row gives the camera address, ports,
 * MAC, channel and event time. A second request lists the user's cameras; the row matching that
 * MAC sets ITX.pushSSL and ITX.swver, then openPlayback builds a Connection with any saved
 * credentials and posts to handler, which passes it to LoginModule. LoginModule's answer arrives
 * in mHandler, which starts PlaybackActivity, shows a retry dialog, or sends the device info to
 * the server. The fields conn, ch and timestamp carry values between these asynchronous steps.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.LoginModule;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule.AfterLogin;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.ConvertLogChannel;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends Activity {
	final int CONNECT_FAIL = 101;
	/**
	 * Put on the PlaybackActivity intent as the back extra.
	 */
	private final int PREV_STEP_PUSH_ACTIVITY = 3;

	private Connection conn;
	
	/**
	 * Event time in seconds, from the push message's unixtimestamp and set by openPlayback.
	 * mHandler turns it into the selTime extra in milliseconds.
	 */
	long timestamp;
	/**
	 * Channel for playback. It stays 1 until openPlayback stores the channel worked out by
	 * ConvertLogChannel.
	 */
	int ch = 1;

	private boolean flag = true;
	Activity activity;
	String macaddr;
	LoginFailConfirmDialog dialog;
	private RequestQueue mRequestQueue;
	private RequestManager mRequestManager;

	private ErrorListener update_deviceErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError e) {

		}
	};
	/**
	 * Handles the reply to the PUT sent by editDVRinfo. A missing or non-integer code leaves code
	 * at 0, so only a 401 reply leads to any action. On a successful re-login, editDVRinfo is
	 * called again with the current conn. On failure, a dialog is shown whose Ok button only
	 * closes it.
	 */
	private Listener<JSONObject> update_deviceListener = new Listener<JSONObject>() {
		public void onResponse(JSONObject jsonobject) {
			int code = 0;

			try {
				code = jsonobject.getInt("code");
			} catch (Exception e) {
			}
			if (code == 401) {
				// session expired: log in again, then retry the update
				new SequrinetLoginModule(activity, new AfterLogin() {

					@Override
					public void funcAfterLogin() {
						editDVRinfo(conn);
					}

					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
								.setIcon(R.drawable.alert_dialog_icon)
								.setTitle(getString(R.string.logout))
								.setMessage(getString(R.string.logoutnetworkerror))
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}

										}).create().show();
					}
				}).sequrinetLogin();

			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// Results posted back by LoginModule. Every case except 1002, and any unknown what, ends in
		// finish() after the switch, so this screen closes whether playback was started or login
		// failed. Case 1002 keeps it open for the retry dialog.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 109:
				// The posted Connection is stored in the field before editDVRinfo reads it, so
				// later handlers use the same object.
				conn = (Connection) msg.obj;
				editDVRinfo(conn);

				break;
			case LoginModule.CONNECT_SUCCESS:

				conn = (Connection) msg.obj;
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				// The playback start time is three seconds before the event, in milliseconds. For
				// example, unixtimestamp 1000 gives (1000 - 3) * 1000 = 997000. Because timestamp
				// is a long, the multiplication cannot overflow an int.
				intent.putExtra("selTime", (timestamp - 3) * 1000);
				intent.putExtra("chId", ch);
				intent.putExtra("back", PREV_STEP_PUSH_ACTIVITY);
				intent.putExtra("message", 0);
				intent.putExtra("IsSequrinet", conn.getIsSequrinet());
				startActivity(intent);

				break;
			case LoginModule.CONNECT_FAIL:
				conn = (Connection) msg.obj;
				// The auto-login flag is set to 1 on the same conn that a retry from the dialog
				// passes to doConnect.
				conn.setAutoLogin(1);

				dialog = new LoginFailConfirmDialog(
						activity,
						activity.getString(R.string.failtologintitle),
						activity.getString(R.string.failtologinmsg),
						conn.getUserId(),
						conn.getUserPw(),
						new LoginFailConfirmDialog.RetryLogin() {

							@Override
							public void retryLogin() {

								// 로컬 로그인을 위한 버튼 클릭 시
								if (conn.getUserId() != null
										&& conn.getUserPw() != null
										&& !conn.getUserId().equals("")
										&& !conn.getUserPw().equals("")) {
									// A retry happens only when both ID and password are non-null
									// and non-empty. Otherwise a toast is shown and no connection
									// is attempted.
									LoginModule.getInstance().doConnect(conn);
								} else {
									Toast.makeText(activity,
											activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void failLogin() {

								dialog.dismiss();

								finish();
							}
						});

				if (!(dialog == null) && dialog.isShowing()) {
					dialog.dismiss();
				} else {
					dialog.show();
				}

				return;

			case LoginModule.CLOSE_ACTIVITY:

				// The dialog is dismissed before finish() so that a showing dialog is not left on
				// a finishing activity.
				if (!(dialog == null) && dialog.isShowing()) {
					dialog.dismiss();
				}

				finish();

				break;

			}
			// Case 1002 returns before this, so its dialog stays up while the activity is open.
			finish();
		};
	};

	/**
	 * The contents of the message are ignored; only the conn field is used. The activity and
	 * mHandler are registered with LoginModule before tryConnect, so that the connect result is
	 * delivered to mHandler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LoginModule.getInstance().setActivity_before_doConnect(activity,
					mHandler);
			LoginModule.getInstance().tryConnect(conn);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A custom title feature must be requested before setContentView, and its layout can only
		// be set with setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pushloginbackground);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The login runs on every resume, before the intent is read. If it fails, a dialog is
		// shown whose Ok button closes the activity.
		new SequrinetLoginModule(activity, new AfterLogin() {

			@Override
			public void funcAfterLogin() {
				if (flag) {
					Intent intent = getIntent();
					onRequest(intent);
				} else {
					finish();
				}
			}

			@Override
			public void failToLogin() {
				new AlertDialog.Builder(activity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getString(R.string.logout))
						.setMessage(getString(R.string.logoutnetworkerror))
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										activity.finish();
									}

								}).create().show();
			}
		}).sequrinetLogin();
	}

	/**
	 * The scheme resource decides which action is accepted. If it contains nvidecon or ncbc, the
	 * intent's action is replaced with that word. For example, a scheme of ncbc makes sAction
	 * equal the scheme, so the check passes. The intent must then carry a URI with a numeric
	 * msgidx query parameter.
	 */
	private void onRequest(Intent intent) {
		String sAction = intent.getAction();
		Uri uriData = intent.getData();

		if (getString(R.string.scheme).contains("nvidecon"))
			sAction = "nvidecon";
		if (getString(R.string.scheme).contains("ncbc"))
			sAction = "ncbc";

		String sScheme = intent.getScheme();
		intent.getType();

		if (sAction.equals("android.intent.action.VIEW")
				|| sAction.equals(getString(R.string.scheme))
				|| sScheme.equals(getString(R.string.scheme))) {

			String msgIdx = uriData.getQueryParameter("msgidx");
			getPushList(msgIdx);
		}
	}

	/**
	 * Sends the connection's name, MAC, host, camera index and ports to the server as a PUT. The
	 * token comes from PrefName and is empty if it is absent, and camInfoIdx is always 1. The
	 * request is asynchronous, so the local database row below is updated straight away, whatever
	 * the server replies.
	 */
	private void editDVRinfo(Connection conn) {
		SharedPreferences settings = activity.getSharedPreferences("PrefName",
				Context.MODE_PRIVATE);
		String x_auth_token = settings.getString("X-AUTH-TOKEN", "");

		JSONObject param = new JSONObject();
		try {
			param.put("camName", conn.getDvrServerName());
			param.put("camMacAddress", conn.getMac());
			param.put("camInfoIdx", 1);
			param.put("url", conn.getHost());
			param.put("camIdx", conn.getSequrinetCamIdx());
			param.put("httpPort", conn.getHttpPort());
			param.put("rtspPort", conn.getRtspPort());

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IpexApiRequest jsObjRequest = new IpexApiRequest(Request.Method.PUT,
				"/service/ucg/info", param, update_deviceListener,
				update_deviceErrorListener);

		try {
			Map<String, String> headers = jsObjRequest.getHeaders();

			headers.put("X-AUTH-TOKEN", x_auth_token);
			// The token is added to the request's header map, and the map is set back on the
			// request.
			jsObjRequest.setHeaders(headers);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		NfOkHttpStack httpStack = new NfOkHttpStack();
		try {
			// Each call builds a new request queue on an NfOkHttpStack. Any exception is only
			// printed, and the database update below still runs.
			RequestManager.init(activity);
			MyVolley.newRequestQueue(activity, httpStack).add(jsObjRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// keep the local database in step with the server
		DBAdapter db = DBAdapter.getInstance(activity);
		String sequriId = settings.getString("SequriID", "");
		// SequriID is stored encrypted and is decrypted before it is saved with the connection.
		sequriId = ITX.DecryptBynaryToString(sequriId);

		db.open();
		db.updateConnection_SequrinetIdx(conn.getDvrServerName(),
				conn.getHost(), conn.getHttpPort(), conn.getRtspPort(),
				conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(),
				conn.getMac(), sequriId, conn.getSequrinetCamIdx());
		db.close();
	}

	/**
	 * Points the shared RequestManager at an NfOkHttpStack and keeps its queue in the fields. Here
	 * the token defaults to none when it is not stored.
	 */
	private void getPushList(String msgIdx) {
		RequestManager.init(activity);
		HttpStack httpstack = null;
		httpstack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(httpstack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();

		SharedPreferences settings = getSharedPreferences("PrefName",
				Context.MODE_PRIVATE);
		String x_auth_token = settings.getString("X-AUTH-TOKEN", "none");

		try {
			JSONObject param = new JSONObject();
			// For example, msgidx=42 gives {"msgIdx":42}. A null or non-numeric value makes
			// parseInt throw; the outer catch only prints this, so no request is sent.
			param.put("msgIdx", Integer.parseInt(msgIdx));

			IpexApiRequest jsObjRequest = new IpexApiRequest(
					Request.Method.POST, "/service/v2/push/list", param,
					getPushListListener, getPushListErrorListener);
			try {
				Map<String, String> headers = jsObjRequest.getHeaders();
				headers.put("X-AUTH-TOKEN", x_auth_token);
				jsObjRequest.setHeaders(headers);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			mRequestQueue.add(jsObjRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ErrorListener getPushListErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

		}
	};

	/**
	 * Acts only on code 200 and reads only the first row of data. A missing code leaves code at 0,
	 * which is ignored.
	 */
	private Listener<JSONObject> getPushListListener = new Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int code = 0;
			try {
				code = response.getInt("code");
			} catch (Exception e) {
			}
			if (code == 200) {
				try {
					JSONArray rows = response.getJSONArray("data");
					JSONObject arrayObject = rows.getJSONObject(0);
					// The alert and message fields hold JSON text inside strings, so each one is
					// parsed into its own object.
					JSONObject alert = new JSONObject(
							arrayObject.getString("alert"));
					JSONObject message = new JSONObject(
							arrayObject.getString("message"));

					String ipaddr = arrayObject.getString("camUrl");
					String httpport = arrayObject.getString("camHttpPort");
					String rtspport = arrayObject.getString("camRtspPort");
					String macAddr = arrayObject.getString("camMacAddress");
					String type = message.getString("type");
					String inputMode = arrayObject.getString("camAdvanced");
					int camIdx = arrayObject.getInt("camIdx");

					if (inputMode == null)
						inputMode = "a";

					ConvertLogChannel convert = new ConvertLogChannel();

					// The playback channel is worked out from the message object by
					// ConvertLogChannel, and the event time comes from its unixtimestamp field.
					int reqCh = convert.getLogChannel(message);
					int reqTimestamp = message.getInt("unixtimestamp");
					String dvrServerName = arrayObject.getString("camName");

					SharedPreferences settings = activity
							.getSharedPreferences("PrefName",
									Context.MODE_PRIVATE);
					String x_auth_token = settings.getString("X-AUTH-TOKEN", "");
					String sequriId = settings.getString("SequriID", "");
					sequriId = ITX.DecryptBynaryToString(sequriId);

					NfOkHttpStack httpStack = new NfOkHttpStack();
					RequestQueue queue = null;
					try {
						queue = MyVolley.newRequestQueue(activity, httpStack);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The values are copied into final locals so that the anonymous listener below
					// can capture them.
					final String fmacAddr = macAddr, fdvrServerName = dvrServerName, fipaddr = ipaddr, fhttpport = httpport, frtspport = rtspport;
					final int fcamIdx = camIdx, freqTimestamp = reqTimestamp, freqCh = reqCh;
					final String finputMode = inputMode;
					
					try {
						JSONObject param = new JSONObject();
						param.put("userId", sequriId);
						// Asks for the cameras registered to the decrypted SequriID. The listener
						// scans the rows for the first camMacAddress equal to the push's MAC. If
						// no row matches, or the code is not 200, playback is not opened.
						IpexApiRequest jsObjRequest = new IpexApiRequest(Request.Method.POST, "/service/ucg/infos/user", param,
								new Listener<JSONObject>() {

									@Override
									public void onResponse(JSONObject response) {
										int code = 0;
										try {
											code = response.getInt("code");
											if(code == 200){
												
												JSONArray rows = response.getJSONArray("data");

												for (int i = 0; i < rows.length(); i++) {
													String macAddrLocal = rows.getJSONObject(i).getString("camMacAddress");
													
													if(fmacAddr.equals(macAddrLocal)){
														
														// ITX.pushSSL must be set before openPlayback, which
														// chooses http or https from it.
														ITX.pushSSL     = rows.getJSONObject(i).getBoolean("https");
														ITX.swver    	= rows.getJSONObject(i).getString("contractNo");
														
														openPlayback(fmacAddr, fipaddr, fhttpport, frtspport, freqCh, freqTimestamp, finputMode, fcamIdx, fdvrServerName);
														// Stopping at the first match means openPlayback
														// runs at most once per reply.
														break;
													}
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								},  new ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
									}
								});
						try {
							Map<String, String> headers = jsObjRequest.getHeaders();
							headers.put("X-AUTH-TOKEN", x_auth_token);
							jsObjRequest.setHeaders(headers);

						} catch (AuthFailureError e) {
							e.printStackTrace();
						}
						queue.add(jsObjRequest);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Builds the Connection for the pushed camera. Credentials and the auto-login flag come from
	 * the local row for camIdx when there is one; otherwise they stay null and 0. The ports arrive
	 * as strings and are parsed here.
	 */
	private void openPlayback(final String macaddr, final String ipaddr, final String httpport, final String rtspport, final int reqCh, final int reqTimestamp, final String inputMode, final int camIdx, final String dvrServerName){
		String userId = null, userPw = null;
		Long connId = -1L;
		boolean isShow = true;
		int httpPort = Integer.parseInt(httpport);
		int rtspPort = Integer.parseInt(rtspport);
		int autologin = 0;
		
		DBAdapter db = DBAdapter.getInstance(activity);
		db.open();
		Cursor c = db.fetchConnection_for_Sequri(1L, camIdx);
		
		if (c.getCount() != 0) {
			// short values are stored in plain text, longer ones encrypted
			if ((c.getString(2).length() > 0) && (c.getString(2).length() < 20)) {
				userId = c.getString(2);
				userPw = c.getString(3);
			} else {
				userId = ITX.DecryptBynaryToString(c.getString(2));
				userPw = ITX.DecryptBynaryToString(c.getString(3));
			}
			autologin = c.getInt(4);
		}
		else{
			userId = null;
			userPw = null;
			autologin = 0;
		}
		c.close();
		db.close();

		ITX.macaddr = macaddr;
		// These fields are read later by mHandler when it builds the playback intent.
		ch = reqCh;
		timestamp = reqTimestamp;
		String itxProtocol;
		if (ITX.pushSSL){
			itxProtocol = "https";
		}else{
			itxProtocol = "http";
		}
		
		// The connection ID is -1, and the protocol follows ITX.pushSSL, which the camera list
		// reply set.
		conn = new Connection(connId, dvrServerName, ipaddr, httpPort, rtspPort, userId, userPw, autologin, isShow, macaddr, camIdx, inputMode, itxProtocol);
		
		// handler ignores what, arg1 and obj. The message only triggers the connect, using the
		// conn assigned just above.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = reqCh;
		msg.obj = reqTimestamp;
		handler.sendMessage(msg);
	}

}
