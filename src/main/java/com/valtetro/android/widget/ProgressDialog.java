/*
 * A non-cancellable dialog without a title that shows a spinner beside a message. The private
 * constructor builds the layout in code, and the static show is the only way to create one,
 * returning it already displayed so the caller can keep it and dismiss it later.
 */
package com.valtetro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Blocking spinner with a message; show() returns it already shown. */
public class ProgressDialog extends Dialog {

    private ProgressDialog(Context context, CharSequence message) {
        super(context);
        // Has to come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels, for example 32 px at density 2.0; the int cast truncates any
        // fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // Back and outside taps do not close it, so only the caller's dismiss removes it.
        setCancelable(false);
    }

    public static Dialog show(Context context, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context, message);
        dialog.show();
        return dialog;
    }
}
