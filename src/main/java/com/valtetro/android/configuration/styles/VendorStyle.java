/*
 * Binds the two text colours of a vendor cell, for the vendor name and the subtitle, from the
 * styles JSON through ColorDeserializer into ints read by the getters. A missing key leaves the
 * value 0.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the vendor list cells; styles key "vendor".
 */
public class VendorStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int vendorCellVendorNameTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int vendorCellVendorSubtitleTextColor;

    public int getVendorCellVendorNameTextColor() {
        return vendorCellVendorNameTextColor;
    }

    public int getVendorCellVendorSubtitleTextColor() {
        return vendorCellVendorSubtitleTextColor;
    }
}
