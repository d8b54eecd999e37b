// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): the result of a successful sign-in (never produced here).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken mAccessToken;

    private LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
