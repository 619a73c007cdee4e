/*
 * Builds confirmation and information alert dialogs for a connection list. A caller gets an
 * instance through newInstance, which stores a dialog type in the arguments, and sets a target
 * fragment and request code. onCreateDialog then picks the dialog by that request code. For the
 * two delete variants, pressing OK reports RESULT_OK through the target fragment's
 * onActivityResult with the same request code, so the target must be set before showing. Any other
 * request code falls back to the default DialogFragment dialog.
 */
package com.melsalix.nviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melsalix.nviewer.R;

public class ConnectListDialogFragment extends DialogFragment {
	/**
	 * Dialog kind codes compared against the target request code; ACTIVITY_EDIT and ERROR_DIALOG
	 * have no case of their own in onCreateDialog.
	 */
	public static final int ACTIVITY_EDIT = 1;
	public static final int DELETE_DIALOG = 2;
	public static final int DELETE_ALL_DIALOG = 3;
	public static final int ABOUT_DIALOG = 4;
	public static final int ERROR_DIALOG = 5;

	int dialogT;

	/**
	 * Arguments survive fragment re-creation by the system, so the type is put in the bundle
	 * rather than only in a field.
	 */
	public static ConnectListDialogFragment newInstance(int dialogTyped) {
		ConnectListDialogFragment f = new ConnectListDialogFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("dialogT", dialogTyped);
		f.setArguments(args);

		return f;
	}

	// activity can implement this
	public interface OnCloseListDialogListener {
		void onDialogListSelection(int dialogT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Restores the type that newInstance placed in the arguments.
		dialogT = getArguments().getInt("dialogT");

		// The request code passed with the target fragment decides which dialog appears.
		final int i = getTargetRequestCode();
		switch (i) {
		case ConnectListDialogFragment.ABOUT_DIALOG:

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			builder.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.about)
					.setView(inflater.inflate(R.layout.dialog_about, null))
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								// The empty handler still closes the dialog, because AlertDialog
								// buttons dismiss it after the click.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			return builder.create();
		case ConnectListDialogFragment.DELETE_DIALOG:
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.confirm_conn_delete)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(getActivity(), "Delete",
											2000).show();
									// Delivers the confirmation to the target fragment as if it
									// were an activity result. The null Intent carries no data, so
									// only the request code and RESULT_OK tell the target what
									// happened.
									Fragment fragment = getTargetFragment();
									fragment.onActivityResult(
											getTargetRequestCode(),
											Activity.RESULT_OK, null);
								}
							})
					.setNegativeButton("CANCEL",
							new DialogInterface.OnClickListener() {
								// Cancel sends no result, so the target hears only about confirmed
								// deletions.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case ConnectListDialogFragment.DELETE_ALL_DIALOG:
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.confirm_conn_delete_all)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(getActivity(),
											"Delete All", 2000)
											.show();

									Fragment fragment = getTargetFragment();
									// Same callback pattern as the single delete. The target tells
									// the two apart by the request code, DELETE_ALL_DIALOG versus
									// DELETE_DIALOG.
									fragment.onActivityResult(
											getTargetRequestCode(),
											Activity.RESULT_OK, null);
								}
							})
					.setNegativeButton("CANCEL",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
		// Request codes without a case above get the superclass's default dialog.
		return super.onCreateDialog(savedInstanceState);
	}
}
