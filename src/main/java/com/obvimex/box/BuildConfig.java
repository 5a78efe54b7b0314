package com.obvimex.box;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvimex.box";
  public static final String BUILD_TYPE = "release";
  public static final String AUTH_BASE_URL = "https://auth.example/";
  public static final boolean AUTH_OFFLINE_DEBUG = false;
  public static final int VERSION_CODE = 300000;
  public static final String VERSION_NAME = "3.0.0";
}
