package com.welratec.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welratec.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.1";
  public static final String END_POINT = System.getProperty("app.endPoint", "https://api.backend.example/");
  public static final String VERSION_SUFFIX = "";
}
