package travel.ozon.mobile;

/**
 * Build settings the code reads; a debug build lets the developer screen switch hosts and replace URLs.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
