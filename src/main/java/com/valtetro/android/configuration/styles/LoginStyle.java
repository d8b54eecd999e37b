/*
 * Binds two colours for the login fields, background and text, from the styles JSON through
 * ColorDeserializer into ints read by the getters. Either stays 0 if its key is missing.
 */
package com.valtetro.android.configuration.styles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.valtetro.android.configuration.ColorDeserializer;

/**
 * Colours of the login and sign-up fields; styles key "login".
 */
public class LoginStyle {

    @JsonDeserialize(using = ColorDeserializer.class)
    private int loginFieldsBackgroundColor;
    @JsonDeserialize(using = ColorDeserializer.class)
    private int loginFieldsTextColor;

    public int getLoginFieldsBackgroundColor() {
        return loginFieldsBackgroundColor;
    }

    public int getLoginFieldsTextColor() {
        return loginFieldsTextColor;
    }
}
