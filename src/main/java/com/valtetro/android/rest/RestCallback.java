package com.valtetro.android.rest;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wrapper class for Retrofit callbacks.Handles failures and provides
 * a generic failure message to the upper layer.
 * <p/>
 * Subclasses implement the success and failure callbacks.
 */

public abstract class RestCallback<T> implements Callback<T> {

    /**
     * Handle  error responses, with the message contained in the "error"
     * object, to the layer above.
     *
     * @param message Error Message
     * @param isShowNetworkError true if the failure was a network error
     */
    public abstract void failure(String message, boolean isShowNetworkError);

    public abstract void success(T result, Response<T> response);

    /**
     * Callback Handler for Retrofit's response
     * <p/>
     * Passes successful responses to the caller; for unsuccessful ones reads
     * the "error" message from the JSON error body.
     *
     * @param response -- Possibly error associated with JSON
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Successful means a 2xx status code. The body can still be null, for example on a 204.
        if (response.isSuccessful()) {
            // for now pass the response up to whoever called this onResponse handler to handle
            success(response.body(), response);
        } else {
            // to get the error message you need to call errorBody method on the response variable
                    ResponseBody error = response.errorBody();
                    try {
                        // string() consumes the body, so it can be read only once.
                        String errorBodyAsString = error.string();
                        JSONObject errorJSON = new JSONObject(errorBodyAsString);
                        // This throws JSONException when the body is not JSON or has no "error"
                        // key. That falls through to the generic message.
                        String errorMessage = errorJSON.getString("error");

                        // false because the server did reply, so this is not a network failure.
                        failure(errorMessage, false);
                    } catch (IOException | JSONException e) {
                        failure("Cannot read response", false);
                    }
                    // Dont forget to close the error body, to get memory
                    error.close();
        }
    }

    /**
     * Callback Handler for Retrofit's failure
     * <p/>
     * Parses out network failures and handles them throwing a general error
     * message.
     *
     * @param t Throwable, possibly containing information about failure, but really wanting the exception object.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {

        String message = null;
        boolean showNetworkError = false;
        // Only IOException and its subclasses, such as connect or timeout errors, count as network
        // errors. Any other Throwable reaches failure with a null message and false, so failure
        // must accept null.
        if (IOException.class.isAssignableFrom(t.getClass())) {
            message = "Cannot connect to internet";
            showNetworkError = true;
        }
        failure(message, showNetworkError);
    }

}
