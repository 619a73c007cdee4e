/*
 * Hosts the connection list screen under a custom title bar, fetching the shared ConnectController
 * for itself on each resume.
 */
package com.melsalix.nviewer.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.nviewer.R;

public class ConnectionListActivity extends FragmentActivity {
		private ConnectController	connCtrl;
		ActivityManager activityManager;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        setContentView(R.layout.connection_list);
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    }
	    
	    protected void onResume(){
	    	super.onResume();
	    	// This runs on every resume, so the controller is requested with this activity each
	    	// time the screen returns.
	    	connCtrl = ConnectController.getInstance(this);
	    }
	    
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }
	}
