package com.obmelix.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obmelix.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "0.1.25";
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/apk/update.json";
    public static final boolean DEVICE_ACTION_MENU_ENABLED = true;
}
