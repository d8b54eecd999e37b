package com.valtetro.android.facebook;

/**
 * Outcome of a Facebook sign-in started through FacebookAuthenticationHandler.
 */
public interface FacebookAuthenticationListener {

    void onSuccess(String email, String firstName, String profilePicUrl);

    void onFailure(String message);
}
