package com.valtetro.android.rest.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Downloads the SDK configuration (settings and styles) of a template.
 */
public interface ConfigApi {

    @GET("/configuration/{template_id}")
    Call<ResponseBody> getConfiguration(@Path("template_id") String templateId, @Query("api_key") String api_key);
}
