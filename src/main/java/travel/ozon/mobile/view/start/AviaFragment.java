/*
 * Runs the flight-search start screen. It wires the route editor, ticker, passenger, class and
 * progress views, checks the route when the search button is pressed, and asks the shared fares
 * model for results. Button presses and menu items go through startSearchIfOnAviaFragment to
 * startSearch, which builds a path string and calls requestFares. The model then calls
 * FaresListener, whose updateView starts or stops the search animation. When the segments view
 * reports that its search animation has stopped and results are present, the fragment opens the
 * single-fare or fare-list screen. mFares, searchBtn and mTranslateSearchAnimators are shared by
 * all these paths.
 */
package travel.ozon.mobile.view.start;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.StringMessage;
import travel.ozon.mobile.model.common.dto.SimpleTravelClass;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.ServiceMessage;
import travel.ozon.mobile.utils.CommonConstants;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.RelativeLayoutEx;
import travel.ozon.mobile.view.results.FareActivity;
import travel.ozon.mobile.view.results.FaresActivity;
import travel.ozon.mobile.view.start.calendar.CalendarDateSelected;
import travel.ozon.mobile.view.start.passengers.PassengersView;
import travel.ozon.mobile.view.start.progress.FaresProgressView;
import travel.ozon.mobile.view.start.segments.Arc;
import travel.ozon.mobile.view.start.segments.Bubble;
import travel.ozon.mobile.view.start.segments.RecycleBottomBarChangeEvent;
import travel.ozon.mobile.view.start.segments.SegmentsView;
import travel.ozon.mobile.view.start.segments.TickerView;
import travel.ozon.mobile.view.start.travel_class.TravelClassView;
import travel.ozon.mobile.view.utils.OnInterceptTouchEventListener;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class AviaFragment extends BaseFragment {

    public static final String TAG = "AviaFragment";

    /**
     * Length in ms of the slide that moves the views into the search layout for a manual search;
     * the slide back always uses it too.
     */
    private static final int TRANSLATION_ANIMATION_DURATION = 1000;
    /**
     * Slide length used instead when mStartAutoSearchMillis is non-zero; it is also the window
     * after an auto search starts in which a touch cancels that search.
     */
    private static final int TRANSLATION_ANIMATION_DURATION_AUTO_SEARCH = 3000;
    /**
     * Delay in ms before a posted AutoSearchOnCompletionRunnable fires.
     */
    private static final int DELAY_AUTO_SEARCH_IF_NO_USER_ACTIONS = 7000;

    private TickerView mTickerView;
    private SegmentsView mSegmentsView;
    private PassengersView mPassengersView;
    private TravelClassView mTravelClassView;
    private FaresProgressView mFaresProgressView;
    private Fares mFares;
    private FaresListener mFaresListener;
    private AnimatorSet mTranslateSearchAnimators;
    /**
     * True between onResume and onPause.
     */
    private boolean mOnResumeCalled;
    private Context mContext;
    /**
     * Clock value from getCurrentTimeMillisForDuration taken when an auto search started, or 0 for
     * a manual search; it chooses the slide duration and the touch-cancel window.
     */
    private long mStartAutoSearchMillis;
    /**
     * Pending auto-search runnable, or null when none is queued.
     */
    private AutoSearchOnCompletionRunnable mAutoSearchOnCompletionRunnable;
    /**
     * State 2 means idle and 1 means a search is running; startSearch, stopSearch and
     * FaresListener set it.
     */
    private SearchButton searchBtn;
    /**
     * Keeps a saved search passed in the arguments from being started again when the view is
     * rebuilt.
     */
    private boolean mIsFirstCreateView = true;

    /**
     * Set when a location permission request is made, so that the next UPDATE_LOCATION_IN_BUBBLE
     * event refreshes the bubble once.
     */
    private boolean mUpdateLocationInBuble = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics search data is cleared only on a fresh start, not when the fragment is
        // restored after recreation.
        if (savedInstanceState == null) {
            getApp().getAnalytics().getAnalyticDataHelper().clearSearchRequestPreferences();
            getApp().getAnalytics().getAnalyticDataHelper().clearSearchResultsPreferences();
            getApp().getAnalytics().getAnalyticDataHelper().clearSelectedFarePreferences();

        }

        // Asks for location permission only while the stored flag says it has not been asked yet.
        if (!Preferences.INSTANCE.locationPermissionAsked.get())
        {
            askForPermissions();
        }

        // The listener is registered once per fragment instance, so FaresListener.onStateChanged
        // sees each state change of the shared model; onSearchAnimationStopped removes it before
        // opening the results.
        mFares = getModel().fares;
        mFaresListener = new FaresListener();
        registerModelListener(mFares, mFaresListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A saved instance state means the fragment is being recreated, so the saved search in the
        // arguments must not be replayed.
        if (savedInstanceState != null) {
            mIsFirstCreateView = false;
        }

        View rootView = inflater.inflate(R.layout.avia, container, false);

        mContext = rootView.getContext();
        // r is the content container; its touch interception, set below, cancels a pending or
        // fresh auto search.
        RelativeLayoutEx r = (RelativeLayoutEx) rootView.findViewById(R.id.view_content);
        searchBtn = (SearchButton) r.findViewById(R.id.avia_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // state 2: search idle, the button starts a search
                if (searchBtn.getState() == 2) {
                    // The checks run in order and stop at the first failure: missing origin,
                    // missing destination, an arc without a date, unconnected bubbles, then
                    // duplicate locations. Each dialog's OK opens the picker that fills that gap.
                    if (!mTickerView.isFromLocationExist()) {
                        showErrorDialog(getString(R.string.avia_search_from_location_is_not_exist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSegmentsView.performFromLocationPick();
                                dialog.dismiss();
                            }
                        });
                    } else if (mSegmentsView.mVisualObjectForAnimate instanceof Bubble ||
                            (mSegmentsView.mVisualObjectForAnimate == null && !mTickerView.isToLocationExist())) {
                        // A Bubble as the pending animated object, or no pending object and no
                        // destination, means the route still has an unchosen destination.
                        showErrorDialog(getString(R.string.avia_search_to_location_is_not_exist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSegmentsView.performToLocationPick();
                                dialog.dismiss();
                            }
                        });
                    } else if (mSegmentsView.mVisualObjectForAnimate instanceof Arc ||
                            (mSegmentsView.mVisualObjectForAnimate == null && mSegmentsView.isSomeArcWithoutTimeExist())) {
                        // A pending Arc, or any arc still without a date, means a leg of the route
                        // has no date.
                        showErrorDialog(getString(R.string.avia_search_date_is_not_exist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSegmentsView.performArcSetAndDatePick();
                                dialog.dismiss();
                            }
                        });
                    } else if (!mSegmentsView.isAllBubblesConnected()) {
                        // Unconnected bubbles are reported with the same missing-date message and
                        // lead to the same picker.
                        showErrorDialog(getString(R.string.avia_search_date_is_not_exist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSegmentsView.performArcSetAndDatePick();
                                dialog.dismiss();
                            }
                        });
                    } else if (mSegmentsView.isDuplicateLocationExists()) {
                        // Duplicates only show a toast; no picker is opened.
                        getBaseActivity().showToast(R.string.avia_search_duplicate_locations, false);
                    } else {
                        startSearchIfOnAviaFragment();
                    }
                } else {
                    // Any state other than 2, such as 1 while a search runs, turns the button into
                    // a cancel.
                    stopSearch();
                }
            }
        });

        r.setOnInterceptTouchEventListener(new OnInterceptTouchEventListener() {
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Any touch on the content drops a pending auto search.
                abortAutoSearchOnCompletionRunnable();
                // A touch within 3000 ms of an auto-search start cancels that search; for example,
                // a start at 10000 and a touch at 12000 give 2000 < 3000, so the search stops.
                if (mFares.isUpdating() &&
                        CommonUtils.getCurrentTimeMillisForDuration() - mStartAutoSearchMillis < TRANSLATION_ANIMATION_DURATION_AUTO_SEARCH) {
                    // Reset to 0 so that the next slide uses the manual 1000 ms duration.
                    mStartAutoSearchMillis = 0;
                    stopSearch();
                }
                return true;
            }
        });

        mSegmentsView = (SegmentsView) rootView.findViewById(R.id.view_segments);
        mPassengersView = (PassengersView) rootView.findViewById(R.id.view_passengers);
        mTravelClassView = (TravelClassView) rootView.findViewById(R.id.view_travel_class);
        mFaresProgressView = (FaresProgressView) rootView.findViewById(R.id.view_progress);
        mTickerView = (TickerView) rootView.findViewById(R.id.view_hints);

        // The segments view gets the models and sibling views it drives before the ticker is
        // initialised from it.
        mSegmentsView.setLocationsDatabaseModel(getModel().locationsDatabaseModel);
        mSegmentsView.setGeoLocationModel(getModel().geoLocation);
        mSegmentsView.setPassengersView(mPassengersView);
        mSegmentsView.setProgressView(mFaresProgressView);
        mSegmentsView.setTickerView(mTickerView);

        mTickerView.init(mSegmentsView, this);
        mSegmentsView.setListener(new SegmentsView.Listener() {
            public void onFragmentShow() {
                mTickerView.pause();
            }

            // Called when the route may have become complete. It refreshes the hints, reschedules
            // auto search from scratch, refreshes the menu and records the current arcs for
            // analytics with false, where startSearch passes true.
            public void onNeedCheckSegmentsCompletion() {
                mTickerView.update();
                // isAutoSearchStartAllowed returns false, so this block does not post the
                // runnable.
                if (isAutoSearchStartAllowed()) {
                    abortAutoSearchOnCompletionRunnable();
                    mAutoSearchOnCompletionRunnable = new AutoSearchOnCompletionRunnable();
                    mSegmentsView.postDelayed(mAutoSearchOnCompletionRunnable, DELAY_AUTO_SEARCH_IF_NO_USER_ACTIONS);
                }
                // The activity may be gone when this callback arrives, so it is checked for null.
                if (getBaseActivity() != null) {
                    getBaseActivity().invalidateOptionsMenu();
                }

                getApp().getAnalytics().getAnalyticDataHelper().updateSearchRequestPreferences(mSegmentsView.getArcs(), false);
            }

            // Runs when the route animation ends; the results are opened only if loading has
            // finished with data.
            public void onSearchAnimationStopped() {
                postUpdate();
                if (!mFares.isUpdating() && mFares.getFaresWithoutLoading() != null) {
                    if (getBaseActivity() != null) {
                        // Removing the listener before leaving means FaresListener is no longer
                        // called for fares changes made while the results screens are open.
                        mFares.removeListener(mFaresListener, false);
                        OrdersFragment ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentByTag("OrdersFragment");
                        if (ordersFragment != null) {
                            ordersFragment.abortLoadingAndClearCache();
                        }
                        // Exactly one fare opens its detail screen with its index; any other count
                        // opens the list.
                        if (mFares.getFares().data.size() == 1) {
                            startActivityOneInstance(new Intent(getBaseActivity(), FareActivity.class).putExtra("fareIndex",
                                    mFares.getFares().data.get(0).index));

                        } else {
                            startActivityOneInstance(new Intent(getBaseActivity(), FaresActivity.class));

                        }

                    }
                }
            }

            public void onAnimationStopped() {
                postUpdate();
            }

            @Override
            public void onStartBubbleOrArcDragging() {
                getBaseActivity().invalidateOptionsMenu();
            }
        });

        // This runs only on the first view of a fresh fragment. The arguments may carry a
        // MainActivitySavedState, which restores routes and passengers and starts the search at
        // once.
        if (mIsFirstCreateView && getArguments() != null
                && (getArguments().getSerializable("state") != null)
                && getArguments().getSerializable("state") instanceof MainActivitySavedState) {
            MainActivitySavedState savedState = (MainActivitySavedState) getArguments().getSerializable("state");
            if (savedState != null) {
                mSegmentsView.setSavedState(savedState.segmentsViewState);
                mPassengersView.setSavedState(savedState.passengersViewState);
                startSearch();
            }
        }
        mIsFirstCreateView = false;

        return rootView;
    }

    /**
     * On Android 6 and later, requests fine location access when it is not granted; the result
     * goes to the activity under OZON_PERMISSION_ACCESS_FINE_LOCATION. A RuntimeException from the
     * check or the request is only printed.
     */
    private void askForPermissions() {
        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (ActivityCompat.checkSelfPermission(App.getInstance().getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CommonConstants.OZON_PERMISSION_ACCESS_FINE_LOCATION);

                // Marks that the bubble should take the location once the
                // UPDATE_LOCATION_IN_BUBBLE event arrives.
                mUpdateLocationInBuble = true;
            }
        }
        catch (RuntimeException exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Shows a one-button dialog whose OK runs onPositiveAction; each action passed here dismisses
     * the dialog itself.
     */
    private void showErrorDialog(String errorMsg, DialogInterface.OnClickListener onPositiveAction) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                R.style.AppCompatAlertDialogStyle);

        builder.setMessage(errorMsg)
                .setPositiveButton(getString(R.string.common_ok), onPositiveAction);

        builder.create()
                .show();
    }

    /**
     * Returns false, which gates both the scheduling and the running of auto search.
     */
    private boolean isAutoSearchStartAllowed() {
        return false;
    }

    /**
     * True while a location or calendar picker fragment is open on the activity.
     */
    public boolean isFragmentExists() {
        return getBaseActivity().isFragmentExists("LocationsFragment") ||
                getBaseActivity().isFragmentExists("CalendarFragment");
    }

    @Subscribe
    public void onEvent(StringMessage event)
    {

        // Acts once per permission request: the flag is cleared before the update, and null is
        // passed to updateLocationInBubble.
        if (event.getTypeMessage() == StringMessage.TypeMessage.UPDATE_LOCATION_IN_BUBBLE){
            if (mUpdateLocationInBuble) {
                mUpdateLocationInBuble = false;
                mSegmentsView.getBubblesManager().updateLocationInBubble(null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The segments view and the ticker start and stop together with the fragment.
        mSegmentsView.onStart();
        mTickerView.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        mOnResumeCalled = true;
        mSegmentsView.startFakes();

        // Posted before this instance registers, so it does not receive its own Activate message;
        // onEvent(ServiceMessage) unregisters it when another system posts Activate.
        EventBus.getDefault().post(new ServiceMessage(ServiceMessage.Type.Activate,
                ServiceMessage.System.Avia));
        // Guarded because greenrobot EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mPassengersView.savePassengers();

        // If results finished loading while the screen was away, the views snap back to the
        // pre-search layout.
        translateViewsToPositionsBeforeStartSearchWhenSearchCompleted();
        // A NoClassDefFoundError from the geo-location model is logged instead of ending the
        // resume.
        try {
            getModel().geoLocation.requestLocation();
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "NoClassDefFoundError: missing GeoLocation Model class at runtime");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CommonUtils.logD(TAG, "pause");
        mOnResumeCalled = false;

        // The request is aborted only when the activity is finishing, so a running search survives
        // an ordinary pause.
        if (getBaseActivity().isFinishing()) {
            mFares.abortRequest();
        }
        getModel().geoLocation.abortRequest();
        // A queued auto search must not fire while the screen is paused.
        abortAutoSearchOnCompletionRunnable();
    }

    @Override
    public void onStop() {
        super.onStop();

        CommonUtils.logD(TAG, "stop");
        // Snaps the views back in the same way as onResume when results are present.
        translateViewsToPositionsBeforeStartSearchWhenSearchCompleted();
        mSegmentsView.onStop();
        mTickerView.stop();
        // When detached, the callbacks and animators are dropped so they no longer reach this
        // fragment.
        if (isDetached()) {
            mSegmentsView.setListener(null);
            mSegmentsView.stopAnimators();
            stopTranslateSearchAnimators();
        }
    }

    /**
     * Resets the translations and hides the fare view only when loading is done and results exist;
     * during a search or with no results nothing changes.
     */
    private void translateViewsToPositionsBeforeStartSearchWhenSearchCompleted() {
        if (mFares != null && !mFares.isUpdating() && mFares.getFaresWithoutLoading() != null) {
            translateViewsToPositionsBeforeStartSearch();
            mFaresProgressView.hideFareView();
        }
    }

    /**
     * Package-level entry point that cancels both a pending auto search and a running search.
     */
    void abortSearch() {
        abortAutoSearchOnCompletionRunnable();
        stopSearch();
    }

    /**
     * Removes the runnable from the view's queue, also calls abort on it, then clears the field;
     * does nothing when none is pending.
     */
    void abortAutoSearchOnCompletionRunnable() {
        if (mAutoSearchOnCompletionRunnable != null) {
            mSegmentsView.removeCallbacks(mAutoSearchOnCompletionRunnable);
            mAutoSearchOnCompletionRunnable.abort();
            mAutoSearchOnCompletionRunnable = null;
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }


    public void onBubbleLocationsUpdated(int index, Location location) {
        mSegmentsView.updateBubbleLocation(index, location);
    }

    /**
     * The ticker resumes only if the calendar is not also open; drawing is unfrozen either way.
     */
    public void onLocationsFragmentHide() {
        if (!getBaseActivity().isFragmentExists("CalendarFragment")) {
            mTickerView.resume();
        }
        mSegmentsView.setFreezeDraw(false);
    }

    public void onCalendarFragmentHide() {
        mSegmentsView.onCalendarFragmentHide();
        mTickerView.resume();
        mSegmentsView.setFreezeDraw(false);
    }

    public SegmentsView getSegmentsView() {
        return mSegmentsView;
    }

    /**
     * Reacts to fares model changes. When loading ends, it resets the button to idle and shows
     * either the cheapest fare or an alert matching the error. On error it also stops the search
     * and reports it. updateView then runs on every change.
     */
    private class FaresListener implements ModelBase.Listener {

        public void onStateChanged() {
            if (!mFares.isUpdating()) {
                searchBtn.setState(2);
                if (mFares.getError() == null) {
                    // getFaresWithoutLoading is used first; getFares is the fallback when it is
                    // null.
                    if (mFares.getFaresWithoutLoading() != null) {
                        mFaresProgressView.showFareView(mFares.getFaresWithoutLoading().getMinPriceFare());
                    } else {
                        mFaresProgressView.showFareView(mFares.getFares().getMinPriceFare());
                    }
                } else {
                    // Network and server errors get their own alerts; any other error is shown as
                    // nothing found.
                    if (mFares.getError().isNetworkError()) {
                        getBaseActivity().showWarningInternetAlert();
                    } else if (mFares.getError().isServerError()) {
                        getBaseActivity().showWarningServerAlert();
                    } else {
                        getBaseActivity().showWarningAlert(R.string.avia_search_not_found);
                    }
                }
                // stopSearch also aborts and clears the model and slides the views back.
                if (mFares.getError() != null) {
                    stopSearch();
                    getApp().getAnalytics().onEvent(IAnalytics.EventType.Search, getApp().getAnalytics().getGAAnalytics().getSearchEventMap(mFares.getError()));
                }
                abortAutoSearchOnCompletionRunnable();
            }
            updateView();
        }

    }

    /**
     * Snapshots routes and passengers when constructed, that is when startSearch runs. It writes
     * that snapshot to main_activity_saved_state.json when run, and requestFares decides when that
     * happens.
     */
    private class SaveStateRunnable implements Runnable {

        private final MainActivitySavedState mMainActivitySavedState = new MainActivitySavedState();

        SaveStateRunnable() {
            mMainActivitySavedState.segmentsViewState = mSegmentsView.getSavedState();
            mMainActivitySavedState.passengersViewState = mPassengersView.getSavedState();
        }

        public void run() {
            App.getInstance().model.storage.writeToInternalStorage("main_activity_saved_state.json",
                    mMainActivitySavedState, MainActivitySavedState.class);
        }

    }

    /**
     * Cancels a search: sets the button to idle, aborts and clears the model, logs a CancelSearch
     * event, slides the views back and refreshes the menu. It is used for a user cancel, a touch
     * cancel and fare errors.
     */
    private void stopSearch() {
        searchBtn.setState(2);
        mFares.abortRequest();
        mFares.clear();

        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("eventCategory", "Interactions");
        eventMap.put("eventAction", "click");
        eventMap.put("eventLabel", "cancelSearch");
        eventMap.put("eventContent", "Main");
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.CancelSearch, eventMap);

        stopSearchAnimation(true);
        getBaseActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Subscribe
    public void onEvent(CalendarDateSelected event) {
        // A null or empty arc list from the calendar is ignored.
        if (event.getArcs() != null && event.getArcs().size() > 0) {
            mSegmentsView.updateArcManager(event.getArcs());
        }
    }

    @Subscribe
    public void onEvent(ServiceMessage event) {
        // Unregisters when another system becomes active; onResume registers it again.
        if (event.getType() == ServiceMessage.Type.Activate &&
                event.getSystem() != ServiceMessage.System.Avia) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(RecycleBottomBarChangeEvent event) {
        // The button is hidden while the bottom bar is visible and shown again when the bar hides.
        searchBtn.setVisibility(event.visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean needHideFragmentOnHome() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids are string resource ids. Search from the menu skips the button's missing-data
        // dialogs and checks only for duplicates.
        switch (item.getItemId()) {
            case R.string.avia_search: {
                if (mSegmentsView.isDuplicateLocationExists()) {
                    getBaseActivity().showToast(R.string.avia_search_duplicate_locations, false);
                } else {
                    startSearchIfOnAviaFragment();
                }
                break;
            }

            case R.string.common_cancel: {
                stopSearch();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts only when no location or calendar picker is open, dropping a pending auto search and
     * clearing the drawn paths first.
     */
    private void startSearchIfOnAviaFragment() {
        if (!getBaseActivity().isFragmentExists("LocationsFragment") &&
                !getBaseActivity().isFragmentExists("CalendarFragment")) {
            abortAutoSearchOnCompletionRunnable();
            mSegmentsView.clearPaths();
            startSearch();
        }
    }

    /**
     * Sets the button to searching (state 1), records analytics, stores the title HTML for the
     * results screen, clears old fares and requests new ones.
     */
    private void startSearch() {
        searchBtn.setState(1);

        getApp().getAnalytics().getAnalyticDataHelper().updateSearchRequestPreferences(mSegmentsView.getArcs(), true);
        getApp().getAnalytics().onEvent(IAnalytics.EventType.Search, getApp().getAnalytics().getGAAnalytics().getSearchEventMap(null));
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("eventCategory", "Conversions");
        eventMap.put("eventAction", "click");
        eventMap.put("eventLabel", "startSearch");
        eventMap.put("eventContent", "Main");
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Search, eventMap);
        Preferences.INSTANCE.locationsPathForFaresTitleHtml.set(mSegmentsView.getLocationsPathForFaresTitleHtml());
        mFares.clear();
        // The query path is searchPath/adults-children-infants/class/false. For example, 2 adults,
        // 1 child and 0 infants in B give searchPath/2-1-0/business/false; any class other than E
        // or B maps to first.
        StringBuilder sb = new StringBuilder()
                .append(mSegmentsView.getSearchPath())
                .append("/")
                .append(mPassengersView.getAdultCount())
                .append("-")
                .append(mPassengersView.getChildrenCount())
                .append("-")
                .append(mPassengersView.getInfantCount())
                .append("/")
                .append(mTravelClassView.getTravelClass() == SimpleTravelClass.E ? "economy" :
                        mTravelClassView.getTravelClass() == SimpleTravelClass.B ? "business" : "first")
                .append("/false");
        // Creating SaveStateRunnable here captures the route and passengers exactly as they were
        // searched.
        mFares.requestFares(new SaveStateRunnable(), sb.toString());
    }

    /**
     * 56dp in pixels, the distance the progress strip slides in by.
     */
    private int getProgressViewHeight() {
        return CommonUtils.dpToPx(mContext, 56);
    }

    /**
     * 24dp plus the height of a clickable passenger item; passengers and class slide down by this
     * much during a search.
     */
    private int getPassengersViewHeight() {
        return CommonUtils.dpToPx(mContext, 24) + getResources().getDimensionPixelSize(R.dimen.passengers_clickable_item_height);
    }

    /**
     * Cancels any running slide and locks input. The progress view moves from -56dp to 0, the
     * ticker and segments move down 56dp, and passengers and class move to getPassengersViewHeight
     * through the update listener. postUpdate unlocks input later.
     */
    private void startSearchAnimation() {
        stopTranslateSearchAnimators();
        setViewsToucheable(false);

        ObjectAnimator objectAnimator1 =
                ObjectAnimator.ofFloat(mFaresProgressView, "translationY", 0);
        ObjectAnimator objectAnimator2 =
                ObjectAnimator.ofFloat(mTickerView, "translationY", getProgressViewHeight());
        ObjectAnimator objectAnimator3 =
                ObjectAnimator.ofFloat(mSegmentsView, "translationY", getProgressViewHeight());
        ValueAnimatorWithData valueAnimator4 =
                ValueAnimatorWithData.ofFloat(mPassengersView.getTranslationY(), getPassengersViewHeight());
        valueAnimator4.setListener(new UpdatePassengersViewListener());

        mTranslateSearchAnimators = new AnimatorSet();
        mTranslateSearchAnimators.playTogether(
                objectAnimator1, objectAnimator2, objectAnimator3, valueAnimator4.getAnimator());
        // 1000 ms for a manual search, or 3000 ms when an auto-search start time is set.
        mTranslateSearchAnimators.setDuration(mStartAutoSearchMillis == 0 ?
                TRANSLATION_ANIMATION_DURATION : TRANSLATION_ANIMATION_DURATION_AUTO_SEARCH);
        mTranslateSearchAnimators.start();

        mSegmentsView.startSearchAnimation();
    }

    /**
     * With needTranslateAnimation and the views still shifted, slides everything back over 1000
     * ms, and the listener then hides the fare view. updateView passes false, so after loading the
     * views stay put and show the cheapest fare.
     */
    private void stopSearchAnimation(boolean needTranslateAnimation) {
        stopTranslateSearchAnimators();
        // A passenger translation of 0 means the views are already in the start layout, so no
        // slide is made.
        if (needTranslateAnimation && mPassengersView.getTranslationY() != 0) {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mFaresProgressView, "translationY", -getProgressViewHeight());
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mTickerView, "translationY", 0);
            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(mSegmentsView, "translationY", 0);
            ValueAnimatorWithData valueAnimator4 = ValueAnimatorWithData.ofFloat(mPassengersView.getTranslationY(), 0);
            valueAnimator4.setListener(new UpdatePassengersViewListener());

            mTranslateSearchAnimators = new AnimatorSet();
            mTranslateSearchAnimators.playTogether(objectAnimator1, objectAnimator2, objectAnimator3, valueAnimator4.getAnimator());
            mTranslateSearchAnimators.setDuration(TRANSLATION_ANIMATION_DURATION);
            mTranslateSearchAnimators.addListener(new SearchTranslationAnimationListener());
            mTranslateSearchAnimators.start();
        }

        // The segments animation is stopped only if it is running.
        if (mSegmentsView.isSearchAnimationStarted()) {
            mSegmentsView.stopSearchAnimation();
        }
    }

    private void setViewsToucheable(boolean isToucheable) {
        mSegmentsView.setToucheable(isToucheable);
        mPassengersView.setToucheable(isToucheable);
        mTravelClassView.setToucheable(isToucheable);
    }

    /**
     * Instant form of the slide back; the progress view is parked 56dp above, so the search slide
     * to 0 brings it into view.
     */
    private void translateViewsToPositionsBeforeStartSearch() {
        mFaresProgressView.setTranslationY(-CommonUtils.dpToPx(mContext, 56));
        mTickerView.setTranslationY(0);
        mSegmentsView.setTranslationY(0);
        mPassengersView.setTranslationY(0);
        mTravelClassView.setTranslationY(0);
    }

    /**
     * Applies each animated value to both passengers and class so they move together, and redraws
     * the segments on every frame.
     */
    private class UpdatePassengersViewListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mPassengersView.setTranslationY((Float) animation.getAnimatedValue());
            mTravelClassView.setTranslationY((Float) animation.getAnimatedValue());
            mSegmentsView.invalidate();
        }

    }

    private boolean isTranslateSearchAnimatorsStarted() {
        return mTranslateSearchAnimators != null && mTranslateSearchAnimators.isStarted();
    }

    /**
     * AnimatorSet.cancel leaves the views where they are instead of jumping them to the end
     * values.
     */
    private void stopTranslateSearchAnimators() {
        if (mTranslateSearchAnimators != null) {
            mTranslateSearchAnimators.cancel();
        }
    }

    /**
     * Runs when the slide back ends without being cancelled; if a new search cancels it, the fare
     * view is not hidden.
     */
    private class SearchTranslationAnimationListener extends UpdateListener {

        @Override
        public void onAnimationEnd(Animator animator) {
            if (!isCancelled()) {
                postUpdate();
                mFaresProgressView.hideFareView();
            }
        }

    }

    /**
     * Deferred to the view's message queue. Input is unlocked only when neither the slide set nor
     * the segments animation is still running, and the menu is refreshed if the activity still
     * exists.
     */
    private void postUpdate() {
        mSegmentsView.post(new Runnable() {
            public void run() {
                if (!isTranslateSearchAnimatorsStarted() && !mSegmentsView.isAnimationStarted()) {
                    setViewsToucheable(true);
                }
                if (getBaseActivity() != null) {
                    getBaseActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Fires after the delay and starts a search only if allowed. It stamps the start time so that
     * the 3000 ms slide and the touch-cancel window apply.
     */
    private class AutoSearchOnCompletionRunnable extends AbortableRunnable {

        protected void execute() {
            if (isAutoSearchStartAllowed()) {
                mStartAutoSearchMillis = CommonUtils.getCurrentTimeMillisForDuration();
                startSearch();
            }
        }

    }

    /**
     * Passes a request to clear the dates on every arc straight to the segments view.
     */
    public void onNeedClearArcsDates() {
        mSegmentsView.clearArcsDates();
    }

    /**
     * Keeps the animation in step with the model: a loading model starts it once, and otherwise it
     * is stopped without a slide back. The menu is refreshed in both cases.
     */
    @Override
    public void updateView() {
        if (mFares != null && mFares.isUpdating()) {
            if (!mSegmentsView.isSearchAnimationStarted()) {
                startSearchAnimation();
            }
        } else {
            if (mSegmentsView.isSearchAnimationStarted()) {
                stopSearchAnimation(false);
            }
        }
        getBaseActivity().invalidateOptionsMenu();
    }
}
