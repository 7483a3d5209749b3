/*
 * Draws one small coloured rectangle per flight on a row split into segments, placing each flight
 * in a random slot of its segment. The segment count comes from the owning FaresProgressView, so
 * setFaresProgressView must be called first. computeWidths runs on layout and on count changes;
 * addFlight fixes a flight's x when it is added.
 */
package travel.ozon.mobile.view.start.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseView;
import travel.ozon.mobile.view.start.segments.Arc;
import travel.ozon.mobile.view.utils.ColorHelper;

public class FaresProgressViewStaff extends BaseView {
    private FaresProgressView mFaresProgressView;
    private List<Flight> mFlights = new ArrayList<>();
    private Paint mPaint;
    /**
     * The width of one slot; a segment holds 24 slots, or 12 when there are more than two
     * segments.
     */
    private int mRectWidth;
    private int mSegmentWidth;


    public FaresProgressViewStaff(Context context) {
        super(context);
        init();
    }

    public FaresProgressViewStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaresProgressViewStaff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        int height = getResources().getDimensionPixelSize(R.dimen.fares_item_height);
        super.init(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    void setFaresProgressView(FaresProgressView faresProgressView) {
        mFaresProgressView = faresProgressView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        computeWidths();
    }

    void computeWidths() {
        int segmentCount = mFaresProgressView.getSegmentCount();

        // A zero count keeps the previous widths and avoids dividing by zero.
        if (segmentCount == 0) {
            return;
        }
        int oneWayWidth = CommonUtils.dpToPx(getContext(), 60.0F);
        int widthPerSegment = getWidth() / segmentCount;
        if (segmentCount > 2) {
            oneWayWidth /= 2;
        }
        // Example: if 60 dp gives 120 px, width is 1000 and there are 2 segments, the segment is
        // min(500, 120) = 120 and the slot 120 / 24 = 5. With 4 segments the cap is 60 and 1000 /
        // 4 = 250, so the segment is 60 and the slot 60 / 12 = 5.
        mSegmentWidth = Math.min(widthPerSegment, oneWayWidth);
        mRectWidth = mSegmentWidth / ((segmentCount > 2) ? 12 : 24);
    }

    void addFlight(int segmentPos, Arc.Flight arcFlight) {
        int segmentCount = mFaresProgressView.getSegmentCount();
        Flight flight = new Flight();
        flight.segmentPos = segmentPos;
        int flightSegmentPos = flight.segmentPos;
        int segmentOffset = mSegmentWidth * flightSegmentPos;
        // The slot index range matches computeWidths, so with the widths above a flight in segment
        // 1 lands between x = 120 and 120 + 23 * 5 = 235.
        flight.posX = new Random().nextInt((segmentCount > 2) ? 12 : 24) * mRectWidth + segmentOffset;
        flight.arcFlight = arcFlight;

        mFlights.add(flight);
        invalidate();
    }

    void removeFlight(Arc.Flight arcFlight) {
        for (Flight flight: mFlights) {
            // Flights are matched by reference and only the first match is removed; the break
            // stops the loop before the iterator moves on over the changed list.
            if (flight.arcFlight == arcFlight) {
                mFlights.remove(flight);
                break;
            }
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        for (int i = 0; i < mFlights.size(); i++) {
            Flight flight = mFlights.get(i);
            mPaint.setColor(ColorHelper.getSegmentColorByPosition(getResources(), flight.segmentPos));
            // Ending one pixel short of the next slot leaves a one-pixel gap between neighbouring
            // marks.
            canvas.drawRect(flight.posX, 0, flight.posX + mRectWidth - 1, canvas.getHeight() - 1, mPaint);
        }
    }

    void clear() {
        mFlights.clear();
        invalidate();
    }

    void clear(int segmentPos) {
        // Walking backwards keeps the indices of items not yet visited valid while items are
        // removed.
        for (int i = mFlights.size() - 1; i >= 0; i--) {
            Flight flight = mFlights.get(i);
            if (flight.segmentPos == segmentPos) {
                mFlights.remove(i);
            }
        }
        invalidate();
    }

    private static class Flight {
        int segmentPos;
        int posX;
        Arc.Flight arcFlight;
    }
}
