package de.calmenix.smartliving.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.calmenix.smartliving.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1020003041;
  public static final String VERSION_NAME = "2.7.3-3041";
}
