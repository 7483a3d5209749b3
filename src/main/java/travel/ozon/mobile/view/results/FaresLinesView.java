/*
 * Draws a strip of thin vertical bars: one block per fare segment, laid side by side, with each
 * flight's bar placed across its block by the departure hour of its first leg. Widths come from
 * computeWidths, which runs on every layout and every fare update, so the view must receive a fare
 * through update before it is first drawn. Without selected positions, each bar takes its
 * segment's color. With them, unselected bars are painted in the not-selected color first, and
 * each segment's selected bar is painted on top in a second pass.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Segment;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.utils.ColorHelper;

public class FaresLinesView extends View {
    private Paint mPaint;
    private Fare mFare;
    /**
     * Width in pixels of one segment's block; blocks start at x = 0 and follow one another with no
     * gap.
     */
    private int mSegmentWidth;  //одна полоса
    /**
     * Width in pixels of one flight bar, never below FARES_LINE_MIN_WIDTH.
     */
    private int mRectWidth;
    private int mFlightNotSelectedColor;
    /**
     * When set, this needs one entry per fare segment, each a valid flight index within that
     * segment, since draw indexes both the array and the flight list by it.
     */
    private int[] mSelectedFlightsPositions;  //позиции выбранных рейсов по сегментам, если они заданы
    private int FARES_LINE_MIN_WIDTH = 2;

    public FaresLinesView(final Context context) {
        super(context);
        init();
    }

    public FaresLinesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaresLinesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mFlightNotSelectedColor = getResources().getColor(R.color.fares_flight_not_selected);
    }

    /**
     * The width is known only after layout. An update made earlier computes with getWidth() of 0,
     * which gives a segment width of 0 and a bar width of 2; this recomputation then corrects
     * both.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        computeWidths();
    }

    /**
     * Needs at least one segment, since the width is divided by the segment count. Example, with a
     * 300 px width and 60 dp equal to 120 px: three segments give 100 per segment and a cap halved
     * to 60, so blocks are 60 wide with bars of max(2, 60/12) = 5. Two segments give min(150, 120)
     * = 120, with bars of 120/24 = 5.
     */
    private void computeWidths() {
        if (mFare != null) {
            int maxSegmentWidth = CommonUtils.dpToPx(getContext(), 60);
            int fullProjectedWidth = getWidth();
            int segmentsCount = mFare.segments.size();
            int dividedWidth = fullProjectedWidth / segmentsCount;

            if (segmentsCount > 2) {  //при большом числе сегментов уменьшаем максимальную ширину сегмента
                maxSegmentWidth /= 2;
            }

            mSegmentWidth = Math.min(dividedWidth, maxSegmentWidth);
            //ширина полосы: 1/12 сегмента при числе сегментов больше двух, иначе 1/24, но не меньше минимума
            mRectWidth = Math.max(FARES_LINE_MIN_WIDTH, mSegmentWidth / (segmentsCount > 2 ? 12 : 24));
        }

    }

    public void update(final Fare fare) {
        mFare = fare;
        computeWidths();
        invalidate();
    }

    /**
     * The selection is stored before the delegated call, so that call's single invalidate redraws
     * with both the new fare and the new selection.
     */
    public void update(final Fare fare, final int[] selectedFlightsPositions) {
        mSelectedFlightsPositions = selectedFlightsPositions;
        update(fare);
    }

    /**
     * Only the selection changes here, so widths are not recomputed.
     */
    public void update(final int[] selectedFlightsPositions) {
        mSelectedFlightsPositions = selectedFlightsPositions;
        invalidate();
    }

    /**
     * A selected flight's bar is drawn only in the second pass, after every unselected bar, so it
     * sits on top wherever bars overlap.
     */
    @Override
    public void draw(final Canvas canvas) {
        int segmentPos;
        int x = 0;
        for (segmentPos = 0; segmentPos < mFare.segments.size(); segmentPos++) {
            Segment segment = mFare.segments.get(segmentPos);
            if (mSelectedFlightsPositions == null) {
                // With no selection, the color is set once per segment and reused for all of that
                // segment's bars.
                mPaint.setColor(ColorHelper.getSegmentColorByPosition(getResources(), segmentPos));
            }
            for (int flightPos = 0; flightPos < segment.flights.size(); flightPos++) {
                Flight flight = segment.flights.get(flightPos);
                if (mSelectedFlightsPositions == null) {  //если нет выбранных рейсов
                    drawRect(canvas, x, getFlightPosInSegment(flight));
                } else {      //если есть выбранные рейсы - они рисуются вторым проходом позже
                    if (mSelectedFlightsPositions[segmentPos] != flightPos) {   //невыбранный рейс рисуем цветом невыбранного рейса
                        mPaint.setColor(mFlightNotSelectedColor);
                        drawRect(canvas, x, getFlightPosInSegment(flight));
                    }
                }
            }
            // The next segment's block starts right after this one.
            x += mSegmentWidth;
        }

        if (mSelectedFlightsPositions != null) {      //второй проход для выбранных полос

            x = 0;
            for (segmentPos = 0; segmentPos < mFare.segments.size(); segmentPos++) {
                Segment segment = mFare.segments.get(segmentPos);
                mPaint.setColor(ColorHelper.getSegmentColorByPosition(getResources(), segmentPos));
                Flight flight = segment.flights.get(mSelectedFlightsPositions[segmentPos]);
                drawRect(canvas, x, getFlightPosInSegment(flight));
                x += mSegmentWidth;
            }

        }
    }

    /**
     * Maps the first leg's departure hour onto the space left for a bar inside the block, so for
     * hours within 0..24 a bar starts no later than the block width minus the bar width. Example:
     * a block of 120 and a bar of 5 at hour 12 give (int)(115 * 12 / 24) = 57.
     */
    private int getFlightPosInSegment(final Flight flight) {
        float absoluteFlightProjectedWidth = mSegmentWidth - mRectWidth;
        int ret = (int) (absoluteFlightProjectedWidth * flight.legs.get(0).getFromTimeHour() / 24);
        CommonUtils.logD("segment", "flightPosinSegment " + ret);
        return ret;
    }

    /**
     * Fills from x + flightPos across the bar width and the full view height; the right and bottom
     * coordinates end one pixel short of the bar width and canvas height.
     */
    private void drawRect(final Canvas canvas, final int x, final int flightPos) {
        canvas.drawRect(x + flightPos
                , 0
                , x + flightPos + mRectWidth - 1
                , canvas.getHeight() - 1
                , mPaint);
    }
}
