/*
 * Shows a full-screen calendar over the main content for picking flight segment dates, and reports
 * the picked arcs back. Callers open it through the static show, which packs the arcs and the
 * selected position into arguments; onCreateView hands them to CalendarView on first creation. The
 * done item posts CalendarDateSelected on the EventBus and hides the fragment. When the fragment
 * is removed, onPause restores the activity's title, drawer indicator and menu and tells
 * AviaFragment. onResume rebuilds the fragment when the view reports a date change, and warns when
 * segment dates were cleared.
 */
package travel.ozon.mobile.view.start.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.HideCustomTitleEvent;
import travel.ozon.mobile.view.start.AviaFragment;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.segments.ArcsManager;

public class CalendarFragment extends BaseCalendarFragment {

    /**
     * Argument keys; the arguments must hold both, so the fragment has to be created through show.
     */
    private static final String EXTRA_ARCS = "arcs";

    private static final String DIALOG_NEED_CLEAR_ARCS_DATES_DATE_CHANGED = "dialogNeedClearArcsDates";
    private static final String EXTRA_ARC_POS = "arcPos";
    public static final String TAG = "CalendarFragment";


    private CalendarView mCalendarView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        //noinspection ConstantConditions
        mCalendarView = (CalendarView) view.findViewById(R.id.view_calendar);
        mCalendarView.setCalendarFragment(this);


        // Arguments are applied only on first creation; after a restore they are not passed to the
        // view again.
        if (savedInstanceState == null) {
            mCalendarView.show(((CalendarView.Arcs)getArguments().getSerializable(EXTRA_ARCS)).getArcs(), getArguments().getInt(EXTRA_ARC_POS), false);
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setDrawerIndicatorVisibility(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items in the default group added by others so that only the done action shows; its
        // string resource id doubles as the item id, which onOptionsItemSelected matches.
        menu.removeGroup(Menu.NONE);
        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.string.common_done, Menu.NONE, R.string.common_done)
                        .setIcon(R.drawable.ic_action_done), MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_done:
                hideQuickDateChoose();
                break;
        }
        return super.onOptionsItemSelected(item);
    }




    @Override
    public void hideQuickDateChoose() {
        // Nothing is posted or hidden when no AviaFragment is registered under its tag, so the
        // done button then does nothing.
        if (getAviaFragment() != null) {
            EventBus.getDefault().post(new CalendarDateSelected(mCalendarView.getArcs()));
            hide();
        }
    }

    @Override
    public void updateView() {
        getSupportActionBar().setTitle(R.string.avia_calendar_title);
        EventBus.getDefault().post(new HideCustomTitleEvent());
    }


    @Override
    public void onResume() {
        super.onResume();
        // When the view reports a changed date, a fresh fragment with the current arcs replaces
        // this one. If dates had to be cleared, the warning is shown and selection restarts at arc
        // 0; otherwise the previously selected arc stays selected.
        if (mCalendarView.isDateChangedOnResume()) {
            boolean needClearDates = mCalendarView.checkNeedClearDates();
            if (needClearDates) {
                showArcsDatesClearedDialog();
            }
            hide();
            show(getBaseActivity().getSupportFragmentManager(), new CalendarView.Arcs(mCalendarView.getArcs(), needClearDates), needClearDates ? 0 : mCalendarView.getSelectedArcPos());
        }
        // While the warning dialog is still present, AviaFragment is told again that its dates
        // need clearing.
        if (getBaseActivity().isFragmentExists(DIALOG_NEED_CLEAR_ARCS_DATES_DATE_CHANGED) && getAviaFragment() != null) {
            getAviaFragment().onNeedClearArcsDates();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // isRemoving is true when the fragment leaves, for example when the back stack entry added
        // in show is popped, and false on a plain pause, so the activity chrome is restored only
        // then.
        if (isRemoving()) {
            getBaseActivity().updateTitle();
            ((MainActivity) getActivity()).setDrawerIndicatorVisibility(true);
            getBaseActivity().invalidateOptionsMenu();
            if (getAviaFragment() != null) {
                getAviaFragment().onCalendarFragmentHide();
            }
        }
    }


    private AviaFragment getAviaFragment() {
        // Returns null when there is no fragment manager or no fragment tagged AviaFragment; a
        // fragment of another type under that tag would make the cast throw.
        return getSupportFragmentManager() != null ?
                ((AviaFragment) getSupportFragmentManager().findFragmentByTag("AviaFragment"))
                : null;
    }


    /**
     * Public entry point; wraps the ArcsManager into a serialisable Arcs before building the
     * fragment.
     */
    public static void show(FragmentManager fragmentManager, ArcsManager mArcsManager, int selectedArcPos) {
        show(fragmentManager, new CalendarView.Arcs(mArcsManager), selectedArcPos);
    }

    private static void show(FragmentManager fragmentManager, CalendarView.Arcs arcs, int selectedArcPos) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ARC_POS, selectedArcPos);
        args.putSerializable(EXTRA_ARCS, arcs);
        fragment.setArguments(args);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Added on top of R.id.view_content under TAG and pushed on the back stack so Back removes
        // it; commitAllowingStateLoss lets this run after the activity saved its state, at the
        // risk of the change being lost on a later restore.
        ft.add(R.id.view_content, fragment, TAG);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }



    @Override
    void showArcsDatesClearedDialog() {
        // Shown under the dialog tag so that onResume can find it through isFragmentExists.
        getBaseActivity().showWarningAlert(R.string.segments_date_changed, DIALOG_NEED_CLEAR_ARCS_DATES_DATE_CHANGED, false);

    }
}
