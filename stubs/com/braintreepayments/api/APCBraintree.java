// Stand-in for the Braintree card tokenising SDK, which no registry serves: billing answers unpaid, so setup
// always reports failure. Only test code may set sTestNonce, which makes setup succeed and tokenize hand out that nonce.
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.models.APCCardBuilder;

import java.util.ArrayList;
import java.util.List;

public class APCBraintree {

    /** For tests only; the app never sets it. */
    public static String sTestNonce;

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, APCBraintree braintree, String errorMessage, Exception error);
    }

    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    private final List<PaymentMethodNonceListener> mListeners = new ArrayList<PaymentMethodNonceListener>();

    private APCBraintree() {
    }

    public static void setup(Context context, String clientToken, BraintreeSetupFinishedListener listener) {
        if (sTestNonce == null) {
            String message = "Card payments are not available.";
            listener.onBraintreeSetupFinished(false, null, message, new IllegalStateException(message));
        } else {
            listener.onBraintreeSetupFinished(true, new APCBraintree(), null, null);
        }
    }

    public void addListener(PaymentMethodNonceListener listener) {
        mListeners.add(listener);
    }

    public void tokenize(APCCardBuilder cardBuilder) {
        for (PaymentMethodNonceListener listener : new ArrayList<PaymentMethodNonceListener>(mListeners)) {
            listener.onPaymentMethodNonce(sTestNonce);
        }
    }
}
