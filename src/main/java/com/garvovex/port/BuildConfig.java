package com.garvovex.port;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garvovex.port";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.16.3";

    public static final boolean COTL_TEST = false;
    public static final boolean COTL_PERF = false;
}
