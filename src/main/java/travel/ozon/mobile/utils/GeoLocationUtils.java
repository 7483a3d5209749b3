/*
 * Computes the surface distance between two latitude/longitude points with the haversine formula
 * on a sphere of mean Earth radius; the class holds only static helpers and cannot be
 * instantiated.
 */
package travel.ozon.mobile.utils;

/**
 * Distances on the Earth's surface.
 */
public final class GeoLocationUtils {

    /**
     * Mean Earth radius.
     */
    private static final double EARTH_RADIUS_METERS = 6371000;

    private GeoLocationUtils() {
    }

    /**
     * Great-circle (haversine) distance in metres between two points given in degrees.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the squared half-chord: for two points 1° of latitude apart on one meridian, dLat ≈
        // 0.017453 and a ≈ 7.6e-5.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 gives the central angle in radians, and the radius turns it into metres: the 1°
        // example gives about 111 195 m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
