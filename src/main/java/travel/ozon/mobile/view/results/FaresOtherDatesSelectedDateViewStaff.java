/*
 * Draws a single circle in the color of the owning date view's row segment. The circle is filled
 * when changeSelection(true) was last called and a 1dp outline otherwise. changeSelection
 * invalidates, so the next draw picks the matching paint.
 */
package travel.ozon.mobile.view.results;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.calendar.SelectedDateTailManager;
import travel.ozon.mobile.view.utils.ColorHelper;

class FaresOtherDatesSelectedDateViewStaff extends View {

    private final FaresOtherDatesDateView mSelectedDateView;
    private final Paint mPaintFill;
    private final Paint mPaintStroke;
    private boolean mSelected;

    FaresOtherDatesSelectedDateViewStaff(FaresOtherDatesDateView selectedDateView) {
        super(selectedDateView.getContext());
        mSelectedDateView = selectedDateView;

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setColor(ColorHelper.getSegmentColorByPosition(getResources(),
                mSelectedDateView.getCalendarRowView().getSegmentPos()));
        mPaintFill.setStyle(Paint.Style.FILL);

        // Copying the fill paint keeps the antialiasing and color the same, so the two states
        // differ only in style and stroke width.
        mPaintStroke = new Paint(mPaintFill);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(CommonUtils.dpToPx(getContext(), 1));
    }

    void changeSelection(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Overriding draw rather than onDraw skips the background. Both center coordinates use the
        // width, so in a view taller than it is wide the circle sits at the top. The radius is
        // recomputed on every draw from the parent row's item height.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2,
                SelectedDateTailManager.getDefaultSelectedDateViewRadius(mSelectedDateView.getCalendarRowView()
                        .getOtherDatesCalendarRowParentView().getItemHeight()), mSelected ? mPaintFill : mPaintStroke);
    }
}
