/*
 * Binds four colours from the styles JSON through ColorDeserializer into ints: the selected and
 * normal colours of menu sections, and the normal and selected text colours of food type tabs.
 * Missing keys stay 0.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of segmented controls and food type tabs; styles key "segmentedControl".
 */
public class SegmentedControlStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuSectionSelectedColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int menuSectionNormalColor;
    /**
     * The tab keys list the normal colour before the selected one, the reverse of the menu section
     * pair above.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int foodTypeTabTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int foodTypeTabSelectedTextColor;

    public int getMenuSectionSelectedColor() {
        return menuSectionSelectedColor;
    }

    public int getMenuSectionNormalColor() {
        return menuSectionNormalColor;
    }

    public int getFoodTypeTabTextColor() {
        return foodTypeTabTextColor;
    }

    public int getFoodTypeTabSelectedTextColor() {
        return foodTypeTabSelectedTextColor;
    }
}
