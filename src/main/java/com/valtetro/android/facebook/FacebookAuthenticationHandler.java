package com.valtetro.android.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebook sign-in supplied by the host app (ObmevexSession keeps it only for the client app).
 */
public interface FacebookAuthenticationHandler {

    void startFacebookAuthentication(Activity activity, FacebookAuthenticationListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void logoutCurrentFacebookUser();
}
