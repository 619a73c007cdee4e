/*
 * Runs a login screen that posts the typed ID and password as JSON to a login endpoint through a
 * Volley queue built in onResume. On server code 200 it saves the returned auth token and the
 * credentials in the "PrefName" preferences. It then sends a second request that registers the
 * device push token, with that auth token in an X-AUTH-TOKEN header. That request's listeners
 * record the push settings, dismiss the progress dialog and usually finish the activity. The push
 * token comes from the stored "mobileToken", or from ITX.regId, which registFCM fills in
 * asynchronously. onCreate must set activity, and onResume must build the queue and editor, before
 * any listener runs.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetLoginActivity extends Activity {
	protected RequestQueue requestQueue;
	/**
	 * Kept for the activity's lifetime and handed to MyVolley.newRequestQueue each time onResume
	 * rebuilds the queue.
	 */
	private HttpStack httpstack = new NfOkHttpStack();
	private String macAddr_for_PDC;
	/**
	 * Set to this in onCreate; the anonymous listeners use it as their Context.
	 */
	private Activity activity;

	/**
	 * Replaced by the dialog ProgressDialog.show returns on each login tap, so every listener
	 * dismisses whichever dialog is current.
	 */
	ProgressDialog prg;

	SharedPreferences prefs;
	/**
	 * Created in onResume and committed only by loginListener on a successful login.
	 */
	SharedPreferences.Editor edit;

	/**
	 * Used both as the success code expected in the server's "code" field and as the result code
	 * returned to the caller.
	 */
	private static final int LOGIN_SUCCESS = 200;

	/**
	 * Push token; an empty string means no token is known yet.
	 */
	private String regId = "";


	/**
	 * Any JSONException here, for example a missing "code", "data" or "X-AUTH-TOKEN", is only
	 * printed, so the progress dialog stays open.
	 */
	private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int code = 0;
			try {
				code = response.getInt("code");
				Log.d("logintest", "code: " + code);
				if (LOGIN_SUCCESS == code) {
					Toast.makeText(activity, R.string.ipex_logged_in,
							Toast.LENGTH_SHORT).show();
					// This token is sent as the header of the token update below and also stored
					// under "X-AUTH-TOKEN".
					String token_id =response.getJSONObject("data").getString("X-AUTH-TOKEN");

					Log.e("sequrinet regid", ""+regId);
					JSONObject params = new JSONObject();
					// 토큰값이 아직 없으면 FCM에서 받아둔 값을 사용함.
					if(regId.equals("") && !ITX.regId.equals("")) {
						regId = ITX.regId;
					}
					Log.e("scheme", getString(R.string.scheme));
					params.put("deviceToken", regId);
					params.put("deviceType", "android");
					params.put("deviceName", Build.MODEL);
					params.put("scheme",getString(R.string.scheme));

					// On success this method never dismisses the dialog or finishes; the token
					// update's listeners do both once the second request completes.
					IpexApiRequest updateToken = new IpexApiRequest("/service/user/token/info", params, updateTokenListener,updateTokenErrorListener);
					try {
						// The headers IpexApiRequest already builds are fetched, extended and set
						// back, so the auth token is added without dropping them.
						Map<String, String> header =updateToken.getHeaders();
						header.put("X-AUTH-TOKEN", token_id);
						updateToken.setHeaders(header);
					} catch (AuthFailureError e1) {
						e1.printStackTrace();
					}// 로그인하면 항상 서버에 토큰값 업데이트
					requestQueue.add(updateToken);
					EditText et_passwd = (EditText) findViewById(R.id.sequrinet_pw_edit);
					String id = ((EditText) findViewById(R.id.sequrinet_id_edit)).getText().toString();

					prefs = activity.getSharedPreferences("PrefName", activity.MODE_PRIVATE);
					boolean isSaved = prefs.getBoolean("SequriAutologin", false);

					String savedId = ITX.DecryptBynaryToString(prefs.getString("SequriID", "1"));

					// The ID and the password each go through ITX.GseedEncrypte with their bytes
					// and character length. The result is stored as the bracketed text that
					// Arrays.toString produces.
					edit.putString("SequriID", Arrays.toString(ITX.GseedEncrypte(id.getBytes(),id.length())));
					edit.putString("SequriPW", Arrays.toString(ITX.GseedEncrypte(et_passwd.getText().toString().getBytes(),et_passwd.getText().toString().length())));
					edit.putString("X-AUTH-TOKEN",token_id);

					// Marks that credentials have been saved for automatic login.
					edit.putBoolean("SequriAutologin", true);

					// commit writes synchronously, so the values are on disk before the token
					// response arrives.
					edit.commit();
				} else {
					// Codes map to specific messages; any other value, such as 403 or 0, shows the
					// network error.
					if (code == 400) {
						Toast.makeText(activity, getString(R.string.parametererror),
								Toast.LENGTH_SHORT).show();
					} else if (code == 401) {
						Toast.makeText(activity, getString(R.string.invalidlogininfo),
								Toast.LENGTH_SHORT).show();
					} else if (code == 500) {
						Toast.makeText(activity, getString(R.string.servererror),
								Toast.LENGTH_SHORT).show();
					} else if (code == 501) {
						Toast.makeText(activity, getString(R.string.macaddrerror),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}
					// The dialog is dismissed only on this failure path; the success path leaves
					// it for the token listeners.
					prg.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A transport failure leaves the user on the login screen with nothing saved.
	 */
	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror),
					Toast.LENGTH_SHORT).show();

		}
	};

	/**
	 * If "code" cannot be read it stays 0, which falls into the else branch and shows the network
	 * error.
	 */
	private Response.Listener<JSONObject> updateTokenListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int code = 0;
			try {
				code = response.getInt("code");
			} catch (Exception e) {
			}

			if (code == 200) {
				SharedPreferences.Editor editor = activity
						.getSharedPreferences("PrefName", activity.MODE_PRIVATE)
						.edit();
				// With no push token, push is disabled and the activity finishes without setting a
				// result.
				if (regId.equals("")) {
					prg.dismiss();
					Toast.makeText(activity,
							getString(R.string.ipex_register_failed),
							Toast.LENGTH_SHORT).show();
					editor.putBoolean("enablePush", false);
					editor.commit();
					finish();

					return;
				}
				try {
					// If "data" or "tokenIdx" is missing, the exception skips all three puts and
					// the commit, but the toast, result and finish still follow.
					editor.putInt(
							"mobileTokenIDX",
							response.getJSONObject("data")
							.getInt("tokenIdx"));
					editor.putString("mobileToken", regId);
					editor.putBoolean("enablePush", true);

					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Toast.makeText(activity, R.string.ipex_token_registered,
						Toast.LENGTH_SHORT).show();
				prg.dismiss();
				// Tells the caller the login and token registration succeeded.
				setResult(LOGIN_SUCCESS);
				finish();
			} else {
				prg.dismiss();
				if (code == 400) {
					Toast.makeText(activity, getString(R.string.parametererror),
							Toast.LENGTH_SHORT).show();
				} else if (code == 401) {
					Toast.makeText(activity, getString(R.string.invalidlogininfo),
							Toast.LENGTH_SHORT).show();
				} else if (code == 500) {
					Toast.makeText(activity, getString(R.string.servererror),
							Toast.LENGTH_SHORT).show();
				} else if (code == 501) {
					Toast.makeText(activity, getString(R.string.macaddrerror),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, getString(R.string.networkerror),
							Toast.LENGTH_SHORT).show();
				}
				setResult(LOGIN_SUCCESS);
				finish();
			}
		}
	};
	/**
	 * Unlike the response listener, this removes "enablePush" instead of setting it, and does not
	 * finish, so the user stays on the screen.
	 */
	private Response.ErrorListener updateTokenErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			Activity activity = SequrinetLoginActivity.this.activity;
			SharedPreferences.Editor editor = activity
					.getSharedPreferences("PrefName", activity.MODE_PRIVATE)
					.edit();
			editor.remove("enablePush");// 토큰 등록에 실패했을 경우
			// push 설정값을 지움
			editor.commit();

			Toast.makeText(getBaseContext(),
					R.string.ipex_token_register_failed, Toast.LENGTH_SHORT)
					.show();
		}
	};

	private Response.Listener<JSONObject> regist_deviceListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			int code = 0;
			try {
				code = response.getInt("code");
			} catch (Exception e) {
			}

			if (code == 200) {
				Toast.makeText(activity, getString(R.string.ipex_registered),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, getString(R.string.ipex_register_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private Response.ErrorListener regist_deviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(activity, getString(R.string.ipex_register_failed),
					Toast.LENGTH_SHORT).show();

		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sequrinetlogin);
		activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The queue is rebuilt on every resume; if this throws, requestQueue keeps its previous
		// value, or null on the first resume.
		try {
			RequestManager.init(getBaseContext());
			requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}

		prefs = activity.getSharedPreferences("PrefName", activity.MODE_PRIVATE);
		edit = prefs.edit();
		// An empty stored token triggers an asynchronous FCM fetch. loginListener copies ITX.regId
		// into regId at login time if the fetch has finished by then.
		regId = prefs.getString("mobileToken", "");

		// 저장된 토큰값이 없으면 여기서 FCM 서버로부터 받아옴
		if(regId.equals("")) {
			registFCM();
		}
		else{
			Log.e("deviceToken",""+regId);
		}

		Intent rIntent = getIntent();
		int signUpFlag = rIntent.getIntExtra("signup", 1);
		macAddr_for_PDC = rIntent.getStringExtra("macAddr");

		// Gives prg a non-null value before any tap, so a dismiss in a listener does not hit null.
		prg = new ProgressDialog(activity);

		Button btn_login = (Button) findViewById(R.id.sequrinet_login_btn);
		btn_login.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The request is sent only on finger release; returning false leaves the event to
				// the button's own handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					EditText et_id, et_passwd;
					et_id = (EditText) findViewById(R.id.sequrinet_id_edit);
					et_passwd = (EditText) findViewById(R.id.sequrinet_pw_edit);
					String id = et_id.getText().toString();
					String passwd = et_passwd.getText().toString();
					try {
						JSONObject params = new JSONObject();
						params.put("j_username", id);
						params.put("j_password", passwd);

						IpexApiRequest requester = new IpexApiRequest(
								"/j_spring_security_check", params, loginListener, loginErrorListener);

						requestQueue.add(requester);

						// Indeterminate and cancelable, so the user can close it with back while
						// the request is still pending.
						prg = ProgressDialog.show(activity,
								getString(R.string.waittitle), getString(R.string.waitlogin),
								true, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		TextView bottomSignUp = (TextView) findViewById(R.id.popup_signup);
		bottomSignUp.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(activity, SignUpActivity.class);
					startActivity(intent);
				}
				// Returning true consumes the whole gesture, so only ACTION_UP starts the sign-up
				// screen.
				return true;
			}
		});

		TextView find_passwd = (TextView) findViewById(R.id.txt_findpasswd);
		find_passwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent(activity,
							SequrinetFindPasswordActivity.class);
					startActivity(intent);
				}
				return true;
			}
		});
	}

	/**
	 * On failure it only logs and leaves ITX.regId unchanged. It updates neither this.regId nor
	 * the "mobileToken" preference.
	 */
	private void registFCM() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()){
					Log.w("FCM TEST","get instance failed.",task.getException());
					return;
				}
				ITX.regId = task.getResult().getToken();
				Log.e("FCM TEST","token: " + ITX.regId);
			}
		});
	}

}
