/*
 * Binds nine colours of the quick order screen from the styles JSON. They cover the add, remove
 * and logout buttons, the background, cells and dividers, the item count and price, and the total.
 * Each is an int produced by ColorDeserializer; absent keys stay 0, and the getters return the
 * fields unchanged.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the quick order screen; styles key "quickOrder".
 */
public class QuickOrderStyle {

    /**
     * The add button has a single colour key, unlike the remove button, which has two.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderAddButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderCellBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderCellDividerColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderItemCountAndPriceColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderLogoutButtonColor;
    /**
     * The remove button has distinct disabled and enabled keys read by two getters, so each state
     * reads its own value. Either is 0 if not configured.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderRemoveButtonDisabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderRemoveButtonEnabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int quickOrderTotalTextColor;

    public int getQuickOrderAddButtonColor() {
        return quickOrderAddButtonColor;
    }

    public int getQuickOrderBackgroundColor() {
        return quickOrderBackgroundColor;
    }

    public int getQuickOrderCellBackgroundColor() {
        return quickOrderCellBackgroundColor;
    }

    public int getQuickOrderCellDividerColor() {
        return quickOrderCellDividerColor;
    }

    public int getQuickOrderItemCountAndPriceColor() {
        return quickOrderItemCountAndPriceColor;
    }

    public int getQuickOrderLogoutButtonColor() {
        return quickOrderLogoutButtonColor;
    }

    public int getQuickOrderRemoveButtonDisabledColor() {
        return quickOrderRemoveButtonDisabledColor;
    }

    public int getQuickOrderRemoveButtonEnabledColor() {
        return quickOrderRemoveButtonEnabledColor;
    }

    public int getQuickOrderTotalTextColor() {
        return quickOrderTotalTextColor;
    }
}
