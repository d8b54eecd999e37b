/*
 * Reads booleans leniently for Jackson. JSON true and false map directly, null maps to false, and
 * integers are true when nonzero. The trimmed strings "true", "y" and "1" give true; "false", "n",
 * "0" and the empty string give false. Any other string, and any other token such as a float,
 * array or object, raises a Jackson mapping error.
 */
package com.valtetro.android.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class MyBooleanDeserializer extends JsonDeserializer<Boolean> {
    /**
     * Type named in the exceptions thrown below.
     */
    protected final Class valueClass = Boolean.class;

    @Override
    public Boolean deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Never returns null; the primitive result is boxed.
        return parseBooleanPrimitive(jp, ctxt);
    }

    protected final boolean parseBooleanPrimitive(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonToken t = jp.getCurrentToken();
        if (t != JsonToken.VALUE_TRUE) {
            if (t == JsonToken.VALUE_FALSE) {
                return false;
            } else if (t == JsonToken.VALUE_NULL) {
                return false;
            } else if (t == JsonToken.VALUE_NUMBER_INT) {
                // Example: 2 and -1 give true; only 0 gives false.
                return jp.getIntValue() == 0 ? false : true;
            } else if (t == JsonToken.VALUE_STRING) {
                // Matching is case-sensitive after trimming: " y " is true, but "Y" or "True"
                // reach the error branch.
                String text = jp.getText().trim();
                if (!"true".equals(text)) {
                    if (!"false".equals(text) && text.length() != 0) {
                        if (!"n".equals(text) && text.length() != 0) {
                            if ("y".equals(text)) {
                                return Boolean.TRUE;
                            } else if ("1".equals(text)) {
                                return Boolean.TRUE;
                            } else if ("0".equals(text)) {
                                return Boolean.FALSE;
                            } else {
                                throw ctxt.weirdStringException(text, this.valueClass, "only \"true\" or \"false\" recognized");
                            }
                        } else {
                            return Boolean.FALSE;
                        }
                    } else {
                        // Reached for "false" and for an empty or all-whitespace string.
                        return Boolean.FALSE;
                    }
                } else {
                    return true;
                }
            } else {
                // Floats, arrays, objects and other tokens are rejected.
                throw ctxt.mappingException(this.valueClass);
            }
        } else {
            return true;
        }
    }
}
