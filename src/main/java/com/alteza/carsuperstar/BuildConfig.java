package com.alteza.carsuperstar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alteza.carsuperstar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 227019090;
  public static final String VERSION_NAME = "27.0.0.19090";
}
