/*
 * Two drink-builder text colours, each turned into an int by ColorDeserializer; an absent key
 * leaves 0.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the drink builder; styles key "buildADrink".
 */
public class BuildADrinkStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int buildDrinkLabelsTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int mixerRowItemTextColor;

    public int getBuildDrinkLabelsTextColor() {
        return buildDrinkLabelsTextColor;
    }

    public int getMixerRowItemTextColor() {
        return mixerRowItemTextColor;
    }
}
