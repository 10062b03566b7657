package com.weldabex.lkshift;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.weldabex.lkshift";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.3";
    public static final boolean PLAY_DISTRIBUTION = false;
}
