/*
 * Owns the single fake add bubble and its shared drawing resources, deciding from the real
 * bubbles' state when it appears. update() creates the bubble once layout has run, exactly one
 * located bubble exists and no search animation is running; in every other case it clears it.
 * Touch events pass the press to the bubble only when isAddBubbleTouched() holds, and a single tap
 * opens the location picker for the first real bubble. The position Point is shared with the
 * bubble, so the hit test follows the slide animation.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.view.utils.TextDimensionsUtils;

class FakeAddBubbleManager extends BaseManager {

    private BubblesManager mBubblesManager;
    /**
     * Holds at most one bubble: update() adds only while mPos is null and clears the list before
     * adding.
     */
    private final List<FakeAddBubble> mFakeAddBubbles = new ArrayList<>(1);
    private final Paint mPaintFill;
    private final Paint mPaintTextPlus;
    private final Paint mPaintTextTo;
    private final int mRadius;
    private final int mFillStartColor;
    private final int mFillEndColor;
    private final int mFillPressedColor;
    private int mTextSizeTo;
    /**
     * Null means no fake bubble is shown. The same object is moved by the bubble's position
     * animator.
     */
    private Point mPos;
    private final String mTextTo;
    /**
     * update() does nothing until the view reports layout, since the bubble positions it reads are
     * not set before then.
     */
    private boolean mIsLayoutCalled;
    private ArcsManager mArcsManager;
    private FakeArcsManager mFakeArcsManager;

    FakeAddBubbleManager(SegmentsView segmentsView) {
        super(segmentsView);
        mRadius = segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_fake_add_bubble_radius);
        mFillStartColor = getResources().getColor(R.color.white);
        mFillEndColor = getResources().getColor(R.color.segments_fake_add_bubble_bg);
        mFillPressedColor = getResources().getColor(R.color.segments_fake_add_bubble_pressed_bg);
        mPaintFill = new Paint();
        mPaintFill.setAntiAlias(true);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintTextPlus = new Paint();
        mPaintTextPlus.setAntiAlias(true);
        mPaintTextPlus.setColor(getResources().getColor(R.color.segments_fake_add_bubble_text));
        mPaintTextPlus.setTextSize(getResources().getDimensionPixelSize(R.dimen.segments_fake_add_bubble_text_plus_fixed));
        mPaintTextTo = new Paint();
        mPaintTextTo.setAntiAlias(true);
        mPaintTextTo.setColor(getResources().getColor(R.color.segments_fake_add_bubble_text));
        mPaintTextTo.setTextAlign(Paint.Align.CENTER);
        mTextSizeTo = getResources().getDimensionPixelSize(R.dimen.segments_fake_add_bubble_text_to_fixed);
        mTextTo = getResources().getString(R.string.avia_segments_fake_add_bubble_to);
    }

    void setBubblesManager(BubblesManager bubblesManager) {
        this.mBubblesManager = bubblesManager;
    }

    void setArcsManager(ArcsManager arcsManager) {
        this.mArcsManager = arcsManager;
    }

    void setFakeArcsManager(FakeArcsManager fakeArcsManager) {
        this.mFakeArcsManager = fakeArcsManager;
    }

    int getFillStartColor() {
        return mFillStartColor;
    }

    int getFillEndColor() {
        return mFillEndColor;
    }

    int getFillPressedColor() {
        return mFillPressedColor;
    }

    /**
     * Returns the one shared Paint with its colour changed, so callers must draw with it before
     * asking for another colour.
     */
    Paint getPaintFill(int fillColor) {
        mPaintFill.setColor(fillColor);
        return mPaintFill;
    }

    int getRadius() {
        return mRadius;
    }

    int getTextSizeTo() {
        return mTextSizeTo;
    }

    Paint getPaintTextPlus() {
        return mPaintTextPlus;
    }

    /**
     * Also mutates a shared Paint, setting the text size each bubble frame asks for.
     */
    Paint getPaintTextTo(float textSize) {
        mPaintTextTo.setTextSize(textSize);
        return mPaintTextTo;
    }

    String getTextPlus() {
        return "+";
    }

    /**
     * Sets the shared "+" paint's text size as a side effect, then writes the glyph's offset into
     * the caller's Point.
     */
    void updateBubbleTextRelativePos(float textSize, Point posTextRelative) {
        mPaintTextPlus.setTextSize(textSize);
        TextDimensionsUtils.getTextRelativePos(getTextPlus(), mPaintTextPlus, posTextRelative);
    }

    void onSegmentsViewLayout() {
        mIsLayoutCalled = true;
    }

    /**
     * A hit requires four things: the point lies within the base radius of the current position;
     * there is exactly one real bubble; no real bubble is hit; and no arc is hit (−1 means none),
     * so real targets take precedence.
     */
    boolean isAddBubbleTouched(int posX, int posY) {
        return mPos != null && MathUtils.distanceSquared(mPos.x, mPos.y, posX, posY) <= MathUtils.sqr(mRadius) &&
                mBubblesManager.getBubbleCount() == 1 && mBubblesManager.isBubbleTouched(posX, posY) == null &&
                mArcsManager.isArcTouched(posX, posY) == -1;
    }

    @Override
    void onTouchDown(int posX, int posY, int pointerId) {
        if (isAddBubbleTouched(posX, posY)) {
            mFakeAddBubbles.get(0).touchDown(posX, posY, pointerId);
        }
    }

    @Override
    void onSingleTap(int posX, int posY, int pointerId) {
        if (isAddBubbleTouched(posX, posY)) {
            // The picker is opened for the single real bubble, then the pressed look is released.
            mBubblesManager.showLocationsFragmentAfterPathTouchUp(mBubblesManager.getBubbles().get(0), posX, posY);
            mFakeAddBubbles.get(0).touchUp();
        }
    }

    @Override
    void onTouchUpOrCancel(int posX, int posY, int pointerId, boolean isCancel) {
        // Releases only when the lifting pointer is the one that pressed the bubble.
        if (!mFakeAddBubbles.isEmpty() && pointerId == mFakeAddBubbles.get(0).getPointerId()) {
            mFakeAddBubbles.get(0).touchUp();
        }
    }

    void update() {
        if (!mIsLayoutCalled) {
            return;
        }
        if (mBubblesManager.getBubbleCount() == 1 && mBubblesManager.getBubbles().get(0).getLocation() != null && !mSegmentsView.isSearchAnimationStarted()) {
            int x = mBubblesManager.getBubbles().get(0).getTargetPos().x;
            // Aligns the bottom edges of the two circles. For example, a target y of 300, a
            // real-bubble radius of 60 and mRadius of 30 give y = 300 + 60 − 30 = 330.
            int y  = mBubblesManager.getBubbles().get(0).getTargetPos().y + mBubblesManager.getBubbleRadius() - mRadius;
            if (mPos == null) {
                clear();
                mPos = new Point(x, y);
                Point posTarget = new Point(mPos);
                // The slide goes 100 dp downward from the aligned start.
                posTarget.y += CommonUtils.dpToPx(getContext(), 100);
                FakeAddBubble fakeAddBubble = new FakeAddBubble(this, mPos, posTarget);
                mFakeAddBubbles.add(fakeAddBubble);
                fakeAddBubble.animate();
            }
        } else {
            // Covers no layout-ready bubble, a count other than one, a missing location or a
            // running search animation; each of these removes the fake bubble.
            clear();
        }
    }

    boolean isAnimationStarted() {
        return mFakeAddBubbles.size() != 0 && mFakeAddBubbles.get(0).isAnimationStarted();
    }

    @Override
    void draw(Canvas canvas) {
        for (FakeAddBubble fakeAddBubble : mFakeAddBubbles) {
            fakeAddBubble.draw(canvas, mPaintTextPlus, getTextPlus(), mTextTo);
        }
    }

    @Override
    void clear() {
        for (FakeAddBubble fakeAddBubble : mFakeAddBubbles) {
            fakeAddBubble.stopAnimators();
        }
        mFakeAddBubbles.clear();
        // Resetting the position lets the next qualifying update() create a fresh bubble and
        // replay its entry animation.
        mPos = null;
        redraw();
    }

    Point getPositionOfFakeAddBubble() {
        return mPos;
    }
}
