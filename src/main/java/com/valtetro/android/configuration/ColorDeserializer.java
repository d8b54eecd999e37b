/*
 * Turns a JSON color string into an opaque Android color int. Every '#' is removed and the hex
 * digits are left-padded to eight. Color.parseColor then reads them as AARRGGBB, and the alpha
 * byte is dropped by rebuilding the value from red, green and blue. An empty value yields white.
 */
package com.valtetro.android.configuration;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class ColorDeserializer extends JsonDeserializer<Integer> {
    private final boolean isAlpha;

    public ColorDeserializer() {
        isAlpha = false;
    }

    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String color = jp.getText().replace("#","");
        // Result used when nothing but '#' characters, or nothing at all, was supplied.
        String newColor = "#FFFFFFFF";
        if (color.length()>0){
            if(color.length()<8) {
                // left-pad with zeros to eight hex digits
                newColor = "";
                // Padding is numeric, so "F00" becomes "00000F00": alpha 0, red 0, green 0x0F,
                // blue 0. Three-digit shorthand is not expanded.
                for (int i = 0 ; i<8 - color.length(); i++) {
                    newColor += "0";
                }
                newColor += color;
                newColor = "#" + newColor;
            } else {
                newColor = "#" + color;
            }
        }
        int colorInt = Color.parseColor(newColor);
        return Color.rgb(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
    }
}
