/*
 * Binds six colours of the past orders list from the styles JSON through ColorDeserializer into
 * ints. They cover its background, the venue and date title, and the date, item, price and refund
 * title of each row. Missing keys leave 0, and the getters only return the fields.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the past orders list; styles key "pastOrder".
 */
public class PastOrderStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowDateColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowItemColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowPriceColor;
    /**
     * The refund title reads its own key, independent of the row's item, date and price colours.
     * Sharing a colour means writing the same value under each key.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListRowRefundTitleColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int pastOrderListVenueAndDateTitleColor;

    public int getPastOrderListBackgroundColor() {
        return pastOrderListBackgroundColor;
    }

    public int getPastOrderListRowDateColor() {
        return pastOrderListRowDateColor;
    }

    public int getPastOrderListRowItemColor() {
        return pastOrderListRowItemColor;
    }

    public int getPastOrderListRowPriceColor() {
        return pastOrderListRowPriceColor;
    }

    public int getPastOrderListRowRefundTitleColor() {
        return pastOrderListRowRefundTitleColor;
    }

    public int getPastOrderListVenueAndDateTitleColor() {
        return pastOrderListVenueAndDateTitleColor;
    }
}
