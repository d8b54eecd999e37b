/*
 * Five colours for the order confirmation screens, each converted by ColorDeserializer. A key
 * absent from the JSON leaves its field at 0, which the getters return unchanged.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the order confirmation screens; styles key "confirmation".
 */
public class ConfirmationStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int confirmItemTextColor;
    /**
     * Screen background and list background are separate keys, so each must be set on its own.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationListBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int orderConfirmationTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int totalTextConfirmationScreenColor;

    public int getConfirmItemTextColor() {
        return confirmItemTextColor;
    }

    public int getOrderConfirmationBackgroundColor() {
        return orderConfirmationBackgroundColor;
    }

    public int getOrderConfirmationListBackgroundColor() {
        return orderConfirmationListBackgroundColor;
    }

    public int getOrderConfirmationTextColor() {
        return orderConfirmationTextColor;
    }

    public int getTotalTextConfirmationScreenColor() {
        return totalTextConfirmationScreenColor;
    }
}
