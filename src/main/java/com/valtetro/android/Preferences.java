/*
 * Compile-time constants: a signup minimum character count of 8 and four boolean flags, all false.
 */
package com.valtetro.android;

/**
 * As static final primitives these values are inlined into callers, so changing one requires
 * recompiling the code that reads it.
 */
public class Preferences {
    public static final int SIGNUP_MIN_CHARACTER_COUNT = 8;
    public static final boolean DEBUG = false;
    public static final boolean USE_TEST_API = false;
    public static final boolean showChase=false;
    public static final boolean USES_ONLY_GUEST_CHECKOUTS = false;
}
