package com.melsalix.nviewer.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melsalix.nviewer.R;

/**
 * Says why a permission is needed before the screen asks for it. "Proceed" calls proceed(), where
 * the caller requests the permission with the same request code it passed here; "Back" calls
 * back().
 */
public class CheckPermissionDialog extends Dialog {
	private String title;
	private String msg;
	private TryCheckPermission callback;

	public interface TryCheckPermission {
		void proceed();
		void back();
	}

	public CheckPermissionDialog(Context context, int requestCode, String title, String msg, TryCheckPermission callback) {
		super(context);
		this.title = title;
		this.msg = msg;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_permission_dialog);

		((TextView) findViewById(R.id.check_permission_title)).setText(title);
		((TextView) findViewById(R.id.check_permission_msg)).setText(msg);

		Button button = (Button) findViewById(R.id.btn_check_permission_back);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event keeps the button's own click handling from
				// running. The callback fires once, when the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The callback runs before dismiss() and must not be null, or the touch
					// throws.
					callback.back();
					dismiss();
				}
				return true;
			}
		});

		button = (Button) findViewById(R.id.btn_check_permission_proceed);
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					callback.proceed();
					dismiss();
				}
				return true;
			}
		});

		// Only the two buttons close it, so one of the callbacks always runs.
		setCancelable(false);
	}
}
