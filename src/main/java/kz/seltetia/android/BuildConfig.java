package kz.seltetia.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "kz.seltetia.android";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.11.2";

    public static final String API_BASE_URL = "https://backend.example/api/v1";

    // Firebase (FCM) settings; empty when not configured.
    public static final String FIREBASE_APPLICATION_ID = "";
    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_SENDER_ID = "";
}
