package com.melsalix.nviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.melsalix.nviewer.R;

/**
 * Help for the PTZ controls of the live screen: joystick, fine control steps, presets and the
 * zoom, focus and iris buttons. A touch on its close button dismisses it.
 */
public class PTZHelpDialog extends Dialog {

	public PTZHelpDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ptz_help_dialog);

		findViewById(R.id.btn_ptz_help_close).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only when the finger lifts. Returning true consumes every touch on the
				// button.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dismiss();
				}
				return true;
			}
		});
	}
}
