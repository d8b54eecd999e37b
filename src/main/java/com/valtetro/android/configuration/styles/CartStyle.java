/*
 * Eight cart colours, each turned into an int by ColorDeserializer as Jackson reads its key. A key
 * absent from the JSON leaves its field at the int default 0, and the getters pass that on without
 * any fallback.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the cart; styles key "cart".
 */
public class CartStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartDeliveryPickupSeatTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartItemCountColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int checkoutButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int promoCodeTextColor;
    /**
     * Four tip colours: active and inactive button colours, and selected and normal text colours;
     * a key absent from the JSON leaves its colour at 0.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonActiveColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonInactiveColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonSelectedTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int tipButtonTextColor;

    public int getCartDeliveryPickupSeatTextColor() {
        return cartDeliveryPickupSeatTextColor;
    }

    public int getCartItemCountColor() {
        return cartItemCountColor;
    }

    public int getCheckoutButtonColor() {
        return checkoutButtonColor;
    }

    public int getPromoCodeTextColor() {
        return promoCodeTextColor;
    }

    public int getTipButtonActiveColor() {
        return tipButtonActiveColor;
    }

    public int getTipButtonInactiveColor() {
        return tipButtonInactiveColor;
    }

    public int getTipButtonSelectedTextColor() {
        return tipButtonSelectedTextColor;
    }

    public int getTipButtonTextColor() {
        return tipButtonTextColor;
    }
}
