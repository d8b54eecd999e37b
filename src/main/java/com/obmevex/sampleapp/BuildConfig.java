package com.obmevex.sampleapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valberen.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "clientApp";
  public static final int VERSION_CODE = 79;
  public static final String VERSION_NAME = "6.1";
}
