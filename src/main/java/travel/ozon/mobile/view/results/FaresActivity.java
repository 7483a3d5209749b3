/*
 * Shows the list of found fares and lets the user narrow it by direct flights only, by airline and
 * airport filters from a separate screen, and by time of day for each route segment. Every filter
 * change calls Adapter.update, which runs ApplyFiltersAsyncTask over the full fare list using the
 * shared filter object and the per-segment time bitmasks. The task hands the result to the adapter
 * and moves the header between the list and the empty view. Time filter pages are built only once
 * the scroll view has a width, one page per segment of the first fare. The direct toggle and the
 * filter object survive recreation through the saved instance state.
 */
package travel.ozon.mobile.view.results;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.MainActivitySavedState;

public class FaresActivity extends CheckObsoleteResultsActivity implements PagedScrollView.OnPageChangeListener {

    /**
     * Request code for the fare details screen; its result only triggers re-filtering.
     */
    public static final int REQUEST_CONTINUE = 2;
    /**
     * Request code for the extended filter screen, whose result replaces the filter object.
     */
    private static final int REQUEST_FILTERS = 1;
    public static final String TAG = "FaresActivity";

    private static final String STATE_CHECK_TRANSFERS_DIRECT_ONLY = "checkTransfersDirectOnly";
    private static final String STATE_FILTER_CODE = "filterCode";

    private Fares mFares;
    /**
     * Shared filter state read by the background task. It is replaced on restore and on a result
     * from the filter screen, and changed in place by the direct toggle.
     */
    private FaresAirlinesFilterActivity.FaresFilter filter = new FaresAirlinesFilterActivity.FaresFilter();
    /**
     * Start of the last checked time-of-day range, written by the filtering task and passed to the
     * fare screen as timeStart. It stays 0 until time filtering has run.
     */
    private long filterTimeStart = 0;
    @Bind(R.id.direct_filter) ToggleButton mDirectFilter;
    private Adapter mAdapter;
    private View mViewListHeader;
    private ViewGroup mViewListHeaderParent;
    private LinearLayout mEmptyTipView;
    private ListView mListView;

    @Bind(R.id.time_filter) ToggleButton mTimeFilter;
    @Bind(R.id.time_filter_layout) View mTimeFilterLayout;
    @Bind(R.id.time_filter_segments) LinearLayout mTimeFilterSegmentsView;
    @Bind(R.id.time_filter_scroll) PagedScrollView mTimeScrollView;
    @Bind(R.id.next_time_filter) ImageView mNextTimeView;
    @Bind(R.id.previous_time_filter) ImageView mPreviousTimeView;
    /**
     * Index of the segment page now shown in the time filter scroller.
     */
    private int mCurrentSegment;
    /**
     * One bitmask per segment: bit 0 night, 1 morning, 2 day, 3 evening. A mask of 0 means no time
     * filter for that segment.
     */
    private List<Integer> mTimeFilterSelected;
    /**
     * Set while the master time toggle clears every segment toggle, so that each cleared button
     * does not start its own filtering task.
     */
    private boolean mDisableAdapterUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.fares);

        mFares = getModel().fares;

        // Only on a fresh start: record when results arrived, clear the passenger selection and
        // report the result count, so these are not repeated when the activity is recreated.
        if (savedInstanceState == null) {
            Preferences.INSTANCE.faresReceiveTime.set(CommonUtils.getCurrentTimeMillisForDuration());
            getModel().passengers.unselectPassengers();

            // Отправка аналитики, количество найденных результатов поиска
            getApp().getAnalytics().getAnalyticDataHelper().updateSearchResultsPreferences(mFares.getFares().data.size());

            // Отправка аналитики
            getApp().getAnalytics().getAnalyticDataHelper().incrementSearchCount();
        }

        mListView = (ListView) findViewById(R.id.list_fares);
        mEmptyTipView = (LinearLayout) findViewById(R.id.empty_tip_view);

        // The list header is an empty FrameLayout wrapper. The real header view is moved into it,
        // or into the empty view, after each filtering run.
        mViewListHeaderParent = new FrameLayout(this);
        mViewListHeader = LayoutInflater.from(this).inflate(R.layout.fares_list_header, null);
        // Binds the @Bind fields and the extended filter click against the inflated header layout,
        // not the activity's content view.
        ButterKnife.bind(this, mViewListHeader);
        // The header is not selectable and takes list position 0, which is why the click handler
        // subtracts one.
        mListView.addHeaderView(mViewListHeaderParent, null, false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 turns the list position past the header into an adapter index; for
                // example, tapping the first fare gives position 1 and item 0.
                startActivityForResultOneInstance(new Intent(FaresActivity.this, FareActivity.class)
                    .putExtra("timeStart", filterTimeStart)
                    .putExtra("fareIndex", mAdapter.getItem(position - 1).index), REQUEST_CONTINUE);

            }
        });

        // The filter is restored before the adapter is created, because the Adapter constructor
        // starts filtering at once.
        if (savedInstanceState != null) {
            filter = (FaresAirlinesFilterActivity.FaresFilter) savedInstanceState.getSerializable(STATE_FILTER_CODE);
        }
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);

        // Three cases: with 10 fares and 3 direct, the toggle is live; with 10 of 10 direct, it is
        // checked and disabled; with none direct, it is unchecked and disabled. In the last two
        // cases no listener is attached, so setChecked starts no filtering. When all fares are
        // direct, the direct filter would remove none anyway.
        int directFareCount = getDirectFareCount(mFares.getFares().data);
        boolean onlyDirects = directFareCount == mFares.getFares().data.size();

        if (directFareCount != 0 && !onlyDirects) {
            mDirectFilter.setOnCheckedChangeListener(directToggleListener);
            // Restoring the checked state may fire the listener. The explicit update also covers
            // the case where the state does not change.
            if (savedInstanceState != null) {
                mDirectFilter.setChecked(savedInstanceState.getBoolean(STATE_CHECK_TRANSFERS_DIRECT_ONLY));
                mAdapter.update();
            }
        } else {
            mDirectFilter.setChecked(onlyDirects);
            mDirectFilter.setEnabled(false);
        }

        setupOtherDatesView();

        setupTimeFilter();

        getSupportActionBar().setTitle(Html.fromHtml(Preferences.INSTANCE.locationsPathForFaresTitleHtml.get()));

        // Hands the main screen state, read from internal storage by getSavedState, to the base
        // class.
        setSavedState(getSavedState());
    }

    /**
     * Toggling sets filter.change to DIRECT, or back to NO_IMPORTA with the one-change duration
     * cleared, then re-filters. Analytics events are sent before and after.
     */
    private CompoundButton.OnCheckedChangeListener directToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Отправка аналитики "только прямые перелеты/ с пересадками"
            getApp().getAnalytics().onEvent(
                    IAnalytics.EventType.ChangeFaresTransfersDirectOnly,
                    getApp().getAnalytics().getGAAnalytics().getChangeFaresTransfersDirectOnlyEventMap(!isChecked)
            );

            // Отправка GA аналитики
            Map<String, Object> params = new HashMap<>();
            params.put("eventCategory", "Interactions");
            params.put("eventAction", "click");
            if (isChecked) {
                filter.change = FaresAirlinesFilterActivity.Change.DIRECT;
                params.put("eventLabel", "selectFilterDirectFlight");
            } else {
                filter.change = FaresAirlinesFilterActivity.Change.NO_IMPORTA;
                filter.oneChangeDuration = null;
                params.put("eventLabel", "removeFilterDirectFlight");
            }
            App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterDirectFlight, params);

            mAdapter.update();

            getApp().getAnalytics().onEvent(
                    IAnalytics.EventType.ChangeFaresTransfersDirectOnly,
                    getApp().getAnalytics().getGAAnalytics().getChangeFaresTransfersDirectOnlyEventMap(isChecked)
            );
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILTERS && resultCode == Activity.RESULT_OK) {
            // The filter screen returns a whole new filter object under the same key it was sent
            // with.
            filter = (FaresAirlinesFilterActivity.FaresFilter) data.getSerializableExtra("selectedAirlineCode");

            boolean isDirectSelected = filter.change.equals(FaresAirlinesFilterActivity.Change.DIRECT);

            // The listener is detached while the toggle is synced. Otherwise setChecked would send
            // analytics and rewrite filter.change and oneChangeDuration on the filter just
            // received. One update follows instead.
            mDirectFilter.setOnCheckedChangeListener(null);
            mDirectFilter.setChecked(isDirectSelected);
            mDirectFilter.setOnCheckedChangeListener(directToggleListener);

            mAdapter.update();
        } else if (requestCode == REQUEST_CONTINUE) {
            mAdapter.update();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Очищаем сохраненные данные о выбранном рейсе для аналитики
        getApp().getAnalytics().getAnalyticDataHelper().clearSelectedFarePreferences();
    }

    @Override
    int getTimeout() {
        // 45 minutes as milliseconds: 45 * 60 * 1000 = 2,700,000.
        return (int) TimeUnit.MINUTES.toMillis(45);
    }

    @Override
    Serializable getSavedState() {
        return getModel().storage.readFromInternalStorage("main_activity_saved_state.json", MainActivitySavedState.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate when savedInstanceState is present.
        outState.putBoolean(STATE_CHECK_TRANSFERS_DIRECT_ONLY, mDirectFilter.isChecked());
        outState.putSerializable(STATE_FILTER_CODE, filter);
    }

    @Override
    public void onPageSelected(int page) {
        // Keeps the arrows in step when the user changes pages by swiping.
        mCurrentSegment = page;
        updateTimeFilterArrows(mCurrentSegment);
    }

    /**
     * Filters the full fare list in the background and shows the result on the UI thread. Each
     * update starts a new task that reads the activity's current filter, time masks and fares.
     */
    class ApplyFiltersAsyncTask extends AsyncTask<Void, Void, List<Fare>> {

        private boolean isDirect;

        public ApplyFiltersAsyncTask(boolean isDirect) {
            this.isDirect = isDirect;
        }

        @Override
        protected List<Fare> doInBackground(Void... params) {
            List<Fare> list = new ArrayList<>();
            // Airline stage: a fare stays if any of its airline codes is in the filter. An empty
            // or null list, or a first entry of "all airlines", keeps every fare. The result is
            // always a new list, so later removals never touch the model's data.
            if (filter.airlines != null && !filter.airlines.isEmpty() && !"all airlines".equals(filter.airlines.get(0))) {
                for (Fare fare : mFares.getFares().data) {
                    for (String airlineCode : filter.airlines) {
                        if (fare.getAirlineCodes().contains(airlineCode)) {
                            list.add(fare);
                            break;
                        }
                    }
                }
            } else {
                list.addAll(mFares.getFares().data);
            }

            // фильтруем по аэропорту вылета
            if (filter.departureAirports != null && !filter.departureAirports.isEmpty()) {
                filterAirports(list, filter.departureAirports, true);
            }
            // фильтруем по аэропорту прилета
            if (filter.arrivalAirports != null && !filter.arrivalAirports.isEmpty()) {
                filterAirports(list, filter.arrivalAirports, false);
            }

            // The direct stage keeps only fares whose max stop count is 0.
            if (isDirect) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getMaxStopCount() != 0) {
                        list.remove(i);
                    }
                }
            }
            // The one-change stage drops fares with more than one stop. Fares with exactly one
            // stop are also dropped when a duration limit is set and their shortest stop exceeds
            // it; for example, a 180-minute stop against a 120 limit is removed.
            if (filter.change.equals(FaresAirlinesFilterActivity.Change.ONE)) {
                Iterator<Fare> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Fare fare = iterator.next();
                    if (fare.getMaxStopCount() > 1) {
                        iterator.remove();
                        continue;
                    }
                    if (1 != fare.getMaxStopCount() || filter.oneChangeDuration == null) {
                        continue;
                    }
                    boolean remove = fare.getMinStopDurationMinutes() > filter.oneChangeDuration.getDuration();
                    if (remove) {
                        iterator.remove();
                    }
                }
            }

            // Time filtering runs only if at least one segment has a bit set.
            boolean byTime = false;
            if (mTimeFilterSelected != null) {
                for (int i = 0; i < mTimeFilterSelected.size(); i++) {
                    if (mTimeFilterSelected.get(i) > 0) {
                        byTime = true;
                        break;
                    }
                }
            }
            // Границы частей суток: {{час, минута} начала, {час, минута} конца}
            int[][][] rangesMillis = {
                    {{0, 0}, {6, 0}},
                    {{6, 0}, {12, 0}},
                    {{12, 0}, {18, 0}},
                    {{18, 0}, {23, 59}}};
            // A fare is removed as soon as one segment with a nonzero mask has no flight departing
            // inside any of that segment's checked ranges. Segments with mask 0 put no limit on
            // the fare.
            if (byTime) {
                for (Iterator<Fare> iterator = list.iterator(); iterator.hasNext(); ) {
                    Fare fare = iterator.next();
                    for (int i = 0; i < fare.segments.size(); i++) {
                        boolean remove = true;
                        if (mTimeFilterSelected.get(i) == 0) {
                            continue;
                        }
                        for (int j = 0; j < 4; j++) {
                            if (!isTimeFilterChecked(i, j)) {
                                continue;
                            }
                            int hour1 = rangesMillis[j][0][0];
                            int min1 = rangesMillis[j][0][1];
                            int hour2 = rangesMillis[j][1][0];
                            int min2 = rangesMillis[j][1][1];
                            // The range is built on the date of the segment's first flight
                            // departure. timeEnd is that calendar and timeStart is a clone; then
                            // hour and minute are overwritten, giving for example 12:00 to 18:00
                            // for bit 2.
                            Calendar timeEnd = fare.segments.get(i).flights.get(0).legs.get(0).getFromCalendar();
                            Calendar timeStart = (Calendar) timeEnd.clone();
                            timeStart.set(Calendar.HOUR_OF_DAY, hour1);
                            timeStart.set(Calendar.MINUTE, min1);
                            // Overwritten for every checked range examined, so it ends up as the
                            // start of the last one checked.
                            filterTimeStart = timeStart.getTimeInMillis();
                            timeEnd.set(Calendar.HOUR_OF_DAY, hour2);
                            timeEnd.set(Calendar.MINUTE, min2);
                            for (Flight flight : fare.segments.get(i).flights) {
                                final Calendar fromCalendar = flight.legs.get(0).getFromCalendar();

                                // Both bounds are compared inclusively.
                                if (fromCalendar.compareTo(timeStart) >= 0 && fromCalendar.compareTo(timeEnd) <= 0) {
                                    remove = false;
                                    break;
                                }
                            }
                        }
                        if (remove) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Fare> fares) {
            // An empty result hides the list and shows the empty tip view instead.
            mListView.setVisibility(fares.isEmpty() ? View.GONE : View.VISIBLE);
            mEmptyTipView.setVisibility(mListView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            // The header is detached from both possible parents first, because a view can have
            // only one parent. It then goes into the list header when results exist, or to the top
            // of the empty view so the filter controls stay reachable.
            mEmptyTipView.removeView(mViewListHeader);
            mViewListHeaderParent.removeView(mViewListHeader);
            if (mListView.getVisibility() == View.VISIBLE) {
                mViewListHeaderParent.addView(mViewListHeader, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                mEmptyTipView.addView(mViewListHeader, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Swapping the data after the header move refreshes the rows.
            mAdapter.setFilteredFares(fares);
        }

        /**
         * Keeps a fare only if one of its first-segment flights has a first-leg departure code
         * (when departure is true) or a last-leg arrival code listed in airportCodes. Fares are
         * removed in place through the iterator.
         */
        private void filterAirports(List<Fare> fares, List<String> airportCodes, boolean departure) {
            Iterator<Fare> iterator = fares.iterator();
            while (iterator.hasNext()) {
                Fare fare = iterator.next();

                boolean remove = true;
                for (String airportCode : airportCodes) {
                    for (Flight flight : departure ? fare.segments.get(0).flights : fare.segments.get(0).flights) {
                        String code = departure ? flight.legs.get(0).from.code : flight.legs.get(flight.legs.size() - 1).to.code;
                        if (airportCode.equals(code)) {
                            remove = false;
                            break;
                        }
                    }
                }
                if (remove) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Counts fares with no stops; onCreate uses it to decide whether the direct toggle can change
     * anything.
     */
    public static int getDirectFareCount(List<Fare> fares) {
        int c = 0;
        for (Fare fare : fares) {
            if (fare.getMaxStopCount() == 0) {
                c++;
            }
        }
        return c;
    }

    @OnClick(R.id.filter_extented)
    void tapExtendedFilters() {
        // Отправка аналитики, клик на расширеные фильтры
        App.getInstance().getAnalytics().onEvent(
                IAnalytics.EventType.TapExtendedFilters,
                null
        );

        // The current filter is sent to the filter screen and comes back in onActivityResult under
        // REQUEST_FILTERS.
        startActivityForResultOneInstance(new Intent(this, FaresAirlinesFilterActivity.class).putExtra("selectedAirlineCode", filter), REQUEST_FILTERS);
    }

    private void setupOtherDatesView() {
        View viewOtherDates = mViewListHeader.findViewById(R.id.view_other_dates);
        // With no neighbouring dates, the banner is hidden.
        if (mFares.getFares().references.timeTables.isEmpty()) {
            viewOtherDates.setVisibility(View.GONE);
            return;
        }
        viewOtherDates.setVisibility(View.VISIBLE);
        // Difference between the first fare's rounded price (0 if there are no fares) and the
        // cheapest neighbouring date. For example, 12000 - 9500 = 2500 shows the cheaper text with
        // that amount, while 0 or less shows the plain text.
        int priceDiff = (mFares.getFares().data.isEmpty() ? 0 : mFares.getFares().data.get(0).getPriceRounded()) - (int) mFares.getFares().references.getMinimumTimeTablePrice();
        String text = priceDiff > 0 ? String.format(getString(R.string.fares_neighbour_dates_cheaper), CommonUtils.getPrice(priceDiff)) : getString(R.string.fares_neighbour_dates);
        ((TextView) viewOtherDates.findViewById(R.id.text_other_dates_from_price)).setText(text);
        viewOtherDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Отправка GA аналитики
                Map<String, Object> params = new HashMap<>();
                params.put("eventCategory", "Interactions");
                params.put("eventAction", "click");
                params.put("eventLabel", "openCheapDate");
                App.getInstance().getAnalytics().onEvent(
                        IAnalytics.EventType.Generic,
                        params
                );

                startActivityOneInstance(new Intent(FaresActivity.this, FaresOtherDatesActivity.class));
            }
        });
    }


    /**
     * Rows hold the last filtered list. The constructor starts the first filtering, so every field
     * the task reads must be set before it is created.
     */
    private class Adapter extends BaseAdapter {
        private List<Fare> mFilteredFares = new ArrayList<>();

        Adapter() {
            update();
        }

        void update() {
            // Reads the toggle on the UI thread and passes its value into the task.
            final boolean isDirect = mDirectFilter.isChecked();

            new ApplyFiltersAsyncTask(isDirect).execute();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused FareViews, refilled for each position.
                convertView = new FareView(parent.getContext());
            }
            final FareView viewFare = (FareView) convertView;
            final Fare fare = getItem(position);

            viewFare.update(fare);
            viewFare.updateSelection(fare.magicPrice == null ? null : fare.magicPrice.description);

            return convertView;
        }

        @Override
        public Fare getItem(int i) {
            return mFilteredFares.get(i);
        }

        @Override
        public int getCount() {
            return mFilteredFares.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void setFilteredFares(List<Fare> fares) {
            // The task's new list becomes the adapter's data, and the list redraws.
            mFilteredFares = fares;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Taken from the first fare and used as the number of time filter pages and masks.
     */
    private int segmentCount() {
        return mFares.getFares().data.get(0).segments.size();
    }

    /**
     * Builds one page per segment with four toggles whose bit positions (night 0, morning 1, day
     * 2, evening 3) match the ranges in the filtering task. All toggles are collected into list so
     * the master toggle can clear them.
     */
    private void addTimeLayouts(final List<ToggleButton> list) {
        for (int i = 0; i < segmentCount(); i++) {
            final int segment = i;
            // Colours are indexed by segment, and there are three entries.
            int[] colorRes = {R.color.fares_time_toggle_segment_1, R.color.fares_time_toggle_segment_2, R.color.fares_time_toggle_segment_3};
            LinearLayout viewTimeFiter = (LinearLayout) getLayoutInflater().inflate(R.layout.time_filter_layout, mTimeFilterSegmentsView, false);
            ColorStateList checkedColor = getResources().getColorStateList(colorRes[i]);

            ToggleButton filterNight = ButterKnife.findById(viewTimeFiter, R.id.filter_night);
            ToggleButton filterMorning = ButterKnife.findById(viewTimeFiter, R.id.filter_morning);
            ToggleButton filterDay = ButterKnife.findById(viewTimeFiter, R.id.filter_day);
            ToggleButton filterEvening = ButterKnife.findById(viewTimeFiter, R.id.filter_evening);
            list.add(filterNight);
            list.add(filterMorning);
            list.add(filterDay);
            list.add(filterEvening);

            filterNight.setTextColor(checkedColor);
            filterMorning.setTextColor(checkedColor);
            filterDay.setTextColor(checkedColor);
            filterEvening.setTextColor(checkedColor);

            // Временное разделение - ночь

            filterNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Night is bit 0 for filtering but is reported to analytics as 4. Morning, day
                    // and evening report 1, 2 and 3, equal to their bits.
                    setTimeFilter(segment, 0, isChecked);
                    // Skipped while the master toggle clears all buttons; a single update follows
                    // there.
                    if (!mDisableAdapterUpdate) {
                        mAdapter.update();
                    }

                    // Отправка GA аналитики
                    eventGA(4, segment, segmentCount(), isChecked);
                }
            });

            // Временное разделение - утро

            filterMorning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setTimeFilter(segment, 1, isChecked);
                    if (!mDisableAdapterUpdate) {
                        mAdapter.update();
                    }

                    // Отправка GA аналитики
                    eventGA(1, segment, segmentCount(), isChecked);
                }
            });

            // Временное разделение - день

            filterDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setTimeFilter(segment, 2, isChecked);
                    if (!mDisableAdapterUpdate) {
                        mAdapter.update();
                    }

                    // Отправка GA аналитики
                    eventGA(2, segment, segmentCount(), isChecked);
                }
            });

            // Временное разделение - вечер

            filterEvening.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setTimeFilter(segment, 3, isChecked);
                    if (!mDisableAdapterUpdate) {
                        mAdapter.update();
                    }

                    // Отправка GA аналитики
                    eventGA(3, segment, segmentCount(), isChecked);
                }
            });
            // Each page is as wide as the scroll view, so one segment fills the viewport. This is
            // why pages are added only once that width is known.
            ViewGroup.LayoutParams layoutParams = viewTimeFiter.getLayoutParams();
            layoutParams.width = mTimeScrollView.getWidth();
            viewTimeFiter.setLayoutParams(layoutParams);
            mTimeFilterSegmentsView.addView(viewTimeFiter);
        }

    }

    /**
     * Отправка GA аналитики
     * @param timeOfDay время
     * @param index индекс полета
     * @param count количество
     * @param checked выбран ли фильтр
     */
    void eventGA(int timeOfDay, int index, int count, boolean checked) {
        // Index and count are both shifted by one; for example, night on the second of three
        // segments gives "4-4r2-4".
        String sRes = String.format("%d-4r%d-%d", timeOfDay, index+1, count+1);
        Map<String, Object> params = new HashMap<>();
        params.put("eventCategory", "Interactions");
        params.put("eventAction", "click");
        if (checked) {
            params.put("eventLabel", "selectDayPart");
        } else {
            params.put("eventLabel", "removeDayPart");
        }
        params.put("eventContent", sRes);
        App.getInstance().getAnalytics().onEvent(
                IAnalytics.EventType.FilterDayPart,
                params
        );
    }

    /**
     * The mask list is created here before any toggle exists to fire. Pages are added from a
     * layout listener because the scroll view has no width yet during onCreate.
     */
    private void setupTimeFilter() {
        mCurrentSegment = 0;
        mTimeFilterLayout.setVisibility(View.GONE);
        mNextTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only while pages remain; for example, with 3 segments it goes from
                // 0 to 1 to 2.
                if (mCurrentSegment < segmentCount() - 1) {

                    // Отправка GA аналитики
                    Map<String, Object> params = new HashMap<>();
                    params.put("eventCategory", "Interactions");
                    params.put("eventAction", "click");
                    params.put("eventLabel", "selectNextDayPart");
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterDayPart, params);

                    mCurrentSegment++;
                    mTimeScrollView.scrollToPage(mCurrentSegment, true);
                    updateTimeFilterArrows(mCurrentSegment);
                }
            }
        });
        mPreviousTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSegment > 0) {
                    mCurrentSegment--;

                    // Отправка GA аналитики
                    Map<String, Object> params = new HashMap<>();
                    params.put("eventCategory", "Interactions");
                    params.put("eventAction", "click");
                    params.put("eventLabel", "selectPreviousDayPart");
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.FilterDayPart, params);

                    mTimeScrollView.scrollToPage(mCurrentSegment, true);
                    updateTimeFilterArrows(mCurrentSegment);
                }
            }
        });
        final List<ToggleButton> list = new ArrayList<>();
        // Showing the panel changes nothing by itself. Hiding it unchecks every toggle with
        // updates suppressed, filters once, then resets the masks and returns to page 0.
        mTimeFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Отправка GA аналитики
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.DayPart, null);

                if (isChecked) {
                    mTimeFilterLayout.setVisibility(View.VISIBLE);
                } else {
                    mTimeFilterLayout.setVisibility(View.GONE);
                    mDisableAdapterUpdate = true;
                    for (ToggleButton button : list) {
                        button.setChecked(false);
                    }
                    mDisableAdapterUpdate = false;
                    mAdapter.update();

                    // The unchecks have already cleared every bit, so the fresh all-zero list
                    // matches.
                    initSelectedTimeFilter();
                    mCurrentSegment = 0;
                    mTimeScrollView.scrollToPage(0, false);
                    updateTimeFilterArrows(mCurrentSegment);
                }
            }
        });
        updateTimeFilterArrows(mCurrentSegment);
        initSelectedTimeFilter();
        mTimeScrollView.setContentLayout(mTimeFilterSegmentsView);
        mTimeScrollView.setNumberOfPages(segmentCount());
        mTimeScrollView.setPageChangeListener(this);
        mTimeScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for a nonzero width, then removes itself so the pages are added only once.
                if (mTimeScrollView.getWidth() > 0) {
                    addTimeLayouts(list);
                    mTimeScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * One zero mask per segment, meaning no time filter.
     */
    private void initSelectedTimeFilter() {
        mTimeFilterSelected = new ArrayList<>();
        for (int i = 0; i < segmentCount(); i++) {
            mTimeFilterSelected.add(0);
        }
    }

    private void setTimeFilter(int segment, int pos, boolean isCheck) {
        int val = mTimeFilterSelected.get(segment);
        // Sets or clears bit pos. With val 5 (night and day), checking morning gives 7; unchecking
        // day from 7 gives 3.
        mTimeFilterSelected.set(segment, isCheck ? (1 << pos | val) : (~(1 << pos) & val));
    }

    private boolean isTimeFilterChecked(int segment, int pos) {
        // Shifts the chosen bit to the bottom: mask 5 with pos 2 gives 1, so day counts as
        // checked.
        return ((mTimeFilterSelected.get(segment) >> pos) & 1) == 1;
    }

    private void setPreviousTimeArrow(int segment) {
        // Picks an arrow image by segment; any value other than 1 or 2 keeps the first image.
        int drawable = R.drawable.arrow_left_1;
        switch (segment) {
            case 1:
                drawable = R.drawable.arrow_left_2;
                break;
            case 2:
                drawable = R.drawable.arrow_left_3;
                break;
        }

        mPreviousTimeView.setImageResource(drawable);
    }

    private void setNextTimeArrow(int segment) {
        int drawable = R.drawable.arrow_right_1;
        switch (segment) {
            case 1:
                drawable = R.drawable.arrow_right_2;
                break;
            case 2:
                drawable = R.drawable.arrow_right_3;
                break;
        }
        mNextTimeView.setImageResource(drawable);
    }

    private void updateTimeFilterArrows(int segment) {
        // Chooses arrow images first. The checks below then fix visibility, hiding the previous
        // arrow on page 0 and the next arrow on the last page. With 2 segments, page 0 shows only
        // next and page 1 only previous.
        switch (segment) {
            default:
                setNextTimeArrow(1);
                break;
            case 1:
                mNextTimeView.setVisibility(View.VISIBLE);
                mPreviousTimeView.setVisibility(View.VISIBLE);
                setNextTimeArrow(2);
                setPreviousTimeArrow(0);
                break;
            case 2:
                setPreviousTimeArrow(1);
                break;
        }
        if (segment == 0) {
            mPreviousTimeView.setVisibility(View.INVISIBLE);
        }
        if (segment == segmentCount() - 1) {
            mNextTimeView.setVisibility(View.INVISIBLE);
        }
        if (segment < segmentCount() - 1) {
            mNextTimeView.setVisibility(View.VISIBLE);
        }
        if (segment > 0) {
            mPreviousTimeView.setVisibility(View.VISIBLE);
        }
    }
}
