/*
 * Collects a user id and password in a dialog, prefilled from the constructor, plus an auto-login
 * checkbox that starts unchecked. Releasing OK reads the fields and passes them to
 * TryLogin.tryLogin with the checkbox as 1 or 0, then dismisses. Releasing cancel calls failLogin
 * and dismisses. Because the dialog is cancelable, back or an outside touch closes it without any
 * callback.
 */
package com.melsalix.nviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsalix.nviewer.R;

public class LoginInputDialog extends Dialog {
	private Context context;
	private String msg;
	private String title = "";
	private String id = "";
	private String pw = "";
	private TryLogin login;
	
	/**
	 * tryLogin receives the auto-login flag as an int: 1 when the box is checked, 0 otherwise.
	 */
	public interface TryLogin {
		void failLogin();
		void tryLogin(String id, String pw, int autoLogin);
	}
	

	public LoginInputDialog(Context context, String title, String msg , String id, String pw, TryLogin login) {
		super(context);
		this.context = context;
		this.title = title;
		this.msg = msg;
		this.login = login;
		this.id = id;
		this.pw = pw;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);

		((TextView) findViewById(R.id.login_dialog_title)).setText(title);
		((TextView) findViewById(R.id.logindialog_msg)).setText(msg);
		EditText inputId = (EditText) findViewById(R.id.input_id);
		EditText inputPW = (EditText) findViewById(R.id.input_password);
		inputId.setText(id);
		inputPW.setText(pw);
		CheckBox chk_auto_login_for_sequrinet = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);
		// Reset on each creation, so the auto-login choice is not carried over from earlier state.
		chk_auto_login_for_sequrinet.setChecked(false);
		Button button = (Button) findViewById(R.id.btn_logindialog_cancel);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on release and returns true to consume the touch, so the button's normal
				// click path is skipped.
				if(event.getAction()== MotionEvent.ACTION_UP){
					login.failLogin();	
					dismiss();
				}
	            return true;
	        }
		});
		
		button = (Button) findViewById(R.id.btn_logindialog_ok);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_UP){
					// The views are looked up again at release time, so the text the user typed is
					// read rather than the prefilled values.
					EditText inputId = (EditText) findViewById(R.id.input_id);
					EditText inputPW = (EditText) findViewById(R.id.input_password);
					int isAutoLogin = 0;
					CheckBox chk_auto_login_for_sequrinet = (CheckBox) findViewById(R.id.chk_auto_login_for_sequrinet);
					if ( chk_auto_login_for_sequrinet.isChecked() )
						isAutoLogin = 1;
					
					// Text is passed as entered; empty fields arrive as empty strings.
					login.tryLogin(inputId.getText().toString(),inputPW.getText().toString(), isAutoLogin);
					dismiss();
				}
				return true;
			}
		});
		
		setCancelable(true);
		
        // Resize mode shrinks the dialog window when the soft keyboard opens, so the input fields
        // and buttons stay visible.
        Window w = getWindow(); 
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;         
        w.setAttributes(lp);

	}

}
