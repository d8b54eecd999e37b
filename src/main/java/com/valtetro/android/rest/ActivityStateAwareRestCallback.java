/*
 * Wraps RestCallback so that a response or failure is passed on only while the Activity given at
 * construction is still reachable and not finishing; otherwise the result is dropped silently.
 */
package com.valtetro.android.rest;

import android.app.Activity;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Extension of RestCallback that prevents further handling if owning Activity is gone or finishing
 */
public abstract class ActivityStateAwareRestCallback<T> extends RestCallback<T> {

    /**
     * The reference is weak, so a pending call does not keep the Activity from being garbage
     * collected.
     */
    private final WeakReference<Activity> activity;

    public ActivityStateAwareRestCallback(Activity context) {
        this.activity = new WeakReference<>(context);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Activity baseActivity = activity.get();
        if (baseActivity != null && !baseActivity.isFinishing()) {
            super.onFailure(call, t);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Activity baseActivity = activity.get();
        if (baseActivity != null && !baseActivity.isFinishing()) {
            super.onResponse(call, response);
        }
    }
}
