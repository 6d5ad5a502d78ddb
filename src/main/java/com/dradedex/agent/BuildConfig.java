package com.dradedex.agent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dradedex.agent";
    public static final String BUILD_TYPE = "perf";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "0.2.0";

    public static final String AGNES_CN_KEY = "YOUR_AGNES_CN_KEY";
    public static final String AGNES_INTL_KEY = "YOUR_AGNES_INTL_KEY";
    public static final String AMD_CN_KEY = "YOUR_AMD_CN_KEY";
    public static final String GIT_HASH = "62702dd";
    public static final boolean BETA = true;
}
