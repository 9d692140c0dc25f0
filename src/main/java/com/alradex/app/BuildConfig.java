package com.alradex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.alradex.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "5.3.0";
  public static final int VERSION_CODE = 53000;
}
