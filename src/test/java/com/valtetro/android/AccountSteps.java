package com.valtetro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.valtetro.android.data.User;

import org.robolectric.shadows.ShadowDialog;

/** Steps the account tests share: a fresh signed-in user (the server's data outlives a test), typing, dialogs. */
final class AccountSteps {

    static final String PASSWORD = "password1";

    private AccountSteps() {
    }

    /** Signs up a new user the way SignupActivity does and waits until it is stored; returns its e-mail. */
    static String newUser(final Context context) throws InterruptedException {
        String email = "acct" + System.nanoTime() + "@example.com";
        ObmevexSession.registerUserWithParameters(email, PASSWORD, null, "Ann Account", context, null);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean met() {
                return User.isUserLoggedIn(context);
            }
        });
        return email;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return TestApp.texts(dialog().getWindow().getDecorView());
    }

    /** Waits until the latest dialog is showing and its texts contain the given text. */
    static String waitForDialog(final String text) throws InterruptedException {
        try {
            TestApp.waitFor(new TestApp.Condition() {
                public boolean met() {
                    return dialog() != null && dialog().isShowing() && dialogText().contains(text);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("no dialog with \"" + text + "\"; latest: " + (dialog() == null ? null : dialogText()));
        }
        return dialogText();
    }
}
