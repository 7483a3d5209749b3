/*
 * Checks which stations findNearestLocations returns, using the station table copied from the
 * asset DB on first launch and the radius and airport distance held in settings. The expected
 * lists therefore depend on that data and those settings together.
 */
package travel.ozon.mobile.model.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;

/** The nearest stations the station picker offers, from the asset DB's RailwayStation table. */
@RunWith(RobolectricTestRunner.class)
public class NearestRailwayStationsTest {

    @Test
    public void atMostFiveStationsNearestFirst() {
        App app = App.getInstance();
        app.model.updateApplicationModel.updateApplicationAsync();
        AppHost.waitFor(() -> app.model.orders != null && !app.model.updateApplicationModel.isUpdating());
        LocationsDatabaseModel stations = app.model.locationsDatabaseModel;
        // The search radius comes from settings rather than from a fixed value, so the expected
        // results follow the stored setting.
        int radius = app.model.settingsDatabaseModel.getSearchRailwayRadius();

        // Moscow's centre has eight stations around it: the five nearest, the city entry first
        assertEquals("[2000000, 2000005, 2000006, 2006004, 2000003]",
                codes(stations.findNearestLocations(55.7558, 37.6173, app.model.settingsDatabaseModel.getDistanceToAirport(), radius, false)));
        // by Sochi: Sochi, then Adler
        assertEquals("[2064130, 2064788]",
                codes(stations.findNearestLocations(43.59, 39.73, app.model.settingsDatabaseModel.getDistanceToAirport(), radius, false)));
    }

    /**
     * Joins the station codes in result order into text such as "[a, b]", so the assertions check
     * order and count as well as membership.
     */
    private static String codes(List<LocationsDatabaseModel.NearestLocation> nearest) {
        List<String> codes = new ArrayList<>();
        for (LocationsDatabaseModel.NearestLocation location : nearest) {
            codes.add(location.station.getCode());
        }
        return codes.toString();
    }
}
