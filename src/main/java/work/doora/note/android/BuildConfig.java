package work.doora.note.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "work.doora.note.android";
    public static final String BUILD_TYPE = "release";
    public static final String DOORA_PUSH_CONFIG_JSON = "";
    public static final int VERSION_CODE = 82;
    public static final String VERSION_NAME = "0.0.82";
}
