/*
 * Draws and animates one link between a start bubble and an end bubble. The link is a half-circle
 * flight path carrying plane bitmaps, with a date label that can be dragged. update() turns the
 * two bubbles' target positions into a local-to-screen matrix. In that local frame the flight
 * circle has radius R and is centred at (R, 0). Drawing, hit tests and path-intersection checks
 * all use this frame. Flights, the 24-hour pie sweep, the label's beat, its alpha and its position
 * are each run by their own animator and listener; each listener writes shared fields and then
 * calls redraw(). update() must run before draw, getPos, onMove or intersects, because it builds
 * the matrix and the label offset. SavedState stores the arc by bubble indices, side and date, and
 * rebuilds it.
 */
package travel.ozon.mobile.view.start.segments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import travel.ozon.mobile.App;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.Vector2;
import travel.ozon.mobile.view.utils.PressedState;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class Arc extends VisualObject {
    private static final String TAG = "Arc";

    /**
     * Runs 0..2 over two seconds; each unit of progress is one full sweep of the 24-hour pie.
     */
    private ValueAnimatorWithData m24HoursAnimator;
    private ValueAnimatorWithData mInfiniteScaleChange;
    private ValueAnimatorWithData mAlphaAnimator;
    private ValueAnimatorWithData mArcPositionAnimator;
    /**
     * Set to Pressed on touchDown and back to Default on touchUp; isPressed reads it.
     */
    private PressedState mPressedState = PressedState.Default;
    /**
     * Set on touchDown and cleared only by resetDragging. While it is set, redraw() invalidates
     * only the ticker view.
     */
    private boolean mDragging;
    /**
     * Offset of the finger from the label's drawn position at press time. It keeps the grab point
     * under the finger while moving.
     */
    private int mPressPosXDelta;
    private int mPressPosYDelta;
    private ValueAnimatorWithData mTextSizeAnimator;

    /**
     * Shows which sides of the start-to-end line hold other bubbles. Both true means neither side
     * is free.
     */
    static class ComputeCrossesResult {
        boolean crossPositiveExists;
        boolean crossNegativeExists;
    }

    /**
     * One plane moving along the arc. Several can exist at once; they are ordered by distance
     * flown so the furthest one draws the arc line.
     */
    public class Flight implements Comparable<Flight> {
        private final Matrix mPlaneMatrix = new Matrix();
        private ValueAnimatorWithData mAnimator;
        private float mFlightDistance;
        /**
         * Float.MIN_VALUE is used as the "nothing to draw yet" sentinel, which draw() checks
         * before painting.
         */
        private float mDeltaAngle = Float.MAX_VALUE;
        private float mStartAngle;
        private FlightState mState = FlightState.Initial;
        private boolean mNeedRemoveAfterAnimationEnded;

        /**
         * Maps animation progress t in 0..1 to degrees flown. For example, with
         * mDeltaPlaneAngleOval 24.2, t = 0.5 gives 102.1 degrees, negated when the arc is at the
         * bottom.
         */
        void update(float t) {
            mFlightDistance = (180f + mDeltaPlaneAngleOval) * t;
            mDeltaAngle = mFlightDistance * (mIsArcAtTheTop ? 1 : -1);
            update(FlightState.AnimationStarted);
        }

        void update(FlightState state) {
            mState = state;
            update();
        }

        /**
         * Rebuilds the plane matrix for the current state in the arc's local frame, then appends
         * mArcMatrix so the result maps straight to screen.
         */
        private void update() {
            final float planeWidth = mArcsManager.getPlaneBitmapWidth();
            final float planeHeight = mArcsManager.getPlaneBitmapHeight();

            mPlaneMatrix.reset();
            if (mState == FlightState.Initial) {
                // The arc starts mDeltaPlaneAngleOval before 180 degrees in the direction of
                // travel. The full sweep of 180 + delta then ends exactly at 360 or 0. Example:
                // delta 24.2, top arc: start 155.8, sweep 204.2, end 360.
                mStartAngle = 180f + (mIsArcAtTheTop ? -1 : 1) * mDeltaPlaneAngleOval;
                mDeltaAngle = mFlightDistance = Float.MIN_VALUE;
            } else if (mState == FlightState.AnimationStarted) {
                // Turns the plane about its own centre to lie along the path, then moves it so its
                // edge sits at the circle's left point (0,0). Finally it rotates it about the
                // circle centre (R,0) by the angle flown.
                mPlaneMatrix.postRotate(
                        mIsArcAtTheTop ? 180f - mPlaneAngleOval : mPlaneAngleOval,
                        planeWidth / 2f, planeHeight / 2f);
                mPlaneMatrix.postTranslate(-planeWidth / 2f, mIsArcAtTheTop
                                ? 0
                                : -planeHeight);
                mPlaneMatrix.postRotate(mDeltaAngle, mFlightOvalRadius, 0f);
            } else {
                // A finished flight shows the exact half circle, with the plane parked at the far
                // point (2R, 0). The bottom variant is flipped 180 degrees about the plane centre.
                mStartAngle = 180f;
                mDeltaAngle = mIsArcAtTheTop ? 180f : -180f;

                mFlightDistance = 180f + mDeltaPlaneAngleOval;

                if (!mIsArcAtTheTop) {
                    mPlaneMatrix.postRotate(180, planeWidth / 2f, planeHeight / 2f);
                }
                mPlaneMatrix.postTranslate(mFlightOvalRadius * 2f - planeWidth / 2f, mIsArcAtTheTop
                        ? 0
                        : -planeHeight);
            }

            mPlaneMatrix.postConcat(mArcMatrix);
        }

        void setNeedRemoveAfterAnimationEnded() {
            mNeedRemoveAfterAnimationEnded = true;
        }

        boolean getNeedRemoveAfterAnimationEnded() {
            return mNeedRemoveAfterAnimationEnded;
        }

        boolean isAnimationStarted() {
            return mAnimator != null && mAnimator.isStarted();
        }

        void stopAnimator() {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }

        /**
         * Cancels any running animator first, so restarting the same flight resets it to the start
         * instead of running two animators on one matrix.
         */
        void animate() {
            stopAnimator();
            update(FlightState.Initial);
            mAnimator = ValueAnimatorWithData.ofFloat(1500L,
                    new UpdateArcListener(this), new float[] {0, 1});
            mAnimator.start();
        }

        private void draw(Canvas canvas,
                          boolean drawWithArc, int arcPos, Bitmap planeBitmap) {
            if (mDeltaAngle != Float.MIN_VALUE) {
                if (drawWithArc) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.concat(mArcMatrix);
                    // mOvalRect spans the whole circle in local coordinates, so the canvas is
                    // concatenated with mArcMatrix just for this arc and then restored.
                    canvas.drawArc(mOvalRect, mStartAngle, mDeltaAngle, false,
                            mArcsManager.getArcPaint(arcPos, isRemoving() ? REMOVING_ALPHA : mAlpha));
                    canvas.restore();
                }

                canvas.drawBitmap(planeBitmap, mPlaneMatrix,
                        mArcsManager.getPlanePaint(arcPos, isRemoving() ? REMOVING_ALPHA : mAlpha));
            }
        }

        /**
         * Orders by absolute distance flown, ascending. The sign is dropped because bottom arcs
         * fly with negative angles.
         */
        @Override
        public int compareTo(Flight another) {
            final float aSq = Math.abs(mFlightDistance);
            final float bSq = Math.abs(another.mFlightDistance);
            return aSq > bSq ? 1 : (aSq < bSq ? -1 : 0);
        }
    }

    enum FlightState {
        Initial,
        AnimationStarted,
        AnimationEnded
    }

    private final Bubble mStartBubble;
    private final Bubble mEndBubble;
    private final BubblesManager mBubblesManager;
    private final ArcsManager mArcsManager;
    private final RectF mOvalRect = new RectF();
    private final Matrix mArcMatrix = new Matrix();
    private final Matrix mArcMatrixInverted = new Matrix();
    /**
     * Null until the first update; computeCrossesStaff treats null as "both sides taken" when it
     * looks at a reverse arc.
     */
    private Boolean mIsArcAtTheTop;
    private float mPlaneAngleOval;
    /**
     * Plane angle plus a 2-degree margin. It sets how far before the start point the arc begins
     * and how far the plane travels beyond 180.
     */
    private float mDeltaPlaneAngleOval;
    private float mFlightOvalRadius;

    /**
     * Side preference: zero or above prefers the top, negative prefers the bottom. It is
     * normalised to plus or minus 1 after each side choice and is saved in SavedState.
     */
    private float mPathCross;
    private String mDateDay;
    private String mDateMonth;
    private String mDateWeekDay;
    private final Point mDateTextPos = new Point();
    private final Point mDateDayPos = new Point();
    private final Point mDateMonthPos = new Point();
    private final Point mDateWeekPos = new Point();
    private float mDateTextRadius;

    /**
     * Drag offset of the date label from mDateTextPos. Reset to (0,0) by each update(), and
     * drawing translates by it.
     */
    private Point mPos;
    /**
     * Position the label returns to; update() sets it to the origin.
     */
    private Point mPosTarget;

    /**
     * -1 means the pie is not drawn. Otherwise it holds the swept degrees, 0..360, for the 24-hour
     * indicator.
     */
    private float mDeltaAngle24Hours = -1f;
    private final RectF m24HoursRect = new RectF();

    /**
     * Index 0 holds the permanent flight. Extra flights added during animations are flagged for
     * removal when their animator ends.
     */
    private List<Flight> mFlights = new ArrayList<>(3);

    private Calendar mCalendar;
    private boolean mIsAnimatedAlready;

    private boolean mDrawFlights = true;

    private float mTextSizeFactor;
    private int mAlpha = 255;

    /**
     * Pulses the date text size between 1.0 and 1.2 by restarting the same animator on each end,
     * with a pause after every third beat.
     */
    private class UpdateScaleListener extends UpdateListener {

        private final Arc mArc;
        private int countTicks = 0;
        public UpdateScaleListener(Arc arc) {
            mArc = arc;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mTextSizeFactor = (float) animation.getAnimatedValue();
            updateDateTextsRelativePos();
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (isCancelled()) {
                return;
            }
            // If another object has become the one to animate, this arc stops and hands the beat
            // back to the segments view. A set date also stops the beat.
            if ( mArcsManager.getSegmentsView().mVisualObjectForAnimate != mArc) {
                stopBeatingAnimation();
                mArcsManager.getSegmentsView().startBeatAnimation();
            } else if (getCalendar() != null){
                stopBeatingAnimation();
            } else {
                countTicks++;
                // every third beat is followed by a pause
                if (countTicks == 3){
                    infiniteScaleAnimRunnable = new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    };
                    countTicks = 0;
                    // The restart after a pause goes through the handler so stopBeatingAnimation
                    // and cancel can remove it before it fires.
                    infiniteScaleAnimHandler.postDelayed(infiniteScaleAnimRunnable, 1500);
                } else {
                    animation.start();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            infiniteScaleAnimHandler.removeCallbacks(infiniteScaleAnimRunnable);
        }
    }
    private Handler infiniteScaleAnimHandler;
    private Runnable infiniteScaleAnimRunnable;

    /**
     * Registers itself as the start bubble's outgoing arc and the end bubble's incoming arc.
     * computeCrossesStaff depends on these links to spot a reverse arc.
     */
    Arc(BubblesManager bubblesManager, ArcsManager arcsManager, Bubble startBubble, Bubble endBubble,
            float pathCross) {
        mBubblesManager = bubblesManager;
        mArcsManager = arcsManager;
        mStartBubble = startBubble;
        mEndBubble = endBubble;
        mPathCross = pathCross;
        mStartBubble.setOutcomingArc(this);
        mEndBubble.setIncomingArc(this);
        mTextSizeFactor = mArcsManager.getDateTextSizeDefaultFactor();
        // With a null calendar the label shows the unknown-date text, and only the day line is
        // drawn.
        setCalendar(null, false);
        mFlights.add(new Flight());
        infiniteScaleAnimHandler = new Handler();
    }

    Arc(BubblesManager bubblesManager, ArcsManager arcsManager, Bubble startBubble, Bubble endBubble,
        Calendar calendar, float pathCross) {
        // Reached when restoring. Marking the arc as already animated makes update() place flights
        // at their finished state and redraw at once.
        this(bubblesManager, arcsManager, startBubble, endBubble, pathCross);
        mCalendar = calendar;
        setCalendar(calendar, false);
        mIsAnimatedAlready = true;
        infiniteScaleAnimHandler = new Handler();
    }

    void setDefaultTextSize() {
        mTextSizeFactor = mArcsManager.getDateTextSizeDefaultFactor();
        updateDateTextsRelativePos();
        redraw();
    }

    /**
     * For each bubble other than the two ends, the sign of the negated cross product of the
     * bubble-to-bubble vector and the vector to that bubble picks its side. Exactly zero counts as
     * negative.
     */
    static ComputeCrossesResult computeCrossesStaff(BubblesManager bubblesManager,
                                                    Bubble bubble1, Bubble bubble2) {
        final Point startPos = bubble1.getTargetPos();
        final Point endPos = bubble2.getTargetPos();

        final Vector2 bubblesVector = new Vector2(endPos.x - startPos.x, endPos.y - startPos.y);
        Vector2 toBubbleVector = new Vector2();

        boolean crossPositiveExists = false;
        boolean crossNegativeExists = false;
        for (Bubble bubble : bubblesManager.getBubbles()) {
            if (bubble != bubble1 && bubble != bubble2) {

                toBubbleVector.x = bubble.getTargetPos().x - startPos.x;
                toBubbleVector.y = bubble.getTargetPos().y - startPos.y;
                final float cross = -bubblesVector.cross(toBubbleVector);

                if (cross > 0f) {
                    crossPositiveExists = true;
                } else {
                    crossNegativeExists = true;
                }
            }
        }

        // If this pair already has an arc the other way, the side that arc uses is marked as
        // taken, so the two arcs bow apart. A reverse arc with no side yet marks both.
        if (bubble1.getIncomingArc() != null && bubble2.getOutcomingArc() == bubble1.getIncomingArc()) {
            if (bubble1.getIncomingArc().isArcAtTheTop() == null) {
                crossNegativeExists = true;
                crossPositiveExists = crossNegativeExists;
            } else if (bubble1.getIncomingArc().isArcAtTheTop()) {
                crossNegativeExists = true;
            } else {
                crossPositiveExists = true;
            }
        }

        ComputeCrossesResult result = new ComputeCrossesResult();
        result.crossPositiveExists = crossPositiveExists;
        result.crossNegativeExists = crossNegativeExists;

        return result;
    }

    /**
     * True when bubbles lie on both sides, so the arc has no free side.
     */
    static boolean getDrawArcNotPossible(BubblesManager bubblesManager, Bubble bubble1, Bubble bubble2) {
        ComputeCrossesResult result = computeCrossesStaff(bubblesManager, bubble1, bubble2);
        return result.crossPositiveExists && result.crossNegativeExists;
    }

    /**
     * Maps each path segment's endpoints into the arc's local frame. A segment counts as crossing
     * when one endpoint is inside the flight circle and the other outside, and at least one
     * endpoint is on the arc's half.
     */
    boolean intersects(PathBase path) {
        final float planeHeight = mArcsManager.getPlaneBitmapHeight();
        final float[] pts = new float[2];
        List<Point> points = path.getPoints();
        for (int i = 0; i < points.size() - 1; i++) {
            final Point p1 = points.get(i), p2 = points.get(i + 1);

            pts[0] = p1.x;
            pts[1] = p1.y;
            mArcMatrixInverted.mapPoints(pts);
            float x1 = pts[0], y1 = pts[1];

            pts[0] = p2.x;
            pts[1] = p2.y;
            mArcMatrixInverted.mapPoints(pts);
            float x2 = pts[0], y2 = pts[1];

            final float d1 = MathUtils.distanceSquared(x1, y1, mFlightOvalRadius, 0f);
            final float d2 = MathUtils.distanceSquared(x2, y2, mFlightOvalRadius, 0f);
            final float er = mFlightOvalRadius * mFlightOvalRadius;
            if (Math.min(d1, d2) < er && Math.max(d1, d2) > er) {
                // The half check allows a margin of one plane height past the diameter. For a top
                // arc that means local y less than planeHeight, since screen y grows downwards.
                if (mIsArcAtTheTop ? Math.min(y1, y2) < planeHeight : Math.max(y1, y2) > -planeHeight) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateNeedDrawArcAtTheTop() {
        final ComputeCrossesResult result = computeCrossesStaff(mBubblesManager, mStartBubble, mEndBubble);

        if (result.crossPositiveExists && result.crossNegativeExists) {
            StringBuilder log = new StringBuilder();
            for (Arc arc : mArcsManager.getArcs()) {
                log.append(arc.toString()).append("\n");
            }
            log.append("directive bubbles:\n" + mBubblesManager.getDirectiveBubbles().toString());
            if ("release".equals("stage")) {
                Toast.makeText(App.getInstance(), "Выявлена плавающая ошибка! Запомните последовательность действий для демонстрации ошибки!", Toast.LENGTH_LONG).show();
            } else {
                CommonUtils.logE(TAG, "Arc crossPositiveExists && crossNegativeExists == true" + log.toString());
            }
        }

        // With no bubbles on a side, that side is free. A non-negative preference takes the top
        // unless the positive side is occupied. A negative one goes to the top only when the
        // negative side is occupied.
        if (mPathCross >= 0) {
            mIsArcAtTheTop = !result.crossPositiveExists;
        } else {
            mIsArcAtTheTop = result.crossNegativeExists;
        }
        mPathCross = mIsArcAtTheTop ? 1f : -1f;
    }

    Boolean isArcAtTheTop() {
        return mIsArcAtTheTop;
    }

    void update() {
        // Flight animators are stopped first because the geometry they depend on is about to
        // change.
        stopFlightAnimators();

        updateNeedDrawArcAtTheTop();
        final Point startPos = mStartBubble.getTargetPos();
        final Point endPos = mEndBubble.getTargetPos();

        final int offsetX = endPos.x - startPos.x;
        final int offsetY = endPos.y - startPos.y;

        final float dist = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        final int bubbleRadius = mBubblesManager.getBubbleRadius();
        final float planeHeight = mArcsManager.getPlaneBitmapHeight();
        // The chord 2R and the plane height are the legs of a right triangle whose hypotenuse is
        // the bubble distance. Example: dist 100, plane height 20 gives sqrt(9600)/2, about 48.99.
        mFlightOvalRadius = (float) Math.sqrt(dist*dist - planeHeight*planeHeight) / 2f;
        // Tilt of the chord against the bubble line. In the example, atan(20 / 97.98) is about
        // 11.54 degrees.
        final float planeAngle = (float) Math.toDegrees(Math.atan(planeHeight / (mFlightOvalRadius * 2f)));
        mOvalRect.left = 0;
        mOvalRect.top = -mFlightOvalRadius;
        mOvalRect.right = 2 * mFlightOvalRadius;
        mOvalRect.bottom = mFlightOvalRadius;

        // Builds local-to-screen: tilt by planeAngle, pull the chord back by half the distance
        // plus the bubble-rim offsets, rotate to the bubble direction, then move to the midpoint.
        mArcMatrix.reset();
        mArcMatrix.postRotate(mIsArcAtTheTop ? -planeAngle : planeAngle);

        final float h = bubbleRadius * (float) Math.sin(Math.toRadians(planeAngle)),
                        dx = bubbleRadius * (float) Math.cos(Math.toRadians(planeAngle));
        mArcMatrix.postTranslate(-(dist / 2f + h), mIsArcAtTheTop ? -dx : dx);


        final float angle;
        // Equivalent to atan2 with axis-aligned cases handled directly. Example: offset (-10, -10)
        // gives atan(1) = 45, and since offsetY < 0 it becomes -135.
        if (offsetX == 0) {
            angle = endPos.y > startPos.y ? 90 : -90;
        } else if (offsetY == 0) {
            angle = endPos.x > startPos.x ? 0 : 180;
        } else {
            float initialAngle = (float) Math.toDegrees(Math.atan(offsetY / (double) offsetX));
            if (initialAngle >= 0) {
                if (offsetY < 0) initialAngle -= 180;
            } else {
                if (offsetY > 0) initialAngle += 180;
            }

            angle = initialAngle;
        }

        mArcMatrix.postRotate(angle);

        final Vector2 v = new Vector2(offsetX, offsetY).mul(0.5f).add(startPos);
        mArcMatrix.postTranslate(v.x, v.y);
        // The inverse is kept for intersects(), which maps screen points back into the local
        // frame.
        mArcMatrix.invert(mArcMatrixInverted);

        // Angle the plane bitmap spans on the circle. In the example, atan(20 / 48.99) is about
        // 22.2, so mDeltaPlaneAngleOval is about 24.2.
        mPlaneAngleOval = (float) Math.toDegrees(Math.atan(planeHeight / (mFlightOvalRadius)));
        mDeltaPlaneAngleOval = 2f + mPlaneAngleOval;
        for (Flight flight : mFlights) {
            flight.update(mIsAnimatedAlready ? FlightState.AnimationEnded : FlightState.Initial);
        }

        // Label anchor is the circle centre (R,0) mapped to screen. Its hit radius is R plus a
        // delta from the manager.
        mDateTextRadius = mFlightOvalRadius + mArcsManager.getDateTextDistanceDelta();
        mDateTextPos.x = (int) mFlightOvalRadius;
        mDateTextPos.y = 0;
        final float[] pts = new float[] {mDateTextPos.x, mDateTextPos.y };
        mArcMatrix.mapPoints(pts);
        mDateTextPos.x = (int) pts[0];
        mDateTextPos.y = (int) pts[1];

        // A fresh origin offset discards any drag, so the label snaps back to the anchor after
        // each geometry update.
        mPos = new Point(0, 0);
        mPosTarget = new Point(mPos);

        // The 24-hour pie is a circle of radius R around the label anchor, in screen coordinates.
        m24HoursRect.left = mDateTextPos.x - mFlightOvalRadius;
        m24HoursRect.top = mDateTextPos.y - mFlightOvalRadius;
        m24HoursRect.right = mDateTextPos.x + mFlightOvalRadius;
        m24HoursRect.bottom = mDateTextPos.y + mFlightOvalRadius;

        if (mIsAnimatedAlready) {
            redraw();
        }
    }

    void setCalendar(Calendar calendar, boolean isBackupRestored) {
        mCalendar = calendar;
        // A known date ends the "choose a date" beat before the texts change.
        if(mCalendar != null)
            stopBeatingAnimation();
        mDateDay = calendar == null ? mArcsManager.getUnknownDateText() : TimeUtils.getDay(calendar);
        mDateMonth = calendar == null ? null : TimeUtils.getMonth(calendar, true);
        mDateWeekDay = calendar == null ? null : TimeUtils.getWeekDayShort(calendar);
        updateDateTextsRelativePos();
        mArcsManager.restartBeatingAnimation();
        if (isBackupRestored) {
            redraw();
        }
    }

    private void updateDateTextsRelativePos() {
        // Fills the three label offsets from the calendar and the current size factor. Called
        // again on every beat tick so the layout follows the text size.
        mArcsManager.getDateTextsRelativePos(mCalendar, mTextSizeFactor,
                mDateDayPos, mDateMonthPos, mDateWeekPos);
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * Adds a flight animation when fewer than three flights exist, then sweeps the pie twice.
     * Update24HoursListener adds more flights while it runs.
     */
    void animate24Hours() {
        stop24HoursAnimator(false);
        mDrawFlights = true;
        if (mFlights.size() < 3) {
            animate();
        }
        m24HoursAnimator = ValueAnimatorWithData.ofFloat(2000L,
                new Update24HoursListener(), new float[]{0, 2});
        m24HoursAnimator.start();
    }

    void animate() {
        mIsAnimatedAlready = true;
        // While a flight is already running, a throwaway flight is added so planes overlap instead
        // of restarting the one in motion.
        if (isFlightAnimationStarted()) {
            final Flight flight = addFlight();
            flight.setNeedRemoveAfterAnimationEnded();
            flight.animate();
        } else {
            mFlights.get(0).animate();
        }
    }

    private Flight addFlight() {
        final Flight flight = new Flight();
        // A new flight starts in Initial state with the sentinel distance, so it sorts first and
        // draws nothing until its animator updates it.
        flight.update();
        mFlights.add(flight);
        Collections.sort(mFlights);
        return flight;
    }

    @Override
    boolean isAnimationStarted() {
        throw new RuntimeException("call isAnimationStarted for Arc is ambigious");
    }

    boolean isFlightAnimationStarted() {
        for (Flight flight : mFlights) {
            if (flight.isAnimationStarted()) {
                return true;
            }
        }
        return false;
    }

    boolean is24HoursAnimationStarted() {
        return m24HoursAnimator != null && m24HoursAnimator.isStarted();
    }

    boolean isArcPositionAnimationStarted() {
        return mArcPositionAnimator != null && mArcPositionAnimator.isStarted();
    }

    @Override
    void stopAnimators() {
        stopFlightAnimators();
        stop24HoursAnimator(false);
        stopArcPositionAnimator();
        stopAlphaAnimator();
        stopBeatingAnimation();
    }

    private void stopFlightAnimators() {
        // Iterates over a copy because cancelling can end a listener that removes its flight from
        // mFlights.
        for (Flight flight : new ArrayList<>(mFlights)) {
            flight.stopAnimator();
        }
    }

    /**
     * slow lets the pie finish its current lap through smoothStop. Otherwise the animator is
     * cancelled at once and its end callback returns early.
     */
    void stop24HoursAnimator(boolean slow) {
        if (m24HoursAnimator != null) {
            if (slow) {
                ((Update24HoursListener) m24HoursAnimator.getUpdateListener()).smoothStop();
            } else {
                m24HoursAnimator.cancel();
            }
        }
    }

    public Bubble getStartBubble() {
        return mStartBubble;
    }

    public Bubble getEndBubble() {
        return mEndBubble;
    }

    /**
     * Hit test around the label anchor: returns the squared distance when it is within
     * mDateTextRadius, otherwise -1. The drag offset mPos is not included.
     */
    float getDistanceSquared(int posX, int posY) {
        final float dist = MathUtils.distanceSquared(mDateTextPos.x, mDateTextPos.y, posX, posY);
        return dist <= mDateTextRadius * mDateTextRadius
                ? dist
                : -1f;
    }

    Point getPos() {
        // Screen position of the label including the drag offset.
        return new Point(mDateTextPos.x + mPos.x, mDateTextPos.y + mPos.y);
    }

    void setDrawFlights(boolean drawFlights) {
        mDrawFlights = drawFlights;
    }

    void draw(Canvas canvas, int arcPos, Bitmap planeBitmap) {
        if (!isVisible()) {
            return;
        }
        // The pie is drawn before the translate, so dragging the label leaves it in place.
        if (is24HoursAnimationStarted()) {
            if (mDeltaAngle24Hours != -1f) {
                canvas.drawArc(m24HoursRect, -90f, mDeltaAngle24Hours, true, mArcsManager.get24HoursCirclePaint());
            }
        }

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(mPos.x, mPos.y);
        if (mDrawFlights && mFlights.size() > 0) {
            // Last in sorted order is the furthest flight, so it alone draws the arc line. The
            // others draw only their planes.
            final Flight flightTop = mFlights.get(mFlights.size() - 1);
            flightTop.draw(canvas, true, arcPos, planeBitmap);

            for (int i = mFlights.size() - 2; i >= 0; i--) {
                final Flight flight = mFlights.get(i);
                flight.draw(canvas, false, arcPos, planeBitmap);
            }
        }

        canvas.drawText(mDateDay, mDateTextPos.x + mDateDayPos.x, mDateTextPos.y + mDateDayPos.y,
                mArcsManager.getDateTextPaint(arcPos, true, mTextSizeFactor,
                        isRemoving()
                                ? 128
                                : mAlpha));
        // Month and weekday are null without a calendar, so they are drawn only when one is set.
        if (mCalendar != null) {
            canvas.drawText(mDateMonth, mDateTextPos.x + mDateMonthPos.x, mDateTextPos.y + mDateMonthPos.y,
                    mArcsManager.getDateTextPaint(arcPos, false, mTextSizeFactor,
                            isRemoving()
                                    ? 128
                                    : mAlpha));
            canvas.drawText(mDateWeekDay, mDateTextPos.x + mDateWeekPos.x, mDateTextPos.y + mDateWeekPos.y,
                    mArcsManager.getDateTextPaint(arcPos, false, mTextSizeFactor,
                            isRemoving()
                                    ? 128
                                    : mAlpha));
        }
        canvas.restore();
    }


    private class UpdateArcListener extends UpdateListener {
        private Flight mFlight;
        private boolean mStartedBySearchAnimation;

        UpdateArcListener(Flight flight) {
            mFlight = flight;
            // Captured at creation, so a flight started during a search animation still reports to
            // it after the search state changes.
            mStartedBySearchAnimation = mArcsManager.isSearchAnimationStarted();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (mStartedBySearchAnimation) {
                mArcsManager.onFlightAnimationStarted(Arc.this, mFlight);
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float t = (float) animation.getAnimatedValue();
            mFlight.update(t);
            // Re-sorts on every tick because flight distances change and the furthest one must
            // stay last for drawing.
            Collections.sort(mFlights);
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (isCancelled()) {
                // Even when cancelled, throwaway flights are removed so the list does not grow.
                if (mFlight.getNeedRemoveAfterAnimationEnded()) {
                    mFlights.remove(mFlight);
                }
                return;
            }
            mFlight.update(FlightState.AnimationEnded);
            if (mFlight.getNeedRemoveAfterAnimationEnded()) {
                mFlights.remove(mFlight);
            }
            redraw();

            if (mStartedBySearchAnimation) {
                // The search ends only when this arc is back to a single flight that is not still
                // moving, the pie is not running, and no other arc has a flight running.
                if (mFlights.size() != 1 || (mFlights.get(0) != mFlight && mFlights.get(0).isAnimationStarted()) || is24HoursAnimationStarted()) {
                    return;
                }
                for (Arc arc : mArcsManager.getArcs()) {
                    if (arc != Arc.this && arc.isFlightAnimationStarted()) {
                        return;
                    }
                }
                mArcsManager.getSegmentsView().onSearchAnimationStopped();
            } else {
                mArcsManager.postUpdateAfterAnimationsEnded();
            }
        }
    }

    private class Update24HoursListener extends UpdateListener {
        private final Random mRandom = new Random();
        /**
         * Picks 0..3 once per sweep and sets how often extra flights start.
         */
        private final int mMaxFlightCount = mRandom.nextInt(4);
        private boolean mIsEnded;
        private float mPrevT;
        private float mCurrentT;
        private boolean mSmoothStop;
        private float mTBeforeStop;

        public void smoothStop() {
            mTBeforeStop = mCurrentT;
            mSmoothStop = true;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            if (mIsEnded) {
                return;
            }

            final float t = (float) animation.getAnimatedValue();
            mCurrentT = t;
            // A smooth stop asked for during the first lap ends the animation when t passes 1,
            // after one full circle. One asked for during the second lap lets it run to its end.
            if (mSmoothStop && mTBeforeStop < 1f && t > 1f) {
                mIsEnded = true;
                m24HoursAnimator.end();
            }
            // Both laps use the same 0..360 sweep. Example: t = 1.25 gives 90 degrees.
            mDeltaAngle24Hours = (t > 1f ? t - 1 : t) * 360f;
            redraw();

            // Spacing between launches. For example, a count of 2 gives d = 1, so one flight
            // starts once t passes 1. A count of 0 gives an infinite d, so none start.
            final float d = 2f / mMaxFlightCount;
            if (!mSmoothStop
                    && t - mPrevT > d
                    && mFlights.size() < 3) {
                final Flight flight = addFlight();
                flight.setNeedRemoveAfterAnimationEnded();
                flight.animate();
                mPrevT = t;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (isCancelled()) {
                return;
            }
            mDeltaAngle24Hours = -1f;
            redraw();
            // The flag tells the manager whether the pie stopped early through smoothStop.
            mArcsManager.updateAfter24HoursAnimationEnded(Arc.this, mSmoothStop);
        }
    }

    private class UpdateAlphaListener extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mAlpha = (int) animation.getAnimatedValue();
            redraw();
        }
    }

    void changeVisibilityAnimated(boolean visible) {
        final int toAlpha = visible ? 255 : 0;
        // Skips when the same target is already being animated. Otherwise it restarts from the
        // current alpha, so a reversal continues smoothly.
        if (mAlphaAnimator != null && mAlphaAnimator.isStartedWithData(toAlpha)) {
            return;
        }
        stopAlphaAnimator();
        int fromAlpha = mAlpha;
        if (fromAlpha == 255 && visible) {
            return;
        } else if (fromAlpha == 0 && !visible) {
            return;
        }
        mAlphaAnimator = ValueAnimatorWithData.ofInt(200L,
                toAlpha, new UpdateAlphaListener(), new int[] { fromAlpha, visible ? 255 : 0 });
        mAlphaAnimator.start();
    }

    void stopAlphaAnimator() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.cancel();
        }
    }

    private void redraw() {
        if (mDragging) {
            mArcsManager.getSegmentsView().invalidateTickerView();
        } else {
            mArcsManager.redraw();
        }
    }

    @Override
    void touchDown(int posX, int posY, int pointerId) {
        super.touchDown(posX, posY, pointerId);
        stopArcPositionAnimator();
        mDragging = true;
        mPressedState = PressedState.Pressed;
        // Example: label at (100,50) with no offset, pressed at (110,55), gives a delta of (10,5).
        // Moving to (150,80) then sets mPos to (40,25).
        mPressPosXDelta = posX - mDateTextPos.x - mPos.x;
        mPressPosYDelta = posY - mDateTextPos.y - mPos.y;
        // Half alpha marks the label while held; touchUp restores full alpha. Both cancel any fade
        // in progress.
        setAlpha(128);
    }

    void onMove(int posX, int posY) {
        mPos.x = posX - mDateTextPos.x - mPressPosXDelta;
        mPos.y = posY - mDateTextPos.y - mPressPosYDelta;
        redraw();
    }

    @Override
    void touchUp() {
        super.touchUp();

        mPressedState = PressedState.Default;

        setAlpha(255);
    }

    boolean isPressed() {
        return mPressedState == PressedState.Pressed;
    }

    boolean isDragging() {
        return mDragging;
    }

    void resetDragging() {
        mDragging = false;
    }

    private void setAlpha(int alpha) {
        stopAlphaAnimator();
        mAlpha = alpha;
        redraw();
    }

    /**
     * Beats only if this arc is the object the segments view has chosen to animate. The stop first
     * keeps two beats from running at once.
     */
    public void startBeatingAnimation() {
        stopBeatingAnimation();
        if (mBubblesManager.getSegmentsView().mVisualObjectForAnimate == this) {
            mInfiniteScaleChange = ValueAnimatorWithData.ofFloat(500L, 100, 1, 2, Arc.this,
                    new UpdateScaleListener(Arc.this), new float[]{1.0f, 1.2f});
            mInfiniteScaleChange.start();
        }
    }
    public void stopBeatingAnimation(){
        // Removes a pending paused restart as well as the animator, otherwise a posted runnable
        // could restart the beat.
        infiniteScaleAnimHandler.removeCallbacks(infiniteScaleAnimRunnable);
        if ( mInfiniteScaleChange != null) {
            mInfiniteScaleChange.cancel();
        }
    }
    void animateArcPosition() {
        // Skips when already heading to the same target, and does nothing when the label is
        // already there.
        if (mArcPositionAnimator != null && mArcPositionAnimator.isStartedWithData(mPosTarget)) {
            return;
        }
        stopArcPositionAnimator();
        stopBeatingAnimation();
        if (mPos.x == mPosTarget.x && mPos.y == mPosTarget.y) {
            return;
        }
        mArcPositionAnimator = ValueAnimatorWithData.ofFloat(500L,
                new Point(mPosTarget), new UpdateArcPositionListener(), new float[] { 0, 1 });
        mArcPositionAnimator.setInterpolator(new AccelerateInterpolator());
        mArcPositionAnimator.start();
    }

    private class UpdateArcPositionListener extends UpdateListener {

        private final int mDx;
        private final int mDy;
        UpdateArcPositionListener() {
            // The start offset is captured once. Example: from (40,25) to (0,0), t = 0.5 gives
            // (20,12), because the int cast truncates 12.5.
            mDx = mPos.x - mPosTarget.x;
            mDy = mPos.y - mPosTarget.y;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float t = (float) animation.getAnimatedValue();
            mPos.x = mPosTarget.x + (int) (mDx * (1f - t));
            mPos.y = mPosTarget.y + (int) (mDy * (1f - t));
            redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (isCancelled()) {
                return;
            }
            mArcsManager.postUpdateAfterAnimationsEnded();
        }
    }

    private void stopArcPositionAnimator() {
        if (mArcPositionAnimator != null) {
            mArcPositionAnimator.cancel();
        }
    }

    @Override
    public String toString() {
        // Position of this arc in the manager's list; equals the arc count when it is not found.
        int pos = 0;
        while (pos < mArcsManager.getArcCount() && mArcsManager.getArc(pos) != this) {
            pos++;
        }
        return mStartBubble.toString() + " - " + mEndBubble.toString() + " (" + pos + ")";
    }

    /**
     * Bubbles are stored by index, so restore needs the bubbles list to hold them at the same
     * positions.
     */
    static class SavedState implements Serializable {
        private final int startBubblePos;
        private final int endBubblePos;
        private final float pathCross;
        private String date;

        SavedState(Arc arc) {
            this.startBubblePos = arc.mBubblesManager.getBubbles().indexOf(arc.mStartBubble);
            this.endBubblePos = arc.mBubblesManager.getBubbles().indexOf(arc.mEndBubble);
            this.pathCross = arc.mPathCross;
            this.date = TimeUtils.calendarToStringWithoutTimeZone(arc.mCalendar);
        }

        void updateDate(Calendar calendar) {
            this.date = TimeUtils.calendarToStringWithoutTimeZone(calendar);
        }

        Arc restore(ArcsManager arcsManager, BubblesManager bubblesManager) {
            final Bubble startBubble = bubblesManager.getBubbles().get(startBubblePos);
            final Bubble endBubble = bubblesManager.getBubbles().get(endBubblePos);

            // Uses the calendar constructor, so the restored arc starts as already animated with
            // its saved side preference.
            return new Arc(bubblesManager, arcsManager, startBubble, endBubble,
                    TimeUtils.stringToCalendarWithoutTimeZone(date), pathCross);
        }
    }
}
