/*
 * Holds shared SDK settings: a log tag, a version string, a runtime IMEI switch, the tracking base
 * address and key, and the endpoint paths that are appended to that base.
 */
package com.ralravel.zalo.devicetrackingsdk;

public class Constant {

    public static final String LOG_TAG = "ZDK";
    public static final String VERSION = "2.4.2501.1";

    /**
     * Unlike the other fields this is not final, so code can change it at runtime. It starts
     * disabled.
     */
    public static boolean ENABLE_IMEI = false;

    public static final String TRK_BASE_URL = "https://tracking.example";
    public static final String TRK_SECRECT_KEY = "YOUR_TRACKING_SECRET_KEY";

    // API paths, relative to TRK_BASE_URL
    public static final String API_TRACKING_ID_URL = "/apps/mobile/android";
    public static final String API_APP_TRACKING_ID_URL = "/apps/mobile/explore/android";
    public static final String API_SDK_ID_URL = "/sdk/mobile/android";
    public static final String API_HARDWARE_ID_URL = "/id/mobile/android";
    public static final String API_OAUTH_STATS = "/oauth/mobile/android";
    public static final String API_DEVICE_ID_4ADS = "/zaid/mobile/android";
}
