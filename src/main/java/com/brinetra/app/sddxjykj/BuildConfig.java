package com.brinetra.app.sddxjykj;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brinetra.app.sddxjykj";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "30384245314646";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "1.0.4";
}
