package com.galreto.trickydoors;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galreto.trickydoors";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10010;
  public static final String VERSION_NAME = "1.0.1.938.1058";
  public static final String FLURRY_APIKEY = "FLURRY_API_KEY_PLACEHOLDER";
}
