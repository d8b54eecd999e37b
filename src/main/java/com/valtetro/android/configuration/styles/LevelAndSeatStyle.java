/*
 * Binds the eight colours of the level, section, row and seat pickers and their wheel from the
 * styles JSON, each through ColorDeserializer into an int, and exposes them through read-only
 * getters. Fields missing from the JSON stay 0.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the level and seat pickers; styles key "levelAndSeat".
 */
public class LevelAndSeatStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int levelTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int rowTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int seatTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int sectionTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int stadiumInfoTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelBackgroundColor;
    /**
     * The wheel's in and out text colours are separate keys, so the two can differ. Each defaults
     * to 0 on its own when absent.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelInTextColorLevelScreen;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int wheelOutTextColorLevelScreen;

    public int getLevelTitleTextColor() {
        return levelTitleTextColor;
    }

    public int getRowTitleTextColor() {
        return rowTitleTextColor;
    }

    public int getSeatTitleTextColor() {
        return seatTitleTextColor;
    }

    public int getSectionTitleTextColor() {
        return sectionTitleTextColor;
    }

    public int getStadiumInfoTextColor() {
        return stadiumInfoTextColor;
    }

    public int getWheelBackgroundColor() {
        return wheelBackgroundColor;
    }

    public int getWheelInTextColorLevelScreen() {
        return wheelInTextColorLevelScreen;
    }

    public int getWheelOutTextColorLevelScreen() {
        return wheelOutTextColorLevelScreen;
    }
}
