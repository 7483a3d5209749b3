/*
 * Gson fills the stop list and the raw time and duration strings. The two calendar getters parse
 * through TimeUtils on every call, so each call returns a fresh Calendar and nothing is cached.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.utils.TimeUtils;

/**
 * The train's whole route: its stops in order, departure and arrival times
 * (yyyy-MM-dd'T'HH:mm:ss, read as GMT+0 like Leg's) and the XML duration, e.g. "PT12H30M".
 */
public class Route {

    /**
     * Starts empty through the implicit constructor, so an absent "Route" key gives no stops
     * rather than null.
     */
    @Expose
    @SerializedName("Route")
    private List<Route_> route = new ArrayList<>();
    @Expose
    @SerializedName("DepartureDateTime")
    private String departureDateTime;
    @Expose
    @SerializedName("ArrivalDateTime")
    private String arrivalDateTime;
    /**
     * Kept as raw duration text; no parsing is done here.
     */
    @Expose
    @SerializedName("DurationXml")
    private String durationXml;
    /**
     * Null or "UNKNOWN" when there is no route to show.
     */
    @Expose
    @SerializedName("Category")
    private String category;

    public List<Route_> getRoute() {
        return route;
    }

    public Calendar getFromCalendar() {
        // Passes the same format and false flag as getToCalendar, so both ends of the trip are
        // read the same way.
        return TimeUtils.stringToCalendar(departureDateTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    public Calendar getToCalendar() {
        return TimeUtils.stringToCalendar(arrivalDateTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
    }

    public String getDurationXml() {
        return durationXml;
    }

    public String getCategory() {
        return category;
    }
}
