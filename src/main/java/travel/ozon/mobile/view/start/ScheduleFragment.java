/*
 * Shows the departure and arrival times of one transfer, grouped into morning, day, evening and
 * night columns. onCreateView reads the transfer id from the arguments and takes the availability
 * result from the app's booking holder. It finds the transfer with that id, fills the four bound
 * layouts and titles the action bar with the transfer date. When the fragment is removed, onPause
 * restores the host activity's title and menu.
 */
package travel.ozon.mobile.view.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.start.schedule.SchaduleDateView;

public class ScheduleFragment extends BaseFragment {

    /**
     * These codes are matched against a schedule's dayPeriod once it is parsed as an integer. Any
     * other value is skipped.
     */
    private static final int MEANS_MORNING = 0;
    private static final int MEANS_DAY = 1;
    private static final int MEANS_EVENING = 2;
    private static final int MEANS_NIGHT = 3;
    public static final String TAG = "ScheduleFragment";
    /**
     * Argument key for the int id of the transfer to show.
     */
    public static final String EXTRA_TRANFER_ID = "transferID";

    @Bind(R.id.schadule_morning) LinearLayout layoutMorning;
    @Bind(R.id.schadule_day) LinearLayout layoutDay;
    @Bind(R.id.schadule_evening) LinearLayout layoutEvening;
    @Bind(R.id.schadule_night) LinearLayout layoutNight;

    private CheckAvailabilityType checkAvailability;
    private int transferId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_fragment, container, false);
        ButterKnife.bind(this, view);
        if (getArguments() != null) {
            transferId = getArguments().getInt(EXTRA_TRANFER_ID);
            checkAvailability = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
        }
        if (checkAvailability.transfers != null) {
            for (CheckAvailabilityType.TransferType transfer : checkAvailability.transfers) {
                // Every transfer whose id matches adds its rows and trailing spacers and sets the
                // title. The loop does not stop at the first match.
                if (transfer.id == transferId) {
                    addTimeLineItems(transfer.transferSchedules);
                    addLastEmptySpace();
                    getSupportActionBar().setTitle(getResources().getString(R.string.schedule_aeroexpress_header) + " " + TimeUtils.formatDateToDDMMMYYYY(transfer.date));
                }
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // isRemoving tells a popped or replaced fragment apart from an ordinary pause, so the
        // title and menu are restored only when this screen goes away.
        if (isRemoving()) {
            getBaseActivity().updateTitle();
            getBaseActivity().invalidateOptionsMenu();
        }
    }

    private void addTimeLineItems(List<CheckAvailabilityType.TransferSchedule> timelines){
        for (CheckAvailabilityType.TransferSchedule timeline : timelines) {
            // dayPeriod must be a decimal string. For example, "2" routes to the evening column,
            // while a non-numeric string makes parseInt throw.
            switch (Integer.parseInt(timeline.dayPeriod)) {
                case MEANS_MORNING:
                    addItemsToLayout(timeline.times, layoutMorning);
                    break;
                case MEANS_DAY:
                    addItemsToLayout(timeline.times, layoutDay);
                    break;
                case MEANS_EVENING:
                    addItemsToLayout(timeline.times, layoutEvening);
                    break;
                case MEANS_NIGHT:
                    addItemsToLayout(timeline.times, layoutNight);
                    break;
                default:
                    break;
            }
        }
    }

    private void addLastEmptySpace(){
        // Each column ends with a SchaduleDateView built from empty departure and arrival strings.
        // It is added after the times, so it sits last.
        layoutMorning.addView(new SchaduleDateView(getContext(), "", ""));
        layoutDay.addView(new SchaduleDateView(getContext(), "", ""));
        layoutEvening.addView(new SchaduleDateView(getContext(), "", ""));
        layoutNight.addView(new SchaduleDateView(getContext(), "", ""));
    }

    private void addItemsToLayout(List<CheckAvailabilityType.Times> times, LinearLayout layout){
        // Because the column is cleared first, a later schedule with the same dayPeriod replaces
        // the earlier one's times in that column.
        layout.removeAllViews();
        for (CheckAvailabilityType.Times time : times) {
            layout.addView(new SchaduleDateView(getContext(), time.departure, time.arrival));
        }
    }
}
