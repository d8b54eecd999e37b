// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
