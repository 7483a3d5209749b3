/*
 * Turns a flight (a list of legs) or a train route into the title, description and start and end
 * instants of a device calendar event, using localized phrases from app resources. Both
 * constructors shift the times by an offset that LocationsDatabaseModel returns for a location
 * code. The getters hand the result to CalendarHelper.
 */
package travel.ozon.mobile.utils;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.railway.train_dto.Route;

/**
 * Класс, содержащий данные для Calendar Event ля заполнения
 * напоминания об отлёте/вылете в календере
 */

public class CalendarData {

    private final LocationsDatabaseModel locations;
    /**
     * Expects at least one leg. The first leg supplies the departure airport, terminal and start
     * time, and the last leg supplies the destination city and arrival time.
     */
    public CalendarData(List<Leg> legs) {
        locations = App.getInstance().model.locationsDatabaseModel;
        Calendar mCalendar = legs.get(0).getFromCalendar();
        Resources res = App.getInstance().getResources();

        String terminal = "";
        // The terminal part is added only when the value exists and prints as non-empty text, so
        // an airport without a terminal gets no trailing brackets.
        if (legs.get(0).from.terminal != null && legs.get(0).from.terminal.toString().length() > 0) {
            terminal = " (" + res.getString(R.string.notify_flight_terminal) + legs.get(0).from.terminal + ")";
        }
        title = res.getString(R.string.notify_flight_departure_at) + " " + legs.get(legs.size() - 1).to.city + " " + res.getString(R.string.notify_flight_departure_from) + " " + legs.get(0).from.airport + terminal;
        description = res.getString(R.string.notify_flight_departure_at) + " " + legs.get(legs.size() - 1).to.city;

        dtend = true;
        gmtOffset = getOffsetFromGmt0(legs.get(0).from.code);
        // Both times are shifted by the same departure-location offset, so start and end stay as
        // far apart as in the leg calendars.
        startTimeMills = mCalendar.getTimeInMillis() - gmtOffset;
        endTimeMills = legs.get(legs.size() - 1).getToCalendar().getTimeInMillis() - gmtOffset;
    }

    public CalendarData(Route route) {
        locations = App.getInstance().model.locationsDatabaseModel;
        Resources res = App.getInstance().getResources();
        Calendar mFromCalendar = route.getFromCalendar();
        Calendar mToCalendar = route.getToCalendar();

        // With no stops this is -1, and the get(0) below throws.
        final int LAST_POSITION = route.getRoute().size() - 1;
        String from = route.getRoute().get(0).getTitle();
        String to = route.getRoute().get(LAST_POSITION).getTitle();

        title = String.format(res.getString(R.string.notify_railway_from), from) + " " + String.format(res.getString(R.string.notify_railway_to), to);
        description = String.format(res.getString(R.string.notify_railway_from), from);
        dtend = true;
        // The offset here is looked up for the fixed code "SVO", not for the route's own stations.
        gmtOffset = getOffsetFromGmt0("SVO");
        startTimeMills = mFromCalendar.getTimeInMillis() - gmtOffset;
        endTimeMills = mToCalendar.getTimeInMillis() - gmtOffset;
    }

    private long getOffsetFromGmt0(String code) {
        return locations.getOffsetFromGmt0(code);
    }



    private String title, description;
    private Boolean dtend;
    private Long gmtOffset;
    private long startTimeMills, endTimeMills;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Long getGmtOffset() {
        return gmtOffset;
    }

    public Boolean getDtend() {
        return dtend;
    }

    public long getStartTimeMills() {
        return startTimeMills;
    }

    public long getEndTimeMills() {
        return endTimeMills;
    }

    public LocationsDatabaseModel getLocations() {
        return locations;
    }

}
