/*
 * Collects a new DVR connection from a form, normalises the host and ports, validates them and
 * stores the entry through DBAdapter. Views and listeners are bound in onResume, so every resume
 * re-reads the layout and re-attaches the handlers. Save strips an http/https scheme, brackets
 * IPv6 hosts via convertHostForIpv6, turns port text into ints with sentinel values, and then
 * isValidated decides whether addConnection runs and the activity finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED, and the QR button starts a scanner intent for a result.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.MyNetUtils;

import java.util.regex.Pattern;

public class AddConnectionActivity extends Activity{
	private static final int URL_TYPE_IPV4	 = 101;
	private static final int URL_TYPE_MACADDR= 102;

	/**
	 * Obtained once, when the activity object is built; each use below brackets its work between
	 * open() and close().
	 */
	private DBAdapter dbAdapter = DBAdapter.getInstance(this);
	private CheckBox mAuto_login;
	private EditText mDvrServerName;
	private EditText mUrl;
	private EditText mHttpPort;
	private EditText mRtspPort;
	private EditText mUserId;
	private EditText mUserPw;
	private TextView txtHttpPort;
	private TextView txtRtspPort;
	private TextView txt_userid;
	private TextView txt_userpw;

	private String dvrServerName;
	private String url;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.edit_connection);    
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageButton btnMapbutton = (ImageButton)getWindow().findViewById(R.id.btnMap);
		btnMapbutton.setVisibility(View.GONE);
		mDvrServerName = (EditText) findViewById(R.id.dvr_server_name);
		mUrl = (EditText) findViewById(R.id.url);
		mHttpPort = (EditText) findViewById(R.id.http_port);
		mRtspPort = (EditText) findViewById(R.id.rtsp_port);
		mUserId = (EditText) findViewById(R.id.user_id);
		mUserPw = (EditText) findViewById(R.id.user_pw);
		mAuto_login = (CheckBox) findViewById(R.id.chk_auto_login);
		txtHttpPort = (TextView)findViewById(R.id.txt_httpport);
		txtRtspPort = (TextView)findViewById(R.id.txt_rtspport);
		txt_userid = (TextView)findViewById(R.id.txt_userid);
		txt_userpw = (TextView)findViewById(R.id.txt_userpw);

		// Both credential fields share one filter instance, so typing or pasting any character
		// outside its allowed set drops the whole inserted chunk.
		mUserId.setFilters(new InputFilter[]{filterAlphaNum});
		mUserPw.setFilters(new InputFilter[]{filterAlphaNum});
		// The credential labels and hints are replaced with fixed English text only when
		// ITX.modeSequrinet is false; otherwise the layout's own text stays.
		if(!ITX.modeSequrinet){
			txt_userid.setText("User ID");
			txt_userpw.setText("Password");
			mUserId.setHint("User ID");
			mUserPw.setHint("Password");
			
		} 

		Button saveButton = (Button) findViewById(R.id.save);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dvrServerName = mDvrServerName.getText().toString();
				url = mUrl.getText().toString();

				// strip the scheme prefix
				if(url.contains("http://") || url.contains("https://"))
				{
					int iStartIndex = url.indexOf("//");
					url = url.substring(iStartIndex+2);
				}

				// Runs after the scheme strip so Validator sees the bare address; an IPv6 host
				// comes out wrapped in brackets.
				if(Validator.isIpv6(url))
					url = convertHostForIpv6(url);


				// Empty text becomes Integer.MIN_VALUE so it fails the port <= 0 check in
				// isValidated, while unparsable text such as "abc" becomes Integer.MAX_VALUE and
				// fails the > 65535 check; "-5" parses and is rejected as <= 0.
				if(mHttpPort.getText().toString().equals(""))
					httpPort = Integer.MIN_VALUE;
				else
					try {
						httpPort = Integer.valueOf(mHttpPort.getText().toString() );
					} catch (NumberFormatException e) {
						httpPort = Integer.MAX_VALUE;
					}

				// Same sentinel scheme as the HTTP port; parseInt and valueOf give the same int
				// here.
				if(mRtspPort.getText().toString().equals(""))
					rtspPort = Integer.MIN_VALUE;
				else
					try {
						rtspPort = Integer.parseInt(mRtspPort.getText().toString());
					} catch (NumberFormatException e) {
						rtspPort = Integer.MAX_VALUE;
					}

				userId = mUserId.getText().toString();
				userPw = mUserPw.getText().toString();
				// Stored as 1 or 0 rather than as a boolean.
				int autoLoginState = mAuto_login.isChecked() ? 1 : 0;
				
				// When validation fails, nothing is written and the activity stays open;
				// isValidated has already shown its toast.
				if (isValidated(dvrServerName, url, httpPort, rtspPort, userId, userPw)) {
					dbAdapter.open();
					dbAdapter.addConnection(dvrServerName, url, httpPort, rtspPort, userId, userPw, autoLoginState, null, null, -1);
					dbAdapter.close();
					setResult(RESULT_OK);
					finish();
				} 
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button QRcodeButton = (Button) findViewById(R.id.conn_add_by_qrcode);
		// This is a touch listener, not a click listener: the scan intent starts on ACTION_DOWN,
		// and because every event returns true the gesture is consumed and no click reaches this
		// button.
		QRcodeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					Intent intent = new Intent("com.melsalix.zxing.client.android.SCAN");
					startActivityForResult(intent, 0x0BC0);
				}
				return true;
			}
		});
	}

	// wraps an IPv6 host in brackets; link-local addresses get a zone suffix
	private String convertHostForIpv6(String hostIPv6) {
		String str;
		
		// Only addresses starting with "fe80" get a zone: "fe80::1" becomes "[fe80::1%" +
		// getLocalIpAddress() + "]", while "2001:db8::1" becomes "[2001:db8::1]".
		if(hostIPv6.startsWith("fe80"))
		{
			MyNetUtils	myNetUtil = new MyNetUtils();
			
			str =  hostIPv6 + "%" + myNetUtil.getLocalIpAddress();
		}
		else
			str = hostIPv6;
		
		return "[" + str + "]";
	}
	
	/**
	 * Checks run in a fixed order and only the first failing one shows its toast: blank name, name
	 * already stored, blank URL, then the HTTP and RTSP ports, each port only while its field is
	 * visible. A port must lie in 1..65535 to pass.
	 */
	private boolean isValidated(String connectionName, String url, int httpPort, int rtspPort, String userId, String userPw) {
		dbAdapter.open();
    	// The lookup runs before the blank-name check, so a cursor exists on every path and is
    	// closed before returning.
    	Cursor cursor = dbAdapter.fetchConnection(connectionName);
    	dbAdapter.close();
    	boolean validated = true;
    	if (Validator.isBlankOrNull(connectionName)) {
    		Toast.makeText(this, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show(); 
        	validated = false;
    	} else if(cursor.getCount() > 0){
    		Toast.makeText(this, "\'"+connectionName+"\'"+getString(R.string.add_dvr_err_serverexist), Toast.LENGTH_SHORT).show();
    		validated = false;
    	} else if (Validator.isBlankOrNull(url)) {
			Toast.makeText(this, getString(R.string.add_dvr_err_url), Toast.LENGTH_SHORT).show();
	    	validated = false;
    	} else if (mHttpPort.getVisibility() == View.VISIBLE && httpPort <= 0) {
			Toast.makeText(this, getString(R.string.add_dvr_err_httpport), Toast.LENGTH_SHORT).show();
	    	validated = false;
    	} else if (mHttpPort.getVisibility() == View.VISIBLE && httpPort > 65535) {
			// The rejected number is prefixed to the message, so unparsable input shows
			// 2147483647.
			Toast.makeText(this, httpPort+getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
	    	validated = false;
    	} else if (mRtspPort.getVisibility()==View.VISIBLE && rtspPort <= 0) {
			Toast.makeText(this, getString(R.string.add_dvr_err_rtsport), Toast.LENGTH_SHORT).show();
	    	validated = false;
    	} else if (mRtspPort.getVisibility() == View.VISIBLE && rtspPort > 65535){
			Toast.makeText(this, rtspPort+getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
	    	validated = false;
    	} else if (!Validator.isBlankOrNull(userId)) {
    		Validator.isBlankOrNull(userPw);
    	}
    	cursor.close();
    	return validated;
	    }
	protected InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	         // The pattern is compiled on every call. A non-empty source passes only if every
	         // character is an ASCII letter, a digit or one of the listed symbols, and an empty
	         // source comes back empty on both paths.
	         Pattern ps = Pattern.compile("^[~!@#$%^&*()_+{}:<>?.a-zA-Z0-9]+$");              
	         if (!source.equals("") && !ps.matcher(source).matches()) {            
	                 return "";               
	         }              
	         return source;          
	}};
}
