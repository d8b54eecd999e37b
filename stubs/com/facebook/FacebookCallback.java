// Stand-in for the Facebook Android SDK, which no registry serves (no sign-in happens here): the outcome of a Facebook operation.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
