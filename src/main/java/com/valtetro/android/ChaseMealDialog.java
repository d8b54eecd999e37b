/*
 * Wraps an alert dialog, built once in the constructor from the meal deal title and a custom
 * layout, whose OK and Cancel buttons call the listeners given by the caller; show and dismiss do
 * nothing while no dialog has been built.
 */
package com.valtetro.android;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ChaseMealDialog {

    private AlertDialog mAlertDialog;
    private Context mContext;
    private DialogInterface.OnClickListener mOnProceedClickListener;
    private DialogInterface.OnClickListener mOnCancelClickListener;

    public ChaseMealDialog(Context context, DialogInterface.OnClickListener proceedOnClickListener, DialogInterface.OnClickListener onCanceListener) {
        mContext = context;
        mOnProceedClickListener = proceedOnClickListener;
        mOnCancelClickListener = onCanceListener;
        init();
    }


    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    /**
     * Public, so calling it again replaces the held dialog with a new one using the same
     * listeners, without dismissing the old one.
     */
    public void init() {
        mAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.chase_meal_deal)
                .setView(R.layout.chase_meal_dialog)
                .setPositiveButton(R.string.ok, mOnProceedClickListener)
                .setNegativeButton(R.string.cancel, mOnCancelClickListener)
                .setCancelable(true).create();
    }
}
