/*
 * Draws every flight of one fare segment against a shared time axis, with each flight shown as a
 * chain of curved legs and horizontal stop lines, and draws local-hour bands behind the selected
 * flight. The owning FareSegmentView supplies the segment, the selected flight, each flight's
 * start x and the pixels-per-minute scale. setFareSegmentView must run before layout, touch or
 * drawing, because those read mSegment and the paints it creates. onLayout derives the vertical
 * spacing and calls update, which rebuilds the geometry objects for all flights but computes text
 * placement and time zones only for the selected one. draw renders the time zones, then the
 * unselected flights, then the selected flight on top, and a single tap selects the flight whose
 * path lies near the touch point.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.fares.dto.Segment;
import travel.ozon.mobile.model.fares.dto.Stop;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.TextDimensionsUtils;
import travel.ozon.mobile.view.utils.TouchUtils;

/**
 * Fields that depend on the segment (paints, bitmap, direction) are set in setFareSegmentView, and
 * sizes that depend on the view height are set in onLayout, so init only holds values that need
 * neither.
 */
public class FareFlightsView extends View {

    /**
     * Owner view that supplies selection, scale and start positions, and that receives every touch
     * event passed to this view.
     */
    private FareSegmentView mFareSegmentView;
    private GestureDetector mGestureDetector;
    private Segment mSegment;
    private Paint mTextPaint;
    private Paint mTextPaintSmall;
    private Paint mAirplaneTextPaint;
    private Paint mPlanePaint;
    private Paint mPointPaint;
    private Paint mPointPaintSelected;
    private Paint mPathPaint;
    private Paint mPathPaintSelected;
    private Paint mStopPaint;
    private Paint mStopPaintSelected;
    private Paint mStopPaintDifferentAirports;
    private Paint mStopPaintDifferentAirportsSelected;
    private Paint mTimeZoneLinePaint;
    private Paint mTimeZoneRectPaint;
    /**
     * Rebuilt from scratch on each update, in the same order as mSegment.flights; tap handling
     * searches this list from the end.
     */
    private List<FlightObject> mFlightObjects = new ArrayList<FlightObject>();
    /**
     * Filled only while the selected flight is laid out: one entry per leg start plus one at the
     * last leg's end, so a flight with n legs yields n+1 entries.
     */
    private List<TimeZone> mTimeZones = new ArrayList<TimeZone>(4);
    private Bitmap mPlaneBitmap;
    /**
     * Empty margin above and below the area the flight curves may occupy.
     */
    private float mVerticalPadding;
    /**
     * Vertical drop of every leg except the last; the remaining height goes to
     * mLastLegVerticalPadding.
     */
    private float mStopVerticalPadding;
    private float mLastLegVerticalPadding;
    /**
     * Height left for the flight paths after both vertical paddings are removed, set in onLayout.
     */
    private float mMiddleHeight;
    private int mTimeZoneLineWidth;
    private int mTimeZoneLineHeight;
    /**
     * Full height of the hour-band rectangles and of the tall tick drawn at each local midnight.
     */
    private int mTimeZoneHighLineHeight;
    /**
     * Tap radius in pixels, used both around leg sample points and around stop lines.
     */
    private int mTouchMaximumDistanceFromPoint;
    /**
     * Spacing along each leg path between the points sampled for hit testing.
     */
    private int mPathPointsDistance;
    private int mPointDiameter;
    private int mAirplaneTextHeight;
    private int mPointTextHeight;
    private int mPaddingTextVertical;
    private int mPaddingTextVerticalSmall;
    private int mPaddingTextVerticalMedium;
    /**
     * True for even segment positions, where flights run from the top edge downwards; odd
     * positions mirror the layout so that flights rise from the bottom, with the plane bitmap and
     * the labels flipped to match.
     */
    private boolean mDrawFlightFromTop;
    /**
     * Gap between a point circle and the plane bitmap; it is counted twice in the offset that
     * shortens end legs.
     */
    private int mPlanePadding;

    public FareFlightsView(Context context) {
        super(context);
        init();
    }

    public FareFlightsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FareFlightsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets up only the values that do not depend on a segment; the paints stay null until
     * setFareSegmentView runs.
     */
    private void init() {
        mPlanePaint = new Paint();
        mPlanePaint.setFilterBitmap(true);
        mVerticalPadding = getResources().getDimensionPixelSize(R.dimen.hight_vertical_padding_el_flights_view);
        mPaddingTextVertical = CommonUtils.dpToPx(getContext(), 10f);
        mPathPointsDistance = CommonUtils.dpToPx(getContext(), 4f);
        mTouchMaximumDistanceFromPoint = CommonUtils.dpToPx(getContext(), 16f);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Binds the view to its segment and builds every paint and the plane bitmap from the segment's
     * position-based color; it has to run before the first layout or draw.
     */
    void setFareSegmentView(FareSegmentView fareSegmentView) {
        mFareSegmentView = fareSegmentView;
        mSegment = mFareSegmentView.getSegment();

        // Selected paths, airplane labels and the plane use the segment's direction color, while
        // unselected flights share notSelectedColor.
        int directionColor = ColorHelper.getSegmentColorByPosition(getResources(), mFareSegmentView.getSegmentPos());
        int notSelectedColor = getResources().getColor(R.color.fares_flight_not_selected);

        //init fields
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_normal_fixed));

        // Copying mTextPaint keeps its anti-aliasing and white color, so only the text size
        // differs.
        mTextPaintSmall = new Paint(mTextPaint);
        mTextPaintSmall.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_medium_fixed));

        mAirplaneTextPaint = new Paint();
        mAirplaneTextPaint.setAntiAlias(true);
        mAirplaneTextPaint.setColor(directionColor);
        mAirplaneTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small_fixed));

        // Approximate ascent of the airplane label, taken as text size minus 2dp; it is added to a
        // baseline to place the label below a point.
        mAirplaneTextHeight = (int) mAirplaneTextPaint.getTextSize() - CommonUtils.dpToPx(getContext(), 2f);

        mPointDiameter = getResources().getDimensionPixelSize(R.dimen.fares_path_stop_width);

        mPlanePadding = CommonUtils.dpToPx(getContext(), 1);

        mPointPaintSelected = new Paint();
        mPointPaintSelected.setAntiAlias(true);
        mPointPaintSelected.setColor(getResources().getColor(R.color.white));
        mPointPaintSelected.setStyle(Paint.Style.FILL);

        // Each selected/unselected pair shares its style and differs only in color; the path, stop
        // and dashed-stop paints below follow the same pattern.
        mPointPaint = new Paint(mPointPaintSelected);
        mPointPaint.setColor(notSelectedColor);

        mPathPaintSelected = new Paint();
        mPathPaintSelected.setAntiAlias(true);
        mPathPaintSelected.setColor(directionColor);
        mPathPaintSelected.setStyle(Paint.Style.STROKE);
        mPathPaintSelected.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.fares_path_width));

        mPathPaint = new Paint(mPathPaintSelected);
        mPathPaint.setColor(notSelectedColor);

        mStopPaintSelected = new Paint();
        mStopPaintSelected.setAntiAlias(true);
        mStopPaintSelected.setColor(getResources().getColor(R.color.white));
        mStopPaintSelected.setStyle(Paint.Style.STROKE);
        // A stroke as wide as the point diameter makes a same-airport stop line as thick as the
        // circles at its ends.
        mStopPaintSelected.setStrokeWidth(mPointDiameter);

        mStopPaint = new Paint(mStopPaintSelected);
        mStopPaint.setColor(notSelectedColor);

        mStopPaintDifferentAirportsSelected = new Paint();
        mStopPaintDifferentAirportsSelected.setAntiAlias(true);
        mStopPaintDifferentAirportsSelected.setColor(getResources().getColor(R.color.white));

        int pathStrokeWidth = CommonUtils.dpToPx(getContext(), 6f);

        mStopPaintDifferentAirportsSelected.setStyle(Paint.Style.STROKE);
        mStopPaintDifferentAirportsSelected.setStrokeWidth(CommonUtils.dpToPx(getContext(), 1f));
        // Dashes are 6dp long with 5dp gaps (6/1.2) and mark a transfer between two different
        // airports.
        mStopPaintDifferentAirportsSelected.setPathEffect(new DashPathEffect(new float[]{pathStrokeWidth, pathStrokeWidth / 1.2f}, 0));

        mStopPaintDifferentAirports = new Paint(mStopPaintDifferentAirportsSelected);
        mStopPaintDifferentAirports.setColor(notSelectedColor);

        mTimeZoneLineWidth = CommonUtils.dpToPx(getContext(), 1f);
        mTimeZoneLineHeight = CommonUtils.dpToPx(getContext(), 6f);

        mTimeZoneLinePaint = new Paint();
        mTimeZoneLinePaint.setAntiAlias(true);
        mTimeZoneLinePaint.setColor(getResources().getColor(R.color.fares_time_zone_line));
        mTimeZoneLinePaint.setStyle(Paint.Style.STROKE);
        mTimeZoneLinePaint.setStrokeWidth(mTimeZoneLineWidth);

        mTimeZoneRectPaint = new Paint();
        mTimeZoneRectPaint.setAntiAlias(true);
        mTimeZoneRectPaint.setColor(getResources().getColor(R.color.fares_time_zone_rect));
        mTimeZoneRectPaint.setStyle(Paint.Style.FILL);

        mPointTextHeight = (int) mTextPaint.getTextSize();

        // Negative value, so adding it pulls stop text up by 3dp.
        mPaddingTextVerticalSmall = -CommonUtils.dpToPx(getContext(), 3f);
        mPaddingTextVerticalMedium = getResources().getDimensionPixelSize(R.dimen.padding_text_vertical_medium);

        // Positions 0, 2, 4… draw from the top; 1, 3, 5… draw from the bottom.
        mDrawFlightFromTop = mFareSegmentView.getSegmentPos() % 2 == 0;

        //init planeBitmap
        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane);
        // The resource is redrawn into a new ARGB_8888 bitmap of the same size so that it can be
        // tinted or rotated through a Canvas.
        mPlaneBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mPlaneBitmap);

        if (mDrawFlightFromTop) {
            // Top-down flights: MULTIPLY tints the original image with the direction color.
            bitmapPaint.setColorFilter(new PorterDuffColorFilter(directionColor, PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        } else {
            // Bottom-up flights: a 180° rotation about the origin sends drawing at (-width,
            // -height) back into the bitmap upside down, and the same rectangle is then colorized.
            canvas.rotate(180);
            canvas.drawBitmap(bitmap, -canvas.getWidth(), -canvas.getHeight(), bitmapPaint);
            CommonUtils.colorizeCanvas(canvas, directionColor, -canvas.getWidth(), -canvas.getHeight(), 0f, 0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example: a height of 600 px with 50 px padding gives a middle height of 500; with 2
        // stops the first try is 500 / 3.61 ≈ 138.5 px per stop leg.
        mMiddleHeight = getHeight() - 2 * mVerticalPadding;
        float k = 1.61f;
        mStopVerticalPadding = mMiddleHeight / (mSegment.stopsCount + k);
        mTimeZoneHighLineHeight = CommonUtils.dpToPx(getContext(), 36f);

        // When legs would drop less than 80dp each, k shrinks to 1.1, which gives more height to
        // each stop leg and less to the last leg, and the hour bands shrink to 80%.
        if (mStopVerticalPadding < CommonUtils.dpToPx(getContext(), 80f)) {
            k = 1.1f;
            mStopVerticalPadding = mMiddleHeight / (mSegment.stopsCount + k);
            mTimeZoneHighLineHeight *= 0.8f;
        }

        // Because stopsCount·(M/(stops+k)) + k·(M/(stops+k)) = M, the last leg always ends exactly
        // at the far edge of the middle area; with no stops the single leg spans all of it.
        mLastLegVerticalPadding = mSegment.stopsCount == 0 ? mMiddleHeight : mStopVerticalPadding * k;

        // Geometry is recomputed for the new height without requesting a redraw from inside
        // layout.
        update(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps only switch between flights, so detection is skipped when there is a single flight;
        // every event still reaches the owner, and returning true keeps the rest of the gesture
        // coming here.
        if (mSegment.flights.size() > 1) {
            mGestureDetector.onTouchEvent(event);
        }

        mFareSegmentView.onTouchEvent(event);
        return true;
    }

    /**
     * Discards and rebuilds all flight objects and time zones; pass true to redraw afterwards.
     */
    public void update(boolean allowInvalidate) {
        mFlightObjects.clear();
        mTimeZones.clear();

        Flight selectedFlight = mFareSegmentView.getSelectedFlight();

        for (Flight flight : mSegment.flights) {
            FlightObject flightObject = new FlightObject();
            flightObject.startPosX = mFareSegmentView.getStartPositionForFlight(flight);
            flightObject.flight = flight;

            // Selection is matched by reference, and labels, airplane text and time zones are
            // built only for the matching flight.
            boolean isSelected = flight == selectedFlight;
            updateLegsAndStops(flightObject, isSelected);

            if (isSelected) {
                // Runs after updateLegsAndStops because it reads the legs' positions and the
                // fromTime and toTime strings set there.
                updateFlightTextPoints(flightObject);
            }

            mFlightObjects.add(flightObject);
        }

        if (allowInvalidate) {
            invalidate();
        }
    }

    private void updateFlightTextPoints(FlightObject flightObject) {
        updateFlightTextPoint(flightObject, true);
        updateFlightTextPoint(flightObject, false);
    }

    /**
     * Builds the departure label from the first leg or the arrival label from the last leg, and
     * picks the side of the point and any truncation so that the wider of the two lines fits in
     * the view.
     */
    private void updateFlightTextPoint(FlightObject flightObject, boolean atStartPoint) {
        if (atStartPoint) {
            flightObject.startTextPoint = new PointTextObject();
        } else {
            flightObject.endTextPoint = new PointTextObject();
        }

        PointTextObject pointTextObject = atStartPoint ? flightObject.startTextPoint : flightObject.endTextPoint;
        LegObject legObject = atStartPoint ? flightObject.legObjects.get(0) : flightObject.legObjects.get(flightObject.legObjects.size() - 1);

        pointTextObject.airport = atStartPoint ? legObject.leg.from.airport + ", " + legObject.leg.from.code :
                legObject.leg.to.airport + ", " + legObject.leg.to.code;
        pointTextObject.time = atStartPoint ? legObject.fromTime + ", " + getResources().getString(R.string.fares_departure) :
                legObject.toTime + ", " + getResources().getString(R.string.fares_arrival);

        float textWidth = Math.max(
                TextDimensionsUtils.getTextWidth(pointTextObject.airport, mTextPaint),
                TextDimensionsUtils.getTextWidth(pointTextObject.time, mTextPaintSmall)
        );

        // A start label goes to the right of the point (LEFT align) when it fits, and otherwise to
        // the left; an end label goes to the left (RIGHT align) unless it would cross x=0.
        pointTextObject.textAlign = (atStartPoint ? legObject.startPosX + textWidth <= getWidth() : legObject.endPosX - textWidth < 0) ?
                Paint.Align.LEFT : Paint.Align.RIGHT;

        // If the fallback side also overflows, the label goes back to the first side and is cut to
        // the space there. Example: width 1000, start x 200, text 1100 → RIGHT, then 200−1100<0,
        // so LEFT and ellipsized to 800 px.
        if ((atStartPoint ? pointTextObject.textAlign == Paint.Align.RIGHT : pointTextObject.textAlign == Paint.Align.LEFT) &&
                (atStartPoint ? legObject.startPosX - textWidth < 0 : legObject.endPosX + textWidth > getWidth())) {
            pointTextObject.textAlign = pointTextObject.textAlign == Paint.Align.LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT;
            float symbolsWidth = atStartPoint ? getWidth() - legObject.startPosX : legObject.endPosX;
            pointTextObject.airport = TextDimensionsUtils.ellipsize(pointTextObject.airport, symbolsWidth, mTextPaint);
            pointTextObject.time = TextDimensionsUtils.ellipsize(pointTextObject.time, symbolsWidth, mTextPaintSmall);
        }
    }

    /**
     * Places the "airplane, airline" label for one leg of the selected flight; the airline part is
     * dropped when empty.
     */
    private void updateLegAirplaneText(LegObject legObject) {
        AirplaneTextObject airplaneTextObject = new AirplaneTextObject();
        airplaneTextObject.airplane = legObject.leg.airplane + (CommonUtils.isStringEmpty(legObject.leg.airline) ? "" : (", " + legObject.leg.airline));

        // The offset from the anchor point is 40dp for Start or Middle legs longer than 720
        // minutes (12 h) and 20dp otherwise.
        float padding = CommonUtils.dpToPx(getContext(),
                legObject.type == LegObject.Type.Start || legObject.type == LegObject.Type.Middle ?
                        (legObject.leg.getDurationInMinutes() > 720 ? 40f : 20f) : 20f);
        float topPadding = CommonUtils.dpToPx(getContext(), 10f);

        float textWidth = TextDimensionsUtils.getTextWidth(airplaneTextObject.airplane, mAirplaneTextPaint);

        if (legObject.type == LegObject.Type.Start) {
            // Start legs anchor at the start point and prefer to extend right; they flip to the
            // left of the point if the text would pass the right edge.
            airplaneTextObject.textAlign = legObject.startPosX + padding + textWidth > getWidth() ? Paint.Align.RIGHT : Paint.Align.LEFT;
            airplaneTextObject.posX = legObject.startPosX + (airplaneTextObject.textAlign == Paint.Align.LEFT ? padding : -padding);

            // If the left side overflows too, the label goes back to the right side and is
            // ellipsized to the remaining width.
            if (airplaneTextObject.textAlign == Paint.Align.RIGHT && airplaneTextObject.posX - textWidth < 0) {
                airplaneTextObject.textAlign = Paint.Align.LEFT;
                airplaneTextObject.posX = legObject.startPosX + padding;

                float symbolsWidth = getWidth() - airplaneTextObject.posX;
                airplaneTextObject.airplane = TextDimensionsUtils.ellipsize(airplaneTextObject.airplane, symbolsWidth, mAirplaneTextPaint);
            }

            // The label goes below the start point when drawing top-down (baseline lowered by the
            // text height) and above it otherwise.
            airplaneTextObject.posY = legObject.startPosY + (mDrawFlightFromTop ? (mAirplaneTextHeight + topPadding) : -topPadding);
        } else if (legObject.type == LegObject.Type.End || legObject.type == LegObject.Type.StartEnd) {
            // End and single-leg flights anchor at the end point and prefer to extend left,
            // flipping right only when x would go negative.
            airplaneTextObject.textAlign = legObject.endPosX - padding - textWidth < 0 ? Paint.Align.LEFT : Paint.Align.RIGHT;
            airplaneTextObject.posX = legObject.endPosX + (airplaneTextObject.textAlign == Paint.Align.LEFT ? padding : -padding);

            if (airplaneTextObject.textAlign == Paint.Align.LEFT && airplaneTextObject.posX + textWidth > getWidth()) {
                airplaneTextObject.textAlign = Paint.Align.RIGHT;
                airplaneTextObject.posX = legObject.endPosX - padding;

                // posX is the space available to the left when right-aligned, so it serves as the
                // ellipsize width.
                airplaneTextObject.airplane = TextDimensionsUtils.ellipsize(airplaneTextObject.airplane, airplaneTextObject.posX, mAirplaneTextPaint);
            }

            // Mirrors the start case: above the end point top-down, below it bottom-up.
            airplaneTextObject.posY = legObject.endPosY + (mDrawFlightFromTop ? -topPadding : mAirplaneTextHeight + topPadding);
        } else {
            // isAlignLeft means the label sits left of the leg's midpoint; top-down flights try
            // that side first.
            boolean isAlignLeft = mDrawFlightFromTop;

            updateLegObjectTypeMiddleAirlineTextPos(airplaneTextObject, legObject, padding, isAlignLeft);

            boolean needReflectText = isAlignLeft ? airplaneTextObject.posX - textWidth < 0 : airplaneTextObject.posX + textWidth > getWidth();

            if (needReflectText) {
                isAlignLeft = !isAlignLeft;
                updateLegObjectTypeMiddleAirlineTextPos(airplaneTextObject, legObject, padding, isAlignLeft);

                // After a flip that still overflows, the label returns to the original side and is
                // cut to the space on that side: posX when it lies to the left, width − posX when
                // it lies to the right.
                boolean needEllipsize = isAlignLeft ? airplaneTextObject.posX - textWidth < 0 : airplaneTextObject.posX + textWidth > getWidth();

                if (needEllipsize) {
                    isAlignLeft = !isAlignLeft;
                    updateLegObjectTypeMiddleAirlineTextPos(airplaneTextObject, legObject, padding, isAlignLeft);
                    airplaneTextObject.airplane = TextDimensionsUtils.ellipsize(airplaneTextObject.airplane, isAlignLeft ? airplaneTextObject.posX : getWidth() - airplaneTextObject.posX, mAirplaneTextPaint);
                }
            }

            // A label to the left of its anchor ends at posX, so it needs RIGHT alignment, and the
            // reverse holds for the right side.
            airplaneTextObject.textAlign = isAlignLeft ? Paint.Align.RIGHT : Paint.Align.LEFT;
            // Vertically the label sits a quarter of the way down the leg, with its baseline
            // lowered by the text height.
            airplaneTextObject.posY = legObject.startPosY + (legObject.endPosY - legObject.startPosY) * 0.25f + mAirplaneTextHeight;
        }

        legObject.airplaneTextObject = airplaneTextObject;
    }

    private void updateLegObjectTypeMiddleAirlineTextPos(AirplaneTextObject airplaneTextObject, LegObject legObject, float padding, boolean isAlignLeft) {
        // Anchor is the horizontal midpoint of the leg, shifted by padding toward the chosen side.
        airplaneTextObject.posX = legObject.startPosX + (legObject.endPosX - legObject.startPosX) * 0.5f +
                (isAlignLeft ? -padding : padding);

    }

    /**
     * Lays out one flight left to right: x advances by each leg's duration and each stop's length
     * times pixels per minute, while y changes only across legs. Example at 2 px/min from x=100: a
     * 60 min leg spans 100→220, a 45 min stop 220→310, and a 90 min leg 310→490.
     */
    private void updateLegsAndStops(FlightObject flight, boolean addTextAtributes) {
        flight.legObjects.clear();
        flight.stopObjects.clear();

        Flight flightEntity = flight.flight;
        float lastPosX = flight.startPosX;
        // Top-down flights start on the upper edge of the middle area; bottom-up flights start one
        // pixel above its lower edge.
        float lastPosY = mDrawFlightFromTop ? mVerticalPadding : mVerticalPadding + mMiddleHeight - 1;

        for (int i = 0; i < flightEntity.legs.size(); i++) {
            Leg leg = flightEntity.legs.get(i);

            float width = leg.getDurationInMinutes() * mFareSegmentView.getPixelsPerMinute();
            // Every leg except the last drops mStopVerticalPadding, and the last one drops
            // mLastLegVerticalPadding; the sign follows the drawing direction.
            float verticalHeight = (i < flightEntity.legs.size() - 1 ? mStopVerticalPadding : mLastLegVerticalPadding) * (mDrawFlightFromTop ? 1 : -1);

            float endPosX = lastPosX + width;
            float endPosY = lastPosY + verticalHeight;

            LegObject legObject = new LegObject();
            legObject.leg = leg;
            // Positions are truncated to whole pixels; lastPosX itself stays a float so that
            // rounding does not build up along the chain.
            legObject.startPosX = (int) lastPosX;
            legObject.startPosY = (int) lastPosY;
            legObject.endPosX = (int) endPosX;
            legObject.endPosY = (int) endPosY;
            legObject.fromTime = leg.getFromTimeString();

            legObject.type = flightEntity.legs.size() == 1 ? LegObject.Type.StartEnd :
                    i == 0 ? LegObject.Type.Start : i == flightEntity.legs.size() - 1 ? LegObject.Type.End : LegObject.Type.Middle;

            // The offset (half a point, two plane paddings and the plane height) is how far End
            // and single-leg paths stop short of the end point to leave room for the plane bitmap.
            legObject.computePath(addTextAtributes, mPointDiameter / 2 + mPlanePadding * 2 + mPlaneBitmap.getHeight(), mPathPointsDistance);

            //if needs add date to time string (arrival at another day)
            if (i == flightEntity.legs.size() - 1 && !flightEntity.legs.get(0).fromDate.equals(leg.toDate)) {
                Calendar cal = leg.getToCalendar();

                String day = TimeUtils.getDay(cal);
                String month = TimeUtils.getMonth(cal, true);
                legObject.toTime = day + " " + month + ". " + leg.getToTimeString();
            } else if (i == 0 || i == flightEntity.legs.size() - 1) {
                legObject.toTime = leg.getToTimeString();
            }

            if (addTextAtributes) updateLegAirplaneText(legObject);

            flight.legObjects.add(legObject);

            lastPosX += width;
            lastPosY += verticalHeight;

            if (i < flightEntity.legs.size() - 1) {
                StopObject stopObject = new StopObject();
                // Stop i sits between legs i and i+1, so each flight needs at least legs.size() −
                // 1 stops.
                stopObject.stop = flightEntity.stops.get(i);

                int minutesCount = TimeUtils.getMinutesCount(stopObject.stop.time);
                width = minutesCount * mFareSegmentView.getPixelsPerMinute();

                stopObject.arrivalLeg = leg;
                stopObject.departureLeg = flightEntity.legs.get(i + 1);
                // A transfer counts as a change of airport when the arrival code differs from the
                // next departure code; that choice selects the dashed path and the extra code
                // labels.
                stopObject.differentAirports = !leg.to.code.equals(stopObject.departureLeg.from.code);

                stopObject.startPosX = (int) endPosX;
                stopObject.endPosX = (int) (endPosX + width);
                // A stop keeps the y of the previous leg's end, so it draws as a horizontal line
                // and lastPosY is not advanced.
                stopObject.posY = (int) endPosY;
                stopObject.computePath();

                if (addTextAtributes) updateStopText(stopObject, minutesCount);

                flight.stopObjects.add(stopObject);

                lastPosX += width;
            }

            //time zones
            if (addTextAtributes) {
                mTimeZones.add(getTimeZone(legObject, true));

                if (i == flightEntity.legs.size() - 1) {
                    mTimeZones.add(getTimeZone(legObject, false));
                }
            }
        }
    }

    /**
     * Builds the three text lines for a stop of the selected flight and decides whether they go
     * above or below the stop line.
     */
    private void updateStopText(StopObject stopObject, int minutesCount) {
        StopTextObject stopTextObject = new StopTextObject();

        String city = stopObject.stop.city.city;
        String country = stopObject.stop.city.country;
        // The country is appended only when both city and country are non-empty.
        stopTextObject.city = city + (CommonUtils.isStringEmpty(country) ? "" :
                (CommonUtils.isStringEmpty(city) ? "" : ", " + country));

        stopTextObject.airport = stopObject.stop.city.code + ", " + stopObject.stop.city.airport;

        // For a change of airport the line reads as the capitalized transfer word plus the
        // different-airports note and carries no duration; otherwise it reads as "duration,
        // transfer".
        stopTextObject.time = (stopObject.differentAirports ? CommonUtils.capitalize(getResources().getString(R.string.fares_transfer)) :
                TimeUtils.minutesToString(minutesCount) + ", " + getResources().getString(R.string.fares_transfer))
                + (stopObject.differentAirports ?  ". " + getResources().getString(R.string.fares_transfer_different_airports) : "");

        // Only the city and time lines are measured to decide whether the text fits; the airport
        // line is left out of this check.
        float textWidth = Math.max(
                TextDimensionsUtils.getTextWidth(stopTextObject.city, mTextPaint),
                TextDimensionsUtils.getTextWidth(stopTextObject.time, mTextPaintSmall)
        );

        //draw at bottom if text does not fit at top
        if (mDrawFlightFromTop ? stopObject.startPosX + textWidth > getWidth() : stopObject.endPosX - textWidth < 0) {
            // The default block above the line grows away from the stop's start (rightwards
            // top-down); the bottom placement grows from the other end, so it is tried when the
            // first overflows.
            stopTextObject.drawAtBottom = true;

            //back to top with ellipsized text if it does not fit at bottom either
            if (mDrawFlightFromTop ? stopObject.endPosX - textWidth < 0 : stopObject.startPosX + textWidth > getWidth()) {
                stopTextObject.drawAtBottom = false;
                float symbolsWidth = mDrawFlightFromTop ? getWidth() - stopObject.startPosX : stopObject.endPosX;
                stopTextObject.city = TextDimensionsUtils.ellipsize(stopTextObject.city, symbolsWidth, mTextPaint);
                stopTextObject.time = TextDimensionsUtils.ellipsize(stopTextObject.time, symbolsWidth, mTextPaintSmall);
            }
        }

        stopObject.stopTextObject = stopTextObject;
    }

    /**
     * Finds where the local hour grid falls on the x axis for a leg's start or end point. It steps
     * back from the point by the local time of day to the x of the last local midnight, then works
     * out the hour slot that starts at or just left of x=0.
     */
    private TimeZone getTimeZone(LegObject legObject, boolean atStartCoordinate) {
        float legPosX = atStartCoordinate ? legObject.startPosX : legObject.endPosX;

        Leg leg = legObject.leg;

        int minutesCount = atStartCoordinate ? leg.getFromTimeMinutesCount() :
                leg.getToTimeMinutesCount();

        float pixelsPerHour = mFareSegmentView.getPixelsPerHour();

        float day24Hours = 24 * pixelsPerHour;
        // Example: at 10 px/hour, x=500 and a local time of 10:30 (630 min), the part is
        // 240·630/1440 = 105, so midnight lies at x=395.
        float day24HoursPart = day24Hours * (minutesCount / 1440f);
        float day24HoursCoordinate = legPosX - day24HoursPart;

        TimeZone timeZone = new TimeZone();
        timeZone.posY = atStartCoordinate ? legObject.startPosY : legObject.endPosY;

        // Midnight on x=0 within float tolerance: slot 1 starts right at the left edge.
        if (Math.abs(day24HoursCoordinate) < 0.001) {
            timeZone.startHour = 1;
            timeZone.startPosX = 0;
        } else if (day24HoursCoordinate > 0) {
            // For a midnight at 395 with 10 px/h: 24 − (int)(155/10) = 9, and 395 % 10 − 10 = −5,
            // so the slot starting at −5 is hour 9, which lies 40 slots before midnight.
            timeZone.startHour = 24 - (int) ((day24HoursCoordinate % day24Hours) / pixelsPerHour);
            timeZone.startPosX = (int) (day24HoursCoordinate % pixelsPerHour - pixelsPerHour);
        } else if (day24HoursCoordinate < 0) {
            // For a midnight at −25 with 10 px/h: hour (int)2.5+1 = 3 starts at −25 − (−20) = −5,
            // two slots after midnight.
            timeZone.startHour = (int) (-day24HoursCoordinate / pixelsPerHour) + 1;
            timeZone.startPosX = (int) (day24HoursCoordinate - (int) (day24HoursCoordinate / pixelsPerHour) * pixelsPerHour);
        }

        return timeZone;
    }

    /**
     * Overrides draw rather than onDraw and paints everything in layers: hour bands at the back,
     * then unselected flights, then the selected flight over them.
     */
    @Override
    public void draw(Canvas canvas) {
        drawTimeZones(canvas);

        Flight selectedFlight = mFareSegmentView.getSelectedFlight();

        FlightObject selectedFlightObject = null;

        for (FlightObject flightObject : mFlightObjects) {
            if (flightObject.flight == selectedFlight) {
                selectedFlightObject = flightObject;
            } else {
                drawFlight(flightObject, false, canvas);
            }
        }

        //draw selected path over unselected
        drawFlight(selectedFlightObject, true, canvas);
    }

    /**
     * For each time zone, steps one hour slot at a time from startPosX to the right edge. Each
     * slot gets a band rectangle, plus short ticks at slot boundaries that rise from the zone's
     * baseline.
     */
    private void drawTimeZones(Canvas canvas) {
        float pixelsPerHour = mFareSegmentView.getPixelsPerHour();

        for (TimeZone timeZone : mTimeZones) {
            int posY = timeZone.posY;
            int hour = timeZone.startHour;

            //from left to right
            for (float posX = timeZone.startPosX; posX < getWidth(); posX+=pixelsPerHour) {
                float highLineHeight = 0;

                // Band profile in sixths of the full height: hours 1–6 give 6…1 below the line,
                // hours 7–12 give 1…6 above it, hours 13–18 give 6…1 above, and hours 19–24 give
                // 1…6 below, so the band peaks above around noon and below around midnight.
                if (hour <= 6) {
                    highLineHeight = 7 - hour;
                } else if (hour <= 12) {
                    highLineHeight = -(hour - 6);
                } else if (hour <= 18) {
                    highLineHeight = -(19 - hour);
                } else {
                    highLineHeight = hour - 18;
                }

                highLineHeight = highLineHeight * mTimeZoneHighLineHeight / 6f;

                // Positive heights extend downward from posY and negative ones upward, so top ≤
                // bottom holds either way.
                canvas.drawRect((int) posX, timeZone.posY + (highLineHeight > 0 ? 0 : highLineHeight),
                        (int) (posX + pixelsPerHour), timeZone.posY + (highLineHeight > 0 ? highLineHeight : 0),
                        mTimeZoneRectPaint);

                // Only the first slot draws its left tick, since every later left edge is the
                // previous slot's right tick; a left tick of hour 1 or a right tick of hour 24 is
                // drawn tall to mark midnight.
                if (posX == timeZone.startPosX) {
                    canvas.drawLine((int) posX, posY - (hour == 1 ? mTimeZoneHighLineHeight : mTimeZoneLineHeight), (int) posX, posY, mTimeZoneLinePaint);
                }

                canvas.drawLine((int) (posX + pixelsPerHour), posY - (hour == 24 ? mTimeZoneHighLineHeight : mTimeZoneLineHeight),
                        (int) (posX + pixelsPerHour), posY, mTimeZoneLinePaint);

                hour = hour == 24 ? 1 : hour+1;
            }
            // Baseline for this zone across the full width, drawn after its bands and ticks.
            canvas.drawLine(0, posY, getWidth() - 1, posY, mTimeZoneLinePaint);
        }
    }

    /**
     * Draws legs first, then the two end points, then stops, so that stop circles and lines cover
     * the leg ends.
     */
    private void drawFlight(FlightObject flightObject, boolean addTextAttributes, Canvas canvas) {
        for (int i = 0; i < flightObject.legObjects.size(); i++) {
            LegObject legObject = flightObject.legObjects.get(i);
            drawLeg(legObject, addTextAttributes, canvas);
        }

        drawPoint(flightObject, flightObject.legObjects.get(0), flightObject.startTextPoint, true, addTextAttributes, canvas);
        drawPoint(flightObject, flightObject.legObjects.get(flightObject.legObjects.size() - 1), flightObject.endTextPoint, false, addTextAttributes, canvas);

        for (int i = 0; i < flightObject.stopObjects.size(); i++) {
            StopObject stopObject = flightObject.stopObjects.get(i);
            drawStop(stopObject, addTextAttributes, canvas);
        }
    }

    /**
     * For the selected flight, stacks the label lines on the outer side of the point, away from
     * the legs, then draws the circle.
     */
    private void drawPoint(FlightObject flightObject, LegObject legObject, PointTextObject pointTextObject,
                           boolean isStartPoint, boolean addTextAttributes, Canvas canvas) {
        float posX = isStartPoint ? legObject.startPosX : legObject.endPosX;
        float posY = isStartPoint ? legObject.startPosY : legObject.endPosY;

        //draw point text
        Rect rect = new Rect();

        if (addTextAttributes) {
            mTextPaint.setTextAlign(pointTextObject.textAlign);
            mTextPaintSmall.setTextAlign(pointTextObject.textAlign);

            //text base position
            float textPosY = isStartPoint ? posY - (mPointTextHeight + mPaddingTextVerticalMedium) * 2 : posY - mPaddingTextVerticalMedium;

            //offset of the time line
            textPosY += (mDrawFlightFromTop ? !isStartPoint : isStartPoint) ?
                    mPaddingTextVertical + mPointTextHeight + mPaddingTextVerticalMedium : -mPaddingTextVertical -mPointTextHeight;

            //Airplane text at arrival point
            if (!isStartPoint) {
                String legAAirplane = flightObject.legObjects.get(0).leg.airplane;
                String legBAirplane = flightObject.legObjects.get(flightObject.legObjects.size() - 1).leg.airplane;

                // The arrival airplane is printed only when the last leg's airplane differs from
                // the first leg's; otherwise the departure point's airplane line names it.
                if (!legAAirplane.equals(legBAirplane)) {
                    mAirplaneTextPaint.setTextAlign(mTextPaint.getTextAlign());
                    canvas.drawText(legObject.leg.airplane, posX, textPosY, mAirplaneTextPaint);

                    // Advances the baseline by the measured height of that airplane text before
                    // the time line.
                    mAirplaneTextPaint.getTextBounds(legBAirplane, 0, legBAirplane.length(), rect);
                    textPosY += rect.height() + mPaddingTextVerticalMedium;
                }
            }

            //airport time
            canvas.drawText(pointTextObject.time, posX, textPosY, mTextPaintSmall);

            //airport code and name
            textPosY = mPointTextHeight + textPosY + mPaddingTextVerticalMedium;
            canvas.drawText(pointTextObject.airport, posX, textPosY, mTextPaint);

            //city name
            textPosY += (mPointTextHeight + mPaddingTextVerticalMedium);
            canvas.drawText(isStartPoint ? legObject.leg.from.city : legObject.leg.to.city, posX, textPosY, mTextPaint);

            //Airplane text at departure point
            if (isStartPoint) {
                // At the departure point the airplane line goes under the city, spaced by its
                // measured height.
                mAirplaneTextPaint.getTextBounds(legObject.leg.airplane, 0, legObject.leg.airplane.length(), rect);
                textPosY += rect.height() + mPaddingTextVerticalMedium;

                mAirplaneTextPaint.setTextAlign(mTextPaint.getTextAlign());
                canvas.drawText(legObject.leg.airplane, posX, textPosY, mAirplaneTextPaint);
            }
        }

        //draw point
        drawPoint(posX, posY, addTextAttributes, canvas);
    }

    private void drawPoint(float posX, float posY, boolean addTextAttributes, Canvas canvas) {
        // The filled circle is white for the selected flight and gray for others, and each stop
        // and end point uses it.
        canvas.drawCircle(posX, posY, mPointDiameter / 2f, addTextAttributes ? mPointPaintSelected : mPointPaint);
    }

    /**
     * Stop text is drawn bottom line first (city) and moves up for the airport and time lines;
     * RIGHT alignment at endPosX is used for the bottom block top-down and the top block
     * bottom-up.
     */
    private void drawStop(StopObject stopObject, boolean addTextAttributes, Canvas canvas) {
        if (addTextAttributes) {
            mTextPaint.setTextAlign((stopObject.stopTextObject.drawAtBottom ? mDrawFlightFromTop : !mDrawFlightFromTop) ?
                    Paint.Align.RIGHT : Paint.Align.LEFT);
            mTextPaintSmall.setTextAlign(mTextPaint.getTextAlign());

            float posX = (stopObject.stopTextObject.drawAtBottom ? mDrawFlightFromTop : !mDrawFlightFromTop) ? stopObject.endPosX : stopObject.startPosX;
            // Below the line the city baseline is pushed down two text heights (minus 3dp), so the
            // upward-stacked block starts just under the stop; above the line it starts one
            // padding over it.
            int posY =  stopObject.stopTextObject.drawAtBottom ? stopObject.posY + mPaddingTextVertical + mPointTextHeight * 2
                    + mPaddingTextVerticalSmall : stopObject.posY - mPaddingTextVertical;
            canvas.drawText(stopObject.stopTextObject.city, posX, posY, mTextPaint);

            posY -= mPaddingTextVerticalMedium + mPointTextHeight;
            canvas.drawText(stopObject.stopTextObject.airport, posX, posY, mTextPaintSmall);

            posY -= mPaddingTextVerticalMedium + mPointTextHeight;
            canvas.drawText(stopObject.stopTextObject.time, posX, posY, mTextPaintSmall);

            if (stopObject.differentAirports) {
                String codeFrom = stopObject.arrivalLeg.to.code;
                String codeTo = stopObject.departureLeg.from.code;
                // The two airport codes are centered on the stop's ends, on the opposite side of
                // the line from the text block.
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(codeFrom, stopObject.startPosX, stopObject.stopTextObject.drawAtBottom ?
                        stopObject.posY - mPaddingTextVertical : stopObject.posY + mPaddingTextVertical + mPointTextHeight + mPaddingTextVerticalSmall, mTextPaint);
                canvas.drawText(codeTo, stopObject.endPosX, stopObject.stopTextObject.drawAtBottom ?
                        stopObject.posY - mPaddingTextVertical: stopObject.posY + mPaddingTextVertical + mPointTextHeight + mPaddingTextVerticalSmall, mTextPaint);
            }
        }

        //draw path
        if (stopObject.differentAirports) {
            // A change of airport uses the dashed Path; a same-airport stop is a solid line as
            // thick as a point.
            canvas.drawPath(stopObject.path, addTextAttributes ? mStopPaintDifferentAirportsSelected : mStopPaintDifferentAirports);
        } else {
            canvas.drawLine(stopObject.startPosX, stopObject.posY, stopObject.endPosX, stopObject.posY,
                    addTextAttributes ? mStopPaintSelected : mStopPaint);
        }

        //draw starting point
        drawPoint(stopObject.startPosX, stopObject.posY, addTextAttributes, canvas);

        //draw arrival point
        drawPoint(stopObject.endPosX, stopObject.posY, addTextAttributes, canvas);
    }

    /**
     * Draws the leg curve and, for the selected flight only, the plane bitmap and the airline
     * label placed by updateLegAirplaneText.
     */
    private void drawLeg(LegObject legObject, boolean addTextAttributes, Canvas canvas) {
        //draw leg path
        canvas.drawPath(legObject.path, addTextAttributes ? mPathPaintSelected : mPathPaint);

        if (addTextAttributes) {
            //draw leg plane
            if (legObject.type == LegObject.Type.End || legObject.type == LegObject.Type.StartEnd) {
                // The plane sits centered on the end x in the gap computePath left before the end
                // point: above the circle top-down, below it bottom-up.
                canvas.drawBitmap(mPlaneBitmap,
                        legObject.endPosX - mPlaneBitmap.getWidth() / 2,
                        legObject.endPosY + (mDrawFlightFromTop ? -mPointDiameter / 2 - mPlanePadding - mPlaneBitmap.getHeight() :
                                mPointDiameter / 2 + mPlanePadding),
                        mPlanePaint);
            }

            //Airline text
            mAirplaneTextPaint.setTextAlign(legObject.airplaneTextObject.textAlign);
            canvas.drawText(legObject.airplaneTextObject.airplane, legObject.airplaneTextObject.posX,
                    legObject.airplaneTextObject.posY, mAirplaneTextPaint);
        }
    }

    /**
     * Geometry for one flight; startTextPoint and endTextPoint stay null unless the flight was
     * selected at the last update.
     */
    private static class FlightObject {
        Flight flight;
        List<LegObject> legObjects = new ArrayList<LegObject>();
        List<StopObject> stopObjects = new ArrayList<StopObject>();
        int startPosX;

        PointTextObject startTextPoint;
        PointTextObject endTextPoint;
    }

    private static class StopObject {
        Leg arrivalLeg;
        Leg departureLeg;
        Stop stop;
        /**
         * Only used for dashed stops, because a dash effect needs a Path.
         */
        final Path path = new Path();

        int startPosX;
        int endPosX;
        int posY;
        boolean differentAirports;
        StopTextObject stopTextObject;

        void computePath() {
            path.reset();
            path.moveTo(startPosX, posY);
            path.lineTo(endPosX, posY);
        }
    }

    private static class StopTextObject {
        boolean drawAtBottom;
        String city;
        String airport;
        String time;
    }

    /**
     * Screen geometry for one leg, plus the sampled points that tap detection checks.
     */
    private static class LegObject {
        enum Type {Start, Middle, End, StartEnd}

        Leg leg;
        final Path path = new Path();

        Type type;
        int startPosX;
        int startPosY;
        int endPosX;
        int endPosY;
        AirplaneTextObject airplaneTextObject;
        String fromTime;
        String toTime;
        List<Point> pathPoints;

        /**
         * Start legs leave vertically and turn horizontal, Middle legs form an S that is
         * horizontal at both ends, End legs leave horizontally and arrive vertically, and single
         * legs are vertical at both ends. All of them end one pixel short of the end point in each
         * direction.
         */
        void computePath(boolean addTextAttributes, int offset, int distance) {
            path.reset();
            path.moveTo(startPosX, startPosY);

            float w = endPosX - startPosX;
            float h = endPosY - startPosY;

            if (type == Type.Start) {
                path.rCubicTo(0, h * 0.5f, w * 0.5f, h + (h < 0 ? 1 : -1), w - 1, h + (h < 0 ? 1 : -1));
            } else if (type == Type.End) {
                // End curves stop offset pixels short of the end y to leave room for the plane.
                path.rCubicTo(w * 0.5f, 0, w - 1, ((h < 0 ? offset : -offset) + h) * 0.5f, w - 1, h + (h < 0 ? offset + 1 : -offset - 1));
                // Unselected flights draw no plane, so a straight segment closes the gap to one
                // pixel short of the end point.
                if (!addTextAttributes) {
                    path.lineTo(startPosX + w - 1, startPosY + h + (h < 0 ? 1 : -1));
                }
            } else if (type == Type.StartEnd) {
                path.rCubicTo(0, ((h < 0 ? offset : -offset) + h) * 0.5f, w - 1, ((h < 0 ? offset : -offset) + h) * 0.5f, w - 1,
                        h + (h < 0 ? offset + 1 : -offset - 1));
                if (!addTextAttributes) {
                    path.lineTo(startPosX + w - 1, startPosY + h + (h < 0 ? 1 : -1));
                }
            } else {
                path.rCubicTo(w * 0.5f, 0, w * 0.5f, h + (h < 0 ? 1 : -1), w - 1, h + (h < 0 ? 1 : -1));
            }

            computePathPoints(distance);
        }

        /**
         * Samples the path every distance pixels and adds a final sample at length − 1 when the
         * last step would overshoot. Example: length 10, distance 4 gives samples at 0, 4, 8 and
         * 9.
         */
        private void computePathPoints(int distance) {
            float[] aCoordinates = new float[2];
            PathMeasure pm = new PathMeasure(path, false);
            float length = pm.getLength();

            // Capacity allows for one point per step plus the start and the forced end sample.
            pathPoints = new ArrayList<Point>((int) length / distance + 2);

            for (float distanceLength = 0; distanceLength < length + distance - 1; distanceLength+=distance) {
                if (distanceLength > length) distanceLength = length - 1;

                if (pm.getPosTan(distanceLength, aCoordinates, null)) {
                    pathPoints.add(new Point((int) aCoordinates[0], (int) aCoordinates[1]));
                }

                if (distanceLength == length - 1) {
                    break;
                }
            }
        }
    }

    private static class AirplaneTextObject {
        Paint.Align textAlign;

        String airplane;

        float posX;
        float posY;
    }

    private static class PointTextObject {
        Paint.Align textAlign;

        String airport;
        String time;
    }

    private static class TimeZone {
        int startPosX;
        int posY;
        int startHour;
    }

    /**
     * A tap selects the first flight found when scanning from the last flight back to the first,
     * hit if it lies within the tap radius of any leg sample point or inside a stop line's
     * rectangle widened by that radius; a tap that hits nothing changes nothing.
     */
    private class GestureListener extends BaseGestureDetectorListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int posX = TouchUtils.getPointerPosX(e);
            int posY = TouchUtils.getPointerPosY(e);

            for (int i = mFlightObjects.size() - 1; i >= 0; i--) {
                FlightObject flightObject = mFlightObjects.get(i);

                for (LegObject objs : flightObject.legObjects) {
                    for (Point p : objs.pathPoints) {
                        // Squared distances are compared, so no square root is needed.
                        if (MathUtils.distanceSquared(p.x, p.y, posX, posY) <= mTouchMaximumDistanceFromPoint * mTouchMaximumDistanceFromPoint) {
                            mFareSegmentView.selectFlight(flightObject.flight);
                            return true;
                        }
                    }
                }

                for (StopObject s : flightObject.stopObjects) {
                    if (posX >= s.startPosX - mTouchMaximumDistanceFromPoint &&
                            posX <= s.endPosX + mTouchMaximumDistanceFromPoint &&
                            Math.abs(posY - s.posY) <= mTouchMaximumDistanceFromPoint) {
                        mFareSegmentView.selectFlight(flightObject.flight);
                        return true;
                    }
                }
            }
            return true;
        }
    }
}
