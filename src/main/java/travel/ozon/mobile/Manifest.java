/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package travel.ozon.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "travel.ozon.mobile.permission.C2D_MESSAGE";
    }
}
