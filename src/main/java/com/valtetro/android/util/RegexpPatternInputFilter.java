/*
 * Accepts or rejects each text edit by matching the whole resulting text against a regular
 * expression.
 */
package com.valtetro.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpPatternInputFilter implements InputFilter {

    private final Pattern pattern;

    public RegexpPatternInputFilter(String pattern) {
        this(Pattern.compile(pattern));
    }

    protected RegexpPatternInputFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        //ignore deletions
        if(start == end) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        // Rebuilds the text as it would read after the edit; e.g. with pattern \d{0,3}, dest "12"
        // and typed "a" give "12a", which fails.
        result.append(dest.subSequence(0, dstart))
                .append(source.subSequence(start, end))
                .append(dest.subSequence(Math.min(dend, dest.length()),dest.length()));

        Matcher matcher = pattern.matcher(result.toString());
        if (!matcher.matches()){
            // An empty result drops the insertion; null keeps the edit as typed.
            return "";
        }

        return null;
    }
}
