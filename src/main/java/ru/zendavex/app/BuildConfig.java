package ru.zendavex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.chance.dating";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.28";
    public static final int VERSION_CODE = 51;
    public static final boolean IS_STAR = false;
}
