/*
 * Draws a one-line text strip that sums up the route held by a SegmentsView. Each arc becomes
 * "start — end", arcs that continue from the previous end become a chain, and bubbles that have a
 * location but no arc follow after a dotted spacer. update() rebuilds the list of VisualObject
 * pieces from the arcs and bubbles managers, then either centres the strip or scrolls it. draw()
 * paints the pieces at mPosText and repeats them when they overflow the view. A
 * TickerViewAnimation moves the strip by calling changePosTextX every frame. init() must run
 * before the first changed layout, because onLayout calls update(), which reads the managers set
 * there.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.start.AviaFragment;
import travel.ozon.mobile.view.utils.ColorHelper;

public class TickerView extends View implements TickerViewAnimation.Listener
{
    private static final String TAG = "TickerView";

    private static final String DASH  = " — ";
    private static final String SPACE = " ··· ";
    private static final String QUESTION  = "?";

    /**
     * Ordered pieces of the strip. draw() paints them left to right, and their widths are summed
     * to get the strip width.
     */
    private final List<VisualObject> mVisualObjects = new ArrayList<>();

    /**
     * Stays false until the first changed onLayout has built the fade gradient. Until then
     * update() returns early and resume() never restarts scrolling.
     */
    private boolean mIsLayoutCalled;

    private SegmentsView mSegmentsView;
    private ArcsManager mArcsManager;
    private BubblesManager mBubblesManager;

    private Paint mPaintText;

    private int mTextColor;
    private int mFadeEdgeLength;
    private LinearGradient mGradient;

    private float mDashWidth;
    private float mSpaceWidth;
    /**
     * One paint per arc index, coloured by segment position. Dash(i) indexes this array with the
     * arc index, so valid arc indices are 0 to 2.
     */
    private Paint[] mDashPaints = new Paint[3];

    private int mTextStartPadding;
    private int mTextPadding;
    private int mTextMinimumPadding;

    /**
     * x is the left edge of the first piece; centring, scrolling and wrapping change it. y is the
     * fixed text baseline, 24dp from the top.
     */
    private PointF mPosText;

    private TickerViewAnimation mViewTickerAnimation;

    private AviaFragment mAviaFragment;

    public TickerView(Context context) {
        super(context);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Caches the managers from segmentsView, builds the paints and measures the separators. The
     * dash paints are copied from mPaintText after its text size is set, so dash widths measured
     * with mPaintText match what is drawn.
     */
    public void init(SegmentsView segmentsView, AviaFragment aviaFragment){
        mAviaFragment = aviaFragment;
        mSegmentsView = segmentsView;
        mBubblesManager = segmentsView.getBubblesManager();
        mArcsManager = segmentsView.getArcsManager();

        mFadeEdgeLength = getResources().getDimensionPixelSize(R.dimen.fading_edge_length);
        mTextColor = getResources().getColor(R.color.segments_bubbles_hints_text);
        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setTextSize(getResources().getDimensionPixelSize(R.dimen.segments_bubbles_hints_text_fixed));

        for(int i = 0; i < mDashPaints.length; i++){
            mDashPaints[i] = new Paint(mPaintText);
            mDashPaints[i].setColor(ColorHelper.getSegmentColorByPosition(getResources(), i));
        }
        // White is set only after the copies are made, so the dashes keep their segment colours.
        mPaintText.setColor(Color.WHITE);

        // Measured once here. Every Dash and Space returns these cached widths instead of
        // measuring again.
        mDashWidth = mPaintText.measureText(DASH);
        mSpaceWidth = mPaintText.measureText(SPACE);

        mPosText = new PointF(0f, CommonUtils.dpToPx(getContext(), 24));

        mTextStartPadding = CommonUtils.dpToPx(getContext(), 32);
        mTextPadding = CommonUtils.dpToPx(getContext(), 64);
        mTextMinimumPadding = CommonUtils.dpToPx(getContext(), 16);

        // Choreographer exists from API 16. Older devices use a Runnable that is reposted on the
        // main thread.
        if (Build.VERSION.SDK_INT >= 16)
            mViewTickerAnimation = new TickerViewAnimationV16(getContext(), this);
        else
            mViewTickerAnimation = new TickerViewAnimationBeforeV16(getContext(), this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The gradient depends on the width, so it is rebuilt, and the strip relaid, only when the
        // bounds change.
        if(changed){
            mIsLayoutCalled = true;

            // Fades the text from transparent to full colour across mFadeEdgeLength px at each
            // edge. For example, width 1000 and fade 50 give colour stops at 0, 0.05, 0.95 and 1.
            // It is attached to mPaintText only while the strip overflows.
            mGradient = new LinearGradient(
                    0, 0,
                    getWidth(), 0,
                    new int[] { 0, mTextColor, mTextColor, 0 },
                    new float[] { 0, (float) mFadeEdgeLength / getWidth(), 1 - (float) mFadeEdgeLength / getWidth(), 1 },
                    Shader.TileMode.CLAMP
            );

            update();
        }
    }

    public boolean isFromLocationExist() {
        return mBubblesManager.isSomeBubbleLocationDefined();
    }

    public boolean isToLocationExist() {
        // Needs at least two bubbles, and every bubble must have a location. One bubble, or any
        // bubble without a location, gives false.
        if(mBubblesManager.getBubbleCount() >= 2){
            for(travel.ozon.mobile.view.start.segments.Bubble bubble : mBubblesManager.getBubbles())
                if(bubble.getLocation() == null)
                    return false;
            return true;
        }
        return false;
    }

    /**
     * Every arc must have a calendar. After that, either the arc count reaches bubbles minus one
     * (3 bubbles need 2 arcs), or the special four-bubble case applies. With no arcs and one
     * bubble, 0 >= 0 holds, so the result is true.
     */
    public boolean isDatePicked() {
        for(Arc arc : mArcsManager.getArcs())
            if(arc.getCalendar() == null)
                return false;
        return mArcsManager.getArcCount() >= (mBubblesManager.getBubbleCount() - 1)
            ||  isArcsSetToValidBubbles();
    }

    boolean isArcsSetToValidBubbles() {
        // Applies only to 4 bubbles with 2 arcs. The endpoints go into a set, so two separate arcs
        // such as A→B and C→D give size 4 (true), while A→B and B→C give size 3 (false).
        if((mBubblesManager.getBubbleCount() == 4)
                && (mArcsManager.getArcCount() == 2)){
            Set<travel.ozon.mobile.view.start.segments.Bubble> arcBubbles = new HashSet<>();
            for (int i = 0; i < mArcsManager.getArcCount(); i++) {
                arcBubbles.add(mArcsManager.getArcs().get(i).getStartBubble());
                arcBubbles.add(mArcsManager.getArcs().get(i).getEndBubble());
            }
            return (arcBubbles.size() == 4);
        }
        return false;
    }

    public void start(){
        update();
    }

    public void resume(){
        // A paused or never-started animation restarts only after layout and only while the strip
        // overflows. resumeAnimation picks whether to wait the start delay.
        if(mIsLayoutCalled && isTextTooBig())
            mViewTickerAnimation.resumeAnimation();
    }

    public void pause(){
        mViewTickerAnimation.pauseAnimation();
    }

    public void stop(){
        // Emptying the list makes draw() paint no text until the next update().
        mVisualObjects.clear();
        mViewTickerAnimation.stopAnimation();
    }

    public void update(){
        if(!mIsLayoutCalled)
            return;

        // Taken before the list is cleared, so a running scroll can be shifted by the change in
        // width further down.
        final float oldVisualObjectsWidth = getVisualObjectsWidth();

        mVisualObjects.clear();

        Point previousBubbleEndPos = null;
        for(int i = 0; i < mArcsManager.getArcCount(); i++){
            Arc arc = mArcsManager.getArcs().get(i);
            travel.ozon.mobile.view.start.segments.Bubble bubbleArcStart = arc.getStartBubble();
            travel.ozon.mobile.view.start.segments.Bubble bubbleArcEnd = arc.getEndBubble();

            Location bubbleArcStartLocation = bubbleArcStart.getLocation();
            Location bubbleArcEndLocation = bubbleArcEnd.getLocation();

            //Separate an arc that does not start where the previous arc ended.
            if((previousBubbleEndPos != null) && (!previousBubbleEndPos.equals(arc.getStartBubble().getPos())))
                mVisualObjects.add(new Space());

            // A chained arc adds only a dash, because its start text is already the previous end.
            // Arcs A→B and B→C give "A — B — C"; arcs A→B and C→D give "A — B ··· C — D".
            if((previousBubbleEndPos != null) && (previousBubbleEndPos.equals(arc.getStartBubble().getPos()))){
                mVisualObjects.add(new Dash(i));
            }
            else {
                // A bubble with no location is shown as "?".
                Bubble beginBubble = new Bubble(bubbleArcStartLocation == null ? QUESTION : getLocationText(bubbleArcStartLocation));
                mVisualObjects.add(beginBubble);
                mVisualObjects.add(new Dash(i));
            }

            Bubble endBubble = new Bubble(bubbleArcEndLocation == null ? QUESTION : getLocationText(bubbleArcEndLocation));
            mVisualObjects.add(endBubble);

            previousBubbleEndPos = arc.getEndBubble().getPos();
        }

        // Appends bubbles that have a location but belong to no arc, with a spacer before each one
        // unless the strip is still empty.
        for(travel.ozon.mobile.view.start.segments.Bubble bubble : mBubblesManager.getBubbles()){
            if((bubble.getLocation() != null) && (!isArcsContainsBubble(bubble))){
                if(!mVisualObjects.isEmpty())
                    mVisualObjects.add(new Space());
                mVisualObjects.add(new Bubble(getLocationText(bubble.getLocation())));
            }
        }

        float visualObjectsWidth = getVisualObjectsWidth();
        if(isTextTooBig()){
            mPaintText.setShader(mGradient);
            if(mViewTickerAnimation.isAnimationStarted()){
                // Keeps the right end of the strip in place while it is partly scrolled off the
                // left. For example, x -200 with the width going from 800 to 900 gives x -300; the
                // right end stays at 600 in both cases. When x >= 0 nothing changes.
                mPosText.x += mPosText.x < 0 ? (oldVisualObjectsWidth - visualObjectsWidth) : 0;
            }
            else {
                // A fresh overflow starts 32dp from the left. The scroll is started only when
                // mAviaFragment.isFragmentExists() returns false.
                mPosText.x = mTextStartPadding;
                invalidate();
                if(!mAviaFragment.isFragmentExists()){
                    mViewTickerAnimation.startAnimation();
                }
            }
        }
        else {
            mPaintText.setShader(null);
            mViewTickerAnimation.stopAnimation();
            // Centres a strip that fits, e.g. view 1000 and strip 600 give x = 200.
            mPosText.x = (getWidth() - visualObjectsWidth) / 2f;
            invalidate();
        }
    }

    private boolean isTextTooBig(){
        // Keeps a 16dp margin on both sides. For example, if the margin is 48px on a 1000px view,
        // a 904px strip gives 48 + 904 + 48 = 1000 >= 1000, so it counts as too big.
        return mTextMinimumPadding + getVisualObjectsWidth() + mTextMinimumPadding >= getWidth();
    }

    @Override
    public void changePosTextX(float deltaPosX) {
        mPosText.x += deltaPosX;

        final float visualObjectsWidth = getVisualObjectsWidth();
        if(mPosText.x < -visualObjectsWidth)
            mPosText.x += (visualObjectsWidth + mTextPadding);

        invalidate();
    }

    private boolean isArcsContainsBubble(travel.ozon.mobile.view.start.segments.Bubble bubble) {
        for(Arc arc : mArcsManager.getArcs()){
            if((arc.getStartBubble() == bubble) || (arc.getEndBubble() == bubble)) {
                return true;
            }
        }

        return false;
    }

    private String getLocationText(Location location) {
        return (location.isAirport()
                ? (location.getCityName() == null
                    ? location.getName()
                    : location.getCityName() + " (" + location.getName() + ")")
                : location.getName()) + ", " + location.getCode();
    }

    /**
     * Summed again on every call. draw() and isTextTooBig() both call it each frame.
     */
    private float getVisualObjectsWidth(){
        float visualObjectsWidth = 0;
        for (VisualObject visualObject : mVisualObjects)
            visualObjectsWidth += visualObject.getWidth();

        return visualObjectsWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        float posX = mPosText.x;

        for (VisualObject visualObject : mVisualObjects) {
            visualObject.draw(canvas, posX);
            posX += visualObject.getWidth();
        }

        if(isTextTooBig()){
            // Another copy is added only if its start, posX + mTextPadding, still falls inside the
            // view.
            while(posX + mTextPadding < getWidth()){
                posX += mTextPadding;
                for (VisualObject visualObject : mVisualObjects) {
                    visualObject.draw(canvas, posX);
                    posX += visualObject.getWidth();
                }
            }
        }

        mSegmentsView.redrawDraggingObjects(canvas);
    }

    /**
     * Each piece draws its own text at the given x on the shared baseline with its own paint.
     * Widths come from the subclasses so the strip can be measured without drawing it.
     */
    private abstract class VisualObject {
        void draw(Canvas canvas, float posX){
            canvas.drawText(
                    getText(),
                    0, getText().length(),
                    posX, mPosText.y,
                    getPaint()
            );
        }

        abstract String getText();
        abstract float getWidth();
        abstract Paint getPaint();
    }

    /**
     * Location text whose width is measured once at creation with mPaintText. A shader later set
     * on that paint does not change the cached width.
     */
    private class Bubble extends VisualObject {
        private final String mText;
        private final float mWidth;

        Bubble(String text){
            mText = text;
            mWidth = mPaintText.measureText(mText);
        }

        @Override
        float getWidth() {
            return mWidth;
        }

        @Override
        String getText() {
            return mText;
        }

        @Override
        Paint getPaint() {
            return mPaintText;
        }
    }

    /**
     * Separator inside an arc, drawn in the colour of the arc at index mArcPos.
     */
    private class Dash extends VisualObject {
        private final int mArcPos;

        Dash(int arcPos){
            mArcPos = arcPos;
        }

        @Override
        float getWidth() {
            return mDashWidth;
        }

        @Override
        String getText() {
            return DASH;
        }

        @Override
        Paint getPaint() {
            return mDashPaints[mArcPos];
        }
    }

    private class Space extends VisualObject {
        @Override
        float getWidth() {
            return mSpaceWidth;
        }

        @Override
        String getText() {
            return SPACE;
        }

        @Override
        Paint getPaint() {
            return mPaintText;
        }
    }
}
