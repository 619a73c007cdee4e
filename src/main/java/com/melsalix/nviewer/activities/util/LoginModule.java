/*
 * Logs in to a device over one or two paths: a direct HTTP live-status request (labelled DDNS)
 * and, for Sequrinet entries with a MAC and a contract number, a second live-status request sent
 * through a Connection built by ConnectController (labelled PDC). tryConnect resets state and
 * either shows the credential dialog or calls doConnect. doConnect picks a route from the
 * Connection's fields and queues Volley requests, whose listeners call connectionSuccess,
 * connectionAbnormal or connectionFail. Those synchronized methods share the connecting and live
 * flags, tell the Handler the outcome, dismiss the progress dialog and start sendIMA on a new
 * thread. setActivity_before_doConnect must run before tryConnect, because initVars, the dialogs
 * and the toasts use the stored Context and Handler.
 */
package com.melsalix.nviewer.activities.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.httpapi.proc.ImaRequest;
import com.melsalix.httpapi.proc.NfApiLiveStatusRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiSystemInfoRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.LoginInputDialog;
import com.torbezo.pdc.Pdc;

import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModule {
	
	/**
	 * Lazily created by getInstance and shared, so its fields carry over between logins until
	 * initVars resets them.
	 */
	private static LoginModule instance;

	/**
	 * Taken from RequestManager in initVars and replaced again in setMacAddress. Every request is
	 * tagged with this module, so cancelAll(this) drops all of them.
	 */
	private RequestQueue mRequestQueue;
	private RequestManager mRequestManager;
	
	/**
	 * Message.what codes for the stored Handler. CONNECT_SUCCESS carries the winning Connection in
	 * obj and CONNECT_FAIL carries conn. CLOSE_ACTIVITY is sent empty after the user cancels.
	 */
	public static final int CONNECT_SUCCESS = 1001;
	public static final int CONNECT_FAIL = 1002;
	public static final int CLOSE_ACTIVITY = 1005;
	
	private enum PROGRESS_DIALOG_TYPE {
		CONNECTING_PROGRESS_DIALOG,
		LOG_IN_DIALOG
	}
	
	/**
	 * Names the path that reports a result. NONE and BOTH clear every flag in connectionAbnormal
	 * and connectionFail.
	 */
	private enum CONN_TYPE {
		DDNS,
		PDC,
		NONE,
		BOTH
	}
	
	private Context activity;
	private Handler mHandler = null;
	
	/**
	 * A ConnectingFlag lets connect or pdcConnect still queue a request on that path. A ConnFlag
	 * counts the path as live; once both ConnFlags are false, the attempt is over and the final
	 * failure handling runs.
	 */
	private boolean ddnsConnectingFlag = false;
	private boolean pdcConnectingFlag = false;
	private boolean ddnsConnFlag = false;
	private boolean pdcConnFlag = false;
	
	private long connectionStartTime = 0;
	
	private Connection conn, pdcConn, ddnsConn;
	/**
	 * Static, unlike the other flags. connectionSuccess sets the one for the path that delivered
	 * the result, and sendIMA reads both to build its report.
	 */
	private static boolean connectedDDNSFlag;
	private static boolean connectedPdcFlag;
	
	private ConnectController connCtrl;
	
	private Thread pdcThread, ddnsThread;
	private Thread sendIMAThread;
	private ProgressDialog progressDialog;
	/**
	 * Handles the DDNS reply. The body is parsed into key/value params and checkResponse turns
	 * them into a result code. Only SUCCESS_TO_CONNECT leads to connectionSuccess; each listed
	 * error code shows a toast and calls connectionAbnormal(DDNS). A code outside the switch does
	 * nothing, so the path stays in its connecting state.
	 */
	private Listener<String> liveStatusListener = new Listener<String>() {

		@Override
		public void onResponse(String response) {
			Log.d(TAG, "ddns connection response");
			Map<String, String> params = NfApiStringRequest.parseString(response);
			int resultReturn = NfApiStringRequest.checkResponse(params);
			NfApiLiveStatusRequest.procLiveStatus(params, resultReturn);
			switch (resultReturn) {

			case NfApiStringRequest.SUCCESS_TO_CONNECT:
				// A non-positive RTSP port rebuilds ddnsConn through the Connection constructor
				// before it is handed to the Handler.
				if (ddnsConn.getRtspPort() <= 0 ) {
					ddnsConn = new Connection(ddnsConn);
				}
				connectionSuccess(CONN_TYPE.DDNS);
				break;
			case NfApiStringRequest.DEVICE_RESOURCE_FULL:
				Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.DDNS);
				break;
			case NfApiStringRequest.DEVICE_INTERNAL_ERR:
				Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.DDNS);
				break;
			case NfApiStringRequest.REQ_PARAMETER_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.DDNS);
				break;
			case NfApiStringRequest.AUTHENTICATION_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.DDNS);
				break;
			case NfApiStringRequest.FAIL_TO_CONNECT:
				// Unlike the other cases, this toast starts with the device's own return_msg
				// value.
				Toast.makeText(activity, params.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultReturn), Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.DDNS);
				break;
			}
			
		}
		
	};
	
	/**
	 * Same handling as liveStatusListener, but it reads pdcConn and reports CONN_TYPE.PDC.
	 */
	private Listener<String> pdcLiveStatusListener = new Listener<String>() {

		@Override
		public void onResponse(String response) {
			Log.d(TAG, "pdc connection response");
			Map<String, String> params = NfApiStringRequest.parseString(response);
			int resultReturn = NfApiStringRequest.checkResponse(params);
			NfApiLiveStatusRequest.procLiveStatus(params, resultReturn);
			switch (resultReturn) {

			case NfApiStringRequest.SUCCESS_TO_CONNECT:
				if (pdcConn.getRtspPort() <= 0 ) {
					pdcConn = new Connection(pdcConn);
				}
				connectionSuccess(CONN_TYPE.PDC);
				break;
			case NfApiStringRequest.DEVICE_RESOURCE_FULL:
				Toast.makeText(activity, "Fail to Connect.\nDevice Resource Full.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.PDC);
				break;
			case NfApiStringRequest.DEVICE_INTERNAL_ERR:
				Toast.makeText(activity, "Fail to Connect.\nDevice Internal Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.PDC);
				break;
			case NfApiStringRequest.REQ_PARAMETER_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Parameter Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.PDC);
				break;
			case NfApiStringRequest.AUTHENTICATION_ERR:
				Toast.makeText(activity, "Fail to Connect.\nHTTP API Request Authentication Error.", Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.PDC);
				break;
			case NfApiStringRequest.FAIL_TO_CONNECT:
				Toast.makeText(activity, params.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(resultReturn), Toast.LENGTH_SHORT).show();
				connectionAbnormal(CONN_TYPE.PDC);
				break;
			}
			
		}
		
	};
	
	/**
	 * Handles a DDNS request error. For NoConnectionError, and for any other non-null error except
	 * AuthFailureError, the request is sent again after switchSSL when the SSL string equals
	 * ITX.DEFAULT_SSL; otherwise connectionFail(DDNS) runs. AuthFailureError goes to
	 * connectionAbnormal instead, which shows the check-your-details toast once no path is live.
	 */
	private ErrorListener liveStatusErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "ddns connection error");			
			if (error instanceof NoConnectionError) {
				if (ddnsConn.getUseSSLString() == ITX.DEFAULT_SSL) {
					ddnsConn.switchSSL();
					connect(ddnsConn);
				} else {
					connectionFail(CONN_TYPE.DDNS);
				}
			} else if (error instanceof AuthFailureError) {
				connectionAbnormal(CONN_TYPE.DDNS);
			} else if (error instanceof TimeoutError || error != null) {
				if (ddnsConn.getUseSSLString() == ITX.DEFAULT_SSL) {
					ddnsConn.switchSSL();
					connect(ddnsConn);
				} else {
					connectionFail(CONN_TYPE.DDNS);
				}
			}

		}
		
	};
	
	/**
	 * Any PDC error, whatever its type, ends the controller's PDC session before
	 * connectionFail(PDC).
	 */
	private ErrorListener pdcLiveStatusErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "pdc connection error");
			connCtrl.pdc_finalize();
			connectionFail(CONN_TYPE.PDC);
		}
		
	};
	
	public static LoginModule getInstance() {
		if (instance == null) {
			instance = new LoginModule();
		}
		return instance;
	}
	
	
	/**
	 * Must run before tryConnect. It stores the Activity used for toasts, dialogs, runOnUiThread
	 * and system services, and the Handler that receives every result message.
	 */
	public void setActivity_before_doConnect(Activity activity, Handler h) {
		this.activity = activity;
		mHandler = h;
	}
	
	/**
	 * Puts both paths back to connecting but not live; doConnect sets the ConnFlag of each path it
	 * starts. It also re-initialises RequestManager with a new NfOkHttpStack and caches the queue
	 * that connect, pdcConnect and sendIMA add to.
	 */
	private void initVars(Connection c) {
		conn = c;
		ddnsConnFlag = false;
		pdcConnFlag = false;
		ddnsConnectingFlag = true;
		pdcConnectingFlag = true;
		
		connectedDDNSFlag = false;
		connectedPdcFlag = false;
		
		connCtrl = ConnectController.getInstance(activity);
		RequestManager.init(activity);
        NfOkHttpStack stack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(stack);
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
	}
	
	/**
	 * Opens the login dialog when the user id or password is null or empty, or when auto login is
	 * 0. For example, a stored id and password with autoLogin 0 still prompt the user; with
	 * autoLogin 1 it connects at once.
	 */
	public void tryConnect(Connection c) {
		initVars(c);
		if ((c.getUserId() == null || c.getUserId().equals("")) || (c.getUserPw() == null || c.getUserPw().equals("")) || 
				c.getAutoLogin() == 0) {
			this.showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG);
		} else {
			doConnect(c);
		}
	}
	
	/**
	 * Chooses one of four routes. A valid non-Sequrinet entry connects directly. A Sequrinet entry
	 * with a MAC and a contract number other than the string "null" runs PDC and DDNS threads. A
	 * Sequrinet entry with a MAC and contract "null" connects directly. A Sequrinet entry with an
	 * empty MAC connects directly and then asks the device for its MAC. Anything else shows a
	 * toast and ends through connectionAbnormal(NONE).
	 */
	public void doConnect(final Connection c) {
		
		if (c.isValid() && !c.getIsSequrinet()) {
			new Thread(new Runnable() {
			
				@Override
				public void run() {
					((Activity)activity).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Skips creating a second spinner when one from an earlier attempt is
							// still showing.
							if (progressDialog == null || !progressDialog.isShowing()) {
								showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
							}
						}
						
					});
					// Marks DDNS live, so a later failure on it passes the early return in
					// connectionAbnormal and connectionFail.
					ddnsConnFlag = true;
					connect(c);
				}
			}).run();
		} else if (!c.getMac().equals("") && c.getIsSequrinet() && !c.getContractNo().equals("null")) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					((Activity)activity).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog == null || !progressDialog.isShowing()) {
								showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
							}
						}
						
					});
					// Start point for the delay_ms value that sendIMA reports.
					connectionStartTime = System.currentTimeMillis();
					// Each path gets its own Connection object, since connect and pdcConnect each
					// reassign and change the one they are given.
					pdcConn = new Connection(c);
					ddnsConn = new Connection(c);
					
					pdcThread = new Thread(new Runnable() {
		
						@Override
						public void run() {
							pdcConnect(pdcConn);
							
						}
						
					});
					
					ddnsThread = new Thread(new Runnable() {
		
						@Override
						public void run() {
							connect(ddnsConn);
							
						}
						
					});
					
					// Takes the fourth dot-separated field of ITX.swver, so a non-null swver needs
					// at least four fields.
					String bundle = "";
					if (ITX.swver != null) {
						bundle = ITX.swver.split("\\.")[3];	
					}
					// PDC is marked live before its thread starts, so an early PDC failure is
					// counted.
					pdcConnFlag = true;
					if (!bundle.equals("58") || !bundle.equals("58A")) {
						ddnsConnFlag = true;
						ddnsThread.start();
					}
					pdcThread.start();
				}
			}).start();
		} else if (!c.getMac().equals("") && c.getIsSequrinet() && c.getContractNo().equals("null")) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					((Activity)activity).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog == null || !progressDialog.isShowing()) {
								showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
							}
						}
						
					});
					ddnsConnFlag = true;
					connect(c);
				}
			}).run();
		} else if (c.getMac().equals("") && c.getIsSequrinet()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					((Activity)activity).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog == null || !progressDialog.isShowing()) {
								showDialog(PROGRESS_DIALOG_TYPE.CONNECTING_PROGRESS_DIALOG);
							}
						}
						
					});
					ddnsConnFlag = true;
					connect(c);
					// Runs once the live-status request is queued, not answered; the MAC arrives
					// later through setMacListener.
					setMacAddress();
				}
			}).start();
		} else {
			Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
			connectionAbnormal(CONN_TYPE.NONE);
		}
	}
	
	private static final String TAG = "LoginModule";

	/**
	 * Builds the DDNS live-status request from the connection's SSL string, host, HTTP port and
	 * credentials, and tags it for cancelAll(this). It stores c as ddnsConn, which the listeners
	 * and the SSL retry read. A malformed URL prints a stack trace and queues nothing. If
	 * ddnsConnectingFlag is already false, for example after a success or a cancel, the request is
	 * built but not queued.
	 */
	private void connect(Connection c) {
		
		Log.d(TAG, "Try ddns connection");
		ddnsConn = c;
		NfApiLiveStatusRequest request = null;
		
		try {
			request = new NfApiLiveStatusRequest(
					0,
					ddnsConn.getUseSSLString(),
					ddnsConn.getHost(), 
					ddnsConn.getHttpPort(),
					liveStatusListener,
					liveStatusErrorListener
					);
			
			request.setUserNamePassword(ddnsConn.getUserId(), ddnsConn.getUserPw());
			request.setTag(this);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		if (request == null) {
			return;
		}
		
		@SuppressWarnings("unused") String url = request.getUrl();
		if (ddnsConnectingFlag) {
			mRequestQueue.add(request);
		}
		
		Log.d(TAG, "connect to " + ddnsConn.getHost());	
	}
	
	private void pdcConnect(Connection c) {

		Log.d(TAG, "Try pdc connection");
		NfApiLiveStatusRequest request = null;

		
		String bundle = "100";
		if (conn.getContractNo().length() >= 4 && conn.getContractNo().split("\\.").length >= 4) {
			bundle = conn.getContractNo().split("\\.")[3];	
		}
		
		Log.e("vendor", bundle);
		pdcConn = c;
		if (pdcConn.getIsSequrinet()) {
			Connection connection;
			if (bundle.equals("58") || bundle.equals("115")) {
				connection = connCtrl.setConnectionForSequrinet(pdcConn.getRowId(), pdcConn.getMac(), 
						pdcConn.getDvrServerName(), 
						pdcConn.getUserId(), pdcConn.getUserPw(), pdcConn.getAutoLogin(), pdcConn.getSequrinetCamIdx(), 
						pdcConn.getInputMode(), 3);
			} else {
				connection = connCtrl.setConnectionForSequrinet(pdcConn.getRowId(), pdcConn.getMac(), 
						pdcConn.getDvrServerName(), 
						pdcConn.getUserId(), pdcConn.getUserPw(), pdcConn.getAutoLogin(), pdcConn.getSequrinetCamIdx(), 
						pdcConn.getInputMode(), 1);
			}
			// pdcConn was set to c before the controller call. If it now holds another object,
			// this attempt stops without reporting anything.
			if (pdcConn != c) {
				Log.d("test", "test");
				return;
			}
			if (connection == null) {
				connectionFail(CONN_TYPE.PDC);
				return;
			} else {
				connection.setUseSSL(pdcConn.getUseSSL());
				pdcConn = connection;
			}
			try {
				request = new NfApiLiveStatusRequest(
						0,
						pdcConn.getUseSSLString(),
						pdcConn.getHost(), 
						pdcConn.getHttpPort(),
						pdcLiveStatusListener,
						pdcLiveStatusErrorListener
						);
				
				request.setUserNamePassword(pdcConn.getUserId(), pdcConn.getUserPw());
				request.setTag(this);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			if (request == null) {
				return;
			}
			// As in connect, the request is queued only while the PDC path is still connecting.
			if (pdcConnectingFlag) {
				mRequestQueue.add(request);
			}
		} else {
			connectionFail(CONN_TYPE.PDC);
		}
	}
	
	
	
	/**
	 * Synchronized because both listeners, for both paths, can call it. A DDNS success is dropped
	 * if PDC already connected; a PDC success is dropped, and its session finalised, if DDNS
	 * already connected. Otherwise it records the network type, cancels the other tagged requests,
	 * sends CONNECT_SUCCESS with the winning Connection, starts sendIMA and dismisses the spinner.
	 */
	private synchronized void connectionSuccess(CONN_TYPE type) {
		Message msg = Message.obtain();
		if (type == CONN_TYPE.DDNS) {
			ddnsConnectingFlag = false;
			if (connectedPdcFlag) {
				return;
			}
			ITX.eNT_Network_Connection = 4;
			connectedDDNSFlag = true;
			msg.obj = ddnsConn;
		} else if (type == CONN_TYPE.PDC) {
			pdcConnectingFlag = false;
			if (connectedDDNSFlag) {
				connCtrl.pdc_finalize();
				return;
			}
			// Copies the PDC connection type into ITX.eNT_Network_Connection. Only types 2 and 3
			// set connectedPdcFlag, so after type 1 or an unknown type a later DDNS success still
			// goes through, and sendIMA reports PDC as not connected.
			switch (Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE)) {
			case 1:
				ITX.eNT_Network_Connection = 1;
				break;
			case 2:
				ITX.eNT_Network_Connection = 2;
				connectedPdcFlag = true;
				break;
			case 3:
				ITX.eNT_Network_Connection = 3;
				connectedPdcFlag = true;
				break;
			default:
				ITX.eNT_Network_Connection = 0;
				break;
			}
			msg.obj = pdcConn;
		}
		
		// Removes the other path's pending request, which carries the same tag.
		if (mRequestManager != null) {
			mRequestManager.getRequestQueue().cancelAll(this);
		}
		
		msg.what = LoginModule.CONNECT_SUCCESS;
		mHandler.sendMessage(msg);	
		
		sendIMAThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				sendIMA();
			}
		});
		sendIMAThread.start();
		
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; the exception is printed and ignored.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Ends a path after a refusal from the device or an authentication failure. A report for DDNS
	 * or PDC whose ConnFlag is already false is ignored, so duplicates and results after a cancel
	 * do nothing. NONE and BOTH stop everything and cancel queued requests, while DDNS or PDC
	 * clear only that path. When no path is live it dismisses the spinner, shows a toast, starts
	 * sendIMA and resets the network type to 0, without sending any Handler message.
	 */
	private synchronized void connectionAbnormal(CONN_TYPE type) {
		if (type == CONN_TYPE.DDNS && !ddnsConnFlag || type == CONN_TYPE.PDC && !pdcConnFlag) {
			return;
		}
		switch (type) {
		case BOTH:
		case NONE:
			ddnsConnFlag = false;
			pdcConnFlag = false;
			ddnsConnectingFlag = false;
			pdcConnectingFlag = false;
			if (mRequestManager != null) {
				mRequestManager.getRequestQueue().cancelAll(this);
			}
			break;
		case DDNS:
			ddnsConnFlag = false;
			ddnsConnectingFlag = false;
			break;
		case PDC:
			pdcConnectingFlag = false;
			pdcConnFlag = false;
			break;
		default:
			Log.e(TAG, "Return Not OK, but unknown TYPE");
		}
		
		if (!ddnsConnFlag && !pdcConnFlag) {
			
			try {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			Toast.makeText(activity, "Fail to connect.\nCheck the connecting information.", Toast.LENGTH_SHORT).show();
			sendIMAThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					sendIMA();
				}
			});
			sendIMAThread.start();		
			ITX.eNT_Network_Connection = 0;
		}
	}

	/**
	 * Same bookkeeping as connectionAbnormal, used for network errors or a missing PDC connection.
	 * NONE and BOTH do not cancel queued requests here. When no path is left it sends CONNECT_FAIL
	 * with conn instead of a toast. Example: on the dual route, a PDC error while DDNS is still
	 * live only clears the PDC flags, and the Handler hears nothing until DDNS also fails.
	 */
	private synchronized void connectionFail(CONN_TYPE type) {
		
		if (type == CONN_TYPE.DDNS && !ddnsConnFlag || type == CONN_TYPE.PDC && !pdcConnFlag) {
			return;
		}
		switch (type) {
		case BOTH:
		case NONE:
			ddnsConnFlag = false;
			pdcConnFlag = false;
			ddnsConnectingFlag = false;
			pdcConnectingFlag = false;
			break;
		case DDNS:
			ddnsConnectingFlag = false;
			ddnsConnFlag = false;
			break;
		case PDC:
			pdcConnectingFlag = false;
			pdcConnFlag = false;
			break;
		default:
			Log.e(TAG, "Return Not OK, but unknown TYPE");

		}
		if (!ddnsConnFlag && !pdcConnFlag) {	

			try {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			ITX.eNT_Network_Connection = 0;
		
			Message msg = Message.obtain();
			msg.what = LoginModule.CONNECT_FAIL;
			msg.obj = conn;
			mHandler.sendMessage(msg);		
			sendIMAThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					sendIMA();
				}
			});
			sendIMAThread.start();
		}
	}

	
	/**
	 * Reopens the credential dialog for the conn stored by the last tryConnect.
	 */
	public void openLoginDialog() {
		showDialog(PROGRESS_DIALOG_TYPE.LOG_IN_DIALOG);
	}
	
	/**
	 * Builds either the spinner or the credential dialog around conn, so initVars must have run
	 * first.
	 */
	private void showDialog(PROGRESS_DIALOG_TYPE type) {
		switch(type) {
		case CONNECTING_PROGRESS_DIALOG:
			progressDialog = 						
					new ProgressDialog(activity);
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Connecting to " + conn.getDvrServerName() + "\nPlease wait...");
			// Cancelling the spinner, including by a touch outside it, stops both paths through
			// connectionAbnormal(BOTH) and asks the Handler to close the activity.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					connectionAbnormal(CONN_TYPE.BOTH);
					mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
				}
				
			});
			try {
				progressDialog.show();
			} catch(Exception e) {
				Log.d("LoginMoudle", "Dialog show error");
			}
			break;
		case LOG_IN_DIALOG:
			String msg = activity.getString((R.string.inputdialogmsg)) + " " + conn.getDvrServerName() + "\n" +
					"(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")";
			// A stored literal "null" shows as an empty field rather than the word.
			if (conn.getUserId().equals("null")) {
				conn.setUserId("");
			}
			
			if (conn.getUserPw().equals("null")) {
				conn.setUserPw("");
			}
			LoginInputDialog diag = new LoginInputDialog(
				activity,
				activity.getString(R.string.inputdialogtitle),
				msg,
				conn.getUserId(),
				conn.getUserPw(),
				new LoginInputDialog.TryLogin() {
					
					@Override
					public void tryLogin(String id, String pw, int autoLogin) {
						conn.setAutoLogin(autoLogin);
						conn.setUserId(id);
						conn.setUserPw(pw);
						if (conn.getUserId() == null || conn.getUserPw() == null ||
								conn.getUserId().equals("") || conn.getUserPw().equals("")) {
							Toast.makeText(activity, activity.getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
						} else {
							doConnect(conn);
						}
						
					}
					
					@Override
					public void failLogin() {
						connectionAbnormal(CONN_TYPE.NONE);
						mHandler.sendEmptyMessage(CLOSE_ACTIVITY);
					}
				}
				);
			
			if (diag.isShowing()) {
				diag.dismiss();
			} else {
				diag.show();
			}	
			break;
		}
	}
	
	/**
	 * Reads macaddr from the system-info reply and stores it on ddnsConn, then sends that
	 * Connection to the Handler with what 109. If the key is missing, the MAC is set to null.
	 */
	private Listener<String> setMacListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			Map<String, String> params = NfApiStringRequest.parseString(response);
			String mac = params.get("macaddr");
			ddnsConn.setMac(mac);
			
			Message msg = Message.obtain();
			msg.obj = ddnsConn;
			msg.what = 109;
			mHandler.sendMessage(msg);
		}
		
	};
	
	/**
	 * Errors are ignored here, so no MAC message reaches the Handler.
	 */
	private ErrorListener setMacErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			
		}
		
	};
	
	/**
	 * Asks conn's host for system info using the same SSL setting and credentials. It
	 * re-initialises RequestManager and replaces the cached queue before adding the request. A
	 * malformed URL prints a stack trace and queues nothing.
	 */
	private void setMacAddress() {
		NfApiSystemInfoRequest request = null;
		try {
			request = new NfApiSystemInfoRequest(
					1,
					conn.getUseSSLString(),
					conn.getHost(),
					conn.getHttpPort(),
					NfApiSystemInfoRequest.makeParam(),
					setMacListener,
					setMacErrorListener
						
			);
			request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			request.setTag(this);
			
			RequestManager.init(activity);
	        NfOkHttpStack stack = new NfOkHttpStack();
	        RequestManager.getInstance().setHttpStack(stack);
	        mRequestManager = RequestManager.getInstance();
	        mRequestQueue = mRequestManager.getRequestQueue();
	        mRequestQueue.add(request);
	        
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a JSON report of the attempt and posts it through ImaRequest, keyed by the device
	 * MAC. c becomes the connected Connection, with PDC taking precedence when both flags are set.
	 * If neither path connected, or c is not a Sequrinet entry, it returns before any request is
	 * built.
	 */
	@SuppressWarnings("deprecation")
	private void sendIMA() {
		JSONObject img = new JSONObject();
		Connection c;
		ConnectivityManager mConnMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = mConnMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		ConnectController connCtrl = ConnectController.getInstance(activity);
		c = null;
		try {
			if (connectedDDNSFlag) {
				c = ddnsConn;
				img.put("result_ddns", 1);	
			} else {
				img.put("result_ddns", 0);
			}
			
			if (connectedPdcFlag) {
				c = pdcConn;
				switch(ITX.eNT_Network_Connection) {
				case 0:
					if (Pdc.pdc_proxy_get_ip(connCtrl.mHandle).equals("127.0.0.1")) {
						img.put("result_pdc", 500);	
						break;
					}
					img.put("result_pdc", 3);	
					break;
				case 2:
					img.put("result_pdc", 1);
					break;
				case 3:
					img.put("result_pdc", 2);
					break;
				default:
					Log.e("sendIma", "unknown pdc network type");
					break;
				}
				img.put("result_pdc", 1);
			} else {
				img.put("result_pdc", 0);
			}
			
			if (c == null || !c.getIsSequrinet()) {
				return;
			}
			
			String bundle = "100";
			if (ITX.swver != null) {
				bundle = ITX.swver.split("\\.")[3];	
			}
			
			img.put("device_id", c.getMac());
			img.put("device_fwver", ITX.swver);
			
			img.put("client_model", android.os.Build.MANUFACTURER +"/" + android.os.Build.MODEL + "/" + android.os.Build.PRODUCT);
			img.put("client_os", android.os.Build.VERSION.SDK_INT);
			
			
			img.put("client_swver", activity.getResources().getString(R.string.version));
			// Reports wifi when the Wi-Fi NetworkInfo is connected, otherwise wwan.
			if (networkInfo.isConnected()) {
				img.put("client_network", "wifi");	
			} else {
				img.put("client_network", "wwan");	
			}
			// Counted from connectionStartTime, which only the dual-path route in doConnect sets.
			img.put("delay_ms", System.currentTimeMillis() - connectionStartTime);

			Log.d("sendIma", img.toString());
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		ImaRequest request = new ImaRequest(c.getMac(), img, new Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				Log.d("sendIma end time", ""+System.currentTimeMillis());				
			}},
		new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("sendIma end time", ""+System.currentTimeMillis());				
			}	
				
		});
	
		if (!"release".equals("release")) {
			return;
		}
		Log.d("sendIma start time", ""+System.currentTimeMillis());		
		// Added to the queue cached by initVars or setMacAddress; both listeners only log when the
		// request finishes.
		mRequestQueue.add(request);
	}
}
