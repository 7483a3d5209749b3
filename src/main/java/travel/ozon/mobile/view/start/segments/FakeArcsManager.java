/*
 * Runs a repeating demonstration loop of fake arcs between bubbles, and the manager itself takes
 * no touches. startFakeArcs() posts a FakeArcRunnable. The runnable either creates and animates a
 * FakeArc for a possible bubble pair or reschedules itself. Each finished FakeArc calls
 * onFakeArcAnimationEnded, which removes it and posts the runnable again after FAKE_ARC_DELAY.
 * stopFakeArcs() ends the loop by removing the pending runnable and cancelling every arc. The
 * bubbles, arcs and fake-add-bubble managers must be set through the setters before
 * startFakeArcs() runs.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.AbortableRunnable;

class FakeArcsManager extends BaseManager {

    /**
     * Milliseconds between one fake arc finishing and the next attempt; half of it bounds the
     * random retry delay.
     */
    private static final int FAKE_ARC_DELAY = 2000;

    private final List<FakeArc> mFakeArcs = new ArrayList<FakeArc>();
    private FakeAddBubbleManager mFakeAddBubbleManager;
    /**
     * True from the moment a fake arc is created until stopFakeArcs(). While it is true,
     * startFakeArcs() posts nothing, so repeated start calls do not stack loops.
     */
    private boolean mIsArcDrawn;
    private final Paint mPathPaint;
    private final Paint mPaintFill;
    private final Paint mPaintStroke;
    private final int mFakeTouchRadius;
    private FakeArcRunnable mFakeArcRunnable;
    private ArcsManager mArcsManager;
    private BubblesManager mBubblesManager;

    private boolean mIsArcAdded;

    FakeArcsManager(SegmentsView segmentsView) {
        super(segmentsView);
        setToucheable(false);

        mFakeTouchRadius = segmentsView.getResources()
                .getDimensionPixelSize(R.dimen.segments_fake_touch_radius);

        int pathStrokeWidth = segmentsView.getResources()
                .getDimensionPixelSize(R.dimen.segments_path_stroke_width);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setColor(getResources().getColor(R.color.segments_fake_arcs_bg));
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(getResources()
                .getDimensionPixelSize(R.dimen.segments_path_width));
        // Dash length equals the stroke width and the gap is 1.2 times shorter, so a width of 12
        // gives 12-pixel dashes and 10-pixel gaps.
        mPathPaint.setPathEffect(new DashPathEffect(
                new float[]{pathStrokeWidth, pathStrokeWidth / 1.2f}, 0));

        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setColor(getResources().getColor(R.color.segments_fake_arcs_bg));
        // Alpha 128 of 255 makes the tap disc half transparent, while mPaintStroke draws its
        // outline at the colour's own alpha.
        mPaintFill.setAlpha(128);
        mPaintFill.setStyle(Paint.Style.FILL);

        mPaintStroke = new Paint();
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setColor(getResources().getColor(R.color.segments_fake_arcs_bg));
        mPaintStroke.setStrokeWidth(segmentsView.getResources()
                .getDimensionPixelSize(R.dimen.segments_fake_tap_stroke_width));
        mPaintStroke.setStyle(Paint.Style.STROKE);
    }

    void setBubblesManager(BubblesManager bubblesManager) {
        mBubblesManager = bubblesManager;
    }

    void setArcsManager(ArcsManager arcsManager) {
        mArcsManager = arcsManager;
    }

    void setFakeTapsManager(FakeAddBubbleManager fakeAddBubbleManager) {
        mFakeAddBubbleManager = fakeAddBubbleManager;
    }

    BubblesManager getBubblesManager() {
        return mBubblesManager;
    }

    ArcsManager getArcsManager() {
        return mArcsManager;
    }

    int getFakeTouchRadius() {
        return mFakeTouchRadius;
    }

    void setIsArcAdded() {
        mIsArcAdded = true;
    }

    /**
     * Posting needs every bubble to have a location, no running search animation, an arc count
     * other than three, exactly two bubbles and no arc drawn yet. The runnable then runs with no
     * delay.
     */
    void startFakeArcs() {

        boolean isAllBubblesMyLocation = true;
        for (Bubble bubble : mBubblesManager.getBubbles()) {
            if (bubble.getLocation() == null) {
                isAllBubblesMyLocation = false;
                break;
            }
        }

        if (isAllBubblesMyLocation && !mSegmentsView.isSearchAnimationStarted() &&
                mArcsManager.getArcs().size() != 3 && mBubblesManager.
                getBubbleCount() == 2 && !mIsArcDrawn) postFakeArcRunnable(0);
    }

    void stopFakeArcs() {
        // Cleared first so that a later startFakeArcs() can begin a new loop.
        mIsArcDrawn = false;

        // Removing the pending runnable keeps a new arc from appearing after the list is cleared.
        abortFakeArcRunnable();

        for (FakeArc fakeArc : mFakeArcs) {
            fakeArc.stopAnimator();
        }

        mFakeArcs.clear();

        redraw();
    }

    /**
     * Called by a FakeArc whose animation ended without cancellation. The redraw erases it, and
     * the next arc is tried after FAKE_ARC_DELAY.
     */
    void onFakeArcAnimationEnded(FakeArc fakeArc) {
        mFakeArcs.remove(fakeArc);
        redraw();
        postFakeArcRunnable();
    }

    private void postFakeArcRunnable() {
        postFakeArcRunnable(FAKE_ARC_DELAY);
    }

    /**
     * Uniform delay in [0, FAKE_ARC_DELAY / 2), that is 0 to 999 ms, used while another animation
     * blocks the runnable.
     */
    private void postFakeArcRunnableRandomDelay() {
        postFakeArcRunnable(new Random().nextInt(FAKE_ARC_DELAY / 2));
    }

    private void postFakeArcRunnable(int delay) {
        // Dropping the previous runnable keeps only one FakeArcRunnable pending from this method.
        abortFakeArcRunnable();

        mFakeArcRunnable = new FakeArcRunnable();

        mSegmentsView.postDelayed(mFakeArcRunnable, delay);
    }

    boolean isAnimationStarted() {
        return mFakeArcs.size() != 0;
    }

    void abortFakeArcRunnable() {
        if (mFakeArcRunnable != null) {
            mSegmentsView.removeCallbacks(mFakeArcRunnable);
            mFakeArcRunnable.abort();
            mFakeArcRunnable = null;
        }
    }

    @Override
    void draw(Canvas canvas) {
        for (FakeArc fakeArc : mFakeArcs) {
            fakeArc.draw(canvas, mPathPaint, mPaintFill, mPaintStroke);
        }
    }

    /**
     * Returns null when no bubble pair passes PathsManager.isArcPossible. With exactly two bubbles
     * the order stays fixed and direction randomness is off, so the first possible pair in list
     * order is used and FakeArc fixes mPathCross at 1. Otherwise both copies are shuffled
     * independently, which gives a random pair and a random side.
     */
    private PossibleArc getPossibleArc() {
        PossibleArc result = null;

        List<Bubble> bubblesStart = new ArrayList<Bubble>(mBubblesManager.getBubbles());
        List<Bubble> bubblesEnd = new ArrayList<Bubble>(mBubblesManager.getBubbles());

        boolean isRandomDirectionAllowed = false;

        if (mBubblesManager.getBubbleCount() != 2) {
            isRandomDirectionAllowed = true;
            Collections.shuffle(bubblesStart);
            Collections.shuffle(bubblesEnd);
        }

//      First loop prefers a start bubble that already has an incoming arc
        outer:

        for (Bubble startBubble : bubblesStart) {
            for (Bubble endBubble : bubblesEnd) {
                if (startBubble.getIncomingArc() != null
                        && PathsManager.isArcPossible(startBubble, endBubble, mBubblesManager)
                ) {
                    result = new PossibleArc(startBubble, endBubble, isRandomDirectionAllowed);
                    break outer;
                }
            }
        }

        if (result == null) {

//      Second loop finds first possible arc
            outer:

            for (Bubble startBubble : bubblesStart) {
                for (Bubble endBubble : bubblesEnd) {
                    if (PathsManager.isArcPossible(startBubble, endBubble, mBubblesManager)) {
                        result = new PossibleArc(startBubble, endBubble, isRandomDirectionAllowed);
                        break outer;
                    }
                }
            }
        }

        return result;
    }

    private class FakeArcRunnable extends AbortableRunnable {

        @Override
        protected void execute() {
            // While a fake add-bubble or view animation runs, the runnable retries after a short
            // random delay rather than the full interval.
            if (!mFakeAddBubbleManager.isAnimationStarted() && !mSegmentsView.isAnimationStarted()) {
                PossibleArc possibleArc = getPossibleArc();
                if (possibleArc == null) {
                    // No possible pair yet, so the loop keeps polling at the full delay.
                    postFakeArcRunnable();
                } else {
                    FakeArc fakeArc = new FakeArc(FakeArcsManager.this, possibleArc.startBubble,
                            possibleArc.endBubble, possibleArc.isRandomDirectionAllowed);
                    mFakeArcs.add(fakeArc);
                    fakeArc.animate();
                    mIsArcDrawn = true;
                }
            } else {
                postFakeArcRunnableRandomDelay();
            }
        }
    }

    private static class PossibleArc {
        final Bubble startBubble;
        final Bubble endBubble;
        final boolean isRandomDirectionAllowed;

        PossibleArc(Bubble startBubble, Bubble endBubble, boolean isRandomDirectionAllowed) {
            this.startBubble = startBubble;
            this.endBubble = endBubble;
            this.isRandomDirectionAllowed = isRandomDirectionAllowed;
        }
    }

    /**
     * Only the two flags are saved; arcs in flight and the pending runnable are not. After a
     * restore, a true mIsArcDrawn keeps startFakeArcs() from posting until stopFakeArcs() clears
     * it.
     */
    SavedState getSavedState() {
        return new SavedState(this);
    }

    void restoreFromSavedState(SavedState fakeArcsManagerState) {
        mIsArcAdded = fakeArcsManagerState.isArcAdded;
        mIsArcDrawn = fakeArcsManagerState.isArcDrawn;
    }

    static class SavedState implements Serializable {
        private final boolean isArcAdded, isArcDrawn;

        private SavedState(FakeArcsManager fakeArcsManager) {
            isArcAdded = fakeArcsManager.mIsArcAdded;
            isArcDrawn = fakeArcsManager.mIsArcDrawn;
        }
    }
}
