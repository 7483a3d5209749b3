/*
 * Runs an extra filter screen for flight fares. It reads a FaresFilter from saved state or the
 * launching intent, then shows airline rows in a ListView whose header holds airport toggles and
 * change-count radios. Airport toggles and change radios write straight into the filter object,
 * while airline picks collect in the selectedAirlines map and reach the filter only when Apply is
 * chosen. Apply returns the filter as a serializable result extra and finishes. The header must be
 * inflated and bound before setupAirports and setupChanges run, and analytics open and close
 * events bracket the screen's life.
 */
package travel.ozon.mobile.view.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.Airline;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Point;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class FaresAirlinesFilterActivity extends BaseActivity {
    private static final String TAG = "FaresAirlinesFilterActivity";

    /**
     * Pseudo airline code meaning no airline restriction. It stands in selectedAirlines whenever
     * no concrete airline is chosen, so selectAirline never leaves the map empty.
     */
    public static final String ALL_AIRLINES_CODE = "all airlines";

    /**
     * Holds the same string as EXTRA_FILTER_CODE, so onCreate can read the saved filter back using
     * the extra's key.
     */
    private static final String STATE_FILTER_CODE = "selectedAirlineCode";

    /**
     * Key under which the filter arrives in the launching intent and is sent back in the result
     * intent.
     */
    static final String EXTRA_FILTER_CODE = "selectedAirlineCode";

    private Adapter mAdapter;

    private Fares mFares;

    private FaresFilter filter;

    /**
     * Working airline selection keyed by airline code. Presence of a key means selected, and the
     * stored value is always true.
     */
    private Map<String, Boolean> selectedAirlines = new HashMap<>();

    @Bind(R.id.change_direct) RadioButton changeDirectButton;

    @Bind(R.id.change_one) RadioButton changeOneButton;

    @Bind(R.id.change_no_importa) RadioButton changeNoImportaButton;

    @Bind(R.id.change_time_one_layout) RadioGroup changeTimeOneGroup;

    @Bind(R.id.change_2_hours) RadioButton change2HoursButton;

    @Bind(R.id.change_5_hours) RadioButton change5HoursButton;

    @Bind(R.id.change_10_hours) RadioButton change10HoursButton;

    @Bind(R.id.change_time_layout) View changeTimeLayout;

    /**
     * Inflated list header holding the airport and change filters; the bound fields above live
     * inside it, not in the activity layout.
     */
    private View filtersHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.fares_airlines);
        mFares = getModel().fares;
        // A saved state takes priority over the intent so that a recreated screen keeps edits
        // already made to the filter. The launching intent must carry extras, since its bundle is
        // read without a check.
        if (savedInstanceState != null) {
            filter = (FaresFilter) savedInstanceState.getSerializable(EXTRA_FILTER_CODE);
        }
        else {
            filter = (FaresFilter) getIntent().getExtras().getSerializable(EXTRA_FILTER_CODE);
        }
        // Falls back to defaults (any number of changes, empty airport and airline lists) when
        // neither source holds a filter.
        if (filter == null) {
            filter = new FaresFilter();
        }

        ListView listView = (ListView) findViewById(R.id.list_airlines);
        filtersHeader = LayoutInflater.from(this).inflate(R.layout.fares_airlines_list_header, null);
        // Binding targets the header rather than the activity view, so this must come before
        // setupAirports and setupChanges, which use those fields.
        ButterKnife.bind(this, filtersHeader);
        // Passing false keeps the header from being selectable as a list item.
        listView.addHeaderView(filtersHeader, null, false);

        mAdapter = new Adapter(mFares.getFares().references.airlines);
        listView.setAdapter(mAdapter);

        setupAirports();
        setupChanges();

        // A missing or empty airline list becomes the all-airlines marker, so the selection starts
        // unrestricted. For example, an incoming empty list leaves selectedAirlines holding only
        // that marker.
        if (filter.airlines == null) {
            filter.airlines = new ArrayList<>();
        }
        if (filter.airlines.isEmpty()) {
            filter.airlines.add(ALL_AIRLINES_CODE);
        }
        for (String airlineCode : filter.airlines) {
            selectedAirlines.put(airlineCode, true);
        }
        // The open event is sent only on a fresh start, not on recreation; it pairs with the close
        // event sent from onPause.
        if (savedInstanceState == null) {
            getApp().getAnalytics().onEvent(IAnalytics.EventType.OpenCloseFaresAirlineFilter, getApp().getAnalytics().getGAAnalytics().getOpenCloseFaresAirlineFilterEventMap(true));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells a real close apart from pauses such as moving to the background, so
        // the close event fires only when the screen is finishing.
        if (isFinishing()) {
            getApp().getAnalytics().onEvent(IAnalytics.EventType.OpenCloseFaresAirlineFilter, getApp().getAnalytics().getGAAnalytics().getOpenCloseFaresAirlineFilterEventMap(false));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the filter object, which already holds any airport and change edits made through
        // the header.
        outState.putSerializable(STATE_FILTER_CODE, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, and that is the value
        // onOptionsItemSelected matches on.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.common_apply, 0, R.string.common_apply)
                .setIcon(R.drawable.ic_action_done), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_apply:
                Map<String, Object> analyticsData = new HashMap<>();
                analyticsData.put("eventCategory", "Interactions");
                analyticsData.put("eventAction", "click");
                analyticsData.put("eventLabel", "saveExtendFilter");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
                Intent intent = new Intent();
                // Airline choices are copied into the filter only here. Keys come out in HashMap
                // order, and when nothing concrete is picked the list holds just
                // ALL_AIRLINES_CODE.
                filter.airlines = new ArrayList<>(selectedAirlines.keySet());
                intent.putExtra(EXTRA_FILTER_CODE, filter);
                // The caller receives the edited filter under EXTRA_FILTER_CODE, together with
                // RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the airline references from the fares model. Each row's checkbox mirrors membership in
     * selectedAirlines, and toggling it goes through selectAirline.
     */
    private class Adapter extends BaseAdapter {
        List<Airline> airlineList = new ArrayList<>();

        public Adapter(List<Airline> airlineList) {
            // Copies the entries into its own list, so later structural changes to the passed list
            // don't alter the rows.
            this.airlineList.addAll(airlineList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fares_airlines_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Airline airline = getItem(position);
            // The all-airlines row shows only its name. Its checkbox is hidden but still exists,
            // so a row tap toggles it and reaches selectAirline like any other row.
            if (ALL_AIRLINES_CODE.equals(airline.code)) {
                holder.imageAirline.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.imageAirline.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                FareView.setImageAirline(airline.code, holder.imageAirline);
            }
            holder.textAirline.setText(airline.name);
            // a recycled row still carries the listener of its previous airline
            holder.checkBox.setOnCheckedChangeListener(null);
            // Clearing the listener first keeps this programmatic check from firing a listener and
            // toggling the selection again during a rebind from notifyDataSetChanged.
            holder.checkBox.setChecked(selectedAirlines.containsKey(airline.code));
            final ViewHolder rowHolder = holder;
            holder.parentRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row flips the checkbox, which then runs the change
                    // listener below.
                    rowHolder.checkBox.setChecked(!rowHolder.checkBox.isChecked());
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Map<String, Object> analyticsData = new HashMap<>();
                    analyticsData.put("eventCategory", "Interactions");
                    analyticsData.put("eventAction", "click");
                    analyticsData.put("eventContent", airline.name);
                    if (isChecked) {
                        analyticsData.put("eventLabel", "selectAirline");
                    }
                    else {
                        analyticsData.put("eventLabel", "deselectAirline");
                    }
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
                    // selectAirline toggles by map membership rather than by isChecked. The map
                    // and the box stay in step because the box was set from the map above.
                    selectAirline(airline.code);
                }
            });
            return convertView;
        }

        @Override
        public Airline getItem(int position) {
            return airlineList.get(position);
        }

        @Override
        public int getCount() {
            return airlineList.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions in the copied list.
            return position;
        }

        /**
         * Caches the row's child views in the row tag so that recycled rows skip the id lookups.
         */
        private class ViewHolder {
            final View parentRow;
            final ImageView imageAirline;
            final TextView textAirline;
            final CheckBox checkBox;

            ViewHolder(View view) {
                parentRow = view;
                imageAirline = (ImageView)view.findViewById(R.id.image_airline);
                textAirline = (TextView)view.findViewById(R.id.text_airline);
                checkBox = (CheckBox) view.findViewById(R.id.check_fare);
            }
        }
    }

    /**
     * Options for the one-change duration radios. Each value is the hour count times 60; for
     * example, FIVE holds 5*60 = 300.
     */
    static enum ChangeDuration {
        TWO(2*60), FIVE(5*60), TEN(10*60);

        int duration;

        ChangeDuration(int duration) {
            this.duration = duration;
        }

        int getDuration() {
            return duration;
        }
    }

    /**
     * Unchecks any duration radio before hiding the group, so a later return to one change starts
     * with no duration shown.
     */
    private void hideChangeTimeButtons() {
        changeTimeOneGroup.clearCheck();
        changeTimeOneGroup.setVisibility(View.GONE);
    }

    /**
     * Builds one toggle per airport and ties it to the filter's departure or arrival code list,
     * which the listeners edit in place.
     */
    private void addAirports(Set<Point> airports, LinearLayout airportContainer, final boolean isDeparture) {
        final List<String> filterAirports;
        if (isDeparture) {
            filterAirports = filter.departureAirports;
        }
        else {
            filterAirports = filter.arrivalAirports;
        }
        for (final Point point : airports) {
            ToggleButton button = (ToggleButton) getLayoutInflater().inflate(R.layout.fares_filter_airport, airportContainer, false);
            button.setTextOn(point.airport);
            button.setTextOff(point.airport);
            // The initial check state is set before the listener is attached, so restoring it
            // neither re-adds a code nor sends analytics.
            button.setChecked(filterAirports.contains(point.code));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Map<String, Object> analyticsData = new HashMap<>();
                    analyticsData.put("eventCategory", "Interactions");
                    analyticsData.put("eventAction", "click");
                    analyticsData.put("eventContent", point.airport);
                    if (isChecked) {
                        analyticsData.put("eventLabel", "selectAirportDeparture");
                        // Edits the shared filter list directly. For example, checking the toggle
                        // for code X appends X, and unchecking it removes the first occurrence of
                        // X.
                        filterAirports.add(point.code);
                    }
                    else {
                        analyticsData.put("eventLabel", "deselectAirportDeparture");
                        filterAirports.remove(point.code);
                    }
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
                }
            });
            airportContainer.addView(button);
            // A separator 1 dp wide and full height follows every toggle, the last one included.
            View separator = new View(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 1), ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(layoutParams);
            separator.setBackgroundColor(getResources().getColor(R.color.fares_filter_bg));
            airportContainer.addView(separator);
        }
    }
    /**
     * Each airport section is shown only when the fares have more than one distinct point on that
     * side. With a single point there is nothing to choose, so that layout is hidden.
     */
    private void setupAirports() {
        List<Set<Point>> airports = findAirports();
        if (airports.get(0).size() > 1) {
            LinearLayout departureAirportContainer = (LinearLayout) ButterKnife.findById(filtersHeader, R.id.departure_airport_container);
            addAirports(airports.get(0), departureAirportContainer, true);
        }
        else {
            filtersHeader.findViewById(R.id.departure_airport_layout).setVisibility(View.GONE);
        }
        if (airports.get(1).size() > 1) {
            LinearLayout arrivalAirportContainer = (LinearLayout) ButterKnife.findById(filtersHeader, R.id.arrival_airport_container);
            addAirports(airports.get(1), arrivalAirportContainer, false);
        }
        else {
            filtersHeader.findViewById(R.id.arrival_airport_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Restores the change radios from the filter, hides options the fares make pointless, and
     * installs click handlers that write choices back into the filter.
     */
    private void setupChanges() {
        RadioButton changeFilterButton = null;
        // Only the one-change choice shows the duration group; the other two choices clear and
        // hide it.
        switch (filter.change) {
            case DIRECT:
                changeFilterButton = changeDirectButton;
                hideChangeTimeButtons();
                break;
            case ONE:
                changeFilterButton = changeOneButton;
                changeTimeOneGroup.setVisibility(View.VISIBLE);
                break;
            case NO_IMPORTA:
                changeFilterButton = changeNoImportaButton;
                hideChangeTimeButtons();
                break;
        }
        if (changeFilterButton != null) {
            changeFilterButton.setChecked(true);
        }
        // If every fare is direct, the whole change section is hidden, and if none are, the direct
        // option is. For example, 10 fares with 10 direct hide the section, while 10 fares with 0
        // direct hide only the direct radio.
        int directFareCount = FaresActivity.getDirectFareCount(mFares.getFares().data);
        if (directFareCount == mFares.getFares().data.size()) {
            changeTimeLayout.setVisibility(View.GONE);
        }
        if (directFareCount == 0) {
            changeDirectButton.setVisibility(View.GONE);
        }
        changeDirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeTimeButtons();
                filter.change = Change.DIRECT;
                // Dropping the duration here means no duration limit stays attached to a mode
                // other than one change.
                filter.oneChangeDuration = null;
                Map<String, Object> analyticsData = new HashMap<>();
                analyticsData.put("eventCategory", "Interactions");
                analyticsData.put("eventAction", "click");
                analyticsData.put("eventLabel", "selectTransfer0");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
            }
        });
        changeOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing one change only reveals the duration group; it does not set or clear a
                // duration.
                filter.change = Change.ONE;
                changeTimeOneGroup.setVisibility(View.VISIBLE);
                Map<String, Object> analyticsData = new HashMap<>();
                analyticsData.put("eventCategory", "Interactions");
                analyticsData.put("eventAction", "click");
                analyticsData.put("eventLabel", "selectTransfer1");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
            }
        });
        changeNoImportaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChangeTimeButtons();
                filter.change = Change.NO_IMPORTA;
                filter.oneChangeDuration = null;
                Map<String, Object> analyticsData = new HashMap<>();
                analyticsData.put("eventCategory", "Interactions");
                analyticsData.put("eventAction", "click");
                analyticsData.put("eventLabel", "selectTransferAny");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterAirlineList, analyticsData);
            }
        });

        // Restores the saved duration radio; a null duration leaves the group unchecked.
        if (filter.oneChangeDuration != null) {
            RadioButton changeOneDuration = null;
            switch (filter.oneChangeDuration) {
                case TWO:
                    changeOneDuration = change2HoursButton;
                    break;
                case FIVE:
                    changeOneDuration = change5HoursButton;
                    break;
                case TEN:
                    changeOneDuration = change10HoursButton;
                    break;
            }
            if (changeOneDuration != null) {
                changeOneDuration.setChecked(true);
            }
        }
        // Duration radios go through setDurationFilter, which lets a second tap on the checked
        // radio clear it.
        change2HoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDurationFilter(ChangeDuration.TWO);
            }
        });
        change5HoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDurationFilter(ChangeDuration.FIVE);
            }
        });
        change10HoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDurationFilter(ChangeDuration.TEN);
            }
        });
    }

    /**
     * Toggles the one-change duration. Picking the current value clears both the filter field and
     * the radio group, and any other value replaces it. For example, with TWO set, tapping 2 hours
     * gives null and tapping 5 hours gives FIVE.
     */
    private void setDurationFilter(ChangeDuration duration) {
        if (duration == filter.oneChangeDuration) {
            filter.oneChangeDuration = null;
            changeTimeOneGroup.clearCheck();
        }
        else {
            filter.oneChangeDuration = duration;
        }
    }

    /**
     * Flips one airline in selectedAirlines while keeping the all-airlines marker apart from
     * concrete codes. From {all}, picking A drops the marker and gives {A}, and picking A again
     * empties the map, which refills to {all}. Picking all from {A, B} clears to {all}, and
     * picking all while it is the only entry removes it and then restores it.
     */
    private void selectAirline(String selectedAirlineCode) {
        if (selectedAirlines.containsKey(selectedAirlineCode)) {
            selectedAirlines.remove(selectedAirlineCode);
            if (selectedAirlines.isEmpty()) {
                selectedAirlines.put(ALL_AIRLINES_CODE, true);
            }
            getApp().getAnalytics().onEvent(IAnalytics.EventType.ChangeFaresAirlineFilter, getApp().getAnalytics().getGAAnalytics().getChangeAirlineFilterEventMap(false, selectedAirlineCode));
        }
        else {
            if (ALL_AIRLINES_CODE.equals(selectedAirlineCode)) {
                selectedAirlines.clear();
            }
            if (selectedAirlines.containsKey(ALL_AIRLINES_CODE)){
                selectedAirlines.remove(ALL_AIRLINES_CODE);
            }
            selectedAirlines.put(selectedAirlineCode, true);
            getApp().getAnalytics().onEvent(IAnalytics.EventType.ChangeFaresAirlineFilter, getApp().getAnalytics().getGAAnalytics().getChangeAirlineFilterEventMap(true, selectedAirlineCode));
        }
        // Redraws the rows so that every checkbox reflects the updated map.
        mAdapter.notifyDataSetChanged();
    }

    /*
        first is departure airports
        second is arrival airports
         */

    private List<Set<Point>> findAirports() {
        List<Fare> fares = mFares.getFares().data;
        List<Set<Point>> airports = new ArrayList<>();
        Set<Point> fromAirports = new HashSet<>();
        Set<Point> toAirports = new HashSet<>();
        // Sets drop repeated airports according to Point equality, so each airport appears once
        // however many fares use it.
        for (Fare fare : fares) {
            // The departure set takes the origin of the first leg of each flight in the first
            // segment.
            for (Flight flight : fare.segments.get(0).flights) {
                fromAirports.add(flight.legs.get(0).from);
            }
            for (Flight flight : fare.segments.get(0).flights) {
                // The arrival set takes the destination of the last leg. For example, legs A to B
                // and B to C give lastLeg 1 and add C.
                int lastLeg =  flight.legs.size()-1;
                toAirports.add(flight.legs.get(lastLeg).to);
            }
        }

        airports.add(fromAirports);
        airports.add(toAirports);

        return airports;
    }

    /**
     * The three change modes picked by the radios; NO_IMPORTA is the filter's default.
     */
    enum Change {
        DIRECT, ONE, NO_IMPORTA
    }

    /**
     * Filter state that travels as a serializable intent extra and in saved instance state, so
     * every field type here must stay serializable.
     */
    static class FaresFilter implements Serializable {

        /**
         * Null means no duration is chosen.
         */
        ChangeDuration oneChangeDuration;

        /**
         * Point codes toggled on in the header; both lists start empty.
         */
        List<String> departureAirports = new ArrayList<>();

        List<String> arrivalAirports = new ArrayList<>();

        Change change = Change.NO_IMPORTA;

        /**
         * Airline codes written on Apply, which may be just ALL_AIRLINES_CODE.
         */
        List<String> airlines = new ArrayList<>();

    }

}
