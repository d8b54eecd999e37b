package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Payment gateway client token for card tokenization, with a success flag.
 */
public class PaymentToken {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("client_token")
    private String clientToken;

    public boolean getSuccess() {
        return success;
    }

    public String getClientToken() {
        return clientToken;
    }
}
