/*
 * Hosts one calendar row and, on each measure, derives the item width, height, spacing and edge
 * widths from the width its parent offers, using CalendarView helpers. Before its children are
 * measured, every existing date view is made square, with a side equal to the item height. The
 * getters return the values from the last measure, so they are valid only after one has run. The
 * row view must be set before the first measure.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import travel.ozon.mobile.view.start.calendar.CalendarView;

public class FaresOtherDatesCalendarRowParentView extends RelativeLayout {
    private FaresOtherDatesCalendarRowView mOtherDatesCalendarRowView;
    private int mItemWidth;
    private int mItemHeight;
    private int mItemDelta;
    private int mFirstItemInRowWidth;
    private int mLastItemInRowWidth;


    FaresOtherDatesCalendarRowParentView(final Context context) {
        super(context);
    }

    void setFaresOtherDatesCalendarRowView(final FaresOtherDatesCalendarRowView otherDatesCalendarRowView) {
        mOtherDatesCalendarRowView = otherDatesCalendarRowView;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        mItemWidth = CalendarView.getItemWidth(parentWidth);
        mItemHeight = CalendarView.getItemHeight(mItemWidth);
        mItemDelta = CalendarView.getItemDelta(mItemWidth, mItemHeight);
        mFirstItemInRowWidth = CalendarView.getFirstItemInRowWidth(mItemWidth, mItemDelta, parentWidth);
        mLastItemInRowWidth = CalendarView.getLastItemInRowWidth(mItemWidth, mItemDelta, parentWidth);

        for (int i = 0; i < 7; i++) {
            if (mOtherDatesCalendarRowView.getDateView(i) != null) {
                // A chained assignment: both width and height take mItemHeight.
                mOtherDatesCalendarRowView.getDateView(i).getLayoutParams().width = mOtherDatesCalendarRowView.getDateView(i).getLayoutParams().height = mItemHeight;
            }
        }

        // The layout params are changed first, so this same measure pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int getItemWidth() {
        return mItemWidth;
    }

    int getItemHeight() {
        return mItemHeight;
    }

    int getItemDelta() {
        return mItemDelta;
    }

    int getFirstItemInRowWidth() {
        return mFirstItemInRowWidth;
    }

    int getLastItemInRowWidth() {
        return mLastItemInRowWidth;
    }
}
