/*
 * Shows a title-less dialog-styled activity with a spinner of channel numbers from 1 up to
 * ITX.infoDVRChannel. Pressing confirm returns the chosen number to the caller as the string extra
 * "ch" with RESULT_OK. Cancel just finishes, so the caller gets the default result.
 */
package com.melsalix.nviewer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel Select Dialog on dvr mode.
 */
public class ChannelSelectDialogActivity extends Activity {
	
	  /**
	   * Kept as a field so the confirm listener can read the current selection when it fires.
	   */
	  Spinner spinner;

	  protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       // Must come before setContentView, because window features cannot be requested after
	       // content is set.
	       requestWindowFeature(Window.FEATURE_NO_TITLE);
	       setContentView(R.layout.channel_select_dialog);
	       spinner = (Spinner) findViewById(R.id.camera_select_spinner);
	      
	       List list = new ArrayList();
	       
	       // Numbers are 1-based and inclusive. For example, infoDVRChannel of 4 yields items 1,
	       // 2, 3, 4, and a value below 1 leaves the spinner empty.
	       for(int chNum=1;chNum<=ITX.infoDVRChannel;chNum++)
	    	   list.add(chNum);
	       
	       ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this,
	         android.R.layout.select_dialog_item, list);
	       spinner.setAdapter(dataAdapter);
	       Button button = (Button) findViewById(R.id.btn_channel_select_confirm);
			button.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Acts on the initial press rather than the release, and returning false lets
					// the button still process the touch normally.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						setResult(RESULT_OK);
						Intent resultIntent = new Intent();
						// The channel goes back as text, so the receiver has to parse it to get a
						// number.
						resultIntent.putExtra("ch", spinner.getSelectedItem().toString());
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}
					return false;
				}
			});
			button = (Button) findViewById(R.id.btn_channel_select_cancel);
			button.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						finish();
					}
					return false;
				}
			});
	  }

}
