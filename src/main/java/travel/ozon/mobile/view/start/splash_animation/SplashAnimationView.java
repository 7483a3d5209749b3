/*
 * Plays a fixed splash sequence in a 200dp square view: bubbles appear, rotate, are linked by arcs
 * that draw and then erase, and finally one bubble leaves so that three remain, joined by three
 * arcs. init computes the layout points and radii once, as offsets from a (0,0) centre, while
 * BubblesManager and ArcsManager hold the shapes and draw them. The first draw call starts the
 * chain. Each step method starts one animation whose end callback calls the next step, so steps
 * run one after another. The step animator is kept in mAnimator so stopAnimators can cancel it.
 * After a final one-second wait, the registered AnimationEndListener is told the sequence is done.
 */
package travel.ozon.mobile.view.start.splash_animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.view.common.BaseView;
import travel.ozon.mobile.view.utils.UpdateListenerEndNotCancelled;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class SplashAnimationView extends BaseView {

    /**
     * Serves both as the public end-of-sequence callback and as the internal link from one step to
     * the next.
     */
    public interface AnimationEndListener
    {
        void onAnimationEnd();
    }

    /**
     * The animator of the step currently running, replaced by each step that assigns it;
     * stopAnimators cancels whatever is held here.
     */
    private Animator mAnimator;

    private AnimationEndListener mAnimationEndListener;

    /**
     * Step length in milliseconds; the first bubble or arc of each pair uses the full value and
     * the second uses the half value below.
     */
    private long mBaseDuration;
    private long mHalfBaseDuration;

    /**
     * The view's midpoint in pixels (half, half), whereas every mPos field below is an offset from
     * mPosCenter at (0,0).
     */
    private Point mPosViewCenter;

    /**
     * The four bubble slots lie at distance mRadius from the centre, on the axes.
     */
    private Point mPosCenter;
    private Point mPosUpBubble;
    private Point mPosDownBubble;
    private Point mPosLeftBubble;
    private Point mPosRightBubble;

    /**
     * Arc centres for the two-, four- and three-bubble layouts, plus the two bubble targets used
     * once only three bubbles remain.
     */
    private Point mPosArcLeftOf2Bubbles;
    private Point mPosArcRightOf2Bubbles;
    private Point mPosArcLeftTopOf4Bubbles;
    private Point mPosArcRightTopOf4Bubbles;
    private Point mPosArcLeftBottomOf4Bubbles;
    private Point mPosArcRightBottomOf4Bubbles;
    private Point mPosLeftBubbleOf3;
    private Point mPosRightBubbleOf3;
    private Point mPosArcLeftOf3Bubbles;
    private Point mPosArcRightOf3Bubbles;
    private Point mPosArcTopOf3Bubbles;

    private int mBubbleRadius;
    private int mRadius;

    /**
     * Arcs stop 5 degrees short of each bubble; the doubled offset is removed from the 180 degree
     * sweep, so mArcDeltaAngle is -180 - 10 = -190.
     */
    private float mArcOffsetDegrees;
    private float mArcDoubleOffsetDegrees;
    private float mArcDeltaAngle;

    private float mArcRadius2Bubbles;
    private float mArcRadius4Bubbles;
    private float mArcRadius3Bubbles;

    private BubblesManager mBubblesManager;
    private ArcsManager mArcsManager;

    private int mSize;

    /**
     * Guards draw so that the sequence is started only once.
     */
    private boolean mIsDrawCalled;

    /**
     * True from construction until the final wait ends or stopAnimators runs.
     */
    private boolean mIsAnimationStarted = true;

    public SplashAnimationView(Context context) {
        super(context);
        init();
    }

    public SplashAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplashAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view is a fixed square of 200dp on each side.
        mSize = CommonUtils.dpToPx(getContext(), 200);
        super.init(mSize, mSize);
        int half = mSize / 2;
        mPosViewCenter = new Point(half, half);
        mBubblesManager = new BubblesManager(this);
        mArcsManager = new ArcsManager(this);
        // mBubbleRadius is read after the bubble manager exists, because the later arc positions
        // depend on it.
        mBubbleRadius = mBubblesManager.getBubbleRadius();
        mRadius = CommonUtils.dpToPx(getContext(), 32);
        mArcOffsetDegrees = 5;
        mArcDoubleOffsetDegrees = mArcOffsetDegrees * 2;
        mArcDeltaAngle = -180 - mArcDoubleOffsetDegrees;
        int extraRadiusArc = CommonUtils.dpToPx(getContext(), 2);
        // Arc radii are slightly larger than the distance to the bubble they curve past, by
        // extraRadiusArc (2dp).
        mArcRadius2Bubbles = mRadius + extraRadiusArc;
        // Distance between two neighbouring slots on the square, such as up and right, is mRadius
        // times the square root of two; with mRadius 64 and extraRadiusArc 4, this gives 90.51 and
        // an arc radius of 45.25 + 4 = 49.25.
        double distanceBubbles4Neighbour = Math.sqrt(mRadius * mRadius * 2);
        mArcRadius4Bubbles = (float)distanceBubbles4Neighbour / 2 + extraRadiusArc;
        // The three-bubble layout is spaced 1.2 times wider; in the same example that is 108.61,
        // giving an arc radius of 58.31.
        double distanceBubbles3Neighbour = distanceBubbles4Neighbour * 1.2f;
        mArcRadius3Bubbles = (float)distanceBubbles3Neighbour / 2 + extraRadiusArc;

        mPosCenter = new Point(0, 0);
        mPosUpBubble = new Point(0, -mRadius);
        mPosLeftBubble = new Point(-mRadius, 0);
        mPosRightBubble = new Point(mRadius, 0);
        mPosDownBubble = new Point(0, mRadius);

        // Arc centres are pushed out by one bubble radius, so arcs pass outside the bubbles.
        int extra = mBubbleRadius;
        mPosArcLeftOf2Bubbles = new Point(mPosCenter);
        mPosArcLeftOf2Bubbles.x -= extra;
        mPosArcRightOf2Bubbles = new Point(mPosCenter);
        mPosArcRightOf2Bubbles.x += extra;

        // The first square root is the distance from the centre to the midpoint of two
        // neighbouring slots (sqrt(4096 - 2048) = 45.25 for mRadius 64); the bubble radius is
        // added, and cos 45 splits the result into equal x and y offsets along the diagonal.
        int offsetArcsForBubble = (int)((Math.sqrt(MathUtils.sqr(mRadius) - MathUtils.sqr(distanceBubbles4Neighbour / 2)) + extra) * Math.cos(Math.toRadians(45)));
        mPosArcLeftTopOf4Bubbles = new Point(-offsetArcsForBubble, -offsetArcsForBubble);
        mPosArcRightTopOf4Bubbles = new Point(offsetArcsForBubble, -offsetArcsForBubble);
        mPosArcLeftBottomOf4Bubbles = new Point(-offsetArcsForBubble, offsetArcsForBubble);
        mPosArcRightBottomOf4Bubbles = new Point(offsetArcsForBubble, offsetArcsForBubble);

        double angle60Radians = Math.toRadians(60);
        // These two points are each distanceBubbles3Neighbour away from (0, mRadius) and from each
        // other, so they form an equilateral triangle with that slot; in the example, x =
        // (int)54.3 = 54 and y = (int)(64 - 94.06) = -30.
        int bottomBubblesXOffset = (int) (Math.cos(angle60Radians) * distanceBubbles3Neighbour);
        int bottomBubblesYOffset = (int) (mRadius - Math.sin(angle60Radians) * distanceBubbles3Neighbour);
        mPosLeftBubbleOf3 = new Point(-bottomBubblesXOffset, bottomBubblesYOffset);
        mPosRightBubbleOf3 = new Point(bottomBubblesXOffset, bottomBubblesYOffset);

        // Side arc centres of the three-bubble layout, found with the law of cosines
        double a = extra / Math.sin(angle60Radians);
        // The reused a is the shift along the 60 degree side; b and c are then two triangle sides
        // that enclose a 60 degree angle.
        double b = distanceBubbles3Neighbour / 2 + a * Math.cos(angle60Radians);
        double c = bottomBubblesXOffset + a;

        // Third side of that triangle, by the law of cosines; it becomes the distance from the
        // bottom bubbles' height to each side arc centre.
        a = Math.sqrt(MathUtils.sqr(b) + MathUtils.sqr(c) - 2 * b * c * Math.cos(angle60Radians));
        // The sine rule gives the cosine of the angle from vertical, and the sine follows from
        // sin² + cos² = 1.
        double cosAlpha = b * Math.sin(angle60Radians) / a;
        double sinAlpha = Math.sqrt(1 - MathUtils.sqr(cosAlpha));

        // Splits the length into a horizontal offset and a vertical offset below the two bubbles;
        // bottomBubblesXOffset is reused here for the arc x value.
        bottomBubblesXOffset = (int)(a * sinAlpha);
        int arcsYOffset = bottomBubblesYOffset + (int)(a * cosAlpha);
        mPosArcLeftOf3Bubbles = new Point(-bottomBubblesXOffset, arcsYOffset);
        mPosArcRightOf3Bubbles = new Point(bottomBubblesXOffset, arcsYOffset);

        // The top arc sits one bubble radius above the two bubbles of the three-bubble layout.
        mPosArcTopOf3Bubbles = new Point(0, bottomBubblesYOffset - extra);

        mBaseDuration = 200;
        mHalfBaseDuration = mBaseDuration / 2;
    }

    /**
     * Set this before the sequence reaches stepWait, which calls the listener without a null
     * check.
     */
    public void setListener(AnimationEndListener listener) {
        mAnimationEndListener = listener;
    }

    Point getPosViewCenter() {
        return mPosViewCenter;
    }

    /**
     * The bubble starts half a bubble radius above the centre and moves out to its slot, then
     * chains to the down bubble.
     */
    private void stepAddUpBubble() {
        Point initialPos = new Point(mPosCenter);
        initialPos.y -= mBubbleRadius / 2;
        mBubblesManager.add(new Bubble(mBubblesManager)).
                animateAppearance(mBaseDuration, initialPos, mPosUpBubble, new AnimationEndListener() {
                    public void onAnimationEnd() {
                        stepAddDownBubble();
                    }
                });
    }

    private void stepAddDownBubble() {
        Point initialPos = new Point(mPosCenter);
        initialPos.y += mBubbleRadius / 2;
        mBubblesManager.add(new Bubble(mBubblesManager)).
                animateAppearance(mHalfBaseDuration, initialPos, mPosDownBubble, new AnimationEndListener() {
                    public void onAnimationEnd() {
                        stepPause(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                stepDrawBlueLeftArc();
                            }
                        });
                    }
                });
    }

    /**
     * Short pause of mHalfBaseDuration, 100 ms, between steps.
     */
    private void stepPause(AnimationEndListener animationEndListener) {
        stepPause(mHalfBaseDuration, animationEndListener);
    }

    /**
     * Runs an idle animator of the given length; it is stored in mAnimator, so stopAnimators can
     * cancel it.
     */
    private void stepPause(long duration, final AnimationEndListener animationEndListener) {
        mAnimator = ValueAnimatorWithData.waitAnimator(duration, new UpdateListenerEndNotCancelled() {
            @Override
            public void onAnimationEnd() {
                // A cancelled wait does not continue the chain.
                if (!isCancelled()) {
                    animationEndListener.onAnimationEnd();
                }
            }
        }).getAnimator();
        mAnimator.start();
    }

    /**
     * The arc animates from -90 + 5 = -85 degrees with the -190 delta, so it ends at -275, which
     * is 85 degrees.
     */
    private void stepDrawBlueLeftArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcLeftOf2Bubbles, mArcRadius2Bubbles, 0)).
                animate(mBaseDuration, -90 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepDrawOrangeRightArc();
                    }
                });
    }

    private void stepDrawOrangeRightArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcRightOf2Bubbles, mArcRadius2Bubbles, 1)).
                animate(mHalfBaseDuration, 90 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepPause(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                // Removal starts each arc where it ended: for example, the right
                                // arc drawn from 95 with -190 ends at -95, which is -90 - 5.
                                stepRemoveArcs(90 - mArcOffsetDegrees, -90 - mArcOffsetDegrees, new AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        stepAddLeftBubble();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Expects exactly the two arcs just drawn, at indices 0 and 1. It passes 190 and 0 where
     * drawing passed 0 and -190.
     */
    private void stepRemoveArcs(float degree1, float degree2, final AnimationEndListener animationEndListener) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(mArcsManager.getArcs().get(0).prepareForAnimation(mBaseDuration, degree1, 180 + mArcDoubleOffsetDegrees, 0, false, null),
                mArcsManager.getArcs().get(1).prepareForAnimation(mBaseDuration, degree2, 180 + mArcDoubleOffsetDegrees, 0, true, null));

        animatorSet.addListener(new UpdateListenerEndNotCancelled() {
            @Override
            public void onAnimationEnd() {
                if (!isCancelled()) {
                    // Clearing the list after the removal lets the next pair of arcs again be
                    // indices 0 and 1.
                    mArcsManager.getArcs().clear();
                    stepPause(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            animationEndListener.onAnimationEnd();
                        }
                    });
                }
            }
        });

        mAnimator = animatorSet;
        mAnimator.start();

    }

    /**
     * Same appearance pattern on the horizontal axis, after which all four slots are filled.
     */
    private void stepAddLeftBubble() {
        Point initialPos = new Point(mPosCenter);
        initialPos.x -= mBubbleRadius / 2;
        mBubblesManager.add(new Bubble(mBubblesManager)).
                animateAppearance(mBaseDuration, initialPos, mPosLeftBubble, new AnimationEndListener() {
                    public void onAnimationEnd() {
                        stepAddRightBubble();
                    }
                });
    }

    private void stepAddRightBubble() {
        Point initialPos = new Point(mPosCenter);
        initialPos.x += mBubbleRadius / 2;
        mBubblesManager.add(new Bubble(mBubblesManager)).
                animateAppearance(mHalfBaseDuration, initialPos, mPosRightBubble, new AnimationEndListener() {
                    public void onAnimationEnd() {
                        stepPause(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                stepRotate90();
                            }
                        });
                    }
                });
    }

    /**
     * Rotates all four bubbles together by 90 degrees, then pauses before the first diagonal arc
     * pair.
     */
    private void stepRotate90() {
        mAnimator = mBubblesManager.animateRotation(mBaseDuration, 90, new AnimationEndListener() {
            public void onAnimationEnd() {
                stepPause(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepDrawBlueLeftTopArc();
                    }
                });
            }
        });
    }

    /**
     * The first diagonal pair is drawn from -40 and 140, then removed from 130 and -50, which are
     * the end angles after adding -190.
     */
    private void stepDrawBlueLeftTopArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcLeftTopOf4Bubbles, mArcRadius4Bubbles, 0)).
                animate(mBaseDuration, -45 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepDrawOrangeRightBottomArc();
                    }
                });
    }

    private void stepDrawOrangeRightBottomArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcRightBottomOf4Bubbles, mArcRadius4Bubbles, 1)).
                animate(mHalfBaseDuration, 135 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepPause(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                stepRemoveArcs(135 - mArcOffsetDegrees, -45 - mArcOffsetDegrees, new AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        stepDrawBlueLeftBottomArc();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * The second diagonal pair uses the other two corners, drawn from -130 and 50, then removed
     * from 40 and -140.
     */
    private void stepDrawBlueLeftBottomArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcLeftBottomOf4Bubbles, mArcRadius4Bubbles, 0)).
                animate(mBaseDuration, -135 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepDrawOrangeRightTopArc();
                    }
                });
    }

    private void stepDrawOrangeRightTopArc() {
        mArcsManager.add(new Arc(mArcsManager, mPosArcRightTopOf4Bubbles, mArcRadius4Bubbles, 1)).
                animate(mHalfBaseDuration, 45 + mArcOffsetDegrees, 0, mArcDeltaAngle, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepPause(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                stepRemoveArcs(45 - mArcOffsetDegrees, -135 - mArcOffsetDegrees, new AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        stepRemoveRightBubble();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    private void stepRemoveRightBubble() {
        Point finalPos = new Point(mPosCenter);
        finalPos.x += mBubbleRadius / 2;
        // Takes the first-added bubble, which is index 0, and shrinks it toward a point half a
        // bubble radius right of the centre.
        final Bubble bubble = mBubblesManager.getBubbles().get(0);
        bubble.animateDisappearance(mHalfBaseDuration, finalPos, new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // Removing it shifts the remaining bubbles down, so the next step's indices 0 and
                // 1 refer to the second- and third-added bubbles.
                mBubblesManager.getBubbles().remove(bubble);
                stepRotateAfterRemoving();
            }
        });
    }

    private void stepRotateAfterRemoving() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The two bubbles slide at the same time to the triangle points; the third bubble does not
        // move.
        animatorSet.playTogether(mBubblesManager.getBubbles().get(0).prepareForTranslationAnimation(mBaseDuration, mPosLeftBubbleOf3, false),
                mBubblesManager.getBubbles().get(1).prepareForTranslationAnimation(mBaseDuration, mPosRightBubbleOf3, true));

        animatorSet.addListener(new UpdateListenerEndNotCancelled() {
            @Override
            public void onAnimationEnd() {
                stepPause(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        stepDrawArcs();
                    }
                });
            }
        });

        mAnimator = animatorSet;
        mAnimator.start();
    }

    private void stepDrawArcs() {
        AnimatorSet animatorSet = new AnimatorSet();
        // All three arcs are added to the manager and animated together, each starting 5 degrees
        // past its base angle of 120, 0 or -120.
        animatorSet.playTogether(mArcsManager.add(new Arc(mArcsManager, mPosArcRightOf3Bubbles, mArcRadius3Bubbles, 0)).
                        prepareForAnimation(mBaseDuration, 120 + mArcOffsetDegrees, 0, mArcDeltaAngle, false, null),
                mArcsManager.add(new Arc(mArcsManager, mPosArcTopOf3Bubbles, mArcRadius3Bubbles, 1)).
                        prepareForAnimation(mBaseDuration, 0 + mArcOffsetDegrees, 0, mArcDeltaAngle, false, null),
                mArcsManager.add(new Arc(mArcsManager, mPosArcLeftOf3Bubbles, mArcRadius3Bubbles, 2)).
                        prepareForAnimation(mBaseDuration, -120 + mArcOffsetDegrees, 0, mArcDeltaAngle, true, null));

        animatorSet.addListener(new UpdateListenerEndNotCancelled() {
            @Override
            public void onAnimationEnd() {
                stepWait();
            }
        });
        mAnimator = animatorSet;
        mAnimator.start();
    }

    /**
     * Holds the finished picture for 1000 ms before reporting the end.
     */
    private void stepWait() {
        mAnimator = ValueAnimatorWithData.waitAnimator(1000, new UpdateListenerEndNotCancelled() {
            @Override
            public void onAnimationEnd() {
                // The flag is cleared before the listener runs, so code in the callback sees
                // isAnimationStarted as false.
                mIsAnimationStarted = false;
                mAnimationEndListener.onAnimationEnd();
            }
        }).getAnimator();
        mAnimator.start();
    }

    public boolean isAnimationStarted() {
        return mIsAnimationStarted;
    }

    /**
     * Clears the flag, stops the managers' own animators, and cancels the current step animator if
     * one has been set.
     */
    public void stopAnimators() {
        mIsAnimationStarted = false;
        mBubblesManager.stopAnimators();
        mArcsManager.stopAnimators();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * Waits 200 ms after the first frame, then starts the bubble sequence.
     */
    private void onFirstDraw() {
        stepPause(200, new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                stepAddUpBubble();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // The flag is set right after the chain starts, so later frames only draw.
        if (!mIsDrawCalled) {
            onFirstDraw();
            mIsDrawCalled = true;
        }
        // Arcs are drawn first, so bubbles paint over them.
        mArcsManager.draw(canvas);
        mBubblesManager.draw(canvas);
    }
}
