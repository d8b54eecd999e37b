/*
 * Holds the thirteen colours of item lists, category tabs, item details and the item menu as ints
 * that Jackson fills from the styles JSON. Each field carries ColorDeserializer, so Jackson passes
 * the raw JSON value of that key to ColorDeserializer and stores the int it returns. The plain
 * getters expose the values read-only. There are no setters and no constructor, so the object does
 * not change after binding.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of item lists, item categories and item details; styles key "items".
 */
public class ItemsStyle {

    /**
     * The JSON key is the field name as written, because the annotated field and its getter give
     * Jackson the same property name. A key absent from the JSON never reaches ColorDeserializer,
     * so the field keeps Java's default of 0. For example, a styles object lacking
     * activeItemCategoryBackgroundColor yields 0 from its getter.
     */
    @JsonDeserialize(using = ColorDeserializer.class)
    private int activeItemCategoryBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int activeItemCategoryTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int inactiveItemCategoryBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int inactiveItemCategoryTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemDetailsPriceTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemDetailsTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemDetailsTitleTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemListBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuAddRemoveButtonBorderColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuAddRemoveButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int itemMenuItemCountTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int rowItemTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int separatorBetweenItemsColor;

    /**
     * Returns the stored int unchanged. A result of 0 can mean either an explicit colour that
     * decoded to 0 or a key the configuration left out.
     */
    public int getActiveItemCategoryBackgroundColor() {
        return activeItemCategoryBackgroundColor;
    }

    public int getActiveItemCategoryTextColor() {
        return activeItemCategoryTextColor;
    }

    public int getInactiveItemCategoryBackgroundColor() {
        return inactiveItemCategoryBackgroundColor;
    }

    public int getInactiveItemCategoryTextColor() {
        return inactiveItemCategoryTextColor;
    }

    public int getItemDetailsPriceTextColor() {
        return itemDetailsPriceTextColor;
    }

    public int getItemDetailsTextColor() {
        return itemDetailsTextColor;
    }

    public int getItemDetailsTitleTextColor() {
        return itemDetailsTitleTextColor;
    }

    public int getItemListBackgroundColor() {
        return itemListBackgroundColor;
    }

    public int getItemMenuAddRemoveButtonBorderColor() {
        return itemMenuAddRemoveButtonBorderColor;
    }

    public int getItemMenuAddRemoveButtonColor() {
        return itemMenuAddRemoveButtonColor;
    }

    public int getItemMenuItemCountTextColor() {
        return itemMenuItemCountTextColor;
    }

    public int getRowItemTextColor() {
        return rowItemTextColor;
    }

    public int getSeparatorBetweenItemsColor() {
        return separatorBetweenItemsColor;
    }
}
