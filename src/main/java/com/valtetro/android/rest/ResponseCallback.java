/*
 * Routes the typed success callback for raw response bodies to a single-argument method that takes
 * just the Response.
 */
package com.valtetro.android.rest;

import okhttp3.ResponseBody;

import retrofit2.Response;

public abstract class ResponseCallback extends RestCallback<ResponseBody> {

    @Override
    public void success(ResponseBody result, Response<ResponseBody> response) {
        success(response);
    }

    public abstract void success(Response<ResponseBody> response);
}
