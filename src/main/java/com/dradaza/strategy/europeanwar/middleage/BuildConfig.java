package com.dradaza.strategy.europeanwar.middleage;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dradaza.strategy.europeanwar.middleage";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.7.8";
}
