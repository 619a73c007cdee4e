/*
 * Shows a dialog that reports a failed login with a given title and message. Its cancel and retry
 * buttons call failLogin or retryLogin on the supplied RetryLogin callback and then dismiss the
 * dialog.
 */
package com.melsalix.nviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melsalix.nviewer.R;

public class LoginFailConfirmDialog extends Dialog {
	private Context context;
	private String msg;
	private String title = "";
	private String id = "";
	private String pw = "";
	private RetryLogin login;

	/**
	 * Implemented by the caller; one of these methods is called for each button release.
	 */
	public interface RetryLogin {
		void failLogin();
		void retryLogin();
	}
	

	public LoginFailConfirmDialog(Context context, String title, String msg , String id, String pw, RetryLogin login) {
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

		// Has to come before setContentView so the window drops its title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_fail_confirm_dialog);

		((TextView) findViewById(R.id.loginfail_dialog_title)).setText(title);
		((TextView) findViewById(R.id.loginfail_dialog_msg)).setText(msg);

		Button button = (Button) findViewById(R.id.btn_loginfail_cancel);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Fires on release. Returning true consumes the whole gesture, so the button's own
				// click handling does not run.
				if(event.getAction()== MotionEvent.ACTION_UP){
					// The callback runs before dismiss, so it executes while the dialog is still
					// showing.
					login.failLogin();	
					dismiss();
				}
	            return true;
	        }
		});
		
		button = (Button) findViewById(R.id.btn_loginfail_retry);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()== MotionEvent.ACTION_UP){
					login.retryLogin();
					dismiss();
				}
				return true;
			}
		});
		
		// With cancel disabled, back and outside touches cannot close the dialog, so the only
		// exits are the two buttons, and each reaches the callback.
		setCancelable(false);

	}

}
