package travel.ozon.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoLocationUtilsTest {

    @Test
    public void distanceBetweenCityCentresIsInMetres() {
        // Moscow - Saint Petersburg, about 634 km; London - Paris, about 344 km.
        assertEquals(634000, GeoLocationUtils.getDistance(55.7558, 37.6173, 59.9343, 30.3351), 5000);
        assertEquals(344000, GeoLocationUtils.getDistance(51.5074, -0.1278, 48.8566, 2.3522), 3000);
        assertEquals(0, GeoLocationUtils.getDistance(55.7558, 37.6173, 55.7558, 37.6173), 0.001);
    }
}
