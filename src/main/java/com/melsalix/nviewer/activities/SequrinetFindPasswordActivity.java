/*
 * Shows a password recovery screen. A touch-up on the request button posts the entered ID to the
 * find-password service with type e and language en. A 200 reply swaps the request panel for a
 * result panel that shows the returned email. Other codes, or a transport error, show a toast.
 * Each resume resets the panels, builds a new request queue and attaches the touch listeners. The
 * progress dialog prg is shown before every request and dismissed by whichever listener answers.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetFindPasswordActivity extends Activity {

	protected RequestQueue requestQueue;
    Activity activity;
    
	EditText edt_id;
	/**
	 * One stack object is kept for the activity and reused by each queue built in onResume.
	 */
	private HttpStack httpstack = new NfOkHttpStack();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.findpassword);
		
		this.activity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		((LinearLayout) findViewById(R.id.layout_findpasswd_request)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.layout_findpasswd_result)).setVisibility(View.GONE);

		try {
			RequestManager.init(getBaseContext());
			requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((Button) this.findViewById(R.id.btn_findpasswd)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The request is sent only on ACTION_UP. Returning false lets the event continue
				// to the button's normal handling.
				if(event.getAction() == MotionEvent.ACTION_UP) {
				
					String userId = ((EditText) findViewById(R.id.edt_findpasswd_id)).getText().toString();
					
					JSONObject param = new JSONObject();
					try {
						param.put("type", "e");
						param.put("language", "en");
						param.put("userId", userId);
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					IpexApiRequest jsObjRequest = new IpexApiRequest("/service/user/find/password", param, findpasswdListener, findpasswdErrorListener);
					
			        // prg must be assigned before the request is queued, because both listeners
			        // dismiss it. The final true makes the dialog cancelable.
			        prg = ProgressDialog.show(activity, getString(R.string.waittitle), getString(R.string.waittitle),  true, true);
					requestQueue.add(jsObjRequest);
				}
				return false;
			}
		});
		
		((Button) this.findViewById(R.id.btn_findpasswd_close)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});
		
		((ImageButton) this.findViewById(R.id.findpasswdclose)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
            
				if(event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}
	            // Unlike the two Button listeners, this one returns true and so consumes every
	            // touch event.
	            return true;
	        }
	    });
	}
	
	ProgressDialog prg;
	
	/**
	 * A missing or non-integer code leaves code at 0, which falls through to the network error
	 * toast. On 200, the text becomes "[ " + email + " ] " followed by the result string. The
	 * panels are swapped even if reading data fails.
	 */
	private Listener<JSONObject> findpasswdListener = new Listener<JSONObject>() {
		public void onResponse(JSONObject jsonobject) {
			prg.dismiss();
			
			int code = 0;
			try {
				code = jsonobject.getInt("code");
			} catch (Exception e) {
			}
			
			if (code == 200){
				try {
					JSONObject obj = jsonobject.getJSONObject("data");
					String email = obj.getString("email");
					
					TextView txt_findpasswd_email = (TextView)findViewById(R.id.txt_findpasswd_email);
					txt_findpasswd_email.setText("[ " + email + " ] " + getString(R.string.findpasswdresult));
					txt_findpasswd_email.invalidate();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				((LinearLayout) findViewById(R.id.layout_findpasswd_request)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.layout_findpasswd_result)).setVisibility(View.VISIBLE);
				
			} else if (code == 400){
				Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				
			} else if (code == 500){
				Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				
			} else if (code == 501){
				Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
			} else{
				Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
			}
			
        }
    };

    /**
     * A transport failure dismisses the progress dialog and shows the network error toast, as an
     * unknown code does.
     */
    private ErrorListener findpasswdErrorListener = new ErrorListener() {
    	
    	public void onErrorResponse(VolleyError error) {
        	prg.dismiss();
            Toast.makeText(getBaseContext() , R.string.networkerror, Toast.LENGTH_SHORT).show();
    		
        }
    };
}
