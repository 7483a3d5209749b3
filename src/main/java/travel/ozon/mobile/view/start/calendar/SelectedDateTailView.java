/*
 * Draws the coloured band that links selected dates inside one calendar cell, sometimes stretching
 * into the row's side margin. update works out the pieces from the cell's column, the month-edge
 * flags and the selected dates CalendarView reports before and after the cell, then invalidates.
 * draw paints them with the Paint from SelectedDateTailManager. The band is split into a left and
 * a right half so a range can start or end inside a cell, and a half disc rounds off a month edge
 * in mid-range.
 */
package travel.ozon.mobile.view.start.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class SelectedDateTailView extends View {

    private final SelectedDateTailManager mSelectedDateTailManager;
    private final CalendarView mCalendarView;
    private int mPos;
    private boolean mLastDayOfMonth;
    private boolean mFirstDayOfMonth;



    RectF oval = new RectF();

    private boolean mDrawFirst;
    private boolean mDrawLast;
    private boolean mDrawLeft;
    private boolean mDrawRight;
    boolean mustDraw;

    SelectedDateTailView(CalendarView calendarView, SelectedDateTailManager selectedDateTailManager) {
        super(calendarView.getContext());
        mCalendarView = calendarView;
        mSelectedDateTailManager = selectedDateTailManager;
    }

    void update(int row, int pos, boolean mDisableFirstDayTail, boolean mDisableLastDayTail) {
        mPos = pos;

        // Month-edge flags are ignored in the outer columns 0 and 6, where the row edge already
        // ends the band.
        mFirstDayOfMonth = mDisableFirstDayTail && pos != 0;
        mLastDayOfMonth = mDisableLastDayTail && pos != 6;

        boolean mIsSelectedDateExists = mCalendarView.isSelectedDateExists(row, pos);
        SelectedDateView mSelectedDateViewBefore = mCalendarView.getSelectedDateViewBefore(row, pos);
        SelectedDateView mSelectedDateViewAfter = mCalendarView.getSelectedDateViewAfter(row, pos);



        // Resets every flag so nothing from the cell's previous update remains.
        mustDraw = false;
        mDrawRight = false;
        mDrawLeft = false;
        mDrawLast = false;
        mDrawFirst = false;



        // A selected cell joins toward whichever neighbour is also selected; column 0 also fills
        // the leading margin and column 6 the trailing one.
        if (mIsSelectedDateExists) {
            //selected date exists
            if (mSelectedDateViewBefore != null) {
                //date before exists
                mDrawLeft = true;
                if (pos == 0) {
                    //selected date at 0 position
                    mDrawFirst = true;

                }
            }

            if (mSelectedDateViewAfter != null) {
                // date after exists
                mDrawRight = true;
                if (pos == 6) {
                    //selected date at 6 position
                    mDrawLast = true;
                }
            }
        } else if (mSelectedDateViewBefore != null && mSelectedDateViewAfter != null) {
            //selected date doesn't exist and date before and after exists
            mustDraw = true;
            // A cell between two selected dates that is not itself selected lies inside a range,
            // so both halves are drawn and mustDraw enables the half disc in draw.
            mDrawRight = true;
            mDrawLeft = true;


            if (pos == 0) {
                mDrawFirst = true;
            } else if (pos == 6) {
                mDrawLast = true;
            }

        }

        // A month edge cuts the half that faces the other month; for example a first day of month
        // in column 3 keeps only its right half.
        mDrawLeft &= !mFirstDayOfMonth;
        mDrawRight &= !mLastDayOfMonth;


        invalidate();
    }



    /**
     * True when either half will be drawn; margin fills alone do not count.
     */
    boolean isTailExists() {
        return mDrawLeft || mDrawRight;
    }




    @Override
    public void draw(Canvas canvas) {

        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int itemWidth = mCalendarView.getItemWidth();
        int itemHeight = mCalendarView.getItemHeight();

        // The cell spans itemWidth within the view, and side is the extra width beyond it, which
        // the first column places before the cell and the last column after it.
        int pixelsPerSide = itemWidth / 2;
        int side = canvasWidth - itemWidth;
        int currentY = 0;

        int bottom = currentY + canvasHeight;
        Paint paint = mSelectedDateTailManager.getPaint();

        if (mDrawFirst) {
            canvas.drawRect(0, 0, side, bottom, paint);
        }
        if (mDrawLast) {
            canvas.drawRect(itemWidth, 0, canvasWidth - 1, bottom, paint);
        }

        // only the first column is offset by the leading margin
        int currentX = (mPos == 0) ? side : 0;


        // Worked example: canvas 120 and item 101 give side 19 and pixelsPerSide 50; in column 0
        // the left half spans 19 to 70 and the right half 70 to 120, so the odd pixel goes to the
        // left half.
        int rightX = currentX + pixelsPerSide + itemWidth % 2;

        if (mDrawLeft) {
            canvas.drawRect(currentX, 0, rightX, bottom, paint);
        }
        if (mDrawRight) {
            canvas.drawRect(rightX, 0, rightX + pixelsPerSide, bottom, paint);
        }





        // Drawn only inside a range; the arc rounds the cut-off side, so a first day of month gets
        // the left half disc and a last day the right one.
        if (mustDraw && (mFirstDayOfMonth || mLastDayOfMonth)){
            int sweepAngle = (mFirstDayOfMonth) ? 180 : -180;
            int startAngle = 90;

            if (mFirstDayOfMonth){
                startAngle = 90;
                sweepAngle = 180;
            }



            // Android angles run clockwise from the right. Starting at 90 (bottom), +180 sweeps
            // through the left side and -180 through the right, and useCenter true fills the
            // wedge.
            oval.set(currentX, 0, itemWidth + currentX, itemHeight);
            canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
        }




    }
}
