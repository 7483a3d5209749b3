/*
 * Draws one marker's slice of a filled disc and tests whether a point lies in that slice.
 * update(pos, count) splits the circle into count equal slices, sets this slice's start and sweep
 * angles, and builds an inverse matrix that moves a point relative to the marker centre and
 * rotates it so the slice lands on a fixed region tested by intersects. The disc size comes from
 * the vertical padding: changeRadius sets it to 0 when selected or to the default padding
 * otherwise, at once or through a ValueAnimatorWithData whose frames rebuild the oval and redraw.
 * Layout re-reads the padding and reapplies the last split.
 */
package travel.ozon.mobile.view.start.calendar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

class SelectedDateViewStaff extends View {
    private final SelectedDateView mSelectedDateView;
    private final Paint mPaint;

    /**
     * Square bounds of the disc, inset by mVerticalPadding at top and left, with side itemHeight
     * minus twice the padding.
     */
    private RectF mOvalRect = new RectF();
    /**
     * Maps a point, given in the same space as the marker's translation, into one centred on the
     * marker and rotated to the fixed test region.
     */
    private Matrix mMatrixInverted = new Matrix();

    /**
     * Degrees as Canvas.drawArc takes them: 0 points right and angles grow clockwise on screen.
     */
    private float mStartAngle, mDeltaAngle;

    private int mVerticalPadding;
    private ValueAnimatorWithData mVerticalPaddingAnimator;

    /**
     * Kept so onLayout can reapply the last split after the padding is re-read.
     */
    private int mPos;
    private int mCount;

    SelectedDateViewStaff(SelectedDateView selectedDateView) {
        super(selectedDateView.getContext());

        mSelectedDateView = selectedDateView;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(ColorHelper.getSegmentColorByPosition(getResources(), mSelectedDateView.getArcPos()));
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Replaces the padding with the trail manager's value, discarding any value an
            // animation had reached.
            mVerticalPadding = mSelectedDateView.getCalendarView().getSelectedDateTrailManager().getVerticalPadding();
            updateOvalRect();
            update(mPos, mCount);
        }
    }

    private void updateOvalRect() {
        // Example: item height 60 and padding 8 give an oval of 44, so the rect is (8, 8, 52, 52).
        int ovalSize = mSelectedDateView.getItemHeight() - mVerticalPadding * 2;
        mOvalRect.set(mVerticalPadding, mVerticalPadding, mVerticalPadding + ovalSize, mVerticalPadding + ovalSize);
    }

    void update(int pos, int count) {
        mPos = pos;
        mCount = count;

        // For counts outside 1–4 the angles keep their previous values and no rotation is added.
        int rotate = 0;
        Point centerPos = mSelectedDateView.getCenterPos();
        mMatrixInverted.reset();
        // Translation is applied before rotation, so the rotation turns points about the marker
        // centre.
        mMatrixInverted.postTranslate(-centerPos.x, -centerPos.y);
        switch (count) {
            case 1:
                mStartAngle = 0f;
                mDeltaAngle = 360f;
                break;
            case 2:
                if (pos == 0) {
                    mStartAngle = 90f;
                    mDeltaAngle = 180f;
                    rotate = 90;
                } else {
                    mStartAngle = 270f;
                    mDeltaAngle = 180f;
                    rotate = -90;
                }
                break;
            case 3:
                if (pos == 0) {
                    mStartAngle = 60f;
                    mDeltaAngle = 120f;
                    rotate = 120;
                } else if (pos == 1) {
                    mStartAngle = 180f;
                    mDeltaAngle = 120f;
                    rotate = 0;
                } else {
                    mStartAngle = 300f;
                    mDeltaAngle = 120f;
                    rotate = -120;
                }
                break;
            case 4:
                if (pos == 0) {
                    mStartAngle = 45f;
                    mDeltaAngle = 90f;
                    // Each rotate value turns its slice onto the fixed region in intersects, e.g.
                    // count 4, pos 1 covers 135°–225°, and rotating by 45 gives 180°–270°, the
                    // quadrant where x ≤ 0 and y ≤ 0 with y pointing down.
                    rotate = 135;
                } else if (pos == 1) {
                    mStartAngle = 135f;
                    mDeltaAngle = 90f;
                    rotate = 45;
                } else if (pos == 2) {
                    mStartAngle = 225f;
                    mDeltaAngle = 90f;
                    rotate = -45;
                } else {
                    mStartAngle = 315f;
                    mDeltaAngle = 90f;
                    rotate = -135;
                }
                break;
        }

        mMatrixInverted.postRotate(rotate);

        invalidate();
    }

    /**
     * Only the angle is tested, not the distance from the centre; a count of 0, as before the
     * first update, always yields false.
     */
    boolean intersects(int x, int y) {
        float[] pts = new float[]{x, y};

        mMatrixInverted.mapPoints(pts);

        float mappedX = pts[0];
        float mappedY = pts[1];

        boolean intersects;
        switch (mCount) {
            case 1:
                intersects = true;
                break;
            case 2:
                intersects = mappedY <= 0;
                break;
            case 3:
                // Accepts points with y ≤ 0 and y ≤ −√3·x, the 180°–300° wedge; e.g. (1, −2)
                // passes because −2 ≤ −1.73.
                intersects = !(mappedY > 0 || mappedY > - Math.tan(Math.toRadians(60)) * mappedX);
                break;
            case 4:
                intersects = mappedX <= 0 && mappedY <= 0;
                break;
            default:
                intersects = false;
        }

        return intersects;
    }


    void changeRadius(boolean selected, boolean animate) {

        // A selected marker gets zero padding, so its disc fills the whole item height.
        int verticalPadding = !selected ? mSelectedDateView.getCalendarView().getSelectedDateTrailManager().getDefaultVerticalPadding() : 0;
        if (animate) {
            animateRadius(verticalPadding);
        } else {
            // Cancelling first stops a running animation from later overwriting the value set
            // here.
            stopAnimator();
            mVerticalPadding = verticalPadding;
            updateOvalRect();
            invalidate();
        }
    }

    private void animateRadius(int verticalPadding) {
        if (mVerticalPaddingAnimator == null
                || !mVerticalPaddingAnimator.isStartedWithData(verticalPadding)) {
            stopAnimator();

            // No animator is created when the padding already equals the target.
            if (mVerticalPadding != verticalPadding) {
                mVerticalPaddingAnimator = ValueAnimatorWithData.ofInt(300,
                        verticalPadding, new UpdateVerticalPaddingListener(), mVerticalPadding, verticalPadding);
                mVerticalPaddingAnimator.start();
            }
        }
    }

    private void stopAnimator() {
        if (mVerticalPaddingAnimator != null) {
            mVerticalPaddingAnimator.cancel();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // useCenter true makes a pie wedge; overriding draw means only this wedge is painted.
        canvas.drawArc(mOvalRect, mStartAngle, mDeltaAngle, true, mPaint);
    }

    private class UpdateVerticalPaddingListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame rebuilds the oval from the animated padding, so the slice grows or
            // shrinks smoothly.
            mVerticalPadding = (int) animation.getAnimatedValue();
            updateOvalRect();
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }
}
