/*
 * Action bar, button, background and logo settings shared across screens. The nine colours pass
 * through ColorDeserializer and the two flags through MyBooleanDeserializer. The logo image name
 * is read as a plain string. Keys absent from the JSON leave 0, false or null.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;
import com.valtetro.android.configuration.MyBooleanDeserializer;

/**
 * Colours of the action bar, buttons and background, and the navigation bar logo; styles key
 * "general".
 */
public class GeneralStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int actionBarColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int actionBarTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int backgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int basicButtonTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int disabledBasicButtonTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int cartButtonColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int closeButtonTextColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int defaultButtonEnabledColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int defaultButtonDisabledColor;
    /**
     * Not converted: kept exactly as the JSON string, or null when absent.
     */
    private String navigationBarLogoImage;
    /**
     * Converted by MyBooleanDeserializer rather than Jackson's default boolean handling; an absent
     * key leaves false.
     */
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldUseObmevexNavigationBarLogo;
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean shouldNavigationBarLogoImageBeDark;

    public int getActionBarColor() {
        return actionBarColor;
    }

    public int getActionBarTextColor() {
        return actionBarTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBasicButtonTextColor() {
        return basicButtonTextColor;
    }

    public int getDisabledBasicButtonTextColor() {
        return disabledBasicButtonTextColor;
    }

    public int getCartButtonColor() {
        return cartButtonColor;
    }

    public int getCloseButtonTextColor() {
        return closeButtonTextColor;
    }

    public int getDefaultButtonEnabledColor() {
        return defaultButtonEnabledColor;
    }

    public int getDefaultButtonDisabledColor() {
        return defaultButtonDisabledColor;
    }

    public String getNavigationBarLogoImage() {
        return navigationBarLogoImage;
    }

    /**
     * Named get rather than is, which still yields the property name
     * shouldUseObmevexNavigationBarLogo, matching the field; renaming the getter changes the key
     * Jackson looks for.
     */
    public boolean getShouldUseObmevexNavigationBarLogo() {
        return shouldUseObmevexNavigationBarLogo;
    }

    public boolean getShouldNavigationBarLogoImageBeDark() {
        return shouldNavigationBarLogoImageBeDark;
    }
}
