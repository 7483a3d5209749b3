/*
 * Turns a one-finger drag that starts on a bubble into a new arc between two bubbles. onTouchDown
 * starts the path only if the bubble has no outgoing arc and fewer than MAX_PATH_COUNT arcs exist.
 * onMove then records points spaced at least mPathPrecisionDistance apart until the finger reaches
 * another bubble; there it asks ArcsManager for an arc whose side comes from getPathCross, and
 * ends and clears the path. Events from other pointers are ignored through the stored pointer id.
 * setBubblesManager and setArcsManager must be called before any touch or draw, because these
 * handlers dereference both managers.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.utils.Vector2;
import travel.ozon.mobile.view.utils.ColorHelper;

class PathsManager extends PathsManagerBase {
    private RemoveManager mRemoveManager;

    public static final int MAX_PATH_COUNT = 3;

    /**
     * One paint per arc slot, each colored for its segment position; draw indexes this array by
     * the current arc count, so the path in progress takes the color of the arc it would become.
     */
    private final Paint[] mPathsPaints = new Paint[MAX_PATH_COUNT];
    private final Path mPath;

    PathsManager(SegmentsView segmentsView) {
        super(segmentsView);

        final int pathStrokeWidth = segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_path_stroke_width);

        for (int i = 0; i < MAX_PATH_COUNT; i++) {
            mPathsPaints[i] = new Paint();
            mPathsPaints[i].setAntiAlias(true);
            mPathsPaints[i].setColor(ColorHelper.getSegmentColorByPosition(getResources(), i));
            mPathsPaints[i].setStyle(Paint.Style.STROKE);
            mPathsPaints[i].setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.segments_path_width));
            // Dash on-length equals pathStrokeWidth and the gap is that divided by 1.2; for
            // example, 12 px gives 12 px dashes with 10 px gaps.
            mPathsPaints[i].setPathEffect(new DashPathEffect(new float[] {pathStrokeWidth, pathStrokeWidth / 1.2f}, 0));
        }

        mPath = new Path(this);
    }

    void setRemoveManager(RemoveManager removeManager) {
        mRemoveManager = removeManager;
    }

    boolean isEmpty() {
        return mPath.isEmpty();
    }

    @Override
    void onTouchDown(int posX, int posY, int pointerId) {
        final Bubble bubble = mBubblesManager.isBubbleTouched(posX, posY);
        if (bubble == null)
            return;

        // A bubble that already has an outgoing arc, or a full set of three arcs, cannot start a
        // new path.
        if (bubble.getOutcomingArc() != null || mArcsManager.getArcCount() >= MAX_PATH_COUNT)
            return;

        // Seeds the last position, so the first onMove measures its distance from the touch-down
        // point.
        updateLastPos(posX, posY);

        mPath.touchDown(posX, posY, pointerId);
        mPath.setStart(new Point(posX, posY), bubble);

        mSegmentsView.stopFakes();

        redraw();
    }

    void setPathStart(Bubble bubble) {
        mPath.setStart(new Point(bubble.getPos().x, bubble.getPos().y), bubble);
    }

    void setPathEnd(Bubble bubble) {
        mPath.setEnd(new Point(bubble.getPos().x, bubble.getPos().y), bubble);
    }

    /**
     * True only for two distinct bubbles, the first with no outgoing arc and the second with no
     * incoming arc, where Arc does not report the drawing as impossible.
     */
    static boolean isArcPossible(Bubble bubble1, Bubble bubble2, BubblesManager bubblesManager) {
        return bubble1 != bubble2 && bubble1.getOutcomingArc() == null && bubble2.getIncomingArc() == null
                && !Arc.getDrawArcNotPossible(bubblesManager, bubble1, bubble2);
    }

    @Override
    void onMove(int posX, int posY, int pointerId) {
        // Squared distances avoid a square root; at 20 px precision, a move of (12, 15) gives 144
        // + 225 = 369, which is below 400, so it is ignored.
        if (mPath.getPointerId() != pointerId || MathUtils.distanceSquared(mLastPosX, mLastPosY, posX, posY) < mPathPrecisionDistance * mPathPrecisionDistance)
            return;

        final Bubble bubble = mBubblesManager.isBubbleTouchedWithGap(posX, posY);
        // Hovering over empty space or the start bubble only extends the path.
        if (bubble == null || mPath.getStartBubble() == bubble)
            mPath.addPoint(new Point(posX, posY));
        else {
            // Reaching any other bubble ends the gesture, but an arc is added only when the target
            // has no incoming arc and drawing is possible.
            if (bubble.getIncomingArc() == null && !Arc.getDrawArcNotPossible(mBubblesManager, mPath.getStartBubble(), bubble)) {
                mPath.setEnd(new Point(posX, posY), bubble);
                // The cross value is taken here, before clear, because getPathCross reads the
                // average of mPath's points.
                mArcsManager.addArcDelayedAnimated(mPath.getStartBubble(), mPath.getEndBubble(), getPathCross(mPath.getStartBubble(), mPath.getEndBubble()));
            }

            mPath.touchUp();
            mPath.clear();
        }

        redraw();

        // Updated only after an accepted move, so slow drags build up distance until they pass the
        // threshold.
        updateLastPos(posX, posY);
    }

    private boolean isShowLocation(int posX, int posY) {
        return false;
    }

    private boolean isShowPath() {
        return mBubblesManager.getBubbles().size() > 1;
    }

    @Override
    void onTouchUpOrCancel(int posX, int posY, int pointerId, boolean isCancel) {
        if (mPath.getPointerId() != pointerId) {
            return;
        }

        if (!isCancel) {
            Bubble bubble = mBubblesManager.isBubbleTouchedWithGap(posX, posY);
            if (mPath.getStartBubble() != bubble && mBubblesManager.getBubbles().size() < 4 &&
                    isShowLocation(posX, posY)) {
                mBubblesManager.showLocationsFragmentAfterPathTouchUp(mPath.getStartBubble(), posX, posY);
            }
        }

        // The path is reset on both touch up and cancel.
        mPath.touchUp();
        mPath.clear();

        redraw();
    }

    void touchUp() {
        mPath.touchUp();
    }

    // Negated cross product of the bubble-to-bubble vector and the vector to the path's average point:
    // its sign tells on which side of the straight line the path was drawn.
    float getPathCross(Bubble bubble1, Bubble bubble2) {
        // Uses each bubble's target position rather than getPos.
        final Point bubblePos1 = bubble1.getTargetPos();
        final Point bubblePos2 = bubble2.getTargetPos();

        final Vector2 v1 = new Vector2(bubblePos2.x - bubblePos1.x, bubblePos2.y - bubblePos1.y);

        final Point averp = mPath.getAveragePoint();

        final Vector2 v2 = new Vector2(averp.x - bubblePos1.x, averp.y - bubblePos1.y);

        return -v1.cross(v2);
    }

    @Override
    void draw(Canvas canvas) {
        // Skips drawing once three arcs exist, since index 3 would be past the end of
        // mPathsPaints, and also when fewer than two bubbles exist.
        if (mArcsManager.getArcCount() >= MAX_PATH_COUNT || !isShowPath()) {
            return;
        }

        mPath.draw(canvas, mPathsPaints[mArcsManager.getArcCount()]);
    }

    @Override
    void clear() {
        mPath.clear();
    }
}
