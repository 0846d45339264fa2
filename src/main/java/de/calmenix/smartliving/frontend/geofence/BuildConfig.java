package de.calmenix.smartliving.frontend.geofence;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "de.calmenix.smartliving.frontend.geofence";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.28";
  public static final int VERSION_CODE = -1;
}
