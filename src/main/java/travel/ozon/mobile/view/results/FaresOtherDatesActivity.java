/*
 * Shows a price diagram and one or two rows of seven days around the first fare's departure dates,
 * so the user can pick other travel dates. Each day collects the timetable values for its date.
 * The diagram's current price column reaches the rows through onPriceFilterChanged, which rebuilds
 * the rows' date views and re-selects dates. Clicks arrive in onDateClicked, which for a round
 * trip unselects dates in the other row that would put the outbound date after the return date,
 * and rebuilds the other row to match the click. Once each row has a selection, a search item
 * appears; choosing it writes the dates into the main screen's stored state and returns there. The
 * diagram column and the row selections survive recreation through the saved-state bundle.
 */
package travel.ozon.mobile.view.results;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.TimeTable;
import travel.ozon.mobile.model.fares.dto.TimeValue;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.start.MainActivitySavedState;

public class FaresOtherDatesActivity extends BaseActivity implements
        FaresOtherDatesDiagramView.OnPriceFilterChangedListener
        , FaresOtherDatesCalendarRowView.CalendarRowListener {

    public static final String TAG = "FaresOtherDatesActivity";
    /**
     * Keys of the saved-state bundle; the row keys hold a date view position, with -1 meaning
     * nothing is selected.
     */
    public static final String STATE_CURRENT_PRICE_COLUMN_POS = "currentPriceColumnPos";
    public static final String STATE_SELECTED_DATE_VIEW_POS_FIRST_ROW = "selectedDateViewPosFirstRow";
    public static final String STATE_SELECTED_DATE_VIEW_POS_SECOND_ROW = "selectedDateViewPosSecondRow";
    private FaresOtherDatesDiagramView mDiagramView;
    private LinearLayout mViewFaresOtherDatesRows;

    private Fares mFares;
    /**
     * True when the first fare has a single segment; then only the first row exists and
     * mSecondDatesRowView stays null.
     */
    private boolean mIsOneTrip;
    private FaresOtherDatesCalendarRowView mFirstDatesRowView;
    private FaresOtherDatesCalendarRowView mSecondDatesRowView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.fares_other_dates);

        mFares = getModel().fares;
        List<TimeTable> timeTables = mFares.getFares().references.timeTables;

        mDiagramView = (FaresOtherDatesDiagramView) findViewById(R.id.view_fares_other_dates_diagram);
        mDiagramView.update(timeTables);

        mViewFaresOtherDatesRows = (LinearLayout) findViewById(R.id.view_fares_other_dates_rows);

        // The first fare's segments decide the trip type and, below, the central date of each row.
        mIsOneTrip = mFares.getFares().data.get(0).segments.size() == 1;
        // The first row centers on the departure of the first leg of the first flight in the first
        // segment.
        final Calendar[] calendars = getCalendarsForFlight(mFares.getFares().data.get(0).segments.get(0).flights.get(0).legs.get(0).getFromCalendar());
        OtherDate[] otherDates = new OtherDate[7];
        // For each of the seven days, collect the time values of every timetable whose operational
        // day is that date, ignoring time of day.
        for (int i = 0; i < 7; i++) {
            otherDates[i] = new OtherDate();
            otherDates[i].calendar = calendars[i];
            otherDates[i].timeValues = new ArrayList<>(7);
            for (TimeTable timeTable : timeTables) {
                if (TimeUtils.isDatesEqualsIgnoreTime(calendars[i], timeTable.getOperationalDayCalendar())) {
                    for (TimeValue timeValue : timeTable.timeValues) {
                        otherDates[i].timeValues.add(timeValue);
                    }
                }
            }
        }
        // Each row view sits inside a parent view that sizes its date views; the parent is linked
        // to the row before the row is added, because the parent's measure pass reads the row.
        final FaresOtherDatesCalendarRowParentView firstDatesRowParentView = new FaresOtherDatesCalendarRowParentView(this);
        mFirstDatesRowView = new FaresOtherDatesCalendarRowView(firstDatesRowParentView, otherDates, this, 0);
        firstDatesRowParentView.setFaresOtherDatesCalendarRowView(mFirstDatesRowView);
        firstDatesRowParentView.addView(mFirstDatesRowView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mViewFaresOtherDatesRows.addView(firstDatesRowParentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (!mIsOneTrip) {
            // The return row centers on the first flight of the second segment; here each time
            // value is matched on its own operational day rather than on its timetable's.
            final Calendar[] calendars1 = getCalendarsForFlight(mFares.getFares().data.get(0).segments.get(1).flights.get(0).legs.get(0).getFromCalendar());
            otherDates = new OtherDate[7];
            for (int i = 0; i < 7; i++) {
                otherDates[i] = new OtherDate();
                otherDates[i].calendar = calendars1[i];
                otherDates[i].timeValues = new ArrayList<>(7);
                for (TimeTable timeTable : timeTables) {
                    for (TimeValue timeValue : timeTable.timeValues) {
                        if (TimeUtils.isDatesEqualsIgnoreTime(calendars1[i], timeValue.getOperationalDayCalendar())) {
                            otherDates[i].timeValues.add(timeValue);
                        }
                    }
                }
            }
            // A background piece placed between the two rows, inset by the standard gap at the
            // sides and by 2 dp above and below; the margins are set after addView, once layout
            // params exist.
            FrameLayout mViewCurve = new FrameLayout(this);
            mViewCurve.setBackgroundResource(R.drawable.fares_other_dates_row_curve_bg);
            mViewFaresOtherDatesRows.addView(mViewCurve, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((ViewGroup.MarginLayoutParams) mViewCurve.getLayoutParams()).setMargins(CommonUtils.getStandardGap(this), CommonUtils.dpToPx(this, 2), CommonUtils.getStandardGap(this), CommonUtils.dpToPx(this, 2));

            final FaresOtherDatesCalendarRowParentView secondDatesRowParentView = new FaresOtherDatesCalendarRowParentView(this);
            mSecondDatesRowView = new FaresOtherDatesCalendarRowView(secondDatesRowParentView, otherDates, this, 1);
            secondDatesRowParentView.setFaresOtherDatesCalendarRowView(mSecondDatesRowView);
            secondDatesRowParentView.addView(mSecondDatesRowView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            mViewFaresOtherDatesRows.addView(secondDatesRowParentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        // Registered only after both rows exist, since the callback updates them.
        mDiagramView.setOnCurrentColumnChangeListener(this);

        // A restored column is set directly; on a fresh start the filter runs once so the rows get
        // their initial date views and selection.
        if (savedInstanceState != null) {
            mDiagramView.setCurrentColumnPos(savedInstanceState.getInt(STATE_CURRENT_PRICE_COLUMN_POS));
        } else {
            onPriceFilterChanged();
        }

        // Row selections are restored after the filter has rebuilt the rows, with -1 meaning no
        // selection. The second key is read only for a round trip, matching onSaveInstanceState,
        // which writes it only then.
        if (savedInstanceState != null
                && savedInstanceState.getInt(STATE_SELECTED_DATE_VIEW_POS_FIRST_ROW) != -1) {
            mFirstDatesRowView.selectDate(savedInstanceState.getInt(STATE_SELECTED_DATE_VIEW_POS_FIRST_ROW));
        }
        if (savedInstanceState != null
                && !mIsOneTrip
                && savedInstanceState.getInt(STATE_SELECTED_DATE_VIEW_POS_SECOND_ROW) != -1) {
            mSecondDatesRowView.selectDate(savedInstanceState.getInt(STATE_SELECTED_DATE_VIEW_POS_SECOND_ROW));
        }
    }

    /**
     * Returns seven separate copies of the date: index 3 is the date itself, 0..2 are the three
     * days before and 4..6 the three days after. For example, a flight on the 10th gives the 7th
     * through the 13th; Calendar.add carries across month and year ends.
     */
    Calendar[] getCalendarsForFlight(final Calendar flightDate) {
        Calendar[] calendars = new Calendar[7];
        for (int i = 0; i < 7; i++) {
            calendars[i] = TimeUtils.cloneCalendar(flightDate);
        }
        calendars[2].add(Calendar.DAY_OF_YEAR, -1);
        calendars[1].add(Calendar.DAY_OF_YEAR, -2);
        calendars[0].add(Calendar.DAY_OF_YEAR, -3);
        calendars[4].add(Calendar.DAY_OF_YEAR, 1);
        calendars[5].add(Calendar.DAY_OF_YEAR, 2);
        calendars[6].add(Calendar.DAY_OF_YEAR, 3);
        return calendars;
    }

    /**
     * The search item is added only when the first row has a selection and, for a round trip, the
     * second row has one too; invalidateOptionsMenu calls after selection changes rebuild this
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (mFirstDatesRowView.getSelectedDateViewPos() == -1) {
            return super.onCreateOptionsMenu(menu);
        }
        if (!mIsOneTrip && mSecondDatesRowView.getSelectedDateViewPos() == -1) {
            return super.onCreateOptionsMenu(menu);
        }

        // The string resource id doubles as the item id, which onOptionsItemSelected matches.
        MenuItem menuItemSearch = menu.add(Menu.NONE, R.string.avia_search, Menu.NONE, R.string.avia_search);
        MenuItemCompat.setShowAsAction(menuItemSearch, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.string.avia_search:
                // Loads the main screen's stored state, puts the selected dates into segment 0
                // and, for a round trip, segment 1, then hands the state to MainActivity while
                // clearing the activities above it. Each date update is skipped when the state or
                // its nested parts are absent.
                MainActivitySavedState state = (MainActivitySavedState) getModel().storage.readFromInternalStorage("main_activity_saved_state.json", MainActivitySavedState.class);
                if (state != null
                        && state.segmentsViewState != null
                        && state.segmentsViewState.arcsManagerState != null
                        && mFirstDatesRowView.getSelectedCalendar() != null) {
                    state.segmentsViewState.arcsManagerState.updateDate(0, mFirstDatesRowView.getSelectedCalendar());
                }
                if (!mIsOneTrip
                        && state != null
                        && state.segmentsViewState != null
                        && state.segmentsViewState.arcsManagerState != null) {
                    state.segmentsViewState.arcsManagerState.updateDate(1, mSecondDatesRowView.getSelectedCalendar());
                }
                startActivityOneInstance(new Intent(this, MainActivity.class).putExtra("state", state).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPriceFilterChanged() {
        mFirstDatesRowView.onPriceFilterChanged(mDiagramView.getCurrentTimeValues());
        if (!mIsOneTrip) {
            mSecondDatesRowView.onPriceFilterChanged(mDiagramView.getCurrentTimeValues());
        }

        // Remembered before removeAllDateViews, so an earlier choice that is still enabled can be
        // re-applied.
        int firstSelectedDateViewPosBefore = mFirstDatesRowView.getSelectedDateViewPos();
        int secondSelectedDateViewPosBefore = mIsOneTrip ? -1 : mSecondDatesRowView.getSelectedDateViewPos();
        mFirstDatesRowView.removeAllDateViews();
        if (!mIsOneTrip) {
            mSecondDatesRowView.removeAllDateViews();
        }

        int enabledHolderPos = mFirstDatesRowView.getEnabledHolderPos();
        boolean firstRowDateClicked = false;
        // The first row's reported enabled holder is clicked. When the row reports -1, the
        // previous choice is re-clicked only if its holder is still enabled.
        if (enabledHolderPos == -1) {
            if (firstSelectedDateViewPosBefore != -1
                    && mFirstDatesRowView.getHolder(firstSelectedDateViewPosBefore).isEnabled()) {
                onDateClicked(mFirstDatesRowView.getHolder(firstSelectedDateViewPosBefore));
                firstRowDateClicked = true;
            }
        } else {
            onDateClicked(mFirstDatesRowView.getHolder(enabledHolderPos));
            firstRowDateClicked = true;
        }

        if (!mIsOneTrip) {
            if (firstRowDateClicked) {
                // Finds the single second-row position that has a date view. For example, views at
                // 2 and 5 set the result to 2, then reset it to -1 at 5 and stop; no views also
                // leave -1.
                int dateViewPos = -1;
                for (int i = 0; i < 7; i++) {
                    if (mSecondDatesRowView.getDateView(i) != null) {
                        if (dateViewPos != -1) {
                            dateViewPos = -1;
                            break;
                        } else {
                            dateViewPos = i;
                        }
                    }
                }
                // With exactly one date view, that view is selected; otherwise the earlier
                // second-row choice is kept if its holder is still enabled.
                if (dateViewPos == -1) {
                    if (secondSelectedDateViewPosBefore != -1
                            && mSecondDatesRowView.getHolder(secondSelectedDateViewPosBefore).isEnabled()) {
                        mSecondDatesRowView.selectDate(secondSelectedDateViewPosBefore);
                    }
                } else {
                    mSecondDatesRowView.selectDate(dateViewPos);
                }
            } else {
                // Without a first-row click, the second row drives the selection in the same way
                // the first row does above.
                enabledHolderPos = mSecondDatesRowView.getEnabledHolderPos();
                if (enabledHolderPos == -1) {
                    if (secondSelectedDateViewPosBefore != -1
                            && mSecondDatesRowView.getHolder(secondSelectedDateViewPosBefore).isEnabled()) {
                        onDateClicked(mSecondDatesRowView.getHolder(secondSelectedDateViewPosBefore));
                    }
                } else {
                    onDateClicked(mSecondDatesRowView.getHolder(enabledHolderPos));
                }

            }

        }

        // Rebuilds the menu so the search item matches the new selections.
        invalidateOptionsMenu();
    }

    @Override
    public void onDateClicked(final FaresOtherDatesCalendarRowView.CalendarRowItemViewHolder calendarRowItemViewHolder) {
        // For a one-way trip, the row's date views are cleared and only the clicked holder is
        // selected.
        if (mIsOneTrip) {
            mFirstDatesRowView.removeAllDateViews();
            calendarRowItemViewHolder.select();

        } else {
            final boolean isFirstRow = calendarRowItemViewHolder.getCalendarRowView() == mFirstDatesRowView;
            final FaresOtherDatesCalendarRowView otherRow = isFirstRow ? mSecondDatesRowView : mFirstDatesRowView;
            // Clicking an outbound date unselects return dates before it; clicking a return date
            // unselects outbound dates after it. Dates are compared by dayKey.
            unSelectOtherRowDates(calendarRowItemViewHolder.getCalendar(), otherRow, isFirstRow);

            final OtherDate otherDate = calendarRowItemViewHolder.getOtherDate();
            final boolean firstRowClicked = calendarRowItemViewHolder.getCalendarRowView() == mFirstDatesRowView;

            final FaresOtherDatesDateView clickedDateView = calendarRowItemViewHolder.getCalendarRowView().getDateView(calendarRowItemViewHolder.getPos());

            calendarRowItemViewHolder.select();
            // Only a holder without a date view triggers a rebuild of the other row; a holder that
            // already has a date view is just selected.
            if (clickedDateView == null) {
                int selectedDateViewPosBefore = (firstRowClicked ? mSecondDatesRowView : mFirstDatesRowView).getSelectedDateViewPos();
                // The other row's selection before the rebuild, and the positions that row would
                // show for the clicked date.
                Set<Integer> dateViewsPositionsAfterSelect = (firstRowClicked ? mSecondDatesRowView : mFirstDatesRowView).computeDatePositions(otherDate.calendar);
                if (firstRowClicked) {
                    // Each other holder of the clicked row is kept but unselected when it is
                    // enabled and yields exactly the same other-row positions (the two sets
                    // contain each other); every other holder is removed.
                    for (int i = 0; i < 7; i++) {
                        if (i != calendarRowItemViewHolder.getPos()) {
                            if (mFirstDatesRowView.getHolder(i).isEnabled()) {
                                Set<Integer> dateViewsPositionsAfterSelectTemp = mSecondDatesRowView.computeDatePositions(mFirstDatesRowView.getOtherDate(i).calendar);
                                if (dateViewsPositionsAfterSelect.containsAll(dateViewsPositionsAfterSelectTemp) && dateViewsPositionsAfterSelectTemp.containsAll(dateViewsPositionsAfterSelect)) {
                                    mFirstDatesRowView.unselectDate(i);
                                } else {
                                    mFirstDatesRowView.removeDate(i);
                                }
                            } else {
                                mFirstDatesRowView.removeDate(i);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 7; i++) {
                        if (i != calendarRowItemViewHolder.getPos()) {
                            if (mSecondDatesRowView.getHolder(i).isEnabled()) {
                                Set<Integer> dateViewsPositionsAfterSelectTemp = mFirstDatesRowView.computeDatePositions(mSecondDatesRowView.getOtherDate(i).calendar);
                                if (dateViewsPositionsAfterSelect.containsAll(dateViewsPositionsAfterSelectTemp) && dateViewsPositionsAfterSelectTemp.containsAll(dateViewsPositionsAfterSelect)) {
                                    mSecondDatesRowView.unselectDate(i);
                                } else {
                                    mSecondDatesRowView.removeDate(i);
                                }
                            } else {
                                mSecondDatesRowView.removeDate(i);
                            }
                        }
                    }
                }
                (firstRowClicked ? mSecondDatesRowView : mFirstDatesRowView).removeAllDateViews();
                // The other row gets date views at the computed positions, and the one chosen
                // before is reselected; pos unboxes here, so the comparison is numeric.
                for (Integer pos : dateViewsPositionsAfterSelect) {
                    (firstRowClicked ? mSecondDatesRowView : mFirstDatesRowView)
                            .changeDateSelection(pos, pos == selectedDateViewPosBefore);
                }
                // If only one date is left in the other row, it is selected.
                otherRow.selectDateIfOnlyOne();
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * With beforeCalendar true, date views strictly before calendar are unselected; with false,
     * those strictly after it are. Date views on the same day keep their state.
     */
    private void unSelectOtherRowDates(final Calendar calendar, final FaresOtherDatesCalendarRowView viewHolder, final boolean beforeCalendar) {
        for (int i = 0; i < 7; i++) {
            if (viewHolder.getDateView(i) != null) {
                if (dayKey(viewHolder.getDateView(i).getCalendar()) < dayKey(calendar) && beforeCalendar) {
                    viewHolder.getDateView(i).changeSelection(false);
                }
                if (dayKey(viewHolder.getDateView(i).getCalendar()) > dayKey(calendar) && !beforeCalendar) {
                    viewHolder.getDateView(i).changeSelection(false);
                }
            }

        }
    }


    /**
     * Orders dates by year, then by day of year, which is at most 366, so keys sort like dates.
     * For example, the last day of a non-leap year Y gives Y*1000+365, and the next day gives
     * (Y+1)*1000+1.
     */
    private static int dayKey(final Calendar c) {
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_PRICE_COLUMN_POS, mDiagramView.getCurrentColumnPos());

        outState.putInt(STATE_SELECTED_DATE_VIEW_POS_FIRST_ROW, mFirstDatesRowView.getSelectedDateViewPos());
        if (!mIsOneTrip) {
            outState.putInt(STATE_SELECTED_DATE_VIEW_POS_SECOND_ROW, mSecondDatesRowView.getSelectedDateViewPos());
        }
    }

    /**
     * One day of a row, with the time values matched to it in onCreate.
     */
    static class OtherDate {
        Calendar calendar;
        List<TimeValue> timeValues;
    }
}
