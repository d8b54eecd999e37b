/*
 * Turns the outcome of a Facebook SDK login into one success or failure call on the current
 * listener. The single instance is made lazily under a lock, and its constructor registers a
 * CallbackManager with LoginManager. The host must forward each activity result here so the SDK
 * can deliver the login outcome. A successful login starts an asynchronous Graph "me" request for
 * e-mail, first name and a large picture, and that reply decides what the listener hears. Cancel,
 * SDK error and a reply without e-mail all end as onFailure messages.
 */
package com.valberen.android.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valtetro.android.facebook.FacebookAuthenticationListener;

import org.json.JSONObject;

/**
 * Connects LoginManager to the listener of the current sign-in: on success the user's e-mail, first
 * name and picture are read with a Graph "me" request. Create it after FacebookSdk.sdkInitialize.
 */
public class FacebookManager {

    /**
     * Set on the first getInstance call; the synchronized getter keeps two threads from each
     * building and registering a CallbackManager.
     */
    private static FacebookManager sInstance;

    /**
     * Receives forwarded activity results and routes login ones to the callback registered in the
     * constructor.
     */
    private final CallbackManager mCallbackManager;
    /**
     * Read only when a result arrives, so a listener set after the login starts still gets it;
     * while null, results are dropped.
     */
    private FacebookAuthenticationListener mListener;

    public static synchronized FacebookManager getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookManager();
        }
        return sInstance;
    }

    private FacebookManager() {
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A login alone is not reported as success; the profile reply below decides the
                // outcome.
                requestProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                notifyFailure("Facebook login was cancelled.");
            }

            @Override
            public void onError(FacebookException error) {
                // The exception's message is passed on as is, and Throwable.getMessage may be
                // null.
                notifyFailure(error.getMessage());
            }
        });
    }

    /**
     * One slot only: a later call replaces the earlier listener, so only the last caller is told.
     */
    public void setFacebookAuthenticationListener(FacebookAuthenticationListener listener) {
        mListener = listener;
    }

    /**
     * Must be called from the hosting activity's onActivityResult, or the login callbacks above
     * never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void requestProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null object and a missing field both fail here, since optString gives "" for
                // an absent key and TextUtils.isEmpty treats null and "" alike.
                String email = object != null ? object.optString("email") : null;
                if (TextUtils.isEmpty(email)) {
                    notifyFailure("Facebook did not give an e-mail address.");
                    return;
                }
                // The URL sits at picture.data.url and either level may be absent, giving a null
                // URL; a missing first name arrives as "".
                JSONObject picture = object.optJSONObject("picture");
                JSONObject pictureData = picture != null ? picture.optJSONObject("data") : null;
                if (mListener != null) {
                    mListener.onSuccess(email, object.optString("first_name"),
                            pictureData != null ? pictureData.optString("url") : null);
                }
            }
        });
        Bundle parameters = new Bundle();
        // picture.type(large) fetches the large picture in the same call and is what produces the
        // nested picture object read above.
        parameters.putString("fields", "email,first_name,picture.type(large)");
        request.setParameters(parameters);
        // Returns at once; onCompleted runs later when the reply arrives.
        request.executeAsync();
    }

    private void notifyFailure(String message) {
        if (mListener != null) {
            mListener.onFailure(message);
        }
    }
}
