// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): a failed Facebook operation.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
