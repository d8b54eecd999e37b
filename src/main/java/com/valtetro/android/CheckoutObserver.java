package com.valtetro.android;

import com.valtetro.android.data.CheckoutEventDescriptor;

/**
 * Host app callback told about every completed checkout.
 */
public interface CheckoutObserver {

    void obmevexCheckoutDidOccur(CheckoutEventDescriptor checkoutEventDescriptor);
}
