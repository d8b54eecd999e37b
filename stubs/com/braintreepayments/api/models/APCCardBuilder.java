// Stand-in for the Braintree card tokenising SDK, which no registry serves: the card details to tokenize.
package com.braintreepayments.api.models;

public class APCCardBuilder {

    private String mCardNumber;
    private String mExpirationDate;

    public APCCardBuilder cardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public APCCardBuilder expirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
        return this;
    }
}
