/*
 * Sets a new password using an auth key taken from the "auth" query parameter of a VIEW intent's
 * URI. The save button reads both password fields, checks them locally, then sends both passwords,
 * the key and the API token over REST. A progress dialog stays up until either callback runs, and
 * the outcome is shown in a dialog.
 */
package com.valtetro.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valtetro.android.data.Success;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import retrofit2.Response;

/**
 * Activity to update password. It is opened from a deep link carrying the auth key
 *
 */
public class ForgotPasswordActivity extends BaseActivity {
    private Dialog mPg;
    /**
     * Stays null when the activity was not opened by a VIEW intent or the URI lacks the parameter;
     * it is sent to the API either way.
     */
    private String mAuth;//auth key to set new password

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_forgot_password);
        initScreen();
    }

    /**
     * initialize the screen data
     */
    private void initScreen() {
        Intent intent = getIntent();
        // Only VIEW launches carry the key; any other start leaves mAuth unset.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // this is a launch intent
            Uri uri = intent.getData();
            if (uri != null) {
                mAuth = uri.getQueryParameter("auth");
            }
        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String new_password = ((EditText) findViewById(R.id.edit_new_password)).getText().toString();
                String repeat_password = ((EditText) findViewById(R.id.edit_repeat_password)).getText().toString();
                // The raw text is validated as typed, with no trimming.
                validatePassword(new_password, repeat_password);
            }
        });

    }

    /**
     * Validate the password length and check both the passwords are same or not
     *
     * @param new_password
     * @param repeat_password
     */
    private void validatePassword(String new_password, String repeat_password) {
        //valid password length
        if (new_password.length() < 8) {
            // Passwords under 8 characters are rejected before the match check; e.g. a 7-character
            // password shows only the length error, even if the repeat field differs.
            String error = String.format(this.getResources().getString(R.string.msg_new_password), 8);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            //repeat password not matching
        } else if (!new_password.equals(repeat_password)) {
            // Compared exactly, so case and spaces must match.
            Toast.makeText(this, getString(R.string.msg_password_not_matching), Toast.LENGTH_SHORT).show();
        }
        //variables passed fine 
        else {
            // Both fields are sent even though they are equal at this point.
            setNewPasswordAPI(new_password, repeat_password);
        }
    }

    /**
     * call rest API to set the new password
     *
     * @param new_password
     * @param confirm_password
     */
    private void setNewPasswordAPI(String new_password, String confirm_password) {
        mPg = ProgressDialog.show(this, getString(R.string.please_wait));
        // The request carries the key from the deep link and the session's API token.
        RestClient.getUserApi(this).setNewPassword(new_password, confirm_password, mAuth, ObmevexSession.getInstance(this).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Success>() {
            @Override
            public void failure(String restErrors, boolean networkError) {
                if (mPg != null && mPg.isShowing())
                    mPg.dismiss();
                AppUtil.showErrorDialog(restErrors, ForgotPasswordActivity.this);
            }

            @Override
            public void success(Success success, Response response) {
                if (mPg != null && mPg.isShowing())
                    mPg.dismiss();
                // A null body counts as failure and gets a generic message.
                if (success != null) {
                    if (success.isSuccess()) {
                        AppUtil.showDialogWithMessage(ForgotPasswordActivity.this, getString(R.string.password_changed), true);
                    } else {
                        // A false success flag shows the server's error text.
                        AppUtil.showErrorDialog(success.getError(), ForgotPasswordActivity.this);
                    }
                } else {
                    AppUtil.showErrorDialog("Failed!", ForgotPasswordActivity.this);
                }
            }
        });
    }

}
