/*
 * Keeps up to four bubbles on the segments view, places them on a circle centred over the area
 * above the passengers view, and turns taps, long presses, drags and releases into adding, moving
 * or removing bubbles or opening the location picker. It works with the arcs, paths, remove,
 * recycle-bar and fake-add managers, which are injected through the setters and must be set before
 * any touch or layout callback runs. onSegmentsViewLayout must run before bubbles are placed,
 * because it computes the circle that rearrangeBubbles and onFirstDraw read. A pending pair of a
 * "continued from" bubble and a new unplaced "continued" bubble survives a trip through the
 * location and calendar fragments. updateAfterAnimationsEnded clears that pair once the arc
 * between them has been animated.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.locations.LocationsFragment;
import travel.ozon.mobile.view.utils.TextDimensionsUtils;

public class BubblesManager extends BaseManager {

    /**
     * Upper bound on the bubble list: addBubbleIfPossible refuses to add past it, and updateCircle
     * switches to the square layout when the list reaches it.
     */
    public static final int MAX_BUBBLE_COUNT = 4;
    public static final int FAKE_ARC_ANIMATED_START_DELAY = 2000;
    public static final int TEXT_SIZE_BEATING_DURATION = 2000;
    /**
     * Derived delay of 2000 + 2000 = 4000 ms.
     */
    public static final int TEXT_SIZE_BEATING_START_DELAY = FAKE_ARC_ANIMATED_START_DELAY + TEXT_SIZE_BEATING_DURATION;

    static final int FIRST_LOOK_SCALE_DURATION = 300;

    private final Paint mPaintBubble;
    private final Paint mPaintBubbleText;
    private final Paint mPaintLocationSetHintText;
    private final Paint mPaintBubbleRemoving;
    private final DirectiveBubbles mDirectiveBubbles;
    private final List<Bubble> mBubbles;
    /**
     * Resting bubble radius in pixels; the bounce, touched and first-look sizes below are all
     * offsets from it.
     */
    private final int mBubbleRadius;
    /**
     * Ten percent of the radius, truncated: a radius of 45 px gives a delta of 4 px.
     */
    private final int mBubbleBounceRadiusDelta;
    private final int mBubbleTouchedRadiusDelta;
    private final int mBubbleFirstLookRadiusDelta;
    private String mLocationSetHintText;
    private int mTextSizeBounce;
    private int mTextSizeDefault;
    private int mTextSizeAttentionMax;

    // поправочный коэффициент
    private final float mCircleRadiusFactor = 1.7f;
    /**
     * круг для размешения пузырей
     */
    private Point mCirclePos;
    private int mCircleRadius; // радиус круга, вдоль которого идёт размещение пузырей
    /**
     * радиус круга "для ненажатого активного пузыря" - mCircleInitialRadius
     * при = mCircleMaxRadius пузырь максимально близко подходит к границам вью
     */
    private int mCircleInitialRadius;
    /**
     * Largest circle radius that still keeps a fully touched bubble inside the view; set in
     * onSegmentsViewLayout.
     */
    private int mCircleMaxRadius;

    private ArcsManager mArcsManager;
    private PathsManager mPathsManager;
    private RemoveManager mRemoveManager;
    private RecycleBarManager mRecycleBarManager;
    private FakeAddBubbleManager mFakeAddBubbleManager;

    /**
     * Number of posted update runnables that have not run yet; only the run that brings it back to
     * zero calls updateAfterAnimationsEnded.
     */
    private int mPostUpdateAfterAnimationsEndedStartedCount;
    /**
     * Bubble a path was dragged from, or null; kept until its arc is animated or the saved state
     * is restored.
     */
    private Bubble mContinuedFromBubble;
    /**
     * Bubble created at the end of a dragged path but not yet in mBubbles; added once
     * updateBubbleLocation receives a location for position mBubbles.size().
     */
    private Bubble mContinuedBubble;

    BubblesManager(SegmentsView segmentsView) {
        super(segmentsView);

        mDirectiveBubbles = new DirectiveBubbles();
        mBubbles = new ArrayList<>(MAX_BUBBLE_COUNT);

        mBubbleFirstLookRadiusDelta = segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_bubble_first_look_radius_delta);
        mBubbleRadius = segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_bubble_radius);
        mBubbleBounceRadiusDelta = (int) (mBubbleRadius * 0.1f);
        mBubbleTouchedRadiusDelta = segmentsView.getResources().getDimensionPixelSize(R.dimen.segments_bubble_touched_radius_delta);

        mPaintBubble = new Paint();
        mPaintBubble.setAntiAlias(true);
        mPaintBubble.setColor(getResources().getColor(R.color.segments_bubble_bg));
        mPaintBubble.setStyle(Paint.Style.FILL);

        mPaintBubbleText = new Paint();
        mPaintBubbleText.setAntiAlias(true);
        mPaintBubbleText.setFakeBoldText(true);
        mPaintBubbleText.setColor(getResources().getColor(R.color.segments_bubble_text));

        mPaintLocationSetHintText = new Paint();
        mPaintLocationSetHintText.setAntiAlias(true);
        mPaintLocationSetHintText.setTextAlign(Paint.Align.CENTER);
        mPaintLocationSetHintText.setTextSize(getResources().getDimensionPixelSize(R.dimen.segments_bubble_location_set_hint_fixed));
        mPaintLocationSetHintText.setColor(getResources().getColor(R.color.segments_bubble_bg));

        // Copy of the fill paint at half opacity (alpha 128); Bubble.draw receives both paints for
        // bubbles marked as removing.
        mPaintBubbleRemoving = new Paint(mPaintBubble);
        mPaintBubbleRemoving.setAlpha(128);

        mLocationSetHintText = getResources().getString(R.string.avia_segments_bubble_location_set_hint);

        mTextSizeDefault = getResources().getDimensionPixelSize(R.dimen.segments_bubble_text_default_fixed);
        // Bounce text is ten percent larger, truncated: a default of 20 px gives 22 px.
        mTextSizeBounce = (int) (mTextSizeDefault * 1.1f);
        mTextSizeAttentionMax = getResources().getDimensionPixelSize(R.dimen.segments_bubble_text_attention_max_fixed);
    }

    @Override
    public SegmentsView getSegmentsView() {
        return mSegmentsView;
    }

    void setPathsManager(PathsManager pathsManager) {
        mPathsManager = pathsManager;
    }

    void setRemoveManager(RemoveManager removeManager) {
        mRemoveManager = removeManager;
    }

    void setArcsManager(ArcsManager arcsManager) {
        mArcsManager = arcsManager;
    }

    void setRecycleBarManager(RecycleBarManager recycleBarManager) {
        mRecycleBarManager = recycleBarManager;
    }

    void setFakeAddBubbleManager(FakeAddBubbleManager fakeAddBubbleManager) {
        mFakeAddBubbleManager = fakeAddBubbleManager;
    }

    /**
     * Returns true for an empty list, since no bubble lacks a location.
     */
    boolean isAllBubbleLocationDefined() {
        boolean result = true;

        for (Bubble b : mBubbles) {
            if (b.getLocation() == null) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false for an empty list.
     */
    boolean isSomeBubbleLocationDefined() {
        boolean result = false;

        for (Bubble b : mBubbles) {
            if (b.getLocation() != null) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns 0 both for the first bubble and for a bubble not in the list; getBubbleIndex returns
     * -1 for the missing case instead.
     */
    public int getBubblePosition(Bubble bubble) {
        int pos = 0;
        for (int i = 0; i < getBubbles().size(); i++) {
            if (getBubbles().get(i).equals(bubble)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * True only when the bubble has no location and every bubble before it has one. For [A with
     * location, B without, C without], B gives true and C gives false, because the loop stops at
     * B.
     */
    public boolean isFirstBubbleWithoutLocation(Bubble _bubble) {
        boolean result = false;
        for (int i = 0; i < getBubbles().size(); i++) {
            if (!getBubbles().get(i).equals(_bubble)) {
                if (getBubbles().get(i).getLocation() == null) {
                    break;
                }
            } else if (_bubble.getLocation() == null) {
                result = true;
                break;
            }
        }
        return result;
    }

    int getTextSizeDefault() {
        return mTextSizeDefault;
    }

    int getTextSizeBounce() {
        return mTextSizeBounce;
    }

    int getTextSizeAttentionMax() {
        return mTextSizeAttentionMax;
    }

    int getBubbleRadius() {
        return mBubbleRadius;
    }

    int getBubbleBounceRadiusDelta() {
        return mBubbleBounceRadiusDelta;
    }

    int getBubbleFirstLookRadius() {
        return mBubbleRadius - mBubbleFirstLookRadiusDelta;
    }

    int getBubbleTouchedRadiusDelta() {
        return mBubbleTouchedRadiusDelta;
    }

    List<Bubble> getBubbles() {
        return mBubbles;
    }

    /**
     * Index by equals(), or -1 when the bubble is absent.
     */
    int getBubbleIndex(Bubble _bubble) {
        int result = -1;
        for ( int index = 0; index < mBubbles.size(); ++index ) {
            if ( mBubbles.get(index).equals(_bubble) ) {
                result = index;
                break;
            }
        }

        return result;
    }

    public int getBubbleCount() {
        return mBubbles.size();
    }

    DirectiveBubbles getDirectiveBubbles() {
        return mDirectiveBubbles;
    }

    /**
     * The horizontal padding always exceeds the vertical one by 3 dp, so it is the padding that
     * gets subtracted. Example: width 1080, height 1400, passengers view 200, radius 60 and
     * touched delta 10 give a padding of 70 + 9 = 79 (3 dp at 3x). The max radius is then
     * min(1080, 1200) / 2 - 79 = 461, and the initial radius is 70 + 28 = 98.
     */
    void onSegmentsViewLayout() {
        int maxBubbleRadiusAvailable = mBubbleRadius + mBubbleTouchedRadiusDelta;
        int bubbleHorBorderPadding = maxBubbleRadiusAvailable + CommonUtils.dpToPx(mSegmentsView.getContext(), 3f);
        int bubbleVertBorderPadding = maxBubbleRadiusAvailable;

        mCircleMaxRadius = (Math.min(mSegmentsView.getWidth(), mSegmentsView.getHeight() - mSegmentsView.getPassengersViewHeight()) / 2) - Math.max(bubbleHorBorderPadding, bubbleVertBorderPadding);
        mCircleInitialRadius = maxBubbleRadiusAvailable + (int) (0.4f * maxBubbleRadiusAvailable);

        // On a small view the initial radius is capped so bubbles never start outside the bounds.
        if (mCircleInitialRadius > mCircleMaxRadius) {
            mCircleInitialRadius = mCircleMaxRadius;
        }

        updateCircle();
    }

    /**
     * The 200 ms delay lets layout settle before mCirclePos is read. With no bubbles, the first
     * one is added at the circle centre, which also triggers the device geolocation lookup in
     * addBubble.
     */
    void onFirstDraw() {
        mSegmentsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBubbles.size() == 0) {
                    addBubbleIfPossible(mCirclePos.x, mCirclePos.y);
                } else {
                    mSegmentsView.updateFakeAddBubbleManager();
                }
            }
        }, 200);
    }

    Point getCirclePos() {
        return mCirclePos;
    }

    /**
     * The radius depends on the bubble count. With an initial radius of 98, the scaled value is
     * 166.6. One or two bubbles give 83, because the cast happens before the division (166 / 2).
     * Three bubbles give 96, and four give 117.
     */
    private void updateCircle() {
        float initialRadius = mCircleInitialRadius * mCircleRadiusFactor;
        if (mBubbles.size() < MAX_BUBBLE_COUNT) {
            if (mBubbles.size() < 3) {
                mCircleRadius = (int) initialRadius / 2;
            } else {
                mCircleRadius = (int) (initialRadius * Math.sqrt(3) / 3); //круг, в который вписан треугольник
            }
        } else {
            mCircleRadius = (int) (initialRadius * Math.sqrt(2) / 2); //круг, в который вписан квадрат
        }

        // The centre is the middle of the width and of the height left above the passengers view.
        mCirclePos = new Point(mSegmentsView.getWidth() / 2, (mSegmentsView.getHeight() - mSegmentsView.getPassengersViewHeight()) / 2);
    }

    @Override
    void onSingleTap(int posX, int posY, int pointerId) {
        // A tap on a bubble opens the location picker for it; a tap on empty space (no arc, no
        // fake add bubble) adds a bubble.
        Bubble touchedBubble = isBubbleTouched(posX, posY);
        if (touchedBubble == null) {
            int pathIndex = mArcsManager.isArcTouched(posX, posY);
            if ( pathIndex == -1 && !mFakeAddBubbleManager.isAddBubbleTouched(posX, posY) ) {
                // With a single bubble, a tap on its question-mark area either opens the picker
                // for that bubble or adds a second bubble and opens the picker for it.
                if (mBubbles.size() == 1) {
                    if ( !mBubbles.get(0).getTextQuestionPosition().contains(posX, posY)) {
                        addBubbleIfPossible(posX, posY);
                    } else {
                        // Если отсутствует локация в существующем пузыре, то открываем локации для него
                        // иначе - для добавляемого
                        int bubblePos = 0;
                        boolean includeToSegment = mBubbles.get(0).getLocation() == null;
                        if ( includeToSegment ) {
                            onShowLocationsFragment(bubblePos, includeToSegment);
                        } else {
                            addBubbleIfPossible(posX, posY);
                            // The size check covers addBubbleIfPossible refusing to add, so
                            // position 1 exists before the picker opens.
                            if ( mBubbles.size() > 1 ) {
                                // добавился пузырь, принудительно открываем для него экран локаций
                                onShowLocationsFragment(1, includeToSegment);
                            }
                        }
                    }
                } else {
                    addBubbleIfPossible(posX, posY);
                }
            }
        } else if ( !((BaseActivity) getContext()).isFragmentExists("LocationsFragment") ) {
            // With no arcs, only the first bubble counts as the beginning; otherwise only the
            // start bubble of the first arc does.
            boolean paramIsBeginning = mArcsManager.getArcCount() == 0 ?
                    mBubbles.indexOf(touchedBubble) == 0 : mArcsManager.getArc(0).getStartBubble() == touchedBubble;

            onShowLocationsFragment(mBubbles.indexOf(touchedBubble), paramIsBeginning);
        }
    }

    /**
     * Called when a path dragged from a bubble ends in empty space. Opening the picker with
     * position mBubbles.size() makes updateBubbleLocation treat the answer as the location of this
     * pending bubble.
     */
    void showLocationsFragmentAfterPathTouchUp(Bubble pathStartBubble, int posX, int posY) {
        if ( !((BaseActivity) getContext()).isFragmentExists("LocationsFragment") ) {
            mContinuedFromBubble = pathStartBubble;
            mContinuedBubble = new Bubble(this, new Point(posX, posY), true);
            onShowLocationsFragment(mBubbles.size(), false);
        }
    }

    /**
     * Drawing is frozen before the fragment shows. usedCodes holds the codes already taken by
     * other bubbles, with duplicates collapsed by the set.
     */
    void onShowLocationsFragment(int pos, boolean paramIsBeginning) {
        mSegmentsView.setFreezeDraw(true);
        ((BaseActivity)getContext()).onFragmentShow("LocationsFragment");
        mSegmentsView.onFragmentShow();

        HashSet<String> usedCodes = new HashSet<>();

        for (Bubble bubble : mBubbles) {
            if ( bubble.getLocation() != null ) {
                usedCodes.add(bubble.getLocation().getCode());
            }
        }

        LocationsFragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), pos, usedCodes, paramIsBeginning);
    }

    /**
     * A position equal to the list size means the pending continued bubble: it is added (animated
     * only when it came from a path) and its arc is created. Otherwise the bubble at pos gets the
     * new location. Identical coordinates only need a redraw, while a different place recomputes
     * target positions.
     */
    void updateBubbleLocation(final int pos, final Location location) {
        removeLocationSetHint();

        if ( pos == mBubbles.size() ) {
            mContinuedBubble.setLocation(location);
            addBubble(mContinuedBubble, mContinuedFromBubble != null);

            addContinuedArcAndShowCalendar();
        } else {
            Location oldLocation = mBubbles.get(pos).getLocation();
            mBubbles.get(pos).setLocation(location);
            // Coordinates are compared exactly, so picking the same location again skips the
            // rearrangement.
            if (oldLocation != null && oldLocation.getLatitude() == location.getLatitude() && oldLocation.getLongitude() == location.getLongitude()) {
                redraw();
            } else {

                rearrangeBubbles(false, true);
            }
            mSegmentsView.onNeedCheckSegmentsCompletion();
        }

        // Pin beating is refreshed on every bubble because the set of bubbles without a location
        // may have changed.
        for (Bubble b : mBubbles) {
            b.updatePinBeating();
        }

        // проверяем, что для всех пузырей указана локация
        if ( isAllBubbleLocationDefined() ) {
            mSegmentsView.getArcsManager().restartBeatingAnimation();
        }
    }

    /**
     * An arc is created only when a start bubble was recorded, and the calendar opens at that
     * arc's index in the arc list.
     */
    void addContinuedArcAndShowCalendar() {
        final Arc newArc = mContinuedFromBubble == null ? null : mArcsManager.addArcToContinuedBubble(mContinuedFromBubble, mContinuedBubble);
        if ( newArc != null ) {
            mArcsManager.onShowCalendarFragment(mArcsManager.getArcs().indexOf(newArc));
        }

    }


    /**
     * Sets the pending pair explicitly, then follows the same path as after a location pick.
     */
    void addContinuedArcAndShowCalendar(Bubble startBubble, Bubble endBubble) {
        mContinuedFromBubble = startBubble;
        mContinuedBubble = endBubble;
        addContinuedArcAndShowCalendar();
    }

    void addMissingArcAndShowCalendar() {
    }


    /**
     * For a continued bubble, rearrangeBubbles skipped the animation. It runs here once the
     * calendar closes, and ends in updateAfterAnimationsEnded, which animates the new arc and
     * clears the pair.
     */
    void onCalendarFragmentHide() {
        if (mContinuedBubble != null && mContinuedBubble.getLocation() != null) {
            animateBubbles();
        }
    }

    @Override
    void onLongPress(int posX, int posY, int pointerId) {
        Bubble touchedBubble = isBubbleTouched(posX, posY);

        // A pointer id of -1 means no finger holds the bubble yet. Dragging needs at least two
        // bubbles, so the only bubble can never be thrown away.
        if (touchedBubble != null && touchedBubble.getPointerId() == -1) {
            if (mBubbles.size() > 1) {
                touchedBubble.touchDown(posX, posY, pointerId);
                // The other managers stay untouchable and the dragged bubble's arcs stay hidden
                // until the drop animation finishes and updateAfterAnimationsEnded restores them.
                mArcsManager.setToucheable(false);
                mPathsManager.setToucheable(false);
                mRemoveManager.setToucheable(false);
                mSegmentsView.clearPaths();
                mSegmentsView.onStartBubbleOrArcDragging();
                mSegmentsView.stopFakes();
                redraw();
                mArcsManager.changeBubbleAdjacentArcsVisibilityAnimated(touchedBubble, false);
                mRecycleBarManager.setBarShown(true);
            }
        }
    }

    @Override
    void onMove(int posX, int posY, int pointerId) {
        // Only the pressed bubble owned by this pointer moves, and the loop stops at the first
        // match.
        for (Bubble bubble : mBubbles) {
            if (bubble.isPressed()) {
                if (pointerId == bubble.getPointerId()) {
                    bubble.onMove(posX, posY);
                    break;
                }
            }
        }
    }

    @Override
    void onTouchUpOrCancel(int posX, int posY, int pointerId, boolean isCancel) {
        for (Bubble bubble : mBubbles) {
            if (bubble.isPressed()) {
                if (pointerId == bubble.getPointerId()) {
                    // A cancel keeps the last reported position instead of applying the final
                    // coordinates.
                    if (!isCancel) {
                        bubble.onMove(posX, posY);
                    }
                    bubble.touchUp();
                    // A drop on the recycle bar removes the bubble and recomputes targets for the
                    // smaller count; any other drop animates the bubbles back to their existing
                    // targets.
                    if (mRecycleBarManager.isOnRecycleBar(bubble.getPos())) {
                        removeBubble(bubble);
                        rearrangeBubbles(false, true);
                    } else {
                        rearrangeBubbles(false, false);
                    }
                    mRecycleBarManager.setBarShown(false);
                    break;
                }
            }
        }
    }

    /**
     * Iterating from the end keeps indices valid while removing. The rearrangement runs once, and
     * only if something was actually removed.
     */
    void removeRemovingBubbles() {
        int oldCount = mBubbles.size();
        for (int i = mBubbles.size() - 1; i >= 0; i--) {
            Bubble bubble = mBubbles.get(i);
            if (bubble.isRemoving()) {
                removeBubble(bubble);
            }
        }
        if (mBubbles.size() != oldCount) {
            rearrangeBubbles(false, true);
        }
    }

    /**
     * Detaches both adjacent arcs and drops the bubble from the directive set and the list. The
     * location hint moves to whichever bubble is now first. The circle radius is recomputed so the
     * caller's rearrangeBubbles uses the new count.
     */
    private void removeBubble(Bubble bubble) {
        bubble.stopAnimators();
        if (bubble.getIncomingArc() != null) {
            mArcsManager.removeArc(bubble.getIncomingArc());
        }
        if (bubble.getOutcomingArc() != null) {
            mArcsManager.removeArc(bubble.getOutcomingArc());
        }

        mDirectiveBubbles.removeBubble(bubble);
        mBubbles.remove(bubble);
        mBubbles.get(0).updateHintLocation();

        mSegmentsView.onNeedCheckSegmentsCompletion();

        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.RemoveCity, null);

        updateCircle();
    }

    private void rearrangeBubbles(boolean addBubble, boolean updateTargetPositions) {
        rearrangeBubbles(addBubble, null, updateTargetPositions);
    }

    /**
     * With a continued bubble, target positions are computed around it and the animation waits for
     * onCalendarFragmentHide. Without one, bubbles animate at once. Fakes restart only when
     * exactly two bubbles remain.
     */
    private void rearrangeBubbles(boolean addBubble, Bubble continuedBubble, boolean updateTargetPositions) {
        mPathsManager.setToucheable(false);
        mRemoveManager.setToucheable(false);
        mSegmentsView.clearPaths();
        mSegmentsView.stopFakes();

        if (updateTargetPositions) {
            mArcsManager.changeArcsVisibilityAnimated(false);
            if (continuedBubble == null) {
                mDirectiveBubbles.updateBubblesTargetPositions(addBubble, mCirclePos, mCircleRadius, mBubbles);
            } else {
                mDirectiveBubbles.updateBubblesTargetPositions(continuedBubble, mCirclePos, mCircleRadius, mBubbles);
            }
            mSegmentsView.clearFakeAddBubbleManager();
        }
        if (continuedBubble == null) {
            animateBubbles();
        }
        if (mBubbles.size() == 2) {
            mSegmentsView.startFakes();
        }

        // Pin beating is refreshed only for bubbles still missing a location.
        for (Bubble b : mBubbles) {
            if ( b.getLocation() == null ) {
                b.updatePinBeating();
            }
        }

        redraw();
        mSegmentsView.setObjecForAnimate();
    }

    /**
     * The update call right after starting the animations returns early while any bubble is still
     * animating. A later postUpdateAfterAnimationsEnded finishes the work.
     */
    private void animateBubbles() {
        for (Bubble bubble : mBubbles) {
            bubble.animate();
        }

        updateAfterAnimationsEnded();
    }

    /**
     * This runs only when no bubble is pressed or animating, so the last animation to end is the
     * one that restores the arcs. It also re-enables touch for the arcs, paths and remove managers
     * and animates any pending continued arc exactly once.
     */
    void updateAfterAnimationsEnded() {
        for (Bubble b : mBubbles) {
            if (b.isPressed() || b.isAnimationStarted()) {
                return;
            }
        }

        for (Bubble b : mBubbles) {
            b.resetDragging();
        }

        mArcsManager.update();
        mArcsManager.changeArcsVisibilityAnimated(true);

        if (mContinuedFromBubble != null && mContinuedBubble != null && mContinuedBubble.getLocation() != null) {
            mArcsManager.animateContinuedArc();
            mContinuedFromBubble = mContinuedBubble = null;
        }

        mArcsManager.setToucheable(true);
        mPathsManager.setToucheable(true);
        mRemoveManager.setToucheable(true);

        mSegmentsView.onAnimationStopped();
    }

    boolean isDragging() {
        boolean result = false;
        for (Bubble bubble : mBubbles) {
            if (bubble.isDragging()) {
                result = true;
                break;
            }
        }
        return result;
    }

    boolean isAnimationStarted() {
        for (Bubble bubble : mBubbles) {
            if (bubble.isAnimationStarted()) {
                return true;
            }
        }
        return false;
    }

    SavedState getSavedState() {
        return new SavedState(this);
    }

    /**
     * Bubbles are restored first because the directive state and continuedFromBubblePos refer to
     * positions in mBubbles.
     */
    void restoreFromSavedState(SavedState savedState) {
        for (Bubble.SavedState bubbleSavedState : savedState.bubbles) {
            Bubble bubble = bubbleSavedState.restore(this);
            mBubbles.add(bubble);
        }

        mDirectiveBubbles.restoreFromSavedState(this, savedState.directiveBubblesState);

        mContinuedFromBubble = savedState.continuedFromBubblePos == -1 ? null : mBubbles.get(savedState.continuedFromBubblePos);
        mContinuedBubble = savedState.continuedBubble == null ? null : savedState.continuedBubble.restore(this);
    }

    /**
     * Silently ignored once four bubbles exist.
     */
    void addBubbleIfPossible(int posX, int posY) {
        if (mBubbles.size() < MAX_BUBBLE_COUNT) {
            Bubble bubble = new Bubble(this, new Point(posX, posY), true);
            addBubble(bubble, false);
        }
    }

    /**
     * The addition is animated only for a bubble continued from a path; addBubbleIfPossible always
     * passes false.
     */
    private void addBubble(Bubble bubble, boolean animateAddition) {
        // прекращаем верчение пина при добавлении любой вершины сегмента, верчение запустится при указании локаций для всех вершин сегмента
        mSegmentsView.getArcsManager().stopBeatingAnimations();
        // если добавляется первая вершина, пытаемся определить местоположение по гео-координатам мобильного устройства
        if (mBubbles.size() == 0) {
            // Only the first bubble gets a location from the device position, and only when a
            // position is available.
            android.location.Location geoLocation = mSegmentsView.getGeoLocationModel().requestLocation();
            if (geoLocation != null) {
                Location bitaviaLocation = mSegmentsView.getLocationsDatabaseModel().findNearestLocation(geoLocation.getLatitude(), geoLocation.getLongitude());
                bubble.setLocation(bitaviaLocation);
            }
        }

        mBubbles.add(bubble);
        // The circle is recomputed right after the add so the target positions use the new count.
        updateCircle();

        // For a plain addition that makes three bubbles while two arcs exist, or four while three
        // exist, the newest arc is dropped before the layout changes.
        if (!animateAddition && (mBubbles.size() == 3 && mArcsManager.getArcCount() == 2 || mBubbles.size() == 4 && mArcsManager.getArcCount() == 3)) {
            Arc lastArc = mArcsManager.getArc(mArcsManager.getArcCount() - 1);
            mArcsManager.removeArc(lastArc);
        }

        removeLocationSetHint();
        rearrangeBubbles(true, animateAddition ? bubble : null, true);
        mSegmentsView.onNeedCheckSegmentsCompletion();
    }

    private void removeLocationSetHint() {
        if (!mBubbles.isEmpty())
            mBubbles.get(0).removeLocationSetHint();
    }

    /**
     * Several calls before the posted runnables run collapse into one update. Three calls raise
     * the counter to 3, and only the third run, which drops it to 0, calls
     * updateAfterAnimationsEnded.
     */
    @Override
    void postUpdateAfterAnimationsEnded() {
        ++mPostUpdateAfterAnimationsEndedStartedCount;
        mSegmentsView.post(new Runnable() {
            @Override
            public void run() {
                --mPostUpdateAfterAnimationsEndedStartedCount;
                if (mPostUpdateAfterAnimationsEndedStartedCount == 0) {
                    updateAfterAnimationsEnded();
                }
            }
        });
    }

    /**
     * Walks the path points in order and returns the first bubble hit that is not being removed,
     * or null.
     */
    Bubble intersects(PathBase path) {
        Bubble intersectedBubble = null;
        for (Point p : path.getPoints()) {
            for (Bubble bubble : mBubbles) {
                if (!bubble.isRemoving()) {
                    if (bubble.isTouched(p.x, p.y)) {
                        intersectedBubble = bubble;
                        break;
                    }
                }
            }
            if (intersectedBubble != null) {
                break;
            }
        }

        return intersectedBubble;
    }

    /**
     * Shares one mutable Paint, so the returned paint is only valid until the next call with a
     * different size.
     */
    Paint getBubbleTextPaint(float textSize) {
        mPaintBubbleText.setTextSize(textSize);
        return mPaintBubbleText;
    }

    Paint getLocationSetHintPaint(int alpha) {
        mPaintLocationSetHintText.setAlpha(alpha);
        return mPaintLocationSetHintText;
    }

    String getLocationSetHintText() {
        return mLocationSetHintText;
    }

    /**
     * Sets the shared text paint to the requested size before measuring, so the position matches
     * what getBubbleTextPaint would draw.
     */
    void updateBubbleTextRelativePos(String text, float textSize, Point result) {
        mPaintBubbleText.setTextSize(textSize);
        TextDimensionsUtils.getTextRelativePos(text, mPaintBubbleText, result);
    }

    /**
     * Searches from the end because later bubbles are drawn on top, so the visible one wins when
     * bubbles overlap.
     */
    Bubble isBubbleTouchedWithGap(int posX, int posY) {
        Bubble touchedBubble = null;

        for (int i = mBubbles.size() - 1; i >= 0; i--) {
            Bubble bubble = mBubbles.get(i);
            if (bubble.isTouchedWithGap(posX, posY)) {
                touchedBubble = bubble;
                break;
            }
        }

        return touchedBubble;
    }

    Bubble isBubbleTouched(int posX, int posY) {
        Bubble touchedBubble = null;

        for (int i = mBubbles.size() - 1; i >= 0; i--) {
            Bubble bubble = mBubbles.get(i);
            if (bubble.isTouched(posX, posY)) {
                touchedBubble = bubble;
                break;
            }
        }

        return touchedBubble;
    }

    /**
     * Dragging and resting bubbles are drawn in separate passes so the caller can put dragged
     * bubbles above the rest.
     */
    void redrawDraggingBubbles(Canvas canvas) {
        if (isVisible()) {
            for (Bubble bubble : mBubbles) {
                if (bubble.isDragging()) {
                    bubble.draw(canvas, mPaintBubble, mPaintBubbleRemoving);
                }
            }
        }
    }

    void redrawNotDraggingBubbles(Canvas canvas) {
        if (isVisible()) {
            for (Bubble bubble : mBubbles) {
                if (!bubble.isDragging()) {
                    bubble.draw(canvas, mPaintBubble, mPaintBubbleRemoving);
                }
            }
        }
    }

    void stopAnimators() {
        for (Bubble bubble : mBubbles) {
            bubble.stopAnimators();
        }
    }

    /**
     * Animators are stopped before the list is emptied so no callback touches a removed bubble.
     */
    @Override
    void clear() {
        for (Bubble bubble : mBubbles) {
            bubble.stopAnimators();
        }
        mBubbles.clear();
        mDirectiveBubbles.clear();
    }
    /**
     * Serializable snapshot. The continued-from bubble is stored as its list index (-1 for none),
     * while the continued bubble is stored in full because it is not in the list.
     */
    static class SavedState implements Serializable {

        private final List<Bubble.SavedState> bubbles;
        private final DirectiveBubbles.SavedState directiveBubblesState;
        private final int continuedFromBubblePos;
        private final Bubble.SavedState continuedBubble;

        private SavedState(BubblesManager bubblesManager) {
            bubbles = new ArrayList<>();
            for (Bubble bubble : bubblesManager.getBubbles()) {
                bubbles.add(new Bubble.SavedState(bubble));
            }
            directiveBubblesState = new DirectiveBubbles.SavedState(bubblesManager.mDirectiveBubbles, bubblesManager);
            continuedFromBubblePos = bubblesManager.mContinuedFromBubble == null ? -1 : bubblesManager.getBubbles().indexOf(bubblesManager.mContinuedFromBubble);
            continuedBubble = bubblesManager.mContinuedBubble == null ? null: new Bubble.SavedState(bubblesManager.mContinuedBubble);
        }
    }

    /**
     * A null bubble targets position 0. When no device position is available, nothing changes.
     */
    public void updateLocationInBubble(Bubble _bubble) {
        int pos = _bubble == null ? 0 : mBubbles.indexOf(_bubble);
        android.location.Location geoLocation = mSegmentsView.getGeoLocationModel().requestLocation();
        if (geoLocation != null) {
            Location bitaviaLocation = mSegmentsView.getLocationsDatabaseModel().findNearestLocation(geoLocation.getLatitude(), geoLocation.getLongitude());
            updateBubbleLocation(pos, bitaviaLocation);
        }
    }
}
