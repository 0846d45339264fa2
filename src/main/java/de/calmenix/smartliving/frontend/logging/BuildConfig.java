package de.calmenix.smartliving.frontend.logging;

/**
 * Automatic generated build config file
 */
public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "de.calmenix.smartliving.frontend.logging";

    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "1.0.8";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
