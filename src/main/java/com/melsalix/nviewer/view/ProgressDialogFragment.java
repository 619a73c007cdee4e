/*
 * Shows an indeterminate progress dialog with either a caller-supplied message or a default
 * loading string. Neither the back key nor an outside touch can dismiss it, so the owner must
 * dismiss the fragment itself when the work finishes.
 */
package com.melsalix.nviewer.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.melsalix.nviewer.R;

/**
 * Progress Dialog Fragment.
 */
public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Held only in a field and not in the arguments, so a fragment re-created by the system shows
	 * the default text.
	 */
	String loadingText = null;
    public static ProgressDialogFragment newInstance() {
    	return new ProgressDialogFragment();
    }
    
    
    public static ProgressDialogFragment newInstance(String loadingText) {
    	ProgressDialogFragment f = new ProgressDialogFragment();
    	f.loadingText = loadingText;
    	return f;
    }
    
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        // A null message, from either factory, is replaced with the default string resource.
        if ( loadingText == null) 
        	loadingText = getString(R.string.loadingText);
        dialog.setMessage(loadingText);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // Swallow the back key so the dialog cannot be dismissed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Returning true for back marks that key as handled, while other keys return false
                // and get normal handling.
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        return dialog;
    }
}
