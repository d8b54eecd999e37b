/*
 * Binds two payment screen colours, for the credit card input and the edit payment profile text,
 * from the styles JSON through ColorDeserializer into ints. A missing key leaves 0.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the payment screens; styles key "payment".
 */
public class PaymentStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int creditCardInputColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int editPaymentProfileTextColor;

    public int getCreditCardInputColor() {
        return creditCardInputColor;
    }

    public int getEditPaymentProfileTextColor() {
        return editPaymentProfileTextColor;
    }
}
