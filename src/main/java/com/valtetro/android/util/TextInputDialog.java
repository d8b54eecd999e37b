package com.valtetro.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.valtetro.android.R;

/**
 * A dialog with one text field, an OK button and a cancel button.
 */
public class TextInputDialog {


	/**
	 * @param pContext
	 * @param pOnOkClickListener
	 *            Listener that is fired when the positive button is clicked.
	 * @param pOnCancelListener
	 *            Listener that is fired when the "cancel" button is clicked.
	 */
	public static void showDialog(Context pContext, String msg,
	                              OnClickListenerWithStringValue pOnOkClickListener,
	                              DialogInterface.OnCancelListener pOnCancelListener) {
		// Opens with an empty field.
		showDialog(pContext, msg, pOnOkClickListener, pOnCancelListener, "");
	}

	/**
	 * @param pContext
	 * @param yesClickListener
	 *            Listener that is fired when the positive button is clicked.
	 * @param pOnCancelListener
	 *            Listener that is fired when the "cancel" button is clicked.
	 * @param initialStringValue The value that is to be set in the edit text when the dialog is displayed.
	 */
	public static void showDialog(Context pContext, String msg, final OnClickListenerWithStringValue yesClickListener,
			DialogInterface.OnCancelListener pOnCancelListener, String initialStringValue) {
           // Defaults to plain text input.
           showDialog(pContext, msg, yesClickListener, pOnCancelListener, initialStringValue, InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * @param pContext
	 * @param yesClickListener
	 *            Listener that is fired when the positive button is clicked.
	 * @param pOnCancelListener
	 *            Listener that is fired when the "cancel" button is clicked.
	 * @param initialStringValue The value that is to be set in the edit text when the dialog is displayed.
	 * @param pInputType InputType to be used in dialog
	 */
	public static void showDialog(Context pContext, String msg, final OnClickListenerWithStringValue yesClickListener,
			DialogInterface.OnCancelListener pOnCancelListener, String initialStringValue, int pInputType) {


		AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
		builder.setView(R.layout.phone_dialog);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The text is read when the button is clicked, so yesClickListener must
						// not be null.
						TextView inputEditText = (TextView) ((Dialog)dialog).findViewById(R.id.phone_edit_text);
		                yesClickListener.onClick(dialog, whichButton, inputEditText.getText().toString());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling here sends the cancel button through pOnCancelListener, the
						// same as a back press.
						dialog.cancel();
					}
				});

		builder.setOnCancelListener(pOnCancelListener);

		// The layout given to setView is only inflated when the dialog is shown. The views below
		// are looked up after show() for that reason.
		Dialog ad = builder.show();

		EditText input = (EditText) ad.findViewById(R.id.phone_edit_text);
		// The input type is set before the initial text is applied.
		input.setInputType(pInputType);
		input.setText(initialStringValue);


		TextView messageTextView = (TextView) ad.findViewById(R.id.dialog_message);
		messageTextView.setText(msg);

	}
	

    public interface OnClickListenerWithStringValue {
        void onClick(DialogInterface dialog, int which, String value);
    }

}
