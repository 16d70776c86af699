package com.dorretix.mgc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorretix.mgc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.34.1315";
  public static final int VERSION_CODE = 180;
}
