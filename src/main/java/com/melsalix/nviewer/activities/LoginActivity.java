/*
 * Runs a login step for a device connection that the launching intent supplies under the "conn"
 * key. On first resume it either asks for an ID and password or sends a live-status HTTP request
 * with the stored credentials through the Volley queue of the shared RequestManager. The response
 * listener turns the parsed response code into success, which returns the possibly rebuilt
 * connection with RESULT_OK, or, for the listed error codes, a toast and finish. A plain-http
 * request that fails with NoConnectionError is retried once over https before the attempt ends.
 * The http_goal map records per-step progress that connectionSuccess reads, and every request
 * carries the tag "login" so that one call can cancel them all.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.melsalix.httpapi.proc.NfApiInfoJsRequest;
import com.melsalix.httpapi.proc.NfApiLiveStatusRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
    /**
     * Guards onResume so the connect-or-prompt decision runs once per activity instance: it is
     * false after onCreate and set true on the first resume, so coming back from another screen
     * does not send a second request.
     */
    private boolean bIsConnectStart;

    /**
     * Dialog ids that showDialog passes to onCreateDialog.
     */
    private static final int CONNECTING_PROGRESS_DIALOG = 0;
    private static final int LOG_IN_DIALOG = 1;

    TimezoneController connTz;
	Connection conn;
    private long rowId;
	/**
	 * Progress per step, where 0 is pending and 1 is done; connectionSuccess returns a result only
	 * when "http_login" is 1.
	 */
	private Map<String, Integer> http_goal = new HashMap<String, Integer>();
	private RequestManager mRequestManager;
	private RequestQueue mRequestQueue;
	/**
	 * Set once the https retry is queued, so a second NoConnectionError ends the attempt instead
	 * of retrying again.
	 */
	private boolean bHttpsTried;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_up);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must put the Connection in the intent extras under "conn".
		conn = (Connection) bundle.getParcelable("conn");
		bIsConnectStart = false;
        // Seeds http_goal before any listener or connectionSuccess can read it.
        initVars(conn);
	}

	@Override
	protected void onResume() {
		super.onResume();		

		if(!bIsConnectStart){
	    bIsConnectStart = true;
			// A connection that reports itself valid is connected at once, without a prompt.
			if (conn.isValid()) {
		    	connect(conn);
			} else {
				// Otherwise a missing or empty ID or password opens the login dialog, whose Ok
				// button rebuilds conn from the typed values and calls connect.
				if (conn != null && conn.getUserId() == null || conn.getUserId().equals("") || conn.getUserPw() == null || conn.getUserPw().equals("")) {
                    showDialog(LOG_IN_DIALOG);
                } else {
                	// With credentials present, only a connection flagged by getIsSequrinet is
                	// tried; any other gets a toast and finish without setResult, so the caller
                	// sees RESULT_CANCELED.
                	if (conn.getIsSequrinet()) {
                		connect(conn);
                    } else {
                        Toast.makeText(this, "Fail to Connect.\nCheck the connecting infomation.", 0).show();
                        finish();
                    }
                }
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	private void initVars(Connection _conn) {
		// initialize
    	http_goal.put("http_login", 0);
    	http_goal.put("http_auth", 0);
	}
    
    private void connect(Connection _conn) {
		// The progress dialog goes up before the request so that its cancel listener can end the
		// login; connectionSuccess takes it down.
		showDialog(CONNECTING_PROGRESS_DIALOG);
		// Reset on every connect call, so an attempt started from the login dialog gets its own
		// single https retry.
		bHttpsTried = false;
		
	    // The manager is initialised and given an NfOkHttpStack before its queue is fetched, so
	    // requests from here go through that stack.
	    RequestManager.init(getBaseContext());
	    NfOkHttpStack stack  = new NfOkHttpStack();
	    RequestManager.getInstance().setHttpStack(stack);
	    mRequestManager = RequestManager.getInstance();
	    mRequestQueue = mRequestManager.getRequestQueue();
	    try {
	    	// The first attempt always uses plain http on the connection's HTTP port; the error
	    	// listener switches the scheme to https on the same port.
	    	NfApiLiveStatusRequest liveStatusReq = new NfApiLiveStatusRequest(Request.Method.GET, "http", _conn.getHost(), _conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
	    	liveStatusReq.setUserNamePassword(_conn.getUserId(), _conn.getUserPw());
	        liveStatusReq.setTag("login");
	    	mRequestQueue.add(liveStatusReq);
	    } catch (MalformedURLException urlEx) {
	    	urlEx.printStackTrace();
	    }
	}
   
    private Listener<String> liveStatusListener = new Listener<String>() {

		@Override
		public void onResponse(String response) {
			// The body is parsed into key/value pairs, reduced to one response code and handed to
			// procLiveStatus before this switch acts on the code.
			Map<String, String> params = NfApiStringRequest.parseString(response);
			int responseCode = NfApiStringRequest.checkResponse(params);
			NfApiLiveStatusRequest.procLiveStatus(params, responseCode);
			
			switch (responseCode) {
	        case NfApiStringRequest.SUCCESS_TO_CONNECT:
	        	// When the connection has no RTSP port, conn is rebuilt. It keeps host, ports,
	        	// credentials and flags and takes fixed trailing values. This rebuilt object is
	        	// what connectionSuccess returns.
	        	if (conn.getRtspPort() <= 0) {
	        		conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), conn.getAutoLogin(), conn.getIsSequrinet(), "", -1, "m", ITX.DEFAULT_SSL);
	        	}
	        	// Must come before connectionSuccess, which sets RESULT_OK only when this entry is
	        	// 1.
	        	http_goal.put("http_login", 1);
	        	connectionSuccess();
	            break;
	        case NfApiStringRequest.DEVICE_RESOURCE_FULL:
	        	Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Resource Full.", 0).show();
		        finish();  
	            break;
	        case NfApiStringRequest.DEVICE_INTERNAL_ERR:
	        	Toast.makeText(getBaseContext(), "Fail to Connect.\nDevice Internal Error.", 0).show();
		        finish();  
	            break;
	        case NfApiStringRequest.REQ_PARAMETER_ERR:
	        	Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Parameter Error.", 0).show();
		        finish();  
	            break;
	        case NfApiStringRequest.AUTHENTICATION_ERR:
	        	Toast.makeText(getBaseContext(), "Fail to Connect.\nHTTP API Request Authentication Error.", 0).show();
		        finish();  	
	            break;
	        case NfApiStringRequest.FAIL_TO_CONNECT:
	        	// The device's own return_msg is placed before the generic text and the message
	        	// for the code.
	        	Toast.makeText(getBaseContext(), params.get("return_msg") + "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(responseCode), 0).show();
		        finish();
	            break;
	        // Any other code leaves the progress dialog open and the activity running.
	        default: {
	        	 break;
	        }
			}
		}
    };
    
    private ErrorListener liveStatusErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Example: http is refused with NoConnectionError, so https is queued with bHttpsTried
			// true; if that fails too, or the first error is of any other kind, the else branch
			// ends the login.
			if(error instanceof NoConnectionError && !bHttpsTried) {
				bHttpsTried = true;
				// retry the same request over https
				NfApiLiveStatusRequest liveStatusReq = null;
				try {
					liveStatusReq = new NfApiLiveStatusRequest(Request.Method.GET, "https", conn.getHost(), conn.getHttpPort(), liveStatusListener, liveStatusErrorListener);
					liveStatusReq.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					liveStatusReq.setTag("login");
					mRequestQueue.add(liveStatusReq);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				http_goal.put("http_infojs", -1);
				Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", 0).show();
		        // Cancelling by the "login" tag drops any request for this attempt that is still
		        // queued.
		        mRequestManager.getRequestQueue().cancelAll("login");
		        // connectionAbnormal calls connectionFail only when "http_login" is -1; the
		        // following finish closes the activity in either case.
		        connectionAbnormal();	 
		        finish();
			}		        	
	    }
    };
 
    private void connect(Connection _conn, int responseCode) {
    	switch (responseCode) {
        case NfApiStringRequest.SUCCESS_TO_CONNECT:
        	if (_conn.getRtspPort() <= 0) {
            	Connection new_conn = new Connection(rowId, _conn.getDvrServerName(), _conn.getHost(), _conn.getHttpPort(), _conn.getRtspPort(), _conn.getUserId(), _conn.getUserPw(), _conn.getAutoLogin(), _conn.getIsSequrinet(), "", -1, "m", ITX.DEFAULT_SSL);
        	}
        	connectionSuccess();
            break;
        case NfApiStringRequest.DEVICE_RESOURCE_FULL:
        	Toast.makeText(this, "Fail to Connect.\nDevice Resource Full.", 0).show();
	        finish();  
            break;
        case NfApiStringRequest.DEVICE_INTERNAL_ERR:
        	Toast.makeText(this, "Fail to Connect.\nDevice Internal Error.", 0).show();
	        finish();  
            break;
        case NfApiStringRequest.REQ_PARAMETER_ERR:
        	Toast.makeText(this, "Fail to Connect.\nHTTP API Request Parameter Error.", 0).show();
	        finish();  
            break;
        case NfApiStringRequest.AUTHENTICATION_ERR:
        	Toast.makeText(this, "Fail to Connect.\nHTTP API Request Authentication Error.", 0).show();
	        finish();  	
            break;
        case NfApiStringRequest.FAIL_TO_CONNECT:
        	Toast.makeText(this, "Fail to Connect.\n" + NfApiStringRequest.getResponseMessage(responseCode), 0).show();
	        finish();	
            break;
        default: {
        	 break;
        }
		}    	
    }
        
    /**
     * Marks the info.js step done, applies the parsed DVR info and then defers to
     * connectionSuccess.
     */
    private Listener<String> infojsListener = new Listener<String>() {

		@Override
		public void onResponse(String response) {
			http_goal.put("http_infojs", 1);
	        NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(response));
	        connectionSuccess();
		}
    };
    
    private ErrorListener infoJsErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {			
			http_goal.put("http_infojs", -1);
			Toast.makeText(getBaseContext(), "Fail to Connect.\nCheck the connecting infomation.", 0).show();
	        mRequestManager.getRequestQueue().cancelAll("login");
	        connectionAbnormal();	 
	        finish();
		}
    };
    
    private void connectionSuccess() {
		// Dismissing and then removing the dialog makes a later showDialog build a fresh one, so
		// its message shows the current host.
		this.dismissDialog(CONNECTING_PROGRESS_DIALOG);
		this.removeDialog(CONNECTING_PROGRESS_DIALOG);

        // Example: after a SUCCESS_TO_CONNECT response, "http_login" is 1, so conn goes back in
        // the result under "conn" with RESULT_OK.
        if (http_goal.get("http_login").intValue() == 1) {
            Intent intent = new Intent();
            intent.putExtra("conn", conn);
            setResult(RESULT_OK, intent);
            finish();
        }
    }    

    private void connectionAbnormal() {
    	
        if (http_goal.get("http_login").intValue() == -1) {
            Intent intent = new Intent();
            connectionFail();
        }
    }
    
    private void connectionFail() {
        Intent intent = new Intent();
        // Sets RESULT_CANCELED explicitly; it is reached from the progress dialog's cancel
        // listener and the login dialog's back key.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // mRequestManager stays null when connect never ran, for example when the login dialog was
        // cancelled; otherwise pending "login" requests are cancelled so no listener fires after
        // the activity is gone.
        if (mRequestManager != null) {
            mRequestManager.getRequestQueue().cancelAll("login");
        }
        super.onDestroy();
    }

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        LayoutInflater factory = null;
        View textEntryView = null;
        EditText usernameView = null;
        EditText passwordView = null;
        
		// showDialog calls this once per id until removeDialog; the login dialog is pre-filled
		// with the stored ID and password.
		switch(id) {

		case LOG_IN_DIALOG: {
			factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.login_dialog, null);
            usernameView = (EditText) textEntryView.findViewById(R.id.input_id);
            passwordView = (EditText) textEntryView.findViewById(R.id.input_password);

            usernameView.setText(conn.getUserId());
            passwordView.setText(conn.getUserPw());

            dialog = new AlertDialog.Builder(LoginActivity.this).setIcon(R.drawable.alert_dialog_icon).setTitle("Input ID & Password").setView(textEntryView)
            .setMessage("Connect to " + conn.getDvrServerName() + "\n(http://" + conn.getHost() + ":" + conn.getHttpPort() + ")")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText idView = (EditText) ((Dialog) dialog).findViewById(R.id.input_id);
                    EditText pwView = (EditText) ((Dialog) dialog).findViewById(R.id.input_password);
                    // The typed ID and password go into a rebuilt Connection, which connect then
                    // uses for both the http and the https attempt.
                    conn = new Connection(rowId, conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), idView.getText().toString(), pwView.getText().toString(), conn.getAutoLogin(), conn.getIsSequrinet(), "", -1, "m", ITX.DEFAULT_SSL);
                    connect(conn);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            }).setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back reports RESULT_CANCELED; returning false leaves the key to the dialog's
                    // own handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        connectionFail();
                    }
                    return false;
                }
            }).create();
			break;
		}
		case  CONNECTING_PROGRESS_DIALOG: {
			dialog = new ProgressDialog(this);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog) dialog).setMessage("Connecting to " + conn.getDvrServerName() + ".\n(" + conn.getHost() + ":" + conn.getHttpPort() + ")\nPlease wait...");
			// A touch outside cancels the dialog, which runs the cancel listener and ends the
			// login with RESULT_CANCELED; requests still in flight are cancelled in onDestroy.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					connectionFail();
				}
			});
			break;
		}
		}

		return dialog;
	}
}
