/*
 * Date picker for rail trips, built like the flight calendar but starting from one departure date
 * and a booking window. The static show stores the window length in a static field, wraps the date
 * in Arcs and adds the fragment over the content. onCreateView passes those arcs to CalendarView
 * with arc 0 selected. Confirming posts CalendarDateSelected and hides the fragment, removal
 * restores the activity chrome and notifies RailwayFragment, and onDestroy posts
 * CalendarFragmentDestroyed.
 */
package travel.ozon.mobile.view.start.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.HideCustomTitleEvent;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.RailwayFragment;

public class RailwayCalendarFragment extends BaseCalendarFragment {

    private static final String EXTRA_ARCS = "arcs";

    private static final String DIALOG_NEED_CLEAR_ARCS_DATES_DATE_CHANGED = "dialogNeedClearDates";
    private static final String EXTRA_ARC_POS = "arcPos";
    public static final String TAG = "RailwayCalendar";


    private CalendarView mCalendarView;
    /**
     * Static, so it is shared by every instance and holds whatever the last show call set; it is
     * 45 until then.
     */
    private static int activeRailwayBookingDays = 45;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        //noinspection ConstantConditions
        mCalendarView = (CalendarView) view.findViewById(R.id.view_calendar);
        mCalendarView.setCalendarFragment(this);


        if (savedInstanceState == null) {
            // Always selects arc 0; the stored position argument is not read here.
            mCalendarView.show(((CalendarView.Arcs) getArguments().getSerializable(EXTRA_ARCS)).getArcs(), 0, false);
        }

        return view;
    }

    /**
     * Returns the booking window set by the last show call.
     */
    public int getActiveRaiwayBookingDays(){

        return activeRailwayBookingDays;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears default-group items and adds none, so this screen shows no done action.
        menu.removeGroup(Menu.NONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Only MainActivity has a drawer indicator, so other host activities are skipped here and
        // in onPause.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDrawerIndicatorVisibility(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same rebuild as in the flight calendar: a new fragment holding the current arcs replaces
        // this one, and arc 0 is selected after dates are cleared.
        if (mCalendarView.isDateChangedOnResume()) {
            boolean needClearDates = mCalendarView.checkNeedClearDates();
            if (needClearDates) {
                showArcsDatesClearedDialog();
            }
            hide();
            show(getBaseActivity().getSupportFragmentManager(), new CalendarView.Arcs(mCalendarView.getArcs(), needClearDates), needClearDates ? 0 : mCalendarView.getSelectedArcPos());
        }
        if (getBaseActivity().isFragmentExists(DIALOG_NEED_CLEAR_ARCS_DATES_DATE_CHANGED)) {
        }
    }

    @Override
    public void updateView() {
        getSupportActionBar().setTitle(R.string.avia_calendar_title);
        EventBus.getDefault().post(new HideCustomTitleEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isRemoving()) {
            getBaseActivity().updateTitle();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setDrawerIndicatorVisibility(true);
            }
            getBaseActivity().invalidateOptionsMenu();
            if (getRailwayFragment() != null) {
                getRailwayFragment().onCalendarFragmentHide();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Posted last, after the base class has run its own teardown.
        EventBus.getDefault().post(new CalendarFragmentDestroyed());
    }

    /**
     * Sets the shared booking window before the fragment is created, so it applies to the instance
     * being shown.
     */
    public static void show(FragmentManager fragmentManager, Calendar departureDate, int daysCount) {
        CommonUtils.logD("calendar", "daysCount = " + daysCount);
        activeRailwayBookingDays = daysCount;
        show(fragmentManager, new CalendarView.Arcs(departureDate), 0);
    }

    private static void show(FragmentManager fragmentManager, CalendarView.Arcs arcs, int selectedArcPos) {
        RailwayCalendarFragment fragment = new RailwayCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ARC_POS, selectedArcPos);
        args.putSerializable(EXTRA_ARCS, arcs);
        fragment.setArguments(args);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.view_content, fragment, TAG);
        ft.addToBackStack(null);
        // A plain commit throws IllegalStateException if it is called after the activity has saved
        // its state.
        ft.commit();
    }



    @Override
    void showArcsDatesClearedDialog() {

    }

    @Override
    public void hideQuickDateChoose() {
        // Posts the selection only when arcs exist, but hides in every case.
        if (mCalendarView.getArcs() != null){
            EventBus.getDefault().post(new CalendarDateSelected(mCalendarView.getArcs()));
        }
        hide();
    }

    /**
     * Null when there is no fragment manager or no fragment tagged RailwayFragment.
     */
    private RailwayFragment getRailwayFragment() {
        return getSupportFragmentManager() != null ?
                ((RailwayFragment) getSupportFragmentManager().findFragmentByTag("RailwayFragment"))
                : null;
    }
}
