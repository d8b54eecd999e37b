package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Generic result of an account call: success flag, message or error, and a profile photo URL.
 */
public class Success {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("message")
    private String message;
    @JsonProperty("error")
    private String error;
    @JsonProperty("profile_url")
    private String profile_url;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

    public String getProfile_url() {
        return profile_url;
    }
}
