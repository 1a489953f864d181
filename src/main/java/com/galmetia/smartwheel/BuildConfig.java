package com.galmetia.smartwheel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galmetia.smartwheel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final String FLAVOR_type = "pro";
  public static final int VERSION_CODE = 12110;
  public static final String VERSION_NAME = "1.2.1.1.0";
}
