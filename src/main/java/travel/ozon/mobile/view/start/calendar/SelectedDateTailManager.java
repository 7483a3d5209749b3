/*
 * Holds drawing settings shared by the tail views of a CalendarView: one anti-aliased fill Paint
 * in the tail colour, and a vertical padding that update recomputes from whether a group is
 * selected.
 */
package travel.ozon.mobile.view.start.calendar;

import android.graphics.Paint;

import travel.ozon.mobile.R;

public class SelectedDateTailManager {
    private int mDefaultVerticalPadding;
    private int mVerticalPadding;


    private boolean isGroupSelected = false;



    private final CalendarView mCalendarView;

    private final Paint mPaint;


    SelectedDateTailManager(CalendarView calendarView) {
        mCalendarView = calendarView;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(calendarView.getResources().getColor(R.color.calendar_tail_bg));
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Takes effect on the padding only at the next update call.
     */
    public void setIsGroupSelected(boolean isGroupSelected){
        this.isGroupSelected = isGroupSelected;
    }


    void update() {
        // The padding values change only here, and both fields end up equal.
        int mItemHeight = mCalendarView.getItemHeight();
        mDefaultVerticalPadding = getDefaultVerticalPadding(mItemHeight);
       mVerticalPadding = mDefaultVerticalPadding;
    }




    /**
     * The result depends only on isGroupSelected: 0 with a group selected, otherwise 4; height is
     * not used.
     */
    public int getDefaultVerticalPadding(int height) {
        return (isGroupSelected) ? 0 : 4;
    }


    /**
     * Half the item height, integer-divided, minus 7 percent of it; an item height of 100 gives 50
     * - 7 = 43.
     */
    public static float getDefaultSelectedDateViewRadius(int itemHeight) {
        return itemHeight / 2 - itemHeight * 0.07F;
    }

    int getVerticalPadding() {
        return mVerticalPadding;
    }

    int getDefaultVerticalPadding() {
        return mDefaultVerticalPadding;
    }

    Paint getPaint() {
        return mPaint;
    }
}
