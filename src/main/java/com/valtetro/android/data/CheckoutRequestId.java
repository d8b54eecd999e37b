package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Id the server issues for one checkout attempt; retries of that checkout send the same id.
 */
public class CheckoutRequestId {

    @JsonProperty("request_id")
    private long requestId;

    public long getRequestId() {
        return requestId;
    }
}
