package com.quadelin.kochbuch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.quadelin.kochbuch";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11701;
  public static final String VERSION_NAME = "1.17.1";
  public static final String PROD_SERVER = "https://app.example";
  public static final String TEST_SERVER = "https://test.app.example";
}
