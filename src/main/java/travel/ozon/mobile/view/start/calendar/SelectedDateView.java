/*
 * Draws a marker over a selected day cell in the CalendarView list, positioning itself by
 * translation over the cell at (row, pos) rather than by layout. Several markers can share one
 * cell: CalendarView.getSelectedDateViews returns those at a cell, and each is given its index and
 * the count so its SelectedDateViewStaff draws its own slice of a disc, while only the last one
 * shows the day number. onMove saves the old cell, moves, then re-splits both cells, shrinking the
 * old cell's slices with animation and growing the new cell's at once. The position is recomputed
 * on layout and on scroll, and the marker is hidden while its row is not a visible list child.
 */
package travel.ozon.mobile.view.start.calendar;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;

public class SelectedDateView extends RelativeLayout implements Comparable<SelectedDateView> {
    private final String TAG = "SelectedDateView";

    private SelectedDateViewStaff mSelectedDateViewStaff;
    private CalendarView mCalendarView;
    private Calendar mCalendar;

    private final TextView mTextDay;

    /**
     * Cell held before the latest onMove; used to re-split and shrink the markers left behind
     * there.
     */
    private int mOldRowPos, mOldPos;
    private int mRowPos, mPos;
    /**
     * Fixed at construction; picks the slice colour in SelectedDateViewStaff and the sort order in
     * compareTo.
     */
    private final int mArcPos;
    /**
     * Copied from the layout params in onMeasure, so it stays 0 until the first measure, and
     * getCenterPos and the staff's oval size depend on that.
     */
    private int mItemHeight;

    private final int mTextDayColor, mTextDayDisabledColor;

    /**
     * The staff is inserted at index 0 so it draws beneath the inflated day text; old and current
     * cells start equal, so a first onMove to the same cell re-splits nothing.
     */
    SelectedDateView(CalendarView calendarView, int rowPos, int pos, int arcPos) {
        super(calendarView.getContext());

        mCalendarView = calendarView;
        mArcPos = arcPos;

        LayoutInflater.from(getContext()).inflate(R.layout.calendar_selected_date,
                this, true);

        mSelectedDateViewStaff = new SelectedDateViewStaff(this);
        addView(mSelectedDateViewStaff, 0);

        mTextDay = (TextView) findViewById(R.id.text_day);
        mTextDayColor = getResources().getColor(R.color.white);
        mTextDayDisabledColor = getResources().getColor(R.color.gray5);

        mOldPos = pos;
        mOldRowPos = rowPos;
        setPosWithoutUpdateViews(rowPos, pos);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();

        // Reads the height from the layout params rather than the measure spec, so params must be
        // set before measuring.
        mItemHeight = params.height;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Geometry may only now be known, since translateToCurrentPosition does nothing while the
        // list has zero width.
        if (changed) {
            translateToCurrentPosition();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining every touch means this overlay never consumes events; they pass to the views
        // beneath it.
        return false;
    }

    CalendarView getCalendarView() {
        return mCalendarView;
    }

    Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * Resizes this marker's slice and every slice sharing its cell; text colour is refreshed only
     * for this marker.
     */
    void changeSelection(boolean selected, boolean animate) {
        changeRadius(selected, animate);
        updateTextColor();

        List <SelectedDateView> selectedDateViews = mCalendarView.getSelectedDateViews(mRowPos, mPos);
        for (SelectedDateView selectedDateView : selectedDateViews) {
            selectedDateView.changeRadius(selected, animate);
        }
    }

    private void changeRadius(boolean selected, boolean animate) {
        mSelectedDateViewStaff.changeRadius(selected, animate);
    }

    void updateTextColor() {
        if (mTextDay.getVisibility() == View.VISIBLE) {
            if (!mCalendarView.isEnabledForDrag(mRowPos, mPos)) {
                CommonUtils.logD("test", "wdwdwd");
            }
            // White when CalendarView allows dragging at this cell, gray otherwise; hidden text
            // keeps its old colour until update makes it visible and calls this again.
            int textColor = mCalendarView.isEnabledForDrag(mRowPos, mPos) ? mTextDayColor : mTextDayDisabledColor;
            mTextDay.setTextColor(textColor);
        }
    }

    void onMove(int newRowPos, int newPos) {
        // The current cell must be saved before setPosWithoutUpdateViews overwrites it, or the
        // comparison below would always see no move.
        setOldRowPos(mRowPos);
        setOldPos(mPos);

        setPosWithoutUpdateViews(newRowPos, newPos);

        // Example: moving from (2,3) to (2,4) re-indexes the markers still at (2,3) and animates
        // them to the unselected size, then re-indexes those at (2,4) and sets them to full size
        // without animation.
        if (mRowPos != mOldRowPos || mPos != mOldPos) {
            updateAllSelectedDateViews(mOldRowPos, mOldPos);

            List <SelectedDateView> oldPosSelectedDateViews = mCalendarView.getSelectedDateViews(mOldRowPos, mOldPos);
            for (SelectedDateView selectedDateView : oldPosSelectedDateViews) {
                selectedDateView.changeRadius(false, true);
            }


            updateAllSelectedDateViewsInCurrentPos();

            List <SelectedDateView> currentPosSelectedDateViews = mCalendarView.getSelectedDateViews(mRowPos, mPos);
            for (SelectedDateView selectedDateView : currentPosSelectedDateViews) {
                selectedDateView.changeRadius(true, false);
            }
        }

    }

    /**
     * Changes date, day text and translation only; the slice split is left to the
     * updateAllSelectedDateViews calls.
     */
    private void setPosWithoutUpdateViews(int rowPos, int pos) {
        mCalendar = mCalendarView.getCalendarForDay(rowPos, pos);
        mRowPos = rowPos;
        mPos = pos;

        updateTextDay(mCalendar, mTextDay);
        translateToCurrentPosition();
    }

    public static void updateTextDay(Calendar calendar, TextView textDay) {
        String textDayString = TimeUtils.getDay(calendar);
        textDay.setText(textDayString);
    }

    void updateAllSelectedDateViewsInCurrentPos() {
        updateAllSelectedDateViews(mRowPos, mPos);
    }

    private void updateAllSelectedDateViews(int rowPos, int pos) {
        List <SelectedDateView> selectedDateViews = mCalendarView.getSelectedDateViews(rowPos, pos);
        for (int i = 0; i < selectedDateViews.size(); i++) {
            SelectedDateView selectedDateView = selectedDateViews.get(i);
            selectedDateView.update(i, selectedDateViews.size());
        }
    }

    private void update(int pos, int count) {
        // Only the last of the markers in a cell shows the day number, e.g. with count 3 indices 0
        // and 1 hide it and index 2 shows it.
        mTextDay.setVisibility(pos == count - 1 ? VISIBLE : GONE);
        updateTextColor();
        mSelectedDateViewStaff.update(pos, count);
    }

    private void translateToCurrentPosition() {
        ListView listView = mCalendarView.getListView();

        int listViewWidth = listView.getWidth();

        //return, if list view doesn't have a width
        if (listViewWidth == 0) {
            return;
        }

        int listViewLeft = listView.getLeft() - 4;
        int firstViewLeft = mCalendarView.getFirstItemInRowWidth() - mCalendarView.getItemWidth() - mCalendarView.getItemDelta(); // offset for the first item in a row
        int listViewTop = listView.getTop() - 4;

        int listViewChildCount = listView.getChildCount();
        // Scans only the rows the ListView currently has as children; if none matches this row the
        // marker is hidden below.
        for (int i = 0; i < listViewChildCount; i++) {
            CalendarAdapter.CalendarRow calendarRow = (CalendarAdapter.CalendarRow) listView.getChildAt(i);
            int rowPos = calendarRow.getRowPos();

            if (rowPos == mRowPos) {
                ViewGroup row = calendarRow.getRow(mPos);
                View child = row.getChildAt(mPos);
                if (child != null) {
                    // Columns after the first shift left by the item delta; the first column uses
                    // firstViewLeft instead.
                    setTranslationX(listViewLeft + child.getLeft() +
                            (mPos != 0 ? -mCalendarView.getItemDelta() : firstViewLeft));
                }

                // Y is set even when the child lookup returned null, in which case X keeps its
                // previous value.
                int start = calendarRow.getTopWithoutHeader(mPos);

                setTranslationY(listViewTop + start);

                setVisibility(VISIBLE);

                return;
            }
        }

        setVisibility(GONE);
    }

    void onCalendarViewScroll() {
        translateToCurrentPosition();
    }

    int getArcPos() {
        return mArcPos;
    }

    int getRowPos() {
        return mRowPos;
    }

    int getPos() {
        return mPos;
    }

    public void setOldRowPos(int oldRowPos) {
        mOldRowPos = oldRowPos;
    }

    public void setOldPos(int oldPos) {
        mOldPos = oldPos;
    }

    Point getCenterPos() {
        // Assumes a square cell of side mItemHeight, e.g. translation (100, 40) and height 60 give
        // centre (130, 70).
        return new Point((int) getTranslationX() + mItemHeight / 2,
                (int) getTranslationY() + mItemHeight / 2);
    }

    boolean intersects(int x, int y) {
        return mSelectedDateViewStaff.intersects(x, y);
    }

    @DebugLog
    boolean isBeforePosition(int rowPos, int pos) {
        // Row-major order: (1,6) is before (2,0), and (2,3) is before (2,4).
        return mRowPos < rowPos || (mRowPos == rowPos && mPos < pos);
    }

    @DebugLog
    boolean isAfterPosition(int rowPos, int pos) {
        return mRowPos > rowPos || (mRowPos == rowPos && mPos > pos);
    }

    boolean isInPosition(int rowPos, int pos) {
        return mRowPos == rowPos && mPos == pos;
    }

    int getItemHeight() {
        return mItemHeight;
    }

    @Override
    public int compareTo(SelectedDateView another) {
        // Orders by arc position only, so two markers with the same arc position compare as equal.
        int arcPos = mArcPos;
        int anotherArcPos = another.getArcPos();
        return arcPos > anotherArcPos ? 1
                : (arcPos < anotherArcPos ? -1 : 0);
    }
}
