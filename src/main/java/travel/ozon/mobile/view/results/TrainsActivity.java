/*
 * Shows train search results as a list in which each train row expands into one line per seat
 * category with its price, and lets the user filter, change the date or pick a seat category.
 * onCreate reads the trains from the railway model and builds the list header with the passenger
 * summary, date, e-registration toggle and filter entry. It also builds an Adapter whose Filter
 * applies the filterCondition returned by TrainsFilterActivity. Tapping a seat line shows a
 * progress dialog and asks the railway model to check availability; OnCheckAvailabilitySuccess
 * reacts to the model's state change by dismissing that dialog and, when the result passes
 * checkValidResult, opening TrainDetailsActivity. A date picked in the calendar is written into
 * the stored railway search state and handed back to MainActivity to start a new search.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.railway.Railway;
import travel.ozon.mobile.model.railway.train_dto.Price;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DialogHelper;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.results.info.MarginsInfoFragment;
import travel.ozon.mobile.view.results.info.UFSView;
import travel.ozon.mobile.view.results.train_details.TrainDetailsActivity;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.RailwayFragmentSavedState;
import travel.ozon.mobile.view.start.calendar.CalendarDateSelected;
import travel.ozon.mobile.view.start.calendar.CalendarFragmentDestroyed;
import travel.ozon.mobile.view.start.calendar.CalendarView;
import travel.ozon.mobile.view.start.calendar.RailwayCalendarFragment;

public class TrainsActivity extends CheckObsoleteResultsActivity implements PagedScrollView.OnPageChangeListener,
        MarginsInfoFragment.IMarginsInfo{

    public static final String TAG = "TrainsActivity";

    /**
     * Supplies TRAIN_OBSOLESCENCE_TIMEOUT to the base class.
     */
    @Override
    int getTimeout() {
        return TRAIN_OBSOLESCENCE_TIMEOUT;
    }

    /**
     * Reads the stored search form state from railway_saved_state.json, the same file
     * UpdateCalendarTask reads and edits; onCreate passes the result to setSavedState.
     */
    @Override
    Serializable getSavedState() {
        return getModel().storage.readFromInternalStorage("railway_saved_state.json", RailwayFragmentSavedState.class);
    }

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, i.e. 15 minutes.
     */
    public static final int TRAIN_OBSOLESCENCE_TIMEOUT = 15*60*1000;
    public static final String STRING_LOCATION_FROM = "LOCATION_FROM";
    public static final String STRING_LOCATION_TO = "LOCATION_TO";
    public static final String STRING_CURRENT_DATE = "STRING_CURRENT_DATE";
    public static final String STRING_CHILD_COUNT = "CHILD_COUNT";
    public static final String STRING_INFANT_COUNT="INFANT_COUNT";
    public static final String STRING_ADULT_COUNT = "ADULT_COUNT";
    /**
     * A missing extra is detected by reading it with railwayBookingDepthError (-1) as the default.
     */
    public static final String INT_RAILWAY_BOOKING_DEPTH = "RAILWAY_BOOKING_DEPTH";

    public static final String SAVED_STATE = "viewConditionData";

    /**
     * Key under which TrainsFilterActivity returns the selected TrainsFilter to onActivityResult.
     */
    public static final String EXTRA_FILTERED_VALUES = "trainsFilterCondition";

    /**
     * Any result for this request code reruns the train filter, whatever the result code.
     */
    public static final int REQUEST_CONTINUE = 2;

    private static final int REQUEST_FILTERS = 1;

    /**
     * Child index used to put the header first in its wrapper.
     */
    static final int FIRST_POSITION = 0;


    private ViewGroup mViewListHeaderParent;
    private View mViewListHeader;
    private LinearLayout mEmptyTipView;
    private ListView mListView;
    private TextView mEmptyTipViewTextView;
    private UFSView ufsView;
    /**
     * Carriage-type code to display name, loaded from the "RailwayCarriageType" dictionary; looked
     * up for each seat line.
     */
    private HashMap<String, String> carriageTypeMap;
    private int adultCount = 0;
    private int childCount = 0;
    private int infantCount = 0;
    private Context mContext = this;
    private int railwayBookingDepthError = - 1;
    /**
     * The list object returned by the model; the adapter starts on it and filterTrains iterates
     * it.
     */
    private List<Train> trains;
    private Railway railway;
    private OnCheckAvailabilitySuccess listener;
    private Adapter mAdapter;
    private AlertDialog dialog;
    /**
     * Every train category and seat category found in the results, all unchecked; sent to the
     * filter screen until a selection has come back.
     */
    private TrainsFilterActivity.TrainsFilter allTrainsDataForFiltering;
    /**
     * Last selection returned by the filter screen, null until then; it drives both the train
     * filter and the per-row carriage filter in getView.
     */
    private TrainsFilterActivity.TrainsFilter filterCondition;
    @Bind(R.id.registration) ToggleButton registration;
    private boolean eRegEnabled = false;
    /**
     * Set by prepareDataForFiltering when any train has remote check-in; decides whether the
     * toggle is enabled.
     */
    private boolean trainsHasEreg = false;
    @Bind(R.id.all_filters) TextView allFilters;
    @Bind(R.id.all_filters_container) LinearLayout allFiltersContainer;
    @Bind(R.id.all_filters_img) ImageView allFiltersImg;
    @Bind(R.id.text_search_description) TextView searchDescription;
    @Bind(R.id.text_current_date) TextView currentDate;
    private String locationFrom = "";
    private String locationTo = "";
    private TrainsActSavedState savedState;


    /**
     * Opens the railway calendar only when the intent carries both the current date text and a
     * booking depth; with either one missing, the tap does nothing. The date text is parsed with
     * TimeUtils.DATE_FORMAT_DDMMMMYYYY, so it must match that pattern.
     */
    @OnClick(R.id.train_change_date_container)
    void changeDate() {

        int railwayBookingDepth = getIntent().getIntExtra(INT_RAILWAY_BOOKING_DEPTH, railwayBookingDepthError);
        if(getIntent().getStringExtra(STRING_CURRENT_DATE) != null && railwayBookingDepth != railwayBookingDepthError) {

            String currentDate = getIntent().getStringExtra(STRING_CURRENT_DATE);
            Calendar departureCalendar = TimeUtils.stringToCalendar(currentDate, TimeUtils.DATE_FORMAT_DDMMMMYYYY, true);

            RailwayCalendarFragment.show(getSupportFragmentManager(), departureCalendar, railwayBookingDepth);
        }
    }

    @Override
    public int getContainerForFragments() {
        return R.id.view_content;
    }

    /**
     * Uses the calendar of the first arc only and ignores a null calendar; reading and updating
     * the stored search state is left to UpdateCalendarTask, off the main thread.
     */
    @Subscribe
    public void onEvent(CalendarDateSelected event) {
        CalendarView.Arc arc = event.getArcs().get(0);
        Calendar departureCalendar = arc.getCalendar();
        if(departureCalendar != null) {
            new UpdateCalendarTask().execute(departureCalendar);
        }
    }

    /**
     * Restores the results title once the calendar fragment is gone.
     */
    @Subscribe
    public void onEvent(CalendarFragmentDestroyed event) {
        setTitle();
    }

    /**
     * Restores the results title after the margins info fragment closes.
     */
    @Override
    public void onMarginsInfoFragmentDestroyed() {
        setTitle();
    }

    /**
     * Builds the title as "from - to", e.g. Moscow and Kazan give "Moscow - Kazan", and passing
     * null resets the up indicator to the theme default.
     */
    private void setTitle(){

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(String.format("%s - %s", locationFrom, locationTo));
            getSupportActionBar().setHomeAsUpIndicator(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.trains);
        // Registered here and unregistered in onDestroy, so the onEvent handlers receive calendar
        // events for the activity's lifetime.
        EventBus.getDefault().register(this);

        carriageTypeMap = this.getModel().dictionaryDatabaseModel.getMapResultByType("RailwayCarriageType");
        railway = this.getModel().railway;
        listener = new OnCheckAvailabilitySuccess();
        // The listener is called on every railway state change, but it acts only when a
        // check-availability request has finished.
        registerModelListener(railway, listener);

        trains = App.getInstance().model.railway.getAvailability().getData().getTrains();

        locationFrom = getIntent().getStringExtra(STRING_LOCATION_FROM);
        locationTo = getIntent().getStringExtra(STRING_LOCATION_TO);

        setTitle();
        // Must run before the header setup below, because it sets trainsHasEreg, which decides
        // whether the toggle is enabled. eRegEnabled is still false at this point, so the prepared
        // filter data starts with e-registration off.
        allTrainsDataForFiltering = prepareDataForFiltering();
        // Counts from Preferences are defaults; a restored instance state overrides them below.
        adultCount = Preferences.INSTANCE.adultCount.get();
        childCount = Preferences.INSTANCE.childCount.get();
        infantCount = Preferences.INSTANCE.infantCount.get();

        if (savedInstanceState != null) {
            savedState = (TrainsActSavedState)savedInstanceState.getSerializable(SAVED_STATE);
            adultCount = savedState.adultCount;
            childCount = savedState.childCount;
            infantCount = savedState.infantCount;
            eRegEnabled = savedState.eRegEnabled;
            filterCondition = savedState.filteredState;
        } else {
            // Stamped only on first creation, so recreating the activity keeps the original
            // receive time.
            Preferences.INSTANCE.faresReceiveTime.set(CommonUtils.getCurrentTimeMillisForDuration());
        }

        mListView = (ListView) findViewById(R.id.list_trains);
        mEmptyTipView = (LinearLayout) findViewById(R.id.empty_tip_view);
        mEmptyTipViewTextView = (TextView) findViewById(R.id.empty_tip_view_text);

        // The header lives in a FrameLayout wrapper so it can be moved between the list and the
        // empty view below without being inflated again.
        mViewListHeaderParent = new FrameLayout(TrainsActivity.this);
        mViewListHeader = LayoutInflater.from(TrainsActivity.this).inflate(R.layout.trains_list_header, null);
        mViewListHeaderParent.addView(mViewListHeader);
        // Fills registration, the filter views, searchDescription and currentDate from the header;
        // these fields are null until this call.
        ButterKnife.bind(this, mViewListHeader);

        // With no train offering remote check-in, the toggle is disabled and greyed out; otherwise
        // each change of its state is copied into eRegEnabled.
        if(!trainsHasEreg){
            registration.setEnabled(false);
            registration.setTextColor(ResourcesCompat.getColor(
                    getResources(), R.color.fares_filter_disabled, null));}
        registration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eRegEnabled = isChecked;
            }
        });

        // The intent date is shown first, and a restored date, if any, replaces it.
        if(getIntent().getStringExtra(STRING_CURRENT_DATE) != null) {
            currentDate.setText(getIntent().getStringExtra(STRING_CURRENT_DATE));
        }
        if (savedState != null) {
            currentDate.setText(savedState.currentDate);
        }

        //SpannedStringBuilder for price description(TextView in header)
        SpannedStringBuilder sb = new SpannedStringBuilder(mViewListHeader.getContext());
        sb.setAppearance(R.style.TextRegular_Tiny_White50);
        sb.append(getResources().getString(R.string.railway_price_for) + " ");

        // Zero counts are skipped; a count above one uses the avia *_5 string and exactly one uses
        // the railway *_1 string. Example: 2 adults, 1 child and 0 infants give "<price for> 2
        // <adults_5>, 1 <children_1>, <including taxes and fees>".
        if(adultCount != 0){
            if(adultCount > 1) sb.append(adultCount + " " + getResources().getString(R.string.avia_passengers_adults_5) + ", ");
            else sb.append(adultCount + " " + getResources().getString(R.string.railway_passengers_adults_1) + ", ");
        }
        if(childCount != 0){
            if(childCount > 1) sb.append(""+childCount + " " + getResources().getString(R.string.avia_passengers_children_5) + ", ");
            else sb.append(""+childCount + " " + getResources().getString(R.string.railway_passengers_children_1) + ", ");
        }
        if(infantCount != 0){
            if(infantCount > 1) sb.append(""+infantCount + " " + getResources().getString(R.string.avia_passengers_infants_5) + ", ");
            else sb.append(""+infantCount + " " + getResources().getString(R.string.railway_passengers_infants_1) + ", ");
        }
        sb.append(getResources().getString(R.string.railway_including_taxes_and_fees));
        searchDescription.setText(sb.build());

        // Tapping the filter block opens TrainsFilterActivity for a result under REQUEST_FILTERS.
        allFiltersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick ( View v){
                openFilterActivity();
            }
        });

        // Added as a non-selectable header. The adapter starts with the whole train list, since
        // filterCondition is applied only when its Filter runs.
        mListView.addHeaderView(mViewListHeaderParent, null, false);
        mAdapter = new Adapter(trains);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        // An empty StateListDrawable gives the list no pressed highlight.
        mListView.setSelector(new StateListDrawable());

        ufsView = new UFSView(mContext);
        ufsView.setMainColorRes(R.color.ufs_main_color);
        // The footer is later removed or re-added by the Filter, depending on whether any train
        // remains.
        mListView.addFooterView(ufsView);

        // Detaches the header from whichever parent holds it, because a view can have only one
        // parent, then re-inserts it at the top of the list wrapper or of the empty view.
        mEmptyTipView.removeView(mViewListHeader);
        mViewListHeaderParent.removeView(mViewListHeader);
        // header goes above the list when it is visible, otherwise into the empty view
        if(mListView.getVisibility() == View.VISIBLE)
            mViewListHeaderParent.addView(mViewListHeader, FIRST_POSITION, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        else mEmptyTipView.addView(mViewListHeader, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mListView.invalidate();

        // Passes the stored search form state to the base class.
        setSavedState(getSavedState());
    }
    /**
     * A filter result replaces filterCondition, syncs the toggle to its e-registration flag and
     * reruns the filter. A null extra leaves filterCondition null, and the filter then shows all
     * trains.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILTERS && resultCode == RESULT_OK) {
            filterCondition = (TrainsFilterActivity.TrainsFilter) data.getSerializableExtra(EXTRA_FILTERED_VALUES);
            if (filterCondition != null){
                eRegEnabled = filterCondition.eRegistration;
                // When the state changes, setChecked fires the toggle's listener, which writes the
                // same value back to eRegEnabled.
                registration.setChecked(eRegEnabled);
            }
            mAdapter.getFilter().filter(Adapter.FILTER_TRAINS_TAG);
        } else if (requestCode == REQUEST_CONTINUE){
            mAdapter.getFilter().filter(Adapter.FILTER_TRAINS_TAG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //analytics
        getApp().getAnalytics().getAnalyticDataHelper().clearSelectedFarePreferences();
    }

    /**
     * Saves the toggle, the passenger counts and the date text currently shown; onCreate reads
     * them back under SAVED_STATE.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        TrainsActSavedState savedState = new TrainsActSavedState();
        savedState.eRegEnabled = eRegEnabled;
        savedState.childCount = childCount;
        savedState.adultCount = adultCount;
        savedState.infantCount = infantCount;
        savedState.currentDate = currentDate.getText().toString();
        outState.putSerializable(SAVED_STATE, savedState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Once the user has returned a selection, that selection is sent so the filter screen reopens
     * with it. Before that, the prepared data is sent with eRegistration taken from the toggle, or
     * null when no train supports e-registration.
     */
    private void openFilterActivity() {

        Intent filterIntent = new Intent(this, TrainsFilterActivity.class);

        if (filterCondition != null) {
            allTrainsDataForFiltering = filterCondition;
        } else {
            allTrainsDataForFiltering.eRegistration = trainsHasEreg ? eRegEnabled : null;
        }

        filterIntent.putExtra("selectedRailwayType", allTrainsDataForFiltering);
        startActivityForResultOneInstance(filterIntent, REQUEST_FILTERS);
    }

    /**
     * Walks all trains once, collecting distinct train categories and distinct seat categories in
     * first-seen order, each entered in checkedValues as unchecked. The gender types are put
     * inside the loop, so they are re-put for each train and are absent from checkedValues when
     * there are no trains, though genderTypes is still set.
     */
    private TrainsFilterActivity.TrainsFilter prepareDataForFiltering() {
        TrainsFilterActivity.TrainsFilter allAvailableForFiltering = new TrainsFilterActivity.TrainsFilter();
        List<Train> notFilteredTrains = getModel().railway.getAvailability().getData().getTrains();

        ArrayList<String> trainTypes = new ArrayList<>();
        ArrayList<String> trainCarriages = new ArrayList<>();
        String[] genderTypes = getResources().getStringArray(R.array.gender_types);

        for (Train train : notFilteredTrains){

            if (train.getRemoteCheckIn()){
                trainsHasEreg = true;
            }

            if (!trainTypes.contains(train.getCategory())){
                trainTypes.add(train.getCategory());
                allAvailableForFiltering.checkedValues.put(train.getCategory(), false);
            }

            for (SeatSet seatType : train.getSeatSets()){
                if (!trainCarriages.contains(seatType.getCategory())){
                    trainCarriages.add(seatType.getCategory());
                    allAvailableForFiltering.checkedValues.put(seatType.getCategory(), false);
                }
            }

            for (String type : genderTypes){
                allAvailableForFiltering.checkedValues.put(type, false);
            }
        }

        if (trainsHasEreg){
            // With e-registration available, the first "RailwayTicketType" dictionary key becomes
            // one more checkable value, preset to the toggle state.
            Pair ereg = getModel().dictionaryDatabaseModel.getFirstPairByType("RailwayTicketType");
            allAvailableForFiltering.checkedValues.put((String) ereg.first, eRegEnabled);
        }

        allAvailableForFiltering.eRegistration = trainsHasEreg ? eRegEnabled : null;
        allAvailableForFiltering.trainsTypes = trainTypes;
        allAvailableForFiltering.carriageType = trainCarriages;
        allAvailableForFiltering.genderTypes = genderTypes;

        return allAvailableForFiltering;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps, in their original order, the trains for which filterCondition.compare is true; with
     * no condition it returns the trains list itself rather than a new one.
     */
    private List<Train> filterTrains() {
        List<Train> trainList = new ArrayList<>();
        if(filterCondition != null){
            for(Train train : trains){
                if(filterCondition.compare(train)){
                    trainList.add(train);
                }
            }
        } else { trainList = trains; }

        return trainList;
    }

    /**
     * Caches a train row's views so recycled rows skip the lookups; trainIndex holds the bound
     * train's index for the row's click listener.
     */
    private class ViewHolder {

        public ViewHolder(View view) {
            header = view.findViewById(R.id.header);
            container = view.findViewById(R.id.container);
            childrenContainer = (LinearLayout) view.findViewById(R.id.children_container);
            itemContainer = (LinearLayout) view.findViewById(R.id.train_item_container);

            timeDep = (TextView) header.findViewById(R.id.time_departure);
            timeArr = (TextView) header.findViewById(R.id.time_arrival);
            timeTook = (TextView) header.findViewById(R.id.time_took);
            headerTrainName = (TextView) header.findViewById(R.id.train_name);
            iconE = header.findViewById(R.id.icon_e);

        }

        public LinearLayout childrenContainer;
        LinearLayout itemContainer;
        public View header;
        public View container;
        TextView timeDep;
        TextView timeArr;
        TextView timeTook;
        TextView headerTrainName;
        View iconE;
        int trainIndex;

    }

    /**
     * Stores the new dialog in the dialog field, so OnCheckAvailabilitySuccess acts on whichever
     * dialog was shown last.
     */
    private void showInfoDialog(String dialogMessage,boolean showProgress, DialogHelper.DialogActions dialogActions) {
        dialog = DialogHelper.bildProgressDialog(mContext, dialogMessage, showProgress, false,
                getString(R.string.common_cancel), dialogActions);
        dialog.show();
    }

    /**
     * A result is valid only when the data exists, the train list is non-empty, and the first
     * train's first seat set has non-empty seat-set and carriage lists. A null on that path, or
     * get(0) on an empty list, throws, and either exception makes the result invalid; e.g. an
     * empty train list throws IndexOutOfBoundsException at the seat-set check.
     */
    private boolean checkValidResult() {

        boolean valid = true;
        RailwayAvailabilityType fullData = (RailwayAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
        try {

            boolean data = fullData.getData() != null;
            boolean trains = !CommonUtils.isListEmpty(fullData.getData().getTrains());
            boolean seatsets = !CommonUtils.isListEmpty(fullData.getData().getTrains().get(0).getSeatSets());
            boolean carriages = !CommonUtils.isListEmpty(fullData.getData().getTrains().get(0).getSeatSets().get(0).getCarriages());

            valid = data && trains && carriages && seatsets;

        }catch (NullPointerException e){ e.printStackTrace(); valid =  false;}
        catch (IndexOutOfBoundsException p){ p.printStackTrace(); valid = false; }

        return valid;

    }

    /**
     * Shows mFilteredTrains, which starts as the full list and is replaced by each filter pass;
     * item ids are simply positions.
     */
    private class Adapter extends BaseAdapter implements Filterable {

        private static final String FILTER_TRAINS_TAG = "filter";

        private List<Train> mFilteredTrains = new ArrayList<>();


        Adapter(List<Train> trainList){
            mFilteredTrains = trainList;
        }

        @Override
        public Train getItem(int position) {
            return mFilteredTrains.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mFilteredTrains.size();
        }

        /**
         * Parses the text with DATE_FORMAT_YYYYMMDDTHHMMSS and no time zone, then formats it with
         * the shared HUMAN_TIME_FORMAT after setting that formatter's zone to ZERO_TIMEZONE; the
         * zone stays set on the shared formatter afterwards.
         */
        private String getFormattedDate(String date){
            Calendar dateStart = TimeUtils.stringToCalendarWithoutTimeZone(date, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
            SimpleDateFormat formatter = TimeUtils.HUMAN_TIME_FORMAT;
            formatter.setTimeZone(TimeUtils.ZERO_TIMEZONE);
            return formatter.format(dateStart.getTime());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A reused row keeps its holder in the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.train_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Train item = getItem(position);

            // Rebound on each call, so the click listener reads the index of the train now shown
            // in this row, even after recycling.
            holder.trainIndex = item.getIndex();

            // Title line: the name, highlighted, when present; then the number, the route, the
            // category's dictionary name in lower case and the two-storey note.
            SpannedStringBuilder sb = new SpannedStringBuilder(TrainsActivity.this.getBaseContext());
            if (item.getName()!=null&&item.getName().length()>0) {
                sb.setAppearance(R.style.TextRegular_13sp_Yellow).append(item.getName());
                sb.setAppearance(R.style.TextRegular_13sp_White85).append(", ");
            }
            if(item.getNumber() != null){
                sb.setAppearance(R.style.TextRegular_13sp_White85).append(item.getNumber()).append(", ");
            }
            sb.setAppearance(R.style.TextRegular_13sp_White85).append(item.getTrainFrom()+" - "+item.getTrainTo());

            String categoryStr = item.getCategory();

            // A null or "UNKNOWN" category adds nothing; an empty category skips the lookup, and
            // an empty or null lookup result adds nothing.
            if (categoryStr != null && !categoryStr.equals("UNKNOWN")) {
                String category = "";
                if (!categoryStr.isEmpty()) {
                    category = getModel().dictionaryDatabaseModel
                            .getStringResult("RailwayTrainCategory", categoryStr);
                }
                if (category != null && !category.isEmpty()) {
                    sb.append(", ").append(category.toLowerCase());
                }
            }

            // Reads the first carriage of the first seat set, so each train shown must have at
            // least one of each.
            if(item.getSeatSets().get(0).getCarriages().get(0).getTwoStorey()){
                sb.setAppearance(R.style.TextRegular_13sp_White85).append(", "+getString(R.string.train_two_storey));
            }

            holder.headerTrainName.setText(sb.build());


            // for child item click
            final ViewHolder clickHolder = holder;
            // A tap on a tagged view starts an availability check for this train and the tapped
            // category, and shows a progress dialog whose action stops the check; a view without a
            // tag does nothing.
            View.OnClickListener onSeatSetClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        showInfoDialog(getString(R.string.train_details_dialog_check_availability), true, new DialogHelper.DialogActions() {
                            @Override
                            public void onPositiveAction(DialogInterface dialog, int id) {
                                railway.stopCheckAvailability();
                                dialog.dismiss();
                            }
                        });
                        railway.requestCheckAvailability(clickHolder.trainIndex, v.getTag().toString());
                    }
                }
            };

            holder.timeDep.setText(getFormattedDate(item.getDepartureDateTime()));
            holder.timeArr.setText(getFormattedDate(item.getArrivalDateTime()));

            // Duration text with a dot goes through stringDDHHMMToCalendar and prints its day,
            // hour and minute fields. Longer "HH:MM" text drops a leading zero, e.g. "05:30" gives
            // 5 hours 30 minutes and "12:45" gives 12 hours 45 minutes. Text of two characters or
            // fewer, e.g. "45", is printed as minutes. A colon form whose first part is not two
            // characters gets only the label.
            if(item.getTrainTime() != null) {
                SpannedStringBuilder sb1 = new SpannedStringBuilder(TrainsActivity.this.getBaseContext());
                sb1.append(getResources().getString(R.string.fares_on_the_way) + " ");
                if(item.getTrainTime().getTimeSpanString().contains(".")){
                    Calendar tookTimeCal = TimeUtils.stringDDHHMMToCalendar(item.getTrainTime().getTimeSpanString());
                    sb1.append(tookTimeCal.get(Calendar.DATE)
                            + getResources().getString(R.string.time_day_short) + " " + tookTimeCal.get(Calendar.HOUR_OF_DAY) + getResources().getString(R.string.time_hour_short) + " "
                            + tookTimeCal.get(Calendar.MINUTE) + getResources().getString(R.string.time_minute_short));
                } else {
                    if(item.getTrainTime().getTimeSpanString().length() > 2) {
                        String[] time = item.getTrainTime().getTimeSpanString().split(":");
                        if (time != null && time.length >= 2 && time[0].length() == 2) {
                            String minutes = getResources().getString(R.string.time_hour_short) + " " + time[1] + getResources().getString(R.string.time_minute_short);
                            sb1.append("0".equals(time[0].substring(0, 1)) ? time[0].substring(1, 2) + minutes : time[0] + minutes);
                        }
                    } else sb1.append(item.getTrainTime().getTimeSpanString() + getResources().getString(R.string.time_minute_short));
                }
                holder.timeTook.setText(sb1.build());
            }

            // Rows are recycled, so visibility is set in both cases.
            holder.iconE.setVisibility(item.getRemoteCheckIn()? View.VISIBLE: View.INVISIBLE);
            holder.header.setVisibility(View.VISIBLE);

            // Clears seat lines left over from the train this row showed before.
            holder.childrenContainer.removeAllViews();

            List<String> acceptedCategory = new ArrayList<>();

            for(SeatSet seatSetType : item.getSeatSets()){
                // When the filter asks for carriage-type matching, seat sets that fail it are not
                // shown.
                if (filterCondition != null && filterCondition.isMustComparedCarriageType()) {
                    if (!filterCondition.compareCarriageType(seatSetType)) {
                        continue;
                    }
                }

                LayoutInflater inflater =  getLayoutInflater();
                View childrow = inflater.inflate(R.layout.train_child, null);
                TextView trainType = (TextView) childrow.findViewById(R.id.text_type);
                TextView trainPrice = (TextView) childrow.findViewById(R.id.text_price);
                RelativeLayout itemClickable = (RelativeLayout) childrow.findViewById(R.id.train_child_item_clickable);

                String category = seatSetType.getCategory();
                // Categories shown, in order, for the whole-row tap below.
                acceptedCategory.add(category);

                Price price = seatSetType.getActualPrice();
                Price topPrice = seatSetType.getTopPrice();

                // Without a dictionary name for the category, the text keeps its layout default.
                if (carriageTypeMap != null && carriageTypeMap.containsKey(category)){
                    trainType.setText(carriageTypeMap.get(category));
                }

                SpannedStringBuilder sbPrice = new SpannedStringBuilder(App.getInstance());

                // A price is shown only when the actual price and its original price both have
                // non-zero totals; otherwise a single "*" is shown. Totals are rounded, and a
                // higher top price adds a range: totals 1234.6 and 2500.4 give "1235...2500"
                // followed by the OzonCurrency.RUB symbol.
                if (price != null && price.getTotalPrice() != 0 && price.getOriginalPrice() != null && price.getOriginalPrice().getTotalPrice() != 0) {
                    sbPrice.append(String.valueOf(Math.round(price.getTotalPrice())));

                    if (topPrice != null && topPrice.getTotalPrice() > price.getTotalPrice()) {
                        sbPrice.append("...").append(String.valueOf(Math.round(topPrice.getTotalPrice())));
                    }

                    sbPrice.append(" ").appendCurrencySymbol(OzonCurrency.RUB, R.style.TextRegular_Big22_Yellow);
                } else {
                    sbPrice.append("*");
                }

                trainPrice.setText(sbPrice.build());

                // The category tag is what the click listener sends with the check request.
                itemClickable.setTag(category);
                itemClickable.setOnClickListener(onSeatSetClickListener);

                holder.childrenContainer.addView(childrow);
            }

            // Tapping the row outside a seat line checks the first shown category. When no seat
            // set passes the carriage filter, the row has no tag and the tap is ignored.
            holder.itemContainer.setTag(acceptedCategory.isEmpty() ? null : acceptedCategory.get(0));
            holder.itemContainer.setOnClickListener(onSeatSetClickListener);
            // Hides the bottom divider of the last seat line only.
            if (holder.childrenContainer.getChildCount() > 0)
                holder.childrenContainer.getChildAt(holder.childrenContainer.getChildCount() - 1).findViewById(R.id.view_bottom_divider).setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Returns a new Filter on each call; the constraint text is not read, so filtering always
         * follows filterCondition.
         */
        @Override
        public Filter getFilter() {

            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // Android runs performFiltering on a worker thread; filterTrains reads the
                    // activity's filterCondition and trains from there.
                    List<Train> filteredTrain = filterTrains();

                    FilterResults results = new FilterResults();
                    results.values = filteredTrain;

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mFilteredTrains = (List<Train>) results.values;
                    notifyDataSetChanged();
                    if(getCount() > 0) {
                        if (mListView.getFooterViewsCount() == 0)
                            mListView.addFooterView(ufsView);
                        mEmptyTipViewTextView.setVisibility(View.INVISIBLE);

                        // информация о кол-ве пассажиров
                        searchDescription.setVisibility(View.VISIBLE);

                    } else {
                        if(mListView.getFooterViewsCount() > 0) mListView.removeFooterView(ufsView);
                        mEmptyTipViewTextView.setVisibility(View.VISIBLE);

                        // информация о кол-ве пассажиров
                        searchDescription.setVisibility(View.INVISIBLE);

                    }
                }
            };
        }
    }

    /**
     * Acts only when the railway model is idle in the CheckAvailability state. For a successful
     * railway booking it attaches a dismiss listener before dismissing the progress dialog, so the
     * dismissal itself opens TrainDetailsActivity, or an error dialog if checkValidResult fails.
     * On an error or without a result, the dialog is just dismissed.
     */
    private class OnCheckAvailabilitySuccess implements ModelBase.Listener {
        @Override
        public void onStateChanged() {
            if (!railway.isUpdating() && railway.getState() == Railway.State.CheckAvailability) {
                if (railway.getError() == null && App.getInstance().model.bookingHolder.getCheckAvailability() != null) {
                    if (App.getInstance().model.bookingHolder.isRailwayBooking() && dialog != null) {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (checkValidResult()) {
                                    startActivityOneInstance(new Intent(TrainsActivity.this, TrainDetailsActivity.class));
                                } else {
                                    showInfoDialog(getString(R.string.train_details_dialog_category_error), false, new DialogHelper.DialogActions() {
                                        @Override
                                        public void onPositiveAction(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        }
    }

    /**
     * Serializable so it can be put into the instance-state Bundle under SAVED_STATE.
     */
    static class TrainsActSavedState implements Serializable {
        TrainsFilterActivity.TrainsFilter filteredState;
        boolean eRegEnabled;
        String currentDate;
        int childCount;
        int adultCount;
        int infantCount;
    }

    /**
     * Reads the stored search state off the main thread, writes the chosen date into it and marks
     * the search to start, then reopens MainActivity with that state on the UI thread.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity.
     */
    class UpdateCalendarTask extends AsyncTask<Calendar, Void, RailwayFragmentSavedState> {
        @Override
        protected RailwayFragmentSavedState doInBackground(Calendar... calendars) {
            Calendar departureCalendar = calendars[0];
            RailwayFragmentSavedState state = (RailwayFragmentSavedState)getModel().storage
                    .readFromInternalStorage("railway_saved_state.json", RailwayFragmentSavedState.class);

            // Calendar.MONTH is zero-based, so day 5 with month index 2 gives "5 " +
            // getMonthNameForDate(2) + " " + the year.
            state.setDate(departureCalendar.get(Calendar.DAY_OF_MONTH) + " "
                    + TimeUtils.getMonthNameForDate(departureCalendar.get(Calendar.MONTH)) + " "
                    + departureCalendar.get(Calendar.YEAR));
            state.setSearchMustStart(true);
            return state;
        }

        @Override
        protected void onPostExecute(RailwayFragmentSavedState state) {
            startActivityOneInstance(new Intent(TrainsActivity.this, MainActivity.class)
                    .putExtra("state", state)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
