/*
 * Animates a dashed arc that grows from one bubble's target position toward another's, with a
 * touch circle moving along its tip, and reports to its FakeArcsManager when a run finishes. The
 * constructor calls update(), which picks the side of the bubble line for the arc and builds the
 * full path plus the matrix that places it. animate() then plays a 0-to-1 fraction, and each
 * update copies that share of the path into mPathCurrent and asks the manager to redraw. draw()
 * paints nothing until at least one update has filled mPathCurrent.
 */
package travel.ozon.mobile.view.start.segments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.Random;

import travel.ozon.mobile.utils.Vector2;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class FakeArc extends VisualObject {

    private final int FAKE_ARC_ANIMATION_DURATION = 1500;

    private final Matrix mArcMatrix = new Matrix();
    private Boolean mNeedDrawArcAtTheTop;
    private ValueAnimatorWithData mPathAnimator;
    private final Bubble mStartBubble;
    private final Bubble mEndBubble;
    private final FakeArcsManager mFakeArcsManager;
    private final float mPathCross;
    private PathMeasure mPathMeasure;
    private float mPathFullLength;
    private android.graphics.Path mPath = new android.graphics.Path();
    private android.graphics.Path mPathCurrent = new android.graphics.Path();
    private final Point mPosFakeTap = new Point();

    FakeArc(FakeArcsManager fakeArcsManager, Bubble startBubble, Bubble endBubble, boolean isRandomDirectionAllowed) {
        mFakeArcsManager = fakeArcsManager;
        mStartBubble = startBubble;
        mEndBubble = endBubble;
        // Random value in [-1, 1) when direction may vary, otherwise fixed at 1. Only its sign is
        // read, so a fixed 1 puts the arc on top whenever no positive cross exists.
        mPathCross = isRandomDirectionAllowed ? -1 + new Random().nextFloat() * 2: 1;
        update();
    }

    /**
     * Returns false when crosses exist on both sides, and then no arc is built. Otherwise a zero
     * or positive mPathCross goes on top exactly when no positive cross exists, and a negative one
     * goes on top exactly when a negative cross exists. With neither cross, positive therefore
     * means top and negative means bottom.
     */
    private boolean updateNeedDrawArcAtTheTop() {
        Arc.ComputeCrossesResult computeCrossesResult = Arc.computeCrossesStaff(mFakeArcsManager.getBubblesManager(), mStartBubble, mEndBubble);
        if (!computeCrossesResult.crossPositiveExists || !computeCrossesResult.crossNegativeExists) {
            if (mPathCross == 0) {
                mNeedDrawArcAtTheTop = !computeCrossesResult.crossPositiveExists;
            } else if (mPathCross > 0) {
                mNeedDrawArcAtTheTop = !computeCrossesResult.crossPositiveExists;
            } else {
                mNeedDrawArcAtTheTop = computeCrossesResult.crossNegativeExists;
            }
            return true;
        }
        return false;
    }

    private void update() {
        // A running animation would keep reading mPathMeasure and mPathFullLength, which change
        // below.
        stopAnimator();

        if (!updateNeedDrawArcAtTheTop()) {
            mPathMeasure = null;
            mPathCurrent.reset();
        } else {
            Point startPoint = mStartBubble.getTargetPos();
            Point endPoint = mEndBubble.getTargetPos();

            int l = endPoint.x - startPoint.x;
            int h = endPoint.y - startPoint.y;
            float hypotenuse = (float) Math.sqrt(l * l + h * h);
            int bubbleRadius = mFakeArcsManager.getBubblesManager().getBubbleRadius();
            int planeHeight = mFakeArcsManager.getArcsManager().getPlaneBitmapHeight();
            // r is chosen so the diameter 2r plus the perpendicular planeHeight step spans exactly
            // the bubble distance, since sqrt(4r² + planeHeight²) equals hypotenuse. Example:
            // hypotenuse 100 and planeHeight 60 give r = 40.
            float flightOvalRadius = (float) Math.sqrt(hypotenuse * hypotenuse - planeHeight * planeHeight) / 2;
            // This is the tilt of that span from the diameter, atan(60 / 80) ≈ 36.87 degrees in
            // the example; rotating by it makes the path's two ends level.
            float planeAngle = (float) Math.toDegrees(Math.atan(planeHeight / (2 * flightOvalRadius)));

            RectF ovalRect = new RectF();
            ovalRect.left = 0;
            ovalRect.top = -flightOvalRadius;
            ovalRect.right = 2 * flightOvalRadius;
            ovalRect.bottom = flightOvalRadius;

            mArcMatrix.reset();
            mArcMatrix.postRotate(mNeedDrawArcAtTheTop ? -planeAngle : planeAngle);

            // (deltaX, deltaY) has length bubbleRadius, so the translation centres the span on the
            // origin and also shifts it by one bubble radius.
            float deltaX = bubbleRadius * (float) Math.sin(Math.toRadians(planeAngle));
            float deltaY = bubbleRadius * (float) Math.cos(Math.toRadians(planeAngle));
            mArcMatrix.postTranslate(-(hypotenuse / 2 + deltaX),
                    mNeedDrawArcAtTheTop ? -deltaY : deltaY);

            // Start-to-end direction in degrees over the full circle, matching atan2. Example: l =
            // -10 and h = -10 give atan 45, which becomes -135 because h < 0.
            float gradation = 0.0f;
            if (l == 0) {
                gradation = endPoint.y > startPoint.y ? 90.0f : -90.0f;
            } else if (h == 0) {
                gradation = endPoint.x > startPoint.x ? 0.0f : 180.0f;
            } else {
                gradation = (float) Math.toDegrees(Math.atan((double) h / l));
                if (gradation >= 0) {
                    if (h < 0) {
                        gradation = gradation - 180.0f;
                    }
                } else {
                    if (h > 0) {
                        gradation = gradation + 180.0f;
                    }
                }
            }
            mArcMatrix.postRotate(gradation);

            Vector2 toMiddleBubblesDistanceInitial = new Vector2(l, h)
                    .mul(0.5f)
                    .add(startPoint);
            mArcMatrix.postTranslate(toMiddleBubblesDistanceInitial.x, toMiddleBubblesDistanceInitial.y);

            mPath.reset();
            // The half circle starts at the oval's leftmost point. A +180 sweep passes over the
            // top (y = -r) and -180 passes under the bottom. The line then steps planeHeight down
            // for a top arc, or up for a bottom one.
            mPath.addArc(ovalRect, 180.0f, mNeedDrawArcAtTheTop ? 180.0f : -180.0f);
            mPath.rLineTo(0, mNeedDrawArcAtTheTop ? planeHeight : -planeHeight);
            mPathMeasure = new PathMeasure(mPath, false);
            mPathFullLength = mPathMeasure.getLength();
        }

    }

    void animate() {
        stopAnimator();

        if (mPathMeasure != null) {
            UpdateListener updateArcListener = new UpdateArcListener();

            mPathAnimator = ValueAnimatorWithData
                    .ofFloat(FAKE_ARC_ANIMATION_DURATION, updateArcListener, new float[]{0.0f, 1.0f});

            mPathAnimator.start();
        }
    }

    void stopAnimator() {
        if (mPathAnimator != null) {
            mPathAnimator.cancel();
        }
    }

    /**
     * coeff is the animated fraction. For example, 0.25 of a 200-pixel path copies its first 50
     * pixels and puts the tap circle there, still in the arc's local coordinates.
     */
    private void updatePath(float coeff) {
        float length = mPathFullLength * coeff;
        mPathCurrent.reset();
        mPathMeasure.getSegment(0, length, mPathCurrent, false);
        mPathCurrent.rLineTo(0, 0);
        float[] pointPos = new float[2];
        mPathMeasure.getPosTan(length, pointPos, null);
        mPosFakeTap.set((int) pointPos[0], (int) pointPos[1]);
    }

    void draw(Canvas canvas, Paint paintPath, Paint paintFakeTouchFill,
              Paint paintFakeTouchStroke) {

        if (!mPathCurrent.isEmpty()) {

            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            canvas.concat(mArcMatrix);
            canvas.drawPath(mPathCurrent, paintPath);
            canvas.drawCircle(mPosFakeTap.x, mPosFakeTap.y,
                    mFakeArcsManager.getFakeTouchRadius(), paintFakeTouchFill);
            canvas.drawCircle(mPosFakeTap.x, mPosFakeTap.y,
                    mFakeArcsManager.getFakeTouchRadius(), paintFakeTouchStroke);

            canvas.restore();

        }

    }

    private class UpdateArcListener extends UpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float coeff = (Float) animation.getAnimatedValue();

            updatePath(coeff);

            mFakeArcsManager.redraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only a run that isCancelled() does not flag reports back; the manager then removes
            // this arc and schedules the next one.
            if (!isCancelled())
                mFakeArcsManager.onFakeArcAnimationEnded(FakeArc.this);
        }
    }
}
