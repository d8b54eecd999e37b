/*
 * Binds nine colours of the past order details screen from the styles JSON. They cover the order
 * selector title, price and quantity, the progress bar, row items, the table background, and
 * selected and deselected text. Each int comes from ColorDeserializer, absent keys leave 0, and
 * the getters return the stored values as they are.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the past order details screen; styles key "orderDetail".
 */
public class OrderDetailStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsOrderSelectorTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsPriceAndQuantityTextColor;
    /**
     * The progress bar uses three separate keys, active, inactive and tick, so each can be
     * coloured on its own. The JSON key for the inactive one is spelt
     * pastOrderDetailsProgressBarColorInActive, with the capital A.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsProgressBarColorActive;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsProgressBarColorInActive;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsProgressBarTickColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsRowItemTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsTableBackgroundColor;
    /**
     * Selected and deselected text colours form a pair read by separate getters. A configuration
     * that sets only one leaves the other at 0.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsTextColorSelected;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderDetailsTextColorDeselected;

    public int getPastOrderDetailsOrderSelectorTitleTextColor() {
        return pastOrderDetailsOrderSelectorTitleTextColor;
    }

    public int getPastOrderDetailsPriceAndQuantityTextColor() {
        return pastOrderDetailsPriceAndQuantityTextColor;
    }

    public int getPastOrderDetailsProgressBarColorActive() {
        return pastOrderDetailsProgressBarColorActive;
    }

    public int getPastOrderDetailsProgressBarColorInActive() {
        return pastOrderDetailsProgressBarColorInActive;
    }

    public int getPastOrderDetailsProgressBarTickColor() {
        return pastOrderDetailsProgressBarTickColor;
    }

    public int getPastOrderDetailsRowItemTextColor() {
        return pastOrderDetailsRowItemTextColor;
    }

    public int getPastOrderDetailsTableBackgroundColor() {
        return pastOrderDetailsTableBackgroundColor;
    }

    public int getPastOrderDetailsTextColorSelected() {
        return pastOrderDetailsTextColorSelected;
    }

    public int getPastOrderDetailsTextColorDeselected() {
        return pastOrderDetailsTextColorDeselected;
    }
}
