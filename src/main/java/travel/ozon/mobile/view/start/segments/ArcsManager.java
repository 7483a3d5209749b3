/*
 * Keeps the ordered list of arcs that link pairs of bubbles on the segments view, together with
 * per-position paints and a shared plane bitmap that the arcs use when drawing themselves. Arcs
 * are joined through the bubbles' outgoing and incoming arc references, and the static chain walks
 * and orderArcs rely on those links to keep connected arcs next to each other in the list. A list
 * index doubles as the arc's position for colour, calendar selection and progress segments. Touch
 * callbacks single-tap to open the calendar, long-press to start a drag, and move or release to
 * drop the arc or remove it on the recycle bar. The search animation hands a 24 hours animation
 * from arc to arc in list order. The bubbles, remove and recycle bar managers must be set through
 * the setters before arcs are added or touched, because those paths use them directly.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.start.calendar.CalendarFragment;
import travel.ozon.mobile.view.start.calendar.CalendarView;
import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.TextDimensionsUtils;

public class ArcsManager extends BaseManager {
	static final int MAX_SIMULTANEOUSLY_FLIGHT_COUNT = 3;
	public static final int MAX_ARC_COUNT = 3;
	/**
	 * Order matters: an arc's index selects its paints in draw, its calendar position, its
	 * progress-view segment and the position passed to CalendarFragment.
	 */
	private final List<Arc> mArcs = new ArrayList<>(MAX_ARC_COUNT);
	/**
	 * Each array is indexed by arc position, and its colour comes from ColorHelper for that index,
	 * so an arc's colour follows its place in mArcs.
	 */
	private final Paint[] mArcsPaints = new Paint[MAX_ARC_COUNT];
	private final Paint[] mPlanePaints = new Paint[MAX_ARC_COUNT];//Paint for drawing plane bitmap.
	private final Paint[] mDateTextsPaints = new Paint[MAX_ARC_COUNT];
	private final Paint[] mDateTextsBigPaints = new Paint[MAX_ARC_COUNT];
	private final int mDateTextDistanceDelta;
	private final int mDateTextSize;
	private final int mDateTextBigSize;
	private final float mDateTextSizeMaxFactor;//Maximum date text size factor.
	private final Paint m24HoursCirclePaint;//Paint for the 24 hours animation circle.
	private final Bitmap mPlaneBitmap;//Plane bitmap.
	private PathsManager mPathsManager;
	private BubblesManager mBubblesManager;
	private RemoveManager mRemoveManager;
	private RecycleBarManager mRecycleBarManager;
	/**
	 * Passed as the divider argument when the day, month and week-day texts are stacked in
	 * getDateTextsRelativePos.
	 */
	private final int mDateTextsTopDivider;
	/**
	 * Copied into SavedState.arcLocationDefined and set back from it in restoreFromSavedState.
	 */
	private boolean mArcDateDefined;
	/**
	 * True from the moment a delayed add is posted until its runnable runs, so isAnimationStarted
	 * can report activity during the 100 ms gap.
	 */
	private boolean mIsPostArc;

	ArcsManager(SegmentsView segmentsView) {
		super(segmentsView);
		// Decoded once and passed to every arc's draw call; each position tints it through its own
		// plane paint.
		mPlaneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane);

		mDateTextDistanceDelta = CommonUtils.dpToPx(getContext(), 30);
		mDateTextsTopDivider = CommonUtils.dpToPx(getContext(), -6);

		for(int i = 0; i < MAX_ARC_COUNT; i++){
			mArcsPaints[i] = new Paint();
			mArcsPaints[i].setAntiAlias(true);
			mArcsPaints[i].setColor(ColorHelper.getSegmentColorByPosition(getResources(), i));
			mArcsPaints[i].setStyle(Paint.Style.STROKE);
			mArcsPaints[i].setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.segments_arc_width));

			mPlanePaints[i] = new Paint();
			mPlanePaints[i].setFilterBitmap(true);
			// MULTIPLY multiplies the bitmap's pixels by the segment colour, which tints the plane
			// in that position's colour.
			mPlanePaints[i].setColorFilter(new PorterDuffColorFilter(ColorHelper.getSegmentColorByPosition(getResources(), i), PorterDuff.Mode.MULTIPLY));

			mDateTextsPaints[i] = new Paint();
			mDateTextsPaints[i].setAntiAlias(true);
			mDateTextsPaints[i].setColor(ColorHelper.getSegmentColorByPosition(getResources(), i));

			// Copied from the normal date paint so it has the same colour and anti-aliasing; only
			// its text size differs, and getDateTextPaint sets that on each call.
			mDateTextsBigPaints[i] = new Paint(mDateTextsPaints[i]);
		}
		mDateTextBigSize = getResources().getDimensionPixelSize(R.dimen.segments_arc_text_date_big_fixed);
		mDateTextSize = getResources().getDimensionPixelSize(R.dimen.segments_arc_text_date_normal_fixed);

		m24HoursCirclePaint = new Paint();
		m24HoursCirclePaint.setAntiAlias(true);
		m24HoursCirclePaint.setColor(getResources().getColor(R.color.main_second_bg));
		m24HoursCirclePaint.setStyle(Paint.Style.FILL);

		// The ratio of the maximum attention bubble text size to the default size; for example, 24
		// px over 16 px gives a factor of 1.5.
		mDateTextSizeMaxFactor = (float)getResources().getDimensionPixelSize(R.dimen.segments_bubble_text_attention_max_fixed)/
						(float)getResources().getDimensionPixelSize(R.dimen.segments_bubble_text_default_fixed);
	}

	float getDateTextSizeDefaultFactor() {
		return 1;
	}

	float getDateTextSizeMaxFactor() {return mDateTextSizeMaxFactor;}

	/**
	 * The paint is shared per position, so each call overwrites the alpha that the previous caller
	 * set; use the result right away.
	 */
	Paint getArcPaint(int arcPos, int alpha) {
		Paint paint = mArcsPaints[arcPos];
		paint.setAlpha(alpha);
		return paint;
	}

	Paint getPlanePaint(int arcPos, int alpha) {
		Paint paint = mPlanePaints[arcPos];
		paint.setAlpha(alpha);
		return paint;
	}

	/**
	 * The text size is the base size times the factor; for example, a day paint with a base of 20
	 * px and a factor of 1.5 is set to 30 px.
	 */
	Paint getDateTextPaint(int arcPos, boolean isDay, float textSizeFactor, int alpha) {
		Paint paint = isDay ? mDateTextsBigPaints[arcPos] : mDateTextsPaints[arcPos];
		paint.setTextSize((isDay ? mDateTextBigSize : mDateTextSize)*textSizeFactor);
		paint.setAlpha(alpha);
		return paint;
	}

	Paint get24HoursCirclePaint() {
		return m24HoursCirclePaint;
	}

	int getPlaneBitmapWidth() {
		return mPlaneBitmap.getWidth();
	}

	int getPlaneBitmapHeight() {
		return mPlaneBitmap.getHeight();
	}

	int getDateTextDistanceDelta() {
		return mDateTextDistanceDelta;
	}

	void setBubblesManager(BubblesManager bubblesManager) {
		mBubblesManager = bubblesManager;
	}

	void setPathsManager(PathsManager pathsManager) {
		mPathsManager = pathsManager;
	}

	void setRemoveManager(RemoveManager removeManager) {
		mRemoveManager = removeManager;
	}

	void setRecycleBarManager(RecycleBarManager recycleBarManager) {
		mRecycleBarManager = recycleBarManager;
	}

	/**
	 * Walks the list in order: it returns false as soon as an earlier arc has no calendar, and
	 * returns true only when the given arc is reached with a null calendar. It also returns false
	 * when the arc is not in the list.
	 */
	public boolean isFirstArcWithoutCalendar (Arc arc) {
		for(int i = 0; i< getArcs().size();i++ ){
			if(!getArcs().get(i).equals(arc)){
				if(getArcs().get(i).getCalendar() == null){
					return  false;
				}
			} else {
				if(arc.getCalendar() == null){
					return true;
				} else {
					return  false;
				}
			}
		}
		return  false;
	}

	/**
	 * Each arc's beating is stopped first, then the view picks the object to animate and restarts
	 * the beat.
	 */
	public void restartBeatingAnimation () {
		for (Arc arc : getArcs()) {
			arc.stopBeatingAnimation();
		}
		getSegmentsView().setObjecForAnimate();
		getSegmentsView().startBeatAnimation();
	}

	//Returns if two transferred arcs associated.
	static boolean arcsConnected(Arc arcA, Arc arcB) {
		// Follows outgoing arcs forward from arcA until the chain ends, arcB is found, or the loop
		// closes back at arcA's start bubble, then repeats the walk from arcB, so the direction of
		// the link does not matter. The same arc counts as connected.
		if(arcA != arcB){
			Arc curArc = arcA;
			Bubble startBubble = curArc.getStartBubble();
			do {
				curArc = curArc.getEndBubble().getOutcomingArc();
				if(curArc == null){
					break;
				}
				if(curArc == arcB){
					return true;
				}
			} while(curArc.getEndBubble() != startBubble);
			curArc = arcB;
			startBubble = curArc.getStartBubble();
			do {
				curArc = curArc.getEndBubble().getOutcomingArc();
				if(curArc == null){
					return false;
				}
				if(curArc == arcA){
					return true;
				}
			} while(curArc.getEndBubble() != startBubble);
			return false;
		}
		return true;
	}

	//Returns if all arcs associated in one chain.
	boolean allArcsConnected() {
		// Counts the arcs reachable forward from the first list arc, including that arc, and stops
		// when a loop closes. If that count does not match the list size, it counts again from the
		// last arc, which covers the case where the chain's head is not first. Example: the list
		// is [B→C, A→B]; from B→C the count is 1, from A→B it is 2, which equals the size, so the
		// result is true. An empty list gives false.
		if(mArcs.size() == 0){
			return false;
		}
		int count = 1;
		Arc curArc = mArcs.get(0);
		Bubble startBubble = curArc.getStartBubble();
		while((curArc = curArc.getEndBubble().getOutcomingArc()) != null){
			count++;
			if(curArc.getEndBubble() == startBubble){
				break;
			}
		}

		if(count != mArcs.size()){
			count = 1;
			curArc = mArcs.get(mArcs.size() - 1);
			startBubble = curArc.getStartBubble();
			while((curArc = curArc.getEndBubble().getOutcomingArc()) != null){
				count++;
				if(curArc.getEndBubble() == startBubble){
					break;
				}
			}

			return (count == mArcs.size());
		} else {
			return true;
		}
	}

	public Arc getArc(int pos){
		return mArcs.get(pos);
	}

	List<Arc> getArcs() {
		return mArcs;
	}

	public int getArcCount() {
		return mArcs.size();
	}

	//Returns the arc that connects those bubbles if they are connected or null.
	static Arc connected(Bubble bubbleA, Bubble bubbleB) {
		// Checks both directions, A's outgoing arc ending at B or B's outgoing arc ending at A,
		// and returns whichever arc matches.
		Arc arc = bubbleA.getOutcomingArc();
		if(arc == null || arc.getEndBubble() != bubbleB){
			arc = (bubbleB.getOutcomingArc());
			if(arc == null || arc.getEndBubble() != bubbleA){
				arc = null;
			}
		}
		return arc;
	}

	SavedState getSavedState() {
		return new SavedState(this);
	}

	/**
	 * Appends restored arcs to the current list without clearing it, and mBubblesManager must
	 * already be set because each arc is restored against it. With no saved arcs, mArcDateDefined
	 * keeps its value.
	 */
	void restoreFromSavedState(SavedState arcsManagerState) {
		for(Arc.SavedState arcState : arcsManagerState.arcs){
			Arc arc = arcState.restore(this, mBubblesManager);
			mArcs.add(arc);
			arc.update();
			mArcDateDefined = arcsManagerState.arcLocationDefined;
		}
	}

	//Adds arc to the transmitted path with animation after a short delay.
	void addArcDelayedAnimated(final Bubble startBubble, final Bubble endBubble, final float pathCross) {
		// The flag is set before posting so the pending arc counts as a running animation until
		// the runnable clears it.
		mIsPostArc = true;
		mSegmentsView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsPostArc = false;
				addArcAnimated(startBubble, endBubble, pathCross);
			}
		}, 100);

	}

	//Adds arc to the transmitted path with animation.
	private void addArcAnimated(Bubble startBubble, Bubble endBubble, float pathCross) {
		// The arc is added before orderArcs, because orderArcs collects connected arcs from mArcs
		// and needs the new arc among them.
		Arc arc = new Arc(mBubblesManager, this, startBubble, endBubble, pathCross);
		mArcs.add(arc);
		orderArcs(arc);
		arc.update();
		arc.animate();
		onAfterArcAddAnimationStarted(arc);
		mSegmentsView.onNeedCheckSegmentsCompletion();
	}

	//Adds an invisible arc between the bubbles, with no animation, and returns it.
	Arc addArcToContinuedBubble(Bubble startBubble, Bubble endBubble) {
		// Built with a pathCross of 1 and hidden; animateContinuedArc later reveals and animates
		// the first hidden arc.
		Arc arcXDate = new Arc(mBubblesManager, this, startBubble, endBubble, 1);
		mArcs.add(arcXDate);
		orderArcs(arcXDate);
		arcXDate.setVisibility(false);
		mSegmentsView.onNeedCheckSegmentsCompletion();
		return arcXDate;
	}

	//If one of the arcs was set as invisible, makes it visible and animates it.
	void animateContinuedArc() {
		// Only the first invisible arc in list order is revealed.
		Arc invisible = null;
		for(Arc arc : mArcs){
			if(!arc.isVisible()){
				invisible = arc;
				break;
			}
		}
		if(invisible != null){
			invisible.setVisibility(true);
			invisible.animate();
			onAfterArcAddAnimationStarted(invisible);
		}
	}

	private void onAfterArcAddAnimationStarted(Arc arc) {
		mSegmentsView.setFakeArcsManagerArcAdded();
		mSegmentsView.updateFakeAddBubbleManager();
	}

	private boolean isNeedTextSizeBeatingDelay() {
		return !mSegmentsView.iPinsOrTextSizeAnimationStarted() && !App.getInstance().isFirstAppLaunch();
	}

	//Deletes the arc.
	void removeArc(Arc arc) {
		// Unlinking the arc from both bubbles keeps later chain walks from passing through it. The
		// RemoveDate analytics event is logged for every removal, including those made from the
		// recycle bar and removeRemovingArcs.
		arc.stopAnimators();
		arc.getStartBubble().setOutcomingArc(null);
		arc.getEndBubble().setIncomingArc(null);
		mArcs.remove(arc);
		App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.RemoveDate, null);
		mSegmentsView.onNeedCheckSegmentsCompletion();
	}

	//Puts the arcs connected with arcXDate in mArcs in their chain order.
	private void orderArcs(Arc arcXDate) {
		// Collects every arc connected to arcXDate, arcXDate included, in its current list order.
		// It then overwrites the slots after the first collected arc with that arc's chain
		// successors. Example: for [A→B, B→C], the walk from A→B writes B→C into slot 1 and stops
		// once both arcs are placed. When the forward walk places fewer arcs than were collected,
		// the predecessors of the first arc are written backward from the end of the run.
		List<Arc> arcsToOrder = new ArrayList<>();
		for(Arc arc : mArcs){
			if(arcsConnected(arcXDate, arc)){
				arcsToOrder.add(arc);
			}
		}
		int firstPos = mArcs.indexOf(arcsToOrder.get(0));
		int pos = firstPos + 1;
		Arc curArc = arcsToOrder.get(0);
		int posOrdered = 1;
		while((curArc = curArc.getEndBubble().getOutcomingArc()) != null){
			if(posOrdered < arcsToOrder.size()){
				mArcs.set(pos, curArc);
				pos++;
				posOrdered++;
			} else {
				break;
			}
		}
		if(posOrdered != arcsToOrder.size()){
			//Fills the rest from the end, walking back from the first connected arc.
			pos = arcsToOrder.size() + firstPos - 1;
			int posOrderedBefore = posOrdered - 1;
			posOrdered = arcsToOrder.size() - 1;
			curArc = arcsToOrder.get(0);
			while((curArc = curArc.getStartBubble().getIncomingArc()) != null){
				if(posOrdered > posOrderedBefore){
					mArcs.set(pos, curArc);
					pos--;
					posOrdered--;
				} else {
					return;
				}
			}
		}
	}

	//Deletes arcs marked as removing.
	void removeRemovingArcs(){
		// Removals are collected first and done afterwards, because removeArc changes mArcs and
		// changing it inside the for-each loop would throw a ConcurrentModificationException.
		List<Arc> arcsToRemove = new ArrayList<>(MAX_ARC_COUNT);
		for(Arc arc : mArcs){
			if(arc.isRemoving()){
				arcsToRemove.add(arc);
			}
		}
		for(Arc arc : arcsToRemove){
			removeArc(arc);
		}
		updateAfterAnimationsEnded();
	}

	//Returns the first not removing arc that intersects the transferred path, or null.
	Arc intersects(PathBase pathXDate) {
		for(Arc arc : mArcs){
			if(!arc.isRemoving() && arc.intersects(pathXDate))
				return arc;
		}
		return null;
	}

	/**
	 * Sets each calendar on the arc at the same index, so mArcs must hold at least as many arcs as
	 * calendarArcs; the view is then redrawn.
	 */
	void update(List<CalendarView.Arc> calendarArcs) {
		boolean arcDateDefined = false;
		for(int i = 0 ; i < calendarArcs.size();i++){
			mArcs.get(i).setCalendar(calendarArcs.get(i).getCalendar(), false);
			if(!arcDateDefined){
				if(mArcs.get(i).getCalendar() != null){
					arcDateDefined = true;
				}
			}
		}
		redraw();
	}

	void update() {
		for(Arc arc : mArcs){
			arc.update();
		}
		mSegmentsView.updateFakeAddBubbleManager();
	}

	@Override
	void postUpdateAfterAnimationsEnded() {
		// Posting runs the update on a later pass of the view's message queue instead of inside
		// the current callback.
		mSegmentsView.post(new Runnable() {
			@Override
			public void run() {
				updateAfterAnimationsEnded();
			}
		});

	}

	private void updateAfterAnimationsEnded() {
		// Starts beating on each arc in turn but returns at the first arc that is still pressed or
		// animating. In that case dragging is not reset and the bubble and remove managers stay
		// untouchable until a later call finds no such arc.
		for(Arc arc : mArcs){
			arc.startBeatingAnimation();
			if(arc.isPressed() || arc.isFlightAnimationStarted() || arc.isArcPositionAnimationStarted()){
				return;
			}
		}
		for (Arc arc : mArcs) {
			arc.resetDragging();
		}
		mBubblesManager.setToucheable(true);
		mRemoveManager.setToucheable(true);
		mSegmentsView.updateFakeAddBubbleManager();
		mSegmentsView.startFakes();
		mSegmentsView.onAnimationStopped();
		mSegmentsView.setObjecForAnimate();
	}

	/**
	 * The public no-argument constructor gives an empty state whose isNecessaryToSave is false.
	 */
	public static class SavedState implements Serializable {
		private final boolean mNecessaryToSave;

		private final List<Arc.SavedState> arcs = new ArrayList<>();
		private final boolean arcLocationDefined;
		public SavedState() {
			mNecessaryToSave = false;
			arcLocationDefined = false;
		}
		private SavedState(ArcsManager arcsManager) {
			for(Arc arc : arcsManager.mArcs){
				arcs.add(new Arc.SavedState(arc));
			}
			// Saving is reported as necessary only when at least one arc was captured.
			if (arcs.size()>0) {
				mNecessaryToSave = true;
			} else {
				mNecessaryToSave = false;
			}
			arcLocationDefined = arcsManager.mArcDateDefined;
		}

		/**
		 * Changes the date of the saved arc at that list position.
		 */
		public void updateDate(int pos, Calendar date){
			arcs.get(pos).updateDate(date);
		}

		public boolean isNecessaryToSave(){
			return mNecessaryToSave;
		}
	}

	//Starts the arcs animation searching for air tickets.
	void startSearchAnimation() {
		// The progress view is reset to one segment per arc. Every arc except the first stops
		// drawing flights, and the first starts the 24 hours animation that
		// updateAfter24HoursAnimationEnded then passes along the list.
		mSegmentsView.getProgressView().clear();
		mSegmentsView.getProgressView().updateSegmentCount(mArcs.size());
		if(mArcs.size() >= 1){
			for(int i = 1; i < mArcs.size(); i++){
				Arc arc = mArcs.get(i);
				arc.setDrawFlights(false);;
			}
			mArcs.get(0).animate24Hours();
		}
	}

	//Returns if animation of at least one arc launched
	boolean isAnimationStarted() {
		for(Arc arc : mArcs){
			if(arc.isArcPositionAnimationStarted() || arc.isFlightAnimationStarted() || arc.is24HoursAnimationStarted() || mIsPostArc){
				return true;
			}
		}
		return false;
	}

	void setDefaultTextSize() {
		for(Arc arc : mArcs){
			arc.setDefaultTextSize();
		}
	}

	//Stops animation of arcs searching for air tickets
	void stopSearchAnimation() {
		// If any arc is still running its 24 hours or flight animation, the view is not told here;
		// with stopAnimation true, updateAfter24HoursAnimationEnded tells it once no flight
		// animation is running.
		boolean isStopNow = true;
		for(Arc arc : mArcs){
			if(arc.is24HoursAnimationStarted()) {
				arc.stop24HoursAnimator(true);
				isStopNow = false;
			}
			if(arc.isFlightAnimationStarted()) {
				isStopNow = false;
			}
		}
		if(isStopNow){
			//All animation stopped now.
			mSegmentsView.onSearchAnimationStopped();
		}
	}

	//Called when an arc's 24 hours animation ends. Unless stopping, starts the next arc's one.
	void updateAfter24HoursAnimationEnded(Arc arc, boolean stopAnimation) {
		if(stopAnimation){
			//Stop animation of the all arcs
			for (int i = 0; i < mArcs.size(); i++){
				mArcs.get(i).setDrawFlights(true);
			};
			if(!isFlightAnimationStarted()){
				mSegmentsView.onSearchAnimationStopped();
			}
			redraw();
		} else {
			// The next index wraps around: with 3 arcs, the arc at index 2 hands off to index 0
			// and the progress view is cleared so a new round starts. With a single arc, the same
			// arc restarts and the progress view is cleared every time.
			int pos = mArcs.indexOf(arc);
			int posNext = pos == mArcs.size() - 1 ? 0 : pos + 1;

			if(posNext == 0){
				mSegmentsView.getProgressView().clear();
			}
			arc = mArcs.get(posNext);
			arc.animate24Hours();
		}
	}

	//Returns if animation of arcs searching for air tickets started.
	boolean isSearchAnimationStarted() {
		return mSegmentsView.isSearchAnimationStarted();
	}

	boolean isFlightAnimationStarted() {
		for(Arc arc : mArcs){
			if(arc.isFlightAnimationStarted())
				return true;
		}
		return false;
	}

	//Adds a flight to the segmentsview progress bar.
	void onFlightAnimationStarted(Arc arc, Arc.Flight arcFlight) {
		// The arc's list index serves as the segment number in the progress view.
		int posArc = mArcs.indexOf(arc);
		mSegmentsView.getProgressView().addFlight(posArc, arcFlight);
	}

	//Removes the flight from the progress bar when animation of one of arcs's flight stopped.
	void onFlightAnimationEnded(Arc.Flight arcFlight) {
		mSegmentsView.getProgressView().removeFlight(arcFlight);
	}

	String getUnknownDateText() {
		return "?";
	}

	//Calculates the day, month and week day texts positions, or the unknown date text position if date is null.
	void getDateTextsRelativePos(Calendar date, float textSizeFactor, Point dayPos, Point monthPos, Point yearPos) {
		// With a null date only dayPos is set, to the position of the unknown-date text measured
		// with the big paint; monthPos and yearPos are left unchanged. The position-0 paints are
		// resized here only to measure the texts.
		if(date == null){
			mDateTextsBigPaints[0].setTextSize(mDateTextBigSize*textSizeFactor);
			TextDimensionsUtils.getTextRelativePos(getUnknownDateText(), mDateTextsBigPaints[0], dayPos);
		}
		else {
			String dayText = TimeUtils.getDay(date);
			String monthText = TimeUtils.getMonth(date, true);
			String yearText = TimeUtils.getWeekDayShort(date);
			mDateTextsBigPaints[0].setTextSize(mDateTextBigSize*textSizeFactor);
			mDateTextsPaints[0].setTextSize(mDateTextSize*textSizeFactor);
			Point[] textPositions = TextDimensionsUtils.getTextsPositionsWithCenterGravity(new String[]{dayText, monthText, yearText},
							new Paint[]{mDateTextsBigPaints[0], mDateTextsPaints[0], mDateTextsPaints[0]}, mDateTextsTopDivider);
			dayPos.set(textPositions[0].x, textPositions[0].y);
			monthPos.set(textPositions[1].x, textPositions[1].y);
			yearPos.set(textPositions[2].x, textPositions[2].y);
		}
	}

	/**
	 *
	 * @param posX - event X position
	 * @param posY - event Y position
	 * @return the touched arc position or -1 if it isn't exist
	 */
	int isArcTouched(int posX, int posY) {
		// A distance of -1 means the arc was not hit. Otherwise the smallest squared distance
		// wins, and because the comparison is strict, a tie keeps the lower index.
		float minDistance = Float.MAX_VALUE;
		int posArcMinDistance = -1;
		float distance;
		for(int i = 0; i < mArcs.size(); i++ ){
			Arc arc = mArcs.get(i);
			distance = arc.getDistanceSquared(posX, posY);
			if(distance != -1 && distance < minDistance){
				minDistance = distance;
				posArcMinDistance = i;
			}
		}
		return posArcMinDistance;
	}

	@Override
	void onSingleTap(int x, int y, int pointerId) {
		// A touched bubble takes precedence, so the arc is ignored. The calendar opens only when
		// no fragment named CalendarFragment is already shown.
		int posArc = isArcTouched(x, y);
		Bubble bubbleTouched = mBubblesManager.isBubbleTouched(x, y);
		if(bubbleTouched == null){
			if(posArc != -1){
				mSegmentsView.clearPaths();
				redraw();
				if(!((BaseActivity)getContext()).isFragmentExists("CalendarFragment")) {
					onShowCalendarFragment(posArc);
				}
			}
		}
	}

	/**
	 * Drawing is frozen before the calendar fragment opens for the arc's position.
	 */
	void onShowCalendarFragment(int posArc){
		((BaseActivity)getContext()).onFragmentShow("CalendarFragment");
		mSegmentsView.setFreezeDraw(true);
		mSegmentsView.onFragmentShow();
		CalendarFragment.show(((BaseActivity)getContext()).getSupportFragmentManager(), this, posArc);

	}

	@Override
	void onLongPress(int x, int y, int pointerId) {
		int posArc = isArcTouched(x, y);
		Bubble bubbleTouched = mBubblesManager.isBubbleTouched(x, y);
		if(bubbleTouched == null){
			if(posArc != -1){
				Arc arc = mArcs.get(posArc);
				// A drag starts only when the arc has no running flight animation and no pointer
				// holds it, which a pointer id of -1 indicates. Bubble and remove touches stay off
				// until updateAfterAnimationsEnded turns them back on.
				if(!arc.isFlightAnimationStarted() && arc.getPointerId() == -1){
					arc.touchDown(x, y, pointerId);
					mBubblesManager.setToucheable(false);
					mRemoveManager.setToucheable(false);
					mSegmentsView.clearPaths();
					mSegmentsView.onStartBubbleOrArcDragging();
					mSegmentsView.stopFakes();
					redraw();
					mRecycleBarManager.setBarShown(true);
				}
			}
		}
	}

	@Override
	void onMove(int x, int y, int pointerId) {
		// Only the first pressed arc held by this pointer receives the move.
		for(Arc arc : mArcs){
			if(arc.isPressed()){
				if (pointerId == arc.getPointerId()) {
					arc.onMove(x, y);
					break;
				}
			}
		}
	}

	@Override
	void onTouchUpOrCancel(int x, int y, int pointerId, boolean isCancelled) {
		for(Arc arc : mArcs){
			if(arc.isPressed()){
				if (pointerId == arc.getPointerId()) {
					// A cancelled touch skips the final move, so the arc keeps its last dragged
					// position. Dropping it over the recycle bar removes it; otherwise its
					// position is animated. updateAfterAnimationsEnded then returns early while
					// that position animation runs.
					if(!isCancelled) {
						arc.onMove(x, y);
					}
					arc.touchUp();
					if(mRecycleBarManager.isOnRecycleBar(arc.getPos())){
						removeArc(arc);
					} else {
						arc.animateArcPosition();
					}
					updateAfterAnimationsEnded();
					mRecycleBarManager.setBarShown(false);
					break;
				}

			}
		}
	}

	//Makes visible/invisible adjacent to the transmitted bubble arcs with animation.
	void changeBubbleAdjacentArcsVisibilityAnimated(Bubble bubble, boolean visible) {
		// Each arc's running alpha animator is stopped before the new visibility animation starts,
		// so two fades never run on the same arc.
		if(bubble.getOutcomingArc() != null){
			bubble.getOutcomingArc().stopAlphaAnimator();
			bubble.getOutcomingArc().changeVisibilityAnimated(visible);
		}
		if(bubble.getIncomingArc() != null){
			bubble.getIncomingArc().stopAlphaAnimator();
			bubble.getIncomingArc().changeVisibilityAnimated(visible);
		}
	}

	//Changes visibility of all visible arcs with animation.
	void changeArcsVisibilityAnimated(boolean visible) {
		// Only arcs that are currently visible are animated; hidden arcs stay hidden.
		for (Arc arc : mArcs) {
			if(arc.isVisible()){
				arc.changeVisibilityAnimated(visible);
			}
		}
	}

	//Returns if any of the arcs is being dragged.
	boolean isDragging() {
		for(Arc arc : mArcs){
			if(arc.isDragging()){
				return true;
			}
		}
		return false;
	}

	//Draws user dragging arcs.
	void redrawDraggingArcs(Canvas cs) {
		// Dragging and non-dragging arcs are drawn by separate methods, so the caller decides
		// which group is drawn over the other. Each arc gets its list index so it uses its
		// position's paints.
		if(isVisible()){
			for(int i = 0; i < mArcs.size(); i++ ){
				Arc arc = mArcs.get(i);
				if(arc.isDragging()){
					arc.draw(cs, i, mPlaneBitmap);
				}
			}
		}
	}

	//Draws user not dragging arcs.
	void redrawNotDraggingArcs(Canvas cs) {
		if(isVisible()){
			for(int i = 0; i < mArcs.size(); i++ ){
				Arc arc = mArcs.get(i);
				if(!arc.isDragging()){
					arc.draw(cs, i, mPlaneBitmap);
				}
			}
		}
	}

	//Stops all animators of the all arcs
	void stopAnimators() {
		for(Arc arc : mArcs){
			arc.stopAnimators();
		}
	}

	void stopBeatingAnimations() {
		for(Arc arc : mArcs){
			arc.stopBeatingAnimation();
		}
	}

	@Override
	void clear() {
		// Each arc's animators are stopped before the list is emptied, so running animators are
		// halted before the arcs are dropped.
		for(Arc arc : mArcs){
			arc.stopAnimators();
		}
		mArcs.clear();
	}
}
