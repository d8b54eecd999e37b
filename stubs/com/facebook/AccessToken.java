// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): a signed-in user's token (never issued here).
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }
}
