// Stand-in for the Braintree card tokenising SDK, which no registry serves: billing answers unpaid, so setup
// always reports failure and no instance is ever handed out.
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.models.APCCardBuilder;

public class APCBraintree {

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree braintree, String errorMessage, Exception error);
    }

    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    private APCBraintree() {
    }

    public static void setup(Context context, String clientToken, BraintreeSetupFinishedListener listener) {
        String message = "Card payments are not available.";
        listener.onBraintreeSetupFinished(false, null, message, new IllegalStateException(message));
    }

    public void addListener(PaymentMethodNonceListener listener) {
    }

    public void tokenize(APCCardBuilder cardBuilder) {
    }
}
