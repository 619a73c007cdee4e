package com.melsalix.nviewer.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.melsalix.nviewer.R;

/**
 * Introduces the Sequrinet cloud service on the connection list while logged out. Closing it with
 * "don't show again" checked stores showSequriCover=false in PrefName, which
 * ConnectionListFragment reads before showing it.
 */
public class SequrinetCoverDialog extends Dialog {
	private Activity activity;

	public SequrinetCoverDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sequrinet_cover_dialog);

		final CheckBox dontShow = (CheckBox) findViewById(R.id.chk_sequri_cover_dont_show);
		findViewById(R.id.btn_sequri_cover_close).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (dontShow.isChecked()) {
						// The file and key names must match the ones ConnectionListFragment reads.
						// If the box is unchecked nothing is stored, and the dialog shows again.
						SharedPreferences.Editor editor = activity.getSharedPreferences("PrefName", Activity.MODE_PRIVATE).edit();
						editor.putBoolean("showSequriCover", false);
						// commit() writes at once on the UI thread; its result is not checked.
						editor.commit();
					}
					dismiss();
				}
				return true;
			}
		});
	}
}
