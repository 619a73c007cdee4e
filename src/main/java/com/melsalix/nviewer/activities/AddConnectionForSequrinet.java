/*
 * Runs a form that registers a new camera with a remote account service or edits an existing one,
 * then saves the result locally. onResume fills the form from launch extras (edit or QR mode) and
 * wires the listeners; a QR scan can also fill it through onActivityResult. Two toggles switch
 * between MAC entry and address entry. On save, address mode first asks the device for its system
 * info to learn the MAC, retrying once with "https", then hands off to editCam. editCam validates
 * the form and sends the account request. Its response listeners write to DBAdapter and to the
 * shared ITX.serverList, then finish. Fields such as url, mac, the ports, ssl and camIdx carry
 * values from one step to the next.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiSystemInfoRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.activities.util.ServerInfo;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.MyNetUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network step reports back through the listener fields below, which run on the main thread
 * and share this activity's fields.
 */
public class AddConnectionForSequrinet extends Activity {

	private Activity activity;
	/**
	 * Mode codes read from the "funcNum" extra. They decide which extras onResume copies into the
	 * form and whether editCam sends the add request or the PUT update.
	 */
	private final int ADD_SERVER_SEQURI	= 103;
	private final int EDIT_SERVER_SEQURI = 104;
	private final int ADD_SERVER_BY_QRCODE = 108;
	private Intent intent;

	private String serverName;
	private String mac;
	private String url;
	private String userId;
	private String userPw;
	/**
	 * Scheme passed to the system-info request. Each save tap resets it to ITX.DEFAULT_SSL, and
	 * setMacErrorListener switches it to "https" for a second try.
	 */
	private String ssl;
	/**
	 * Request code shared by CheckPermissionDialog and onRequestPermissionsResult, so the result
	 * can be matched to the camera request.
	 */
	private final int CAMERA_PERMISSION = 1000;


	/**
	 * The ports are only overwritten when the matching field is non-empty, so an empty field sends
	 * the previous value (0 until one is parsed). autologin is 0 or 1.
	 */
	private int rtspPort, httpPort, autologin;
	private ToggleButton insertMAC, insertDDNS;

	private int funcNum;

	/**
	 * Built in onResume and used by editCam. tryRenewMacAddress uses RequestManager's queue
	 * instead.
	 */
	protected RequestQueue requestQueue;
	/**
	 * Set from the "idx" extra in edit mode and sent in the PUT body. The success listeners
	 * overwrite it with the "camIdx" the server returns.
	 */
	private int camIdx;

	private DBAdapter mDBAdapter = null;

	private HttpStack httpstack = new NfOkHttpStack();

	/**
	 * One progress dialog for every request: shown before a request is queued and dismissed in the
	 * matching listener.
	 */
	ProgressDialog pgd;

	/**
	 * Defaults that apply until onResume reads the launch intent.
	 */
	public AddConnectionForSequrinet()
	{
		ssl = ITX.DEFAULT_SSL;
		autologin = 0;
		funcNum = ADD_SERVER_SEQURI;
	}

	/**
	 * MAC mode starts checked, so onResume shows the MAC panel and hides the address panel unless
	 * that state changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.add_connection_to_sequrinet);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		activity = this;
		insertMAC = (ToggleButton)findViewById(R.id.MAC);
		insertDDNS = (ToggleButton)findViewById(R.id.DDNS);
		insertMAC.setChecked(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageButton btnMap = (ImageButton)this.getWindow().findViewById(R.id.btnMap);
		btnMap.setVisibility(View.GONE);

		// The launch intent is kept in a field: the edit listener reads "idx" from it later, and
		// onActivityResult writes scanned values back into it.
		intent = getIntent();
		// With no "funcNum" extra the screen behaves as a plain add.
		funcNum = intent.getIntExtra("funcNum", ADD_SERVER_SEQURI);

		mDBAdapter = DBAdapter.getInstance(activity);

		CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);

		// 수정일 경우, textView들에 현재 정보를 넣어줌
		if(funcNum == EDIT_SERVER_SEQURI){
			camIdx = intent.getIntExtra("idx", 0);
			url = intent.getStringExtra("url");
			int rtspport = intent.getIntExtra("rtspport", 0);
			int httpport = intent.getIntExtra("httpport", 0);
			serverName = intent.getStringExtra("serverName");
			userId = intent.getStringExtra("userId");
			userPw = intent.getStringExtra("userPw");
			mac = intent.getStringExtra("mac");
			autologin = intent.getIntExtra("autologin", 0);
			// The returned value is not kept.
			intent.getStringExtra("inputmode");

			EditText dvrName = (EditText) findViewById(R.id.dvr_server_name_for_sequrinet);
			EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
			EditText useridedit = (EditText) findViewById(R.id.user_id_for_sequrinet);
			EditText userpwdedit = (EditText) findViewById(R.id.user_pw_for_sequrinet);
			EditText ipv4 = (EditText) findViewById(R.id.ipaddr_add);
			EditText rtsp = (EditText) findViewById(R.id.rtspport_add);
			EditText http = (EditText) findViewById(R.id.httpport_add);
			CheckBox autologin_chkbox = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);

			dvrName.setText(serverName);
			macaddr.setText(mac);
			useridedit.setText(userId);
			userpwdedit.setText(userPw);
			ipv4.setText(url);
			rtsp.setText(Integer.toString(rtspport));
			http.setText(Integer.toString(httpport));

			// Only 1 checks the box; any other stored value leaves it unchecked.
			if(autologin == 1)
				autologin_chkbox.setChecked(true);
			else
				autologin_chkbox.setChecked(false);

			// Editing hides the manual option; the line after the QR block hides it in every mode
			// anyway.
			chk_manually.setVisibility(View.GONE);
		}

		// QR mode reads the ports as string extras, whereas edit mode reads them as ints.
		if(funcNum == ADD_SERVER_BY_QRCODE)
		{
			EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
			EditText ipv4 = (EditText) findViewById(R.id.ipaddr_add);
			EditText rtsp = (EditText) findViewById(R.id.rtspport_add);
			EditText http = (EditText) findViewById(R.id.httpport_add);

			url = intent.getStringExtra("url");
			String str_rtsp = intent.getStringExtra("rtspport");
			String str_http = intent.getStringExtra("httpport");
			mac = intent.getStringExtra("mac");

			macaddr.setText(mac);
			ipv4.setText(url);
			rtsp.setText(str_rtsp);
			http.setText(str_http);
		}

		// A failure here is only printed, and requestQueue then keeps its earlier value.
		try {
			RequestManager.init(activity);
			requestQueue = MyVolley.newRequestQueue(activity, httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		chk_manually.setVisibility(View.GONE);		// 일단 항상 사라지게 만듬

		LinearLayout Mac = (LinearLayout) findViewById(R.id.Mac);
		LinearLayout connectInfo = (LinearLayout) findViewById(R.id.layout_connectinfo);
		//초기 상태가 MAC인 경우
		if(insertMAC.isChecked())
		{
			insertMAC.setTextColor(Color.WHITE);
			Mac.setVisibility(View.VISIBLE);
			connectInfo.setVisibility(View.GONE);
		}
		//초기 상태가 DDNS인 경우
		if(insertDDNS.isChecked())
		{
			insertDDNS.setTextColor(Color.WHITE);
			Mac.setVisibility(View.GONE);
			connectInfo.setVisibility(View.VISIBLE);
		}

		//MAC 토글버튼 리스너
		insertMAC.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes every event, so the ToggleButton's own click toggle
				// never runs. The listener sets both states itself, which means tapping an
				// already-checked toggle leaves it checked.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					insertDDNS.setChecked(false);
					insertMAC.setChecked(true);
					insertMAC.setTextColor(Color.parseColor("#FFFFFF"));
					insertDDNS.setTextColor(Color.parseColor("#555D69"));
					LinearLayout Mac = (LinearLayout) findViewById(R.id.Mac);
					LinearLayout connectInfo = (LinearLayout) findViewById(R.id.layout_connectinfo);
					Mac.setVisibility(View.VISIBLE);
					connectInfo.setVisibility(View.GONE);
					Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
					ani.setDuration(1200);
					Mac.startAnimation(ani);
				}
				return true;
			}
		});

		//DDNS 토글버튼 리스너
		insertDDNS.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					insertDDNS.setChecked(true);
					insertMAC.setChecked(false);
					insertDDNS.setTextColor(Color.parseColor("#FFFFFF"));
					insertMAC.setTextColor(Color.parseColor("#555D69"));
					LinearLayout Mac = (LinearLayout) findViewById(R.id.Mac);
					LinearLayout connectInfo = (LinearLayout) findViewById(R.id.layout_connectinfo);
					Mac.setVisibility(View.GONE);
					connectInfo.setVisibility(View.VISIBLE);
					Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
					ani.setDuration(1200);
					connectInfo.startAnimation(ani);
				}
				return true;
			}
		});

		// Cancelable, so the user can dismiss it while a request is still running; the listeners
		// dismiss it again when they run.
		pgd = new ProgressDialog(activity);
		pgd.setMessage("Please wait");
		pgd.setCancelable(true);

		//SAVE BUTTON 리스너
		Button save_button = (Button) findViewById(R.id.save_add_sequrinet_server);
		save_button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP){
					// The scheme is reset on each tap, so every save starts with the default
					// scheme and gets the single "https" retry.
					ssl = ITX.DEFAULT_SSL;
					//DDNS_Mode
					if(insertDDNS.isChecked() == true)
						tryRenewMacAddress();
					//MAC_Mode
					else
					{
						editCam();
					}
				}
				return true;
			}
		});

		//CANCEL BUTTON
		Button cancel_button = (Button) findViewById(R.id.cancel_add_sequrinet_server);
		cancel_button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the button's normal touch handling continue after finish()
				// is called.
				if( event.getAction() == MotionEvent.ACTION_UP ) {
					finish();
				}
				return false;
			}
		});

		RelativeLayout conn_add_by_qrcode = (RelativeLayout) findViewById(R.id.conn_add_by_qrcode_for_sequrinet);
		conn_add_by_qrcode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scan starts on finger-down, not on release as the other controls do.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// On API 23 and above the camera permission is checked at run time. Older
					// versions go straight to the scanner.
					if(Build.VERSION.SDK_INT > 22)
					{
						if (ContextCompat.checkSelfPermission(activity,
								Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							String title = getString(R.string.qr_permission_title);
							String message = getString(R.string.qr_permission_msg);
							// proceed() asks the system for the camera permission, and
							// onRequestPermissionsResult then opens the scanner. back() does
							// nothing.
							CheckPermissionDialog dialog = new CheckPermissionDialog(activity, CAMERA_PERMISSION, title, message, new CheckPermissionDialog.TryCheckPermission() {
								@Override
								public void proceed() {
									ActivityCompat.requestPermissions(activity,
											new String[]{Manifest.permission.CAMERA},
											CAMERA_PERMISSION);
								}

								@Override
								public void back() {

								}
							});

							dialog.show();
						}
						else{
							// Request code 3008 is what onActivityResult matches to read
							// "SCAN_RESULT".
							Intent intent = new Intent("com.melsalix.zxing.client.android.SCAN");
							intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
							startActivityForResult(intent, 3008);
						}
					}
					else{
						Intent intent = new Intent("com.melsalix.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 3008);
					}
				}

				return true;
			}
		});
		// finger_appear restarts itself when each run ends, so the hint animation loops while the
		// screen is open.
		finger_appear();

		// This listener returns false, so the checkbox toggles only after it runs. isChecked
		// therefore shows the state before the tap: checked-then-tapped hides the connection
		// panel, and unchecked-then-tapped shows it with a fade.
		chk_manually.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					CheckBox chk_manually = (CheckBox) findViewById(R.id.chk_manually);
					LinearLayout connectinfo = (LinearLayout) findViewById(R.id.layout_connectinfo);

					if(chk_manually.isChecked() == true)
					{
						connectinfo.setVisibility(View.GONE);
					}
					else
					{
						connectinfo.setVisibility(View.VISIBLE);
						Animation ani = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
						ani.setDuration(1200);
						connectinfo.startAnimation(ani);
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only the camera permission is requested under this code, so only the first result is
			// checked.
			case CAMERA_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							/*
							 * Android SCAN LIB 를 이용
							 */
					Intent intent = new Intent("com.melsalix.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 3008);
				} else {
					Log.e("QRCODE", "Permission error");
				}
				return;
			}
		}
	}

	/**
	 * Fades the hint image out over 2500 ms and then sets it to GONE in onAnimationEnd. Without
	 * that step the view would show again once the animation stopped.
	 */
	private void finger_fadeout()
	{
		ImageView finger = (ImageView)findViewById(R.id.finger);
		Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeOut.setDuration(2500);
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				ImageView finger = (ImageView)findViewById(R.id.finger);
				finger.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		finger.startAnimation(fadeOut);
	}

	//장비에 확인해서 해당 Mac의 정보를 받아온다.
	//받은 정보를 입력란에 넣어놓고 EditCam 호출하면서 넘어간다.
	private void tryRenewMacAddress()
	{
		// A fresh NfOkHttpStack is set on RequestManager's shared queue for each call. This queue
		// is separate from the requestQueue field that editCam uses.
		RequestManager.init(this);
		NfOkHttpStack stack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(stack);
		RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();

		//사용자 입력에 따라서...
		EditText ipaddr = (EditText) findViewById(R.id.ipaddr_add);
		EditText userid = (EditText) findViewById(R.id.user_id_for_sequrinet);
		EditText userpw = (EditText) findViewById(R.id.user_pw_for_sequrinet);
		EditText httpport = (EditText) findViewById(R.id.httpport_add);
		EditText rtspport = (EditText) findViewById(R.id.rtspport_add);

		userId = userid.getText().toString();
		userPw = userpw.getText().toString();
		url = ipaddr.getText().toString();

		// Example: "8080" sets httpPort to 8080. "70000" shows the range toast and returns before
		// any request is sent. An empty field keeps the earlier value.
		if(httpport.getText().toString().length() > 0){
			httpPort = Integer.parseInt(httpport.getText().toString());
			if(httpPort < 0 || httpPort > 65535)
			{
				Toast.makeText(activity, httpPort+getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if(rtspport.getText().toString().length() > 0){
			rtspPort = Integer.parseInt(rtspport.getText().toString());
			if(rtspPort < 0 || rtspPort > 65535)
			{
				Toast.makeText(activity, rtspPort+getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// IPv6 literals need brackets to be used as a URL host. See convertHostForIpv6.
		if( Validator.isIpv6(url) == true)
			url = convertHostForIpv6(url);

		// The dialog is not shown once the activity is finishing, because a dialog cannot be
		// attached to a window that is going away.
		if( !this.isFinishing() )
			pgd.show();

		try {
			// Sent as a POST with the current scheme, host and HTTP port; the credentials are set
			// on the request before it is queued. A MalformedURLException is only printed.
			NfApiSystemInfoRequest sysinfo = new NfApiSystemInfoRequest(
					Request.Method.POST, ssl, url, httpPort,
					NfApiSystemInfoRequest.makeParam(),
					setMacListener, setMacErrorListener);
			sysinfo.setUserNamePassword(userId, userPw);
			// Tagging the request with this activity lets Volley cancel it by tag.
			sysinfo.setTag(this);
			requestQueue.add(sysinfo);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the text reply into key/value pairs and takes "macaddr". editCam reads the MAC back
	 * from the form, so the field must be set before the call.
	 */
	private Response.Listener<String> setMacListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String result) {
			Map<String, String> map = NfApiStringRequest.parseString( result );
			String mac = map.get( "macaddr" );
			EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
			macaddr.setText(mac);
			editCam();
			pgd.dismiss();
		}
	};

	/**
	 * The first failure, while ssl still equals ITX.DEFAULT_SSL, switches to "https" and reruns
	 * tryRenewMacAddress, which re-reads the form. A failure with any other scheme ends the
	 * attempt with a toast.
	 */
	private Response.ErrorListener setMacErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// 기본 프로토콜로 실패하면 https로 한 번 더 시도
			if(ssl.equals(ITX.DEFAULT_SSL))
			{
				ssl = "https";
				pgd.dismiss();
				tryRenewMacAddress();
			}
			else
			{
				pgd.dismiss();
				// An authentication failure gets the bad-login message; every other error gets the
				// connection-failure message.
				if( error instanceof AuthFailureError ){
					Log.e( "setMacaddr", "timeout error" );
					Toast.makeText( activity, getString(R.string.invalidlogininfo), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText( activity, getString(R.string.failtoconnect), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Builds a 2500 ms fade-in together with a move from 10% to -30% of the image's own height, so
	 * the hint drifts upward as it appears. The set shares one interpolator, and onAnimationEnd
	 * starts a new set each time.
	 */
	private void finger_appear()
	{
		ImageView finger = (ImageView)findViewById(R.id.finger);

		Animation  alpha = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.1f,
				Animation.RELATIVE_TO_SELF,
				-0.3f);

		AnimationSet as = new AnimationSet(true);
		alpha.setDuration(2500);
		as.addAnimation(alpha);

		trans.setDuration(2500);
		as.addAnimation(trans);

		as.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				finger_appear();
			}

			@Override
			public void onAnimationRepeat(Animation animation){}

			@Override
			public void onAnimationStart(Animation animation){}
		});

		finger.startAnimation(as);
	}

	//commit listener
	private void editCam()
	{
		EditText dvrName = (EditText) findViewById(R.id.dvr_server_name_for_sequrinet);
		EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
		EditText useridedit = (EditText) findViewById(R.id.user_id_for_sequrinet);
		EditText userpwdedit = (EditText) findViewById(R.id.user_pw_for_sequrinet);
		CheckBox autologin_chkbox = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);

		EditText ipaddr = (EditText) findViewById(R.id.ipaddr_add);
		EditText httpport = (EditText) findViewById(R.id.httpport_add);
		EditText rtspport = (EditText) findViewById(R.id.rtspport_add);

		serverName = dvrName.getText().toString();
		mac = macaddr.getText().toString();
		userId = useridedit.getText().toString();
		userPw = userpwdedit.getText().toString();
		url = ipaddr.getText().toString();

		// Same port rules as tryRenewMacAddress. Non-empty values outside 0-65535 stop the save
		// before anything is sent.
		if(httpport.getText().toString().length() > 0){
			httpPort = Integer.parseInt(httpport.getText().toString());
			if(httpPort < 0 || httpPort > 65535)
			{
				Toast.makeText(activity, httpPort+getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if(rtspport.getText().toString().length() > 0){
			rtspPort = Integer.parseInt(rtspport.getText().toString());
			if(rtspPort < 0 || rtspPort > 65535)
			{
				Toast.makeText(activity, rtspPort+getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// This only raises autologin to 1. An unchecked box leaves the value from the constructor
		// or the edit extras.
		if(autologin_chkbox.isChecked())
			autologin = 1;

		//연결 값이 정상적인지 여부를 판단하고 아닌경우에는 입력 요청을 해야 한다.
		if(serverName.length() < 1)
		{
			Toast.makeText(activity, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
			return;
		}

		if(userId.length() < 1 || userPw.length() < 1)
		{
			Toast.makeText(activity, "Input ID / PWD", Toast.LENGTH_SHORT).show();
			return;
		}

		// Only the length is checked. For example, a 12-character value such as "001122334455"
		// passes, and an 8-character "00:11:22" is rejected.
		if(mac.length() < 12){
			Toast.makeText(activity, getString(R.string.add_dvr_err_mac), Toast.LENGTH_SHORT).show();
			return;
		}

		// Shown once before either branch; each response listener dismisses it.
		pgd.show();

		if(funcNum == ADD_SERVER_SEQURI || funcNum == ADD_SERVER_BY_QRCODE)
		{
			// The auth token comes from the "PrefName" preferences, with an empty string when it
			// is missing. A 401 reply starts the login flow and calls editCam again, which reads
			// the token afresh.
			String token = activity.getSharedPreferences("PrefName", 0).getString("X-AUTH-TOKEN", "");

			JSONObject jbody = new JSONObject();
			try {
				jbody.put("camName", serverName);
				jbody.put("camMacAddress", mac);
				jbody.put("camInfoIdx", 1);
				jbody.put("url", url);
				jbody.put("httpPort", httpPort);
				jbody.put("rtspPort", rtspPort);
				jbody.put("sync", "true");
				// "m" when the manual checkbox is checked and "a" otherwise. The box is hidden, so
				// the user cannot change it here.
				jbody.put("advanced", (((CheckBox)findViewById(R.id.chk_manually)).isChecked())?"m":"a");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Built without an explicit method, while the edit branch passes PUT. Replies go to
			// regist_deviceListener or regist_deviceErrorListener.
			IpexApiRequest apireq = new IpexApiRequest("/service/ucg/info", jbody, regist_deviceListener, regist_deviceErrorListener);
			try {
				// The request's header map is read, given the token and set back. getHeaders
				// declares AuthFailureError, which is only printed.
				Map<String, String> header = apireq.getHeaders();
				header.put("X-AUTH-TOKEN", token);
				apireq.setHeaders(header);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			requestQueue.add(apireq);
		}
		else if(funcNum == EDIT_SERVER_SEQURI)
		{
			String token = activity.getSharedPreferences("PrefName", 0).getString("X-AUTH-TOKEN", "");

			JSONObject jbody = new JSONObject();
			try {
				jbody.put("camName", serverName);
				jbody.put("camMacAddress", mac);
				jbody.put("camInfoIdx", 1);
				jbody.put("url", url);
				// Unlike the add body, the update carries camIdx so the server knows which camera
				// to change.
				jbody.put("camIdx", camIdx);
				jbody.put("httpPort", httpPort);
				jbody.put("rtspPort", rtspPort);
				jbody.put("sync", "true");
				jbody.put("advanced", (((CheckBox)findViewById(R.id.chk_manually)).isChecked())?"m":"a");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			IpexApiRequest apireq = new IpexApiRequest(Request.Method.PUT, "/service/ucg/info", jbody, update_deviceListener, update_deviceErrorListener);
			try {
				Map<String, String> header = apireq.getHeaders();
				header.put("X-AUTH-TOKEN", token);
				apireq.setHeaders(header);
			} catch (AuthFailureError e) {
				e.printStackTrace();
			}
			requestQueue.add(apireq);
		}
	}

	/**
	 * Reads "code" from the body, and a missing code counts as 0. On 200 it saves the camera
	 * locally and in memory and closes the screen. Known error codes get their own toast; 0 and
	 * other codes get the network-error toast.
	 */
	private Response.Listener<JSONObject> regist_deviceListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {
			int result = 0;
			try{
				result = response.getInt("code");
			}catch(Exception e){}
			if(result == 200)
			{
				String publicip="";
				int rtspport=0, httpport=0;
				String contractNo="";
				String camName="";
				boolean https=false;

				try {
					JSONObject obj = response.getJSONObject("data");

					// A JSONException partway through leaves the remaining locals at their
					// defaults, and the save below still runs with them.
					camIdx = obj.getInt("camIdx");
					contractNo = obj.getString("contractNo");

					https = obj.getBoolean("https");
					publicip = obj.getString("url");
					camName =obj.getString("camName");
					httpport= obj.getInt("localHttpPort");
					rtspport= obj.getInt("localRtspPort");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				{
					// The account id defaults to "1" when the preference is missing.
					String sequriID = activity.getSharedPreferences("PrefName", 0).getString("SequriID", "1");
					sequriID = ITX.DecryptBynaryToString(sequriID);

					// Two local writes: the account link here, then the connection row in
					// addServerToLocallist, which prefers values typed in the form.
					mDBAdapter.open();
					mDBAdapter.addConnection_for_sequri(
							mac, userId, userPw, autologin, camIdx, serverName, sequriID);
					mDBAdapter.close();

					addServerToLocallist( publicip, httpport, rtspport, camIdx );

					// New in-memory entries get a negative index based on the list size. For
					// example, with 3 entries the new one gets (3 + 1) * -1 = -4. Advanced mode is
					// recorded as "m".
					ITX.serverList.add(
							new ServerInfo(
									(ITX.serverList.size() + 1) * -1,
									camName, null, true, mac, userId, userPw,
									camIdx, publicip, httpport, rtspport, autologin, "m", contractNo, https
							)
					);

					pgd.dismiss();
					finish();
				}

			}
			else
			{
				pgd.dismiss();
				// 401 opens the login flow. On success editCam rebuilds and resends the whole
				// request; on failure an alert is shown whose OK button only closes it.
				if(result == 401) {
					new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
						@Override
						public void funcAfterLogin() {
							editCam();
						}

						@Override
						public void failToLogin() {
							new AlertDialog.Builder(activity)
									.setIcon(R.drawable.alert_dialog_icon)
									.setTitle(getString(R.string.failtologintitle))
									.setMessage(getString(R.string.failtoconnect))
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}
									)
									.create()
									.show();
						}
					}).sequrinetLogin();
				}
				else if(result == 400)	Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				else if(result == 500)	Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				else if(result == 501)	Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				else Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Transport failures, as opposed to error codes in a reply body, end with a network-error
	 * toast.
	 */
	private Response.ErrorListener regist_deviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Same code handling as the add listener, but the dialog is dismissed before branching. On 200
	 * it updates the stored rows and the matching in-memory entries, then finishes.
	 */
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {
			int result = 0;
			try{
				result = response.getInt("code");
			}catch(Exception e){}

			pgd.dismiss();
			if(result == 200)
			{
				String publicip="", camName="", ctNo="", advanced="m";
				int rtspport=0, httpport=0;
				boolean https=false;
				try {
					JSONObject obj = response.getJSONObject("data");
					camIdx = obj.getInt("camIdx");
					ctNo = obj.getString("contractNo");
					https = obj.getBoolean("https");
					publicip = obj.getString("url");
					camName = obj.getString("camName");
					httpport= obj.getInt("localHttpPort");
					rtspport= obj.getInt("localRtspPort");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mDBAdapter.open();
				// Unlike the add path, the account id defaults to an empty string here.
				String sequriID = activity.getSharedPreferences("PrefName", 0).getString("SequriID", "");
				sequriID = ITX.DecryptBynaryToString(sequriID);
				// Here autologin is recomputed from the checkbox in both directions, unlike in
				// editCam.
				if(((CheckBox)findViewById(R.id.chk_auto_login_for_sequrinet)).isChecked())
					autologin = 1;
				else
					autologin = 0;
				// Two updates: the connection row, found by camIdx, and the account link, found by
				// the "idx" extra the screen was opened with.
				mDBAdapter.updateConnection_SequrinetIdx(
						serverName, publicip, httpport, rtspport,
						userId, userPw, autologin, mac, sequriID, camIdx);
				Toast.makeText(activity, getString(R.string.ipex_registered), Toast.LENGTH_SHORT).show();
				mDBAdapter.updateConnection_for_sequri(mac, userId, userPw, autologin, intent.getIntExtra("idx", 0));
				mDBAdapter.close();

				// Every entry whose idx equals the "idx" extra is replaced. The new entry's idx is
				// -i, so an entry at position 2 gets -2, and advanced is always "m".
				for(int i=0; i<ITX.serverList.size(); i++)
				{
					if(ITX.serverList.get(i).idx == intent.getIntExtra("idx", 0))
					{
						ServerInfo server = new ServerInfo((i * (-1)), serverName, null,
								true, mac, userId, userPw, camIdx, publicip, httpport, rtspport, autologin, advanced, ctNo, https);
						ITX.serverList.set(i, server);
					}
				}
				Toast.makeText(activity, getString(R.string.save_server_list), Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				if(result == 401) {
					new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
						@Override
						public void funcAfterLogin() {
							editCam();
						}

						@Override
						public void failToLogin() {
							new AlertDialog.Builder(activity)
									.setIcon(R.drawable.alert_dialog_icon)
									.setTitle(getString(R.string.failtologintitle))
									.setMessage(getString(R.string.failtoconnect))
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}
									)
									.create()
									.show();
						}
					}).sequrinetLogin();
				}
				else if(result == 400)	Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				else if(result == 500)	Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				else if(result == 501)	Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				else Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			pgd.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Values typed in the form take priority over the server's reply. For example, an empty
	 * address field with publicip from the server uses publicip, while a typed "8080" port beats
	 * the returned one. Returns the id from DBAdapter.addConnection.
	 */
	private long addServerToLocallist(String publicip, int httpport, int rtspport, int camIdx){

		EditText ipaddr = (EditText) findViewById(R.id.ipaddr_add);
		EditText rtspport_ed = (EditText) findViewById(R.id.rtspport_add);
		EditText httpport_ed = (EditText) findViewById(R.id.httpport_add);

		String ipcamIP = ipaddr.getText().toString().length() > 0 ? ipaddr.getText().toString() : publicip;
		int ipcamHttpPort = httpport_ed.getText().toString().length() > 0 ? Integer.parseInt(httpport_ed.getText().toString()) : httpport;
		int ipcamRtspPort = rtspport_ed.getText().toString().length() > 0 ? Integer.parseInt(rtspport_ed.getText().toString()) : rtspport;

		long insertidx = 0;
		String sequriID = activity.getSharedPreferences("PrefName", 0).getString("SequriID", "1");
		sequriID = ITX.DecryptBynaryToString(sequriID);

		mDBAdapter.open();
		insertidx = mDBAdapter.addConnection(serverName, ipcamIP, ipcamHttpPort, ipcamRtspPort, userId, userPw, autologin, mac, sequriID, camIdx);
		mDBAdapter.close();

		return insertidx;
	}

	/**
	 * Handles the scanner result for request code 3008. The payload is processed whenever data is
	 * non-null, whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3008) {
			if (resultCode == Activity.RESULT_OK) {
				Log.e("QRCode", "Success :"+data.getStringExtra("SCAN_RESULT"));
			}
			if (data != null) {
				String str = data.getStringExtra("SCAN_RESULT");
				Uri scanedUri = Uri.parse(str);

				// The scan is read as a URI with the query keys "id", "ddns", "p1" and "p2". "p1"
				// goes to the HTTP port and "p2" to the RTSP port.
				String tmpMac = scanedUri.getQueryParameter("id");
				String tmpDDNS = scanedUri.getQueryParameter("ddns");
				String tmpHttp = scanedUri.getQueryParameter("p1");
				String tmpRtsp = scanedUri.getQueryParameter("p2");

				// All four keys fill the whole form; only "id" fills just the MAC; any other mix
				// is rejected with a toast.
				if(tmpMac != null && tmpDDNS != null && tmpHttp != null && tmpRtsp != null){
					EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
					EditText ipaddr = (EditText) findViewById(R.id.ipaddr_add);
					EditText httpport = (EditText) findViewById(R.id.httpport_add);
					EditText rtspport = (EditText) findViewById(R.id.rtspport_add);

					macaddr.setText(tmpMac);
					ipaddr.setText(tmpDDNS);
					httpport.setText(tmpHttp);
					rtspport.setText(tmpRtsp);

					mac = tmpMac;
					url = tmpDDNS;
					// The form fields are already filled before parsing, so a non-numeric port
					// shows the toast but leaves that text in the fields.
					try {
						httpPort = Integer.parseInt(tmpHttp);
						rtspPort = Integer.parseInt(tmpRtsp);
					} catch (NumberFormatException e) {
						Toast.makeText(activity, getString(R.string.add_dvr_err_invalid_mac), Toast.LENGTH_SHORT).show();
						return;
					}

					// onResume runs again after this returns and, in edit or QR mode, refills the
					// form from these extras. Writing the scanned values here keeps them from
					// being replaced by older extras.
					intent.putExtra("mac", mac);
					intent.putExtra("url", url);
					intent.putExtra("httpport", httpPort);
					intent.putExtra("rtspport", rtspPort);
				}
				else if(tmpMac != null && tmpDDNS == null && tmpHttp == null && tmpRtsp == null){
					EditText macaddr = (EditText) findViewById(R.id.macaddr_add);
					macaddr.setText(tmpMac);

					mac = tmpMac;

					intent.putExtra("mac", mac);
				}
				else{
					Toast.makeText(activity, getString(R.string.add_dvr_err_invalid_mac), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * On code 200, collects the camIdx held in column 5 of each local account row. It then adds
	 * every remote camera whose camIdx is not in that list and finishes. For example, local [7, 9]
	 * and remote [7, 12] add only 12.
	 */
	private Response.Listener<JSONObject> ReqServerListListener = new Response.Listener<JSONObject>(){

		@Override
		public void onResponse(JSONObject json) {
			try {
				if(200 == json.getInt("code")){
					JSONArray array = json.getJSONArray("data");

					mDBAdapter = DBAdapter.getInstance( activity );
					mDBAdapter.open();

					Cursor c = mDBAdapter.fetchAllConnectionInfo_for_sequri();

					ArrayList<Integer> localIdxList = new ArrayList<Integer>();
					while(c.moveToNext()){
						if(c.getCount() == -1) break;

						localIdxList.add(c.getInt(5));

					}
					c.close();

					for(int i=0; i < array.length(); i++){
						String servername = array.getJSONObject(i).getString("camName");
						String macaddr = array.getJSONObject(i).getString("camMacAddress");
						int camIdx = array.getJSONObject(i).getInt("camIdx");

						int idx = 0;
						// A linear search: idx reaches localIdxList.size() only when no local
						// entry matches.
						for(idx=0; idx < localIdxList.size(); idx++){
							if(camIdx == localIdxList.get(idx)) break;
						}

						// 로컬 목록에 없는 카메라만 추가
						if(idx == localIdxList.size()){
							String sequriID = activity.getSharedPreferences("PrefName", 0).getString("SequriID", "1");
							sequriID = ITX.DecryptBynaryToString(sequriID);

							mDBAdapter.addConnection_for_sequri(macaddr, userId, userPw, autologin, camIdx, servername, sequriID);
							// The field ends up holding the camIdx of the last camera added.
							AddConnectionForSequrinet.this.camIdx = camIdx;
						}
					}

					mDBAdapter.close();

					pgd.dismiss();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * A failure here only shows a toast; the progress dialog and the screen stay as they are.
	 */
	private Response.ErrorListener ReqServerListErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(AddConnectionForSequrinet.this.activity, "ServerList receive fail", Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Wraps an IPv6 literal in brackets for use as a URL host. An address starting with "fe80"
	 * also gets "%" plus the device's local address appended, so "fe80::1" becomes
	 * "[fe80::1%<local>]". The prefix test is case-sensitive, so "FE80" gets only the brackets.
	 */
	private String convertHostForIpv6(String inputHost){
		String converted = inputHost;

		// 링크 로컬 주소에는 로컬 인터페이스 주소를 붙임
		if( inputHost.startsWith("fe80")){
			converted+="%"+new MyNetUtils().getLocalIpAddress();
		}

		return "[" + converted + "]";
	}
}
