package com.melsalix.nviewer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.videcon.smartviewer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "videconSequrinet";
    public static final int VERSION_CODE = 90;
    public static final String VERSION_NAME = "1.8.3";
}
