package com.fast.clean.boost.battery;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fast.clean.boost.battery";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleplay";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.1.1";
}
