/*
 * Shows a title-less dialog with a message and ID and password fields prefilled from saved values,
 * and reports the result through the caller's TryLogin callback. OK passes the current field text
 * to tryLogin, Cancel calls failLogin, and each closes the dialog right after its callback
 * returns.
 */
package com.melsalix.nviewer.activities.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melsalix.nviewer.R;

public class LoginInputDialog extends Dialog {
	// options that is initialized in a constructor argument.
	private Context 		context;
	private TryLogin 		login;
	private String 			msg;
	private String 		id = "";
	private String 		pw = "";
	
	/**
	 * saved_id and saved_pw are only stored here and are copied into the fields when onCreate
	 * builds the view.
	 */
	public LoginInputDialog( Context context, String msg, String saved_id, String saved_pw, TryLogin tryLogin ) {
		// setting all options that is passed by the caller.
	    super( context );
	    this.context = context;
	    this.msg = msg;
	    this.login = tryLogin;
	    id = saved_id;
	    pw = saved_pw;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    // The title feature has to be requested before setContentView, because window features
	    // cannot be changed once content is set.
	    requestWindowFeature( Window.FEATURE_NO_TITLE );
	    setContentView( R.layout.login_dialog );
	    
	    ( ( TextView ) findViewById( R.id.logindialog_msg ) ).setText( msg );
	    
	    EditText idEdit = ( EditText ) findViewById( R.id.input_id );
	    EditText pwEdit = ( EditText ) findViewById( R.id.input_password );
	    idEdit.setText( id );
	    pwEdit.setText( pw );

	    ( ( Button ) findViewById( R.id.btn_logindialog_cancel ) ).setOnTouchListener( new View.OnTouchListener() {
	        @Override
	        public boolean onTouch( View v, MotionEvent event ) {
	        	// Acting only on ACTION_UP and returning true for every event makes the button own
	        	// the whole gesture, so the callback runs once per release, even a release outside
	        	// the button.
	        	if( event.getAction() == MotionEvent.ACTION_UP ) {
	        		// report the cancelled login to the caller, then close the dialog.
	        		login.failLogin();
	        		dismiss();
	        	}
	        	return true;
	        }
       } );

       ( ( Button ) findViewById( R.id.btn_logindialog_ok ) ).setOnTouchListener( new View.OnTouchListener() {
	        @Override
	        public boolean onTouch( View v, MotionEvent event ) {
	        	if( event.getAction() == MotionEvent.ACTION_UP ) {
		    	    // The fields are read again at release time, so what is sent is the text the
		    	    // user last typed, not the prefilled values.
		    	    EditText idEdit = ( EditText ) findViewById( R.id.input_id );
		    	    EditText pwEdit = ( EditText ) findViewById( R.id.input_password );
	        		login.tryLogin( idEdit.getText().toString(), pwEdit.getText().toString() );
	        		dismiss();
	        	}
	        	return true;
	        }
       } );
	}
	
	/**
	 * Implemented by the caller: tryLogin receives the entered ID and password, and failLogin is
	 * the Cancel path.
	 */
	public interface TryLogin {
	    public abstract void tryLogin( String id, String pw );
	    public abstract void failLogin();
	}

}
