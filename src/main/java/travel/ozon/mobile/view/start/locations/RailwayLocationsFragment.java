/*
 * Lets the user pick a railway station, either from nearby stations found through the device
 * location or from a search box. The picked station is handed back to the railway form. show()
 * adds the fragment with its arguments. The Adapter lays out the list as header rows, a geo hint
 * or progress row, nearest stations and popular stations, or as search results while text is
 * entered. update() feeds the adapter fresh nearest stations whenever the location model changes,
 * the location timeout expires or the permission state changes. Location waiting is bounded by
 * mRequestLocationTime, which CheckLocationRequestTimeRunnable sets to -1 once 45 seconds pass;
 * the progress row then turns into a timeout hint.
 */
package travel.ozon.mobile.view.start.locations;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.GeoLocationModel;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.StringMessage;
import travel.ozon.mobile.model.common.UserRailwayLocationsDatabaseModel;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.utils.CommonConstants;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.common.HideCustomTitleEvent;
import travel.ozon.mobile.view.start.AviaFragment;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.RailwayFragment;
import travel.ozon.mobile.view.utils.ListSuggestScrollListener;

/**
 * Hosted by MainActivity, which onActivityCreated and onPause cast the activity to. Reads its mode
 * and excluded station codes only from the arguments that show() writes.
 */
public class RailwayLocationsFragment extends BaseFragment {

    public static final String TAG = "RailwayLocationsFragment";

    /**
     * Argument key: true when the list also offers nearby stations and runs a location request.
     */
    private static final String EXTRA_IS_FROM_LOCATION = "isFromLocation";

    /**
     * Saved-state keys restored in onCreateView, so a recreated fragment keeps its location
     * timeout clock and its last seen provider state.
     */
    private static final String STATE_REQUEST_LOCATION_TIME = "requestLocationTime";
    private static final String STATE_CURRENT_PROVIDER_ENABLED_STATE = "currentProviderEnabledState";

    private static final int REQUEST_LOCATION_TIMEOUT = 45000; // 45 seconds
    /**
     * show() writes this key, while onCreateView, update and updateNearestLocations read the
     * literal "currentLocationsCodes". The two strings must stay equal.
     */
    private static final String EXTRA_CURRENT_LOCATIONS_CODES ="currentLocationsCodes";

    private LocationsDatabaseModel stations;
    private UserRailwayLocationsDatabaseModel userRailwayStations;
    private EditTextEx mEditSearch;
    private boolean mIsFromLocation;
    private GeoLocationModel mGeoLocation;
    private Adapter mAdapter;
    private ListView mListView;
    private TextView mTextNoMatches;

    /**
     * Set in onCreate and rechecked on the settings result and on UPDATE_LOCATION_IN_BUBBLE
     * messages. It decides between the no-permission hint and the progress or disabled rows.
     */
    private boolean isPermissionAccessGpsGranted = false;

    /**
     * Time the current location request began, or -1 once it timed out or cannot run. Row
     * rendering treats -1 as "stop showing progress".
     */
    private long mRequestLocationTime;
    private CheckLocationRequestTimeRunnable mCheckLocationRequestTimeRunnable;
    /**
     * Last provider-enabled state seen. LocationListener compares against it to notice providers
     * being switched, and then restarts the timeout clock.
     */
    private int mCurrentProvidersState;
    /**
     * Set before opening the system location settings so the next onResume refreshes the list.
     */
    private boolean mCheckLocationSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener is registered only in from-location mode, so the other mode never reacts to
        // location updates.
        super.onCreate(savedInstanceState);

        stations = getModel().locationsDatabaseModel;
        userRailwayStations = getModel().userRailwayLocationsDatabaseModel;
        mGeoLocation = getModel().geoLocation;
        mIsFromLocation = getArguments().getBoolean(EXTRA_IS_FROM_LOCATION);
        if (mIsFromLocation) {
            registerModelListener(mGeoLocation, new LocationListener());
        }
        // Initial permission snapshot. Without it, onResume skips the timeout check and marks the
        // request as timed out at once.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isPermissionAccessGpsGranted = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.locations_railway, container, false);
        // The set of codes already chosen elsewhere. Adapter excludes these stations from the
        // popular list when it is built.
        Set<String> currentLocationsCodes = (Set<String>) getArguments().getSerializable("currentLocationsCodes");
        mEditSearch = (EditTextEx) result.findViewById(R.id.edit_search);
        mListView = (ListView) result.findViewById(R.id.list_locations);
        mTextNoMatches = (TextView) result.findViewById(R.id.text_no_matches);



        mEditSearch.setListener(new EditListener());
        mListView.setOnScrollListener(new ListSuggestScrollListener(getActivity()));
        mAdapter = new Adapter(currentLocationsCodes);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setAdapter(mAdapter);

        if (mIsFromLocation) {
            // A fresh start begins the 45-second window now. A recreated fragment keeps the saved
            // start time, so rotation does not extend the wait. Either way a new location request
            // is issued.
            if (savedInstanceState == null) {
                mRequestLocationTime = CommonUtils.getCurrentTimeMillisForDuration();
                mCurrentProvidersState = mGeoLocation.getProvidersEnabledState();
            } else {
                mRequestLocationTime = savedInstanceState.getLong(STATE_REQUEST_LOCATION_TIME);
                mCurrentProvidersState = savedInstanceState.getInt(STATE_CURRENT_PROVIDER_ENABLED_STATE);
            }
            mGeoLocation.requestLocation();
        }

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer indicator is hidden while this list is shown and restored in onPause when the
        // fragment is being removed.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setDrawerIndicatorVisibility(false);
    }

    public void onResume() {
        super.onResume();
        // Guarded because onResume can run again without onStop in between, and registering twice
        // would fail on the bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // With permission, the timeout watcher is restarted unless the window already expired.
        // Without permission, the request is marked timed out at once, so getView shows the
        // no-permission hint instead of a spinner.
        if (isPermissionAccessGpsGranted) {
            if (!isRequestLocationTimedOut()) {
                mCheckLocationRequestTimeRunnable = new CheckLocationRequestTimeRunnable();
                mCheckLocationRequestTimeRunnable.execute();
            }
        } else {
            mRequestLocationTime = -1;
            update();
        }

        // Returning from the location settings screen opened by onItemClick. Providers may now be
        // on or off, so rows are rebuilt.
        if (mCheckLocationSettings) {
            mCheckLocationSettings = false;
            update();
        }
    }

    public void onPause() {
        super.onPause();
        // Stops the pending timeout callback so it cannot fire while the fragment is not visible.
        // onResume starts a new one.
        abortCheckLocationRequestTimeRunnable();
        // Undo the title, drawer and menu changes only when the fragment is actually leaving, not
        // on a mere pause.
        if (isRemoving()) {
            getBaseActivity().updateTitle();
           ((MainActivity) getActivity()).setDrawerIndicatorVisibility(true);
            getBaseActivity().invalidateOptionsMenu();
        }
    }

    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private AviaFragment getAviaFragment() {
        return (AviaFragment) getSupportFragmentManager().findFragmentByTag("AviaFragment");
    }

    /**
     * The runnable is posted on mListView, so callbacks are removed from that same view before it
     * is marked aborted and dropped.
     */
    private void abortCheckLocationRequestTimeRunnable() {
        if (mCheckLocationRequestTimeRunnable != null) {
            mListView.removeCallbacks(mCheckLocationRequestTimeRunnable);
            mCheckLocationRequestTimeRunnable.abort();
            mCheckLocationRequestTimeRunnable = null;
        }
    }

    /**
     * Ends the waiting state from outside: the spinner row becomes the timeout hint on the next
     * redraw.
     */
    public void abortLocationRequestRefreshView() {
        abortCheckLocationRequestTimeRunnable();
        mRequestLocationTime = -1;
        update();
    }

    /**
     * Rebuilds the nearest-station section. With no known location the adapter gets null, which
     * clears the section. Otherwise the location model searches around the coordinates using the
     * two radius settings. Outside from-location mode, the already chosen codes are removed from
     * the popular list again. The visibility pass runs last.
     */
    private void update() {
        Location location = mGeoLocation.getLocation();
        mAdapter.updateNearestLocations(
                location == null
                        ?
                        null
                        :
                        getModel().locationsDatabaseModel.findNearestLocations(
                                location.getLatitude(),
                                location.getLongitude(),
                                getModel().settingsDatabaseModel.getDistanceToAirport(),
                                getModel().settingsDatabaseModel.getSearchRailwayRadius(),
                                false
                        ),
                mGeoLocation.isProviderEnabled()
        );
        if (!mIsFromLocation) {
            Set<String> currentLocationsCodes = (Set<String>) getArguments().getSerializable("currentLocationsCodes");
            mAdapter.updateToLocations(currentLocationsCodes);
        }
        updateView();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes menu items in group 0 so other screens' items do not show over this list.
        menu.removeGroup(0);
    }

    private void findLocations() {
        // Filtering runs asynchronously. Results arrive through the adapter's publishResults,
        // which then calls onFinishFilter.
        mAdapter.getFilter().filter(CommonUtils.getTextViewTextTrimmed(mEditSearch));
    }

    public void updateView() {
        getSupportActionBar().setTitle(R.string.railway_title);
        EventBus.getDefault().post(new HideCustomTitleEvent());
        // The "no matches" text appears only when something is typed and the search found nothing.
        // With an empty box the list always has at least header rows.
        boolean showTextNoMatches = !isNothingEntered() && mAdapter.getCount() == 0;

        mTextNoMatches.setVisibility(showTextNoMatches ? View.VISIBLE : View.GONE);
        mListView.setVisibility(showTextNoMatches ? View.GONE : View.VISIBLE);
    }

    private boolean isNothingEntered() {
        return CommonUtils.isEditTextEmptyTrimmed(mEditSearch);
    }


    private boolean isRequestLocationTimedOut() {
        // -1 is the timed-out marker written by the runnable, onResume and
        // abortLocationRequestRefreshView.
        return mRequestLocationTime == -1;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_REQUEST_LOCATION_TIME, mRequestLocationTime);
        outState.putInt(STATE_CURRENT_PROVIDER_ENABLED_STATE, mCurrentProvidersState);
    }

    /**
     * After new search results, the list jumps back to its first row.
     */
    private void onFinishFilter() {
        updateView();
        mListView.setSelection(0);
    }

    public static void show(
            FragmentManager fragmentManager,
            HashSet<String> currentLocationsCodes,
            boolean isFromLocation) {
        RailwayLocationsFragment fragment = new RailwayLocationsFragment();
        Bundle args = new Bundle();
        args.putBoolean(RailwayLocationsFragment.EXTRA_IS_FROM_LOCATION, isFromLocation);
        args.putSerializable(EXTRA_CURRENT_LOCATIONS_CODES, currentLocationsCodes);
        fragment.setArguments(args);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.view_content, fragment, TAG);
        // Added on top of view_content and put on the back stack, so Back removes it and onPause
        // restores the title and drawer.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Closes the list first, then bumps the station's usage count kept in the user-stations model,
     * then passes the station to the form found by the tag "RailwayFragment".
     */
    private void hide(RailwayStation locations) {
        hide();
        userRailwayStations.incrementUserLocation(locations.getCode());
        RailwayFragment form = (RailwayFragment) getSupportFragmentManager().findFragmentByTag("RailwayFragment");
        form.onRailwayLocationsFragmentHide(locations);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings result re-checks the permission. A redraw is then enough because the
        // row type is decided in getView.
        if(requestCode == CommonConstants.ACTIVITY_RESULT_SETTINGS &&
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            isPermissionAccessGpsGranted = true;
            mAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Serves three layouts from one list. With text entered, rows are search results only.
     * Otherwise in from-location mode: row 0 is the nearest header; rows 1..n are nearest
     * stations, or a single hint or progress row at 1 when there are none; then the popular header
     * and the popular stations. Outside from-location mode, row 0 is the popular header followed
     * by the popular stations.
     */
    private class Adapter extends BaseAdapter implements Filterable, AdapterView.OnItemClickListener {

        /**
         * The user's own stations first, then the popular ones without duplicates. Stations shown
         * among the nearest entries are removed from it later.
         */
        private final List<RailwayStation> mListPopularLocations = new ArrayList<>();
        private List<RailwayStation> mListFiltered = new ArrayList<>();
        private boolean mIsProviderEnabled;
        private final Filter mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    List<RailwayStation> listFiltered = stations.findRailway(constraint.toString(), true);
                    result.values = listFiltered;
                    result.count = listFiltered.size();
                }
                return result;
            }

            // Runs on the UI thread. Swaps in the new results, redraws and lets the fragment
            // update visibility and scroll.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                List<RailwayStation> listFiltered = (List<RailwayStation>) results.values;
                if (listFiltered == null) {
                    mListFiltered.clear();
                } else {
                    mListFiltered = listFiltered;
                }
                notifyDataSetChanged();
                onFinishFilter();
            }
        };
        /**
         * Entries may hold a null station. getView then falls back to the entry's location city
         * and country names.
         */
        private List<LocationsDatabaseModel.NearestLocation> mListNearestLocations = new ArrayList<>();

        Adapter(Set<String> currentLocationsCodes) {
            List<RailwayStation> listCities = userRailwayStations.getUserStations(currentLocationsCodes);

            // Both lists already exclude the codes passed in. Any popular station whose code also
            // appears in the user list is dropped, so the user list wins and each code appears
            // once.
            List<RailwayStation> listCitiesPopular = stations.getPopularRailwayStations(currentLocationsCodes);


            for (Iterator<RailwayStation> iterator = listCitiesPopular.iterator(); iterator.hasNext(); ) {
                RailwayStation location = iterator.next();
                for (RailwayStation cityLocation : listCities) {
                    if (location.getCode().equals(cityLocation.getCode())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            mListPopularLocations.addAll(listCities);
            mListPopularLocations.addAll(listCitiesPopular);

        }

        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Row 1 with an empty box and no nearest stations is the geo row. Without permission a
            // click asks for it. With permission but providers off, it opens the system location
            // settings and flags onResume to refresh. Any other row yields its station. A nearest
            // entry with a null station does nothing.
            if (!isPermissionAccessGpsGranted && mIsFromLocation && isNothingEntered() && position == 1 && mListNearestLocations.size() == 0) {
               askForPermissions();
            } else if (mIsFromLocation &&
                    isNothingEntered() &&
                    position == 1 &&
                    mListNearestLocations.size() == 0 &&
                    !mIsProviderEnabled) {
                mCheckLocationSettings = true;
                startActivityOneInstance(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                Object object = getItem(position);
                RailwayStation location = object instanceof RailwayStation ?
                        (RailwayStation) object : ((LocationsDatabaseModel.NearestLocation)object).station;
                if (location != null) {
                    hide(location);
                }
            }
        }

        /**
         * null clears the nearest section. A list replaces it, and in from-location mode popular
         * stations with the same code as any nearest station are removed, and nearest entries
         * whose station code is already chosen are removed. Popular entries removed this way are
         * not restored by later calls.
         */
        void updateNearestLocations(
                List<LocationsDatabaseModel.NearestLocation> listLocations,
                boolean isProviderEnabled) {

            if (listLocations == null) {
                mListNearestLocations.clear();
            } else {
                mListNearestLocations = listLocations;
                if (mIsFromLocation) {
                    for (LocationsDatabaseModel.NearestLocation airport : mListNearestLocations) {
                        if(airport.station != null) {
                            for (Iterator<RailwayStation> iterator = mListPopularLocations.iterator(); iterator.hasNext(); ) {
                                RailwayStation location = iterator.next();
                                if (location.getCode().equals(airport.station.getCode())) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    Set<String> currentLocationsCodes = (Set<String>) getArguments().getSerializable("currentLocationsCodes");
                    for (Iterator<LocationsDatabaseModel.NearestLocation> iterator = mListNearestLocations.iterator(); iterator.hasNext(); ) {
                        LocationsDatabaseModel.NearestLocation location = iterator.next();
                        if (location.station != null && currentLocationsCodes != null && currentLocationsCodes.contains(location.station.getCode())) {
                            iterator.remove();
                           }
                        }
                }
            }
            mIsProviderEnabled = isProviderEnabled;
            notifyDataSetChanged();
        }

        /**
         * Removes already chosen codes from the popular list. A null set leaves the list as is and
         * skips the redraw.
         */
        void updateToLocations(Set<String> currentLocationsCodes) {
             if (currentLocationsCodes != null) {
                for (Iterator<RailwayStation> iterator = mListPopularLocations.iterator(); iterator.hasNext(); ) {
                    RailwayStation location = iterator.next();
                    if (currentLocationsCodes.contains(location.getCode())) {
                        iterator.remove();
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * False because header and geo rows can be disabled by isEnabled.
         */
        public boolean areAllItemsEnabled() {
            return false;
        }

        public boolean isEnabled(int position) {
            // With text entered, every row is enabled. Otherwise position 0 and the popular header
            // are disabled. Row 1 in the no-nearest case is disabled only when providers are on
            // and permission is granted, which is the progress row. The disabled-providers and
            // no-permission hints stay clickable for onItemClick.
            return (!isNothingEntered() ||
                    position != 0 &&
                            position != (mIsFromLocation && mListNearestLocations.size() == 0 && mIsProviderEnabled ? 1 : -1) &&
                            position != getPopularLocationsHeaderPosition()) ||
                    (position != 0 &&
                            position != (mIsFromLocation && mListNearestLocations.size() == 0 && isPermissionAccessGpsGranted ? 1 : -1) &&
                            position != getPopularLocationsHeaderPosition());

        }

        /**
         * 0 outside from-location mode. Inside it, the header follows the nearest rows: with 3
         * nearest stations the header sits at 3 + 1 = 4. With none, the single hint row keeps it
         * at 2.
         */
        private int getPopularLocationsHeaderPosition() {
            int result = 0;
            if (mIsFromLocation) {
                result = mListNearestLocations.size() == 0 ? 1 : mListNearestLocations.size();
                result++;
            }
            return result;
        }

        /**
         * Header rows are never passed here by getView. With 3 nearest stations, positions 1..3
         * map to nearest[0..2] and position 5 to popular[5 - 3 - 2] = popular[0].
         */
        public Object getItem(int position) {
            // Location - LocationsDatabaseModel.NearestLocation object. City - RailwayStation object

            int nearestLocationsHeaderPosition = -1;
            if (mIsFromLocation) {
                nearestLocationsHeaderPosition = mListNearestLocations.size() == 0 ? 1 : mListNearestLocations.size();
            }
            Object result;
            if (!isNothingEntered()) {
                // Something entered, show search results
                result = mListFiltered.get(position);
            } else {
                if (!mListNearestLocations.isEmpty()) {
                    // Nearest stations header
                    // Nearest stations list
                    // Popular header
                    // Popular stations list
                    if (position <= nearestLocationsHeaderPosition) {
                        result = mListNearestLocations.get(position - 1);
                    } else {
                        result = mListPopularLocations.get(position - nearestLocationsHeaderPosition - 2);
                    }
                } else {
                    // Geo hint or progress
                    // Popular header
                    // Popular stations list
                    int positionInPopularList = position - getPopularLocationsHeaderPosition() - 1;
                    if (positionInPopularList < 0) {
                        positionInPopularList = 0;
                    }
                    result = mListPopularLocations.get(positionInPopularList);
                }
            }
            return result;
        }

        public int getCount() {
            if (!isNothingEntered()) {
                // Something entered, show search results
                return mListFiltered.size();
            }
            if (!mListNearestLocations.isEmpty()) {
                // Nearest stations header
                // Nearest stations list
                // Popular header
                // Popular stations list
                return getPopularLocationsHeaderPosition() + 1 + mListPopularLocations.size();
            } else {
                // Geo hint or progress
                // Popular header
                // Popular stations list
                return getPopularLocationsHeaderPosition() + 1 + mListPopularLocations.size();
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row uses one layout and toggles parts of it, so row kinds are derived from the
         * position on every bind. isGeoProgress requires providers on. isGeoDisabled requires
         * permission and providers off. isGeoHint also covers the no-permission row at position 1.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.railway_locations_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            boolean isNothingEntered = isNothingEntered();
            boolean isHeader = isNothingEntered && (position == 0 || position == getPopularLocationsHeaderPosition());
            boolean isLocation = isNothingEntered && position < getPopularLocationsHeaderPosition();
            boolean isPopularLocation = isNothingEntered && position > getPopularLocationsHeaderPosition();
            boolean isGeoProgress = mIsFromLocation && isNothingEntered && position == 1 && mListNearestLocations.size() == 0 && mIsProviderEnabled;
            boolean isGeoDisabled = isPermissionAccessGpsGranted && mIsFromLocation && isNothingEntered && position == 1 && mListNearestLocations.size() == 0 && !mIsProviderEnabled;
            boolean isGeoHint = isGeoProgress || isGeoDisabled || (!isPermissionAccessGpsGranted && mIsFromLocation && isNothingEntered && position == 1);
            boolean isRequestLocationTimeout = isRequestLocationTimedOut();

            holder.textHeader.setVisibility(isHeader ? View.VISIBLE : View.GONE);
            // The spinner shows only while the request window is open. After the timeout, the same
            // row shows the geo hint. For the no-permission row, onResume has already set the
            // timeout marker, so the hint is visible.
            holder.viewProgress.setVisibility(isGeoProgress && !isRequestLocationTimeout ? View.VISIBLE : View.GONE);
            holder.textGeoHint.setVisibility((isGeoDisabled || (isGeoHint && isRequestLocationTimeout)) ? View.VISIBLE : View.GONE);
            // The disabled-providers text wins over the timeout text. Without permission, both are
            // replaced by the no-permission text.
            holder.textGeoHint.setText(isGeoDisabled ? R.string.locations_geo_services_disabled_railway : R.string.locations_geo_services_timeout);
            if (!isPermissionAccessGpsGranted) {
                holder.textGeoHint.setText(R.string.locations_no_permission_railway);
            }
            holder.viewTitle.setVisibility((!isHeader && !isGeoHint) ? View.VISIBLE : View.GONE);
            holder.textCountry.setVisibility((!isHeader && !isGeoHint && !isPopularLocation) ? View.VISIBLE : View.GONE);
            holder.viewCode.setVisibility((!isHeader && !isGeoHint && !isPopularLocation) ? View.VISIBLE : View.GONE);
            // The divider is hidden on headers and on the last row before the popular header.
            holder.viewDivider.setVisibility(!isHeader && !(isNothingEntered && position == getPopularLocationsHeaderPosition() - 1) ? View.VISIBLE : View.GONE);

            if (isHeader) {
                // Position 0 is the nearest header only in from-location mode. Outside it,
                // position 0 is the popular header.
                holder.textHeader.setText(mIsFromLocation && position == 0
                        ? R.string.railway_locations_nearest_stations
                        : R.string.avia_locations_popular);
            } else {
                if (!isGeoHint) {
                    Object object = getItem(position);
                    LocationsDatabaseModel.NearestLocation station = null;
                    RailwayStation location;
                    // Only rows above the popular header can be nearest entries. Everything else
                    // is a plain station, and isLocation is cleared so no indent or distance is
                    // applied.
                    if (isLocation && object instanceof LocationsDatabaseModel.NearestLocation) {
                        station = (LocationsDatabaseModel.NearestLocation) object;
                        location = station.station;
                    } else {
                        location = (RailwayStation) object;
                        isLocation = false;
                    }
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.viewTitle.getLayoutParams();
                    int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
                    // The margin is set on every bind because recycled rows keep the previous
                    // row's params. Nearest entries marked needIndent get an extra 16 dp.
                    layoutParams.leftMargin = margin + (isLocation && station != null && station.needIndent
                            ?
                            CommonUtils.dpToPx(parent.getContext(), (float) 16.0)
                            :
                            0
                    );
                    if (location != null) {
                        holder.textName.setText(location.name);
                        holder.textCountry.setText("");
                        holder.textCountry.setVisibility(View.GONE);
                        holder.textDistance.setVisibility(isLocation && station != null && !station.isCityWithFewAirports ? View.VISIBLE : View.GONE);
                        if (holder.textDistance.getVisibility() == View.VISIBLE) {
                            // Distance is divided by 1000 and rounded half up: 1499 gives 1, 1500
                            // gives 2. A distance under 500 rounds to 0, and the text is left
                            // empty instead of "0 km".
                            int roundedDistanceKilometers = (int) ((station.distance / 1000.) + 0.5);
                            holder.textDistance.setText(
                                    roundedDistanceKilometers == 0 ?
                                            ""
                                            :
                                            roundedDistanceKilometers + " " + getString(R.string.common_kilometers_short)
                            );
                        }
                    } else {
                        // Reached only for a nearest entry whose station is null. The row then
                        // shows the entry's city and country instead of a station name.
                        holder.textName.setText(station.location.getCityName());
                        holder.textCountry.setText(station.location.getCountryName());
                        holder.textCode.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Caches the row's child views once per inflated row, so rebinding a recycled row does no
         * view lookups.
         */
        private class ViewHolder {

            final TextView textHeader;
            final View viewProgress;
            final TextView textGeoHint;
            final View viewTitle;
            final TextView textName;
            final TextView textCountry;
            final View viewCode;
            final TextView textCode;
            final TextView textDistance;
            final View viewDivider;

            ViewHolder(View view) {
                textHeader = (TextView) view.findViewById(R.id.text_header);
                viewProgress = view.findViewById(R.id.view_progress);
                textGeoHint = (TextView) view.findViewById(R.id.text_geo_hint);
                viewTitle = view.findViewById(R.id.view_title);
                textName = (TextView) view.findViewById(R.id.text_name);
                textCountry = (TextView) view.findViewById(R.id.text_country);
                viewCode = view.findViewById(R.id.view_code);
                textCode = (TextView) view.findViewById(R.id.text_code);
                textDistance = (TextView) view.findViewById(R.id.text_distance);
                viewDivider = view.findViewById(R.id.view_divider);
            }

        }

    }

    /**
     * Reruns the search on every text change, on the clear icon click and on the keyboard Done
     * action.
     */
    private class EditListener extends EditTextEx.ClearableListener {

        EditListener() {
            super(mEditSearch);
        }

        @Override
        public void onRightIconClick(EditTextEx editText) {
            super.onRightIconClick(editText);
            findLocations();
        }

        @Override
        public void onTextChanged(EditTextEx editText) {
            super.onTextChanged(editText);
            findLocations();
        }

        @Override
        public boolean onEditorAction(EditTextEx editText, int actionId) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findLocations();
            }
            return false;
        }

    }

    /**
     * Any provider on/off change restarts the 45-second window, so the spinner gets a full wait
     * with the new providers. Every state change refreshes the nearest stations.
     */
    private class LocationListener implements ModelBase.Listener {

        @Override
        public void onStateChanged() {
            int newProvidersEnabledState = mGeoLocation.getProvidersEnabledState();
            if (mCurrentProvidersState != newProvidersEnabledState) {
                mRequestLocationTime = CommonUtils.getCurrentTimeMillisForDuration();
                mCurrentProvidersState = newProvidersEnabledState;
            }
            RailwayLocationsFragment.this.update();
        }

    }

    /**
     * Checks the elapsed time. On expiry it marks the timeout and refreshes. Otherwise it reposts
     * itself for exactly the remaining time: after 30 s of a 45 s window, it waits another 15000
     * ms.
     */
    private class CheckLocationRequestTimeRunnable extends AbortableRunnable {

        protected void execute() {
            long currentTime = CommonUtils.getCurrentTimeMillisForDuration();
            if (currentTime - mRequestLocationTime > REQUEST_LOCATION_TIMEOUT) {
                mRequestLocationTime = -1;
                RailwayLocationsFragment.this.update();
            } else {
                mListView.postDelayed(this, REQUEST_LOCATION_TIMEOUT - (currentTime - mRequestLocationTime));
            }
        }

    }

    /**
     * The result is not handled here. The permission flag is refreshed when a
     * UPDATE_LOCATION_IN_BUBBLE message arrives.
     */
    private void askForPermissions() {
        try {
            // Runtime permission requests exist only from Android M on. Before that, the
            // permission is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(App.getInstance().getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CommonConstants.OZON_PERMISSION_ACCESS_FINE_LOCATION);
                }
            }
       } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(StringMessage message) {
        if (message.getTypeMessage() == StringMessage.TypeMessage.UPDATE_LOCATION_IN_BUBBLE) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                isPermissionAccessGpsGranted = true;
            }
            update();
        }
    }

}
