/*
 * Shows the route of the train found in the booking holder's availability result: a duration line,
 * then one inflated row per stop added in order to a LinearLayout. Only the first and last rows
 * get a time and date. Everything is built once in onViewCreated from the model, and nothing
 * updates it later. onDestroy tells a hosting activity that implements ITrainDetailsHeader that
 * the route view is gone.
 */
package travel.ozon.mobile.view.results.train_details;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.Route;
import travel.ozon.mobile.model.railway.train_dto.Route_;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseFragment;

/**
 * The train's whole route: its stops in order, with the departure time at the first and the
 * arrival time at the last, and the travel time. The route is read from the availability data the
 * model's booking holder keeps, like TrainDetailsFragment does.
 */
public class TrainDetailsRouteViewFragment extends BaseFragment {
    public static final String TAG = "TrainDetailsRouteViewFragment";

    /**
     * Takes no arguments, because all the data comes from the model.
     */
    public static TrainDetailsRouteViewFragment getInstance() {
        return new TrainDetailsRouteViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.train_details_route_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // As a page of TrainDetailsFragmentContainer's pager it is built next to the seats page,
        // so only a route shown on its own takes the title.
        if (getParentFragment() == null) {
            getSupportActionBar().setTitle(R.string.train_details_route_title);
        }
        init(view);
    }

    private void init(View v) {
        // Needs the availability result to be a RailwayAvailabilityType with a route; the cast and
        // the calls below depend on it.
        Route route = ((RailwayAvailabilityType) getModel().bookingHolder.getCheckAvailability()).getRoute();
        TextView duration = (TextView) v.findViewById(R.id.train_details_route_duration);
        // The route's XML duration is turned into minutes, then into readable text, and filled
        // into the format resource.
        duration.setText(String.format(getString(R.string.train_details_route_duration),
                TimeUtils.minutesToString(TimeUtils.getMinutesCount(route.getDurationXml()), false)));

        LinearLayout stopsContainer = (LinearLayout) v.findViewById(R.id.train_details_route_stops);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        List<Route_> stops = route.getRoute();
        // With a single stop the i == 0 branch is taken, so that stop shows the departure time
        // only.
        for (int i = 0; i < stops.size(); i++) {
            String text = stops.get(i).getTitle();
            if (i == 0) {
                text = withTime(route.getFromCalendar(), text);
            } else if (i == stops.size() - 1) {
                text = withTime(route.getToCalendar(), text);
            }
            // Inflated with the container as parent to get its layout params, but not attached;
            // addView then appends the rows in route order.
            TextView stop = (TextView) inflater.inflate(R.layout.train_details_route_item, stopsContainer, false);
            stop.setText(text);
            stopsContainer.addView(stop);
        }
    }

    /**
     * Gives "time, date, stop", as the header does; the route times are GMT+0 calendars.
     */
    private String withTime(Calendar date, String stop) {
        if (date == null) {
            // A missing calendar gives the bare stop name with no time.
            return stop;
        }
        SimpleDateFormat f = TimeUtils.HUMAN_TIME_FORMAT;
        // Both formats are static objects shared through TimeUtils. Each one gets the zero time
        // zone set just before use, so the GMT+0 times print as stored.
        f.setTimeZone(TimeUtils.ZERO_TIMEZONE);
        String time = f.format(date.getTime());
        f = TimeUtils.DATE_FORMAT_DDMMM_SPACE_SEPARATOR;
        f.setTimeZone(TimeUtils.ZERO_TIMEZONE);
        return String.format("%s, %s, %s", time, f.format(date.getTime()), stop);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a host implementing the interface is told; any other activity is left alone.
        if (getActivity() instanceof TrainDetailsHeaderVH.ITrainDetailsHeader) {
            ((TrainDetailsHeaderVH.ITrainDetailsHeader) getActivity()).onRouteFragmentDestroyed();
        }
    }
}
