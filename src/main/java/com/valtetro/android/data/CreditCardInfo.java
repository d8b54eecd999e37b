package com.valtetro.android.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stored payment profile of a user: masked card number, expiry ("MM/YY") and card type.
 */
public class CreditCardInfo {

    @JsonProperty("card_number")
    private String cardNumber;
    @JsonProperty("expiration_date")
    private String expirationDate;
    @JsonProperty("card_type")
    private String cardType;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCardType() {
        return cardType;
    }
}
