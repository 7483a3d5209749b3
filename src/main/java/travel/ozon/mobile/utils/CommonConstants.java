/*
 * Request codes for permission and activity-result calls; all seven values are distinct, so a
 * result callback can tell which request it is answering.
 */
package travel.ozon.mobile.utils;

public class CommonConstants {
    public static final int MY_PERMISSIONS_CALL_OZON = 111;
    public static final int MY_PERMISSIONS_READ_EXT_STORAGE = 112;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 113;
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 114;
    public static final int OZON_PERMISSION_ACCESS_COARSE_LOCATION = 115;
    public static final int OZON_PERMISSION_ACCESS_FINE_LOCATION = 116;
    public static final int ACTIVITY_RESULT_SETTINGS = 120;
}
