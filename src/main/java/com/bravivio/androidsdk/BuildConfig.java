package com.bravivio.androidsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bravivio.androidsdk";
  public static final String BUILD_TYPE = "release";
  public static final String AARVERSION = "1.1.3";
}
