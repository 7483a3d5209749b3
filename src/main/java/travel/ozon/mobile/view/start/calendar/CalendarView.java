/*
 * A calendar widget where the user places one date per arc on a scrolling month grid held in a
 * ListView, then taps, long-presses and drags those dates. Touches go through a gesture detector
 * into GestureListener, which finds the SelectedDateView under the finger and either selects it or
 * starts a drag. Later move events in dispatchTouchEvent then move that view, or every view when
 * the press landed between the first and last dates, and copy its Calendar back into the matching
 * Arc. mArcs, mSelectedDateViews (kept sorted by date), mSelectedArcPos and the pressed
 * mSelectedDateView are shared by all these paths. setCalendarFragment must run before show,
 * because show and the touch paths use the adapter it creates. Cell sizes are recomputed in
 * onMeasure, and the arcs survive state saving through a serializable Arcs wrapper in a Bundle.
 */
package travel.ozon.mobile.view.start.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.MathUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.RelativeLayoutEx;
import travel.ozon.mobile.view.start.segments.ArcsManager;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.CustomGestureDetector;
import travel.ozon.mobile.view.utils.TouchUtils;

public class CalendarView extends RelativeLayoutEx {

	/**
	 * Cell height is the cell width times this factor, so a width of 40 gives a height of 50 and
	 * an item delta of 5.
	 */
	public static final float ITEM_HEIGHT_FACTOR = 1.25f;
	/**
	 * Only used here as the starting capacity of the selected-date lists.
	 */
	public static final int MAX_SELECTED_DATES_COUNT = 3;
	/**
	 * Added on both sides, so a selected date view is the item height plus 8 pixels square.
	 */
	public static final int SELECTED_DATE_RADIUS_EXTRA = 4;
	
	/**
	 * Value for mSelectedArcPos and mShowCalendarArcPos meaning no arc is waiting for a date, or
	 * no scroll-to-date is pending.
	 */
	private static final int NO_ARCS_SELECTED = -1;
	
	/**
	 * Index into mArcs of the arc that the next placed or pressed date belongs to;
	 * incrementSelectedArcPos moves it to an arc still without a calendar.
	 */
	private int mSelectedArcPos;
    private List<Arc> mArcs;

    private SelectedDateView mSelectedDateView;

    private int mItemWidth;
    private int mItemHeight;
    private int mDividerHeight;
    /**
     * Half of the height minus the width, used as extra horizontal padding at both ends of a row.
     */
    private int mItemDelta;
    /**
     * X boundary of column 0: getPos maps every touch left of it to column 0, and the width of the
     * last column plays the same role for column 6.
     */
    private int mFirstItemInRowWidth;
    private int mLastItemInRowWidth;
    private int mPrevPosX;
    private int mPrevPosY;
    /**
     * Touch slop in pixels; onMove compares its square against squared finger distances.
     */
    private int mSlop;
    /**
     * Grid cell under the finger at the last tap, long press or group move; group drags move dates
     * by the difference from this cell.
     */
    private int mPrevFingerDatePos;
    private int mPrevFingerDateRowPos;
    /**
     * Turned on for the railway fragment or when show gets one or two arcs. It keeps dates
     * selected, and taps are routed to the first, last or middle date instead of being hit-tested.
     */
    private boolean autoFocusMode = false;


    private CustomGestureDetector mGestureDetector;
    private SelectedDateTailManager mSelectedDateTailManager;

    private View mViewSelectedArcLine;
    private List<SelectedDateView> mSelectedDateViews = new ArrayList<SelectedDateView>(MAX_SELECTED_DATES_COUNT);
    private ViewGroup mViewContent;
    private ListView mListView;
    private CalendarHeader mCalendarHeader;

    private CalendarAdapter mAdapter;
    private GridListener mGridListener = new GridListener();
    
    /**
     * Id of the pointer driving a drag started by a long press; -1 while no drag is running.
     */
    private int mPointerId = -1;
    private final MoveRunnable mMoveRunnable = new MoveRunnable();
    /**
     * True while a border scroll is waiting for MoveRunnable, so that onMove only records the
     * finger position in the meantime.
     */
    private boolean mMoveHandlerDisabled;
    /**
     * Arc position captured on the first updateSelectedArcLine(true) in auto-focus mode; taps
     * between the dates are sent to the view at this index.
     */
    private int mFirstSelectedArcPos = 0;
    /**
     * Arc whose date onMeasure scrolls into view; onDraw resets it, so that scroll happens only
     * before the first draw after show.
     */
    private int mShowCalendarArcPos = NO_ARCS_SELECTED;
    /**
     * True when the last tap or long press landed strictly between the first and last selected
     * dates; onMove then drags all dates together.
     */
    private boolean isLastTouchEventBetweenDates = false;
    private boolean usedForRailway = false;

    private BaseCalendarFragment mCalendarFragment;
    
	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Creates the adapter and attaches it to the list. The railway fragment also gets its active
	 * booking days passed in and turns on railway and auto-focus modes.
	 */
	void setCalendarFragment(BaseCalendarFragment calendarFragment) {
	    if (calendarFragment instanceof RailwayCalendarFragment) {
	    	usedForRailway = true;
	    	autoFocusMode = true;
	    	mAdapter = new CalendarAdapter(this, mGridListener, ((RailwayCalendarFragment)calendarFragment).getActiveRaiwayBookingDays());
	    	mListView.setAdapter(mAdapter);
	    } else {
	    	mAdapter = new CalendarAdapter(this, mGridListener);
			mListView.setAdapter(mAdapter);
	    }
		mCalendarFragment = calendarFragment;
	}
	
	/**
	 * Inflates the layout into this view. setWillNotDraw(false) makes onDraw run, and onDraw is
	 * what clears the pending scroll-to-arc.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.calendar, this, true);
        mViewSelectedArcLine = findViewById(R.id.view_selected_arc_line);
        mViewContent = (ViewGroup) findViewById(R.id.view_content);
		mListView = (ListView) findViewById(R.id.list_calendar);
		mCalendarHeader = (CalendarHeader) findViewById(R.id.calendar_header);
		mListView.setOnScrollListener(mGridListener);

		mSelectedDateTailManager = new SelectedDateTailManager(this);
        mGestureDetector = new CustomGestureDetector(getContext(), new GestureListener(), 0);
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mDividerHeight = getResources().getDimensionPixelSize(R.dimen.calendar_divider_height);
        setWillNotDraw(false);
	}

	ListView getListView() {
        return mListView;
	}

	/**
	 * Receives clicks on grid cells and scroll events from the calendar list.
	 */
	private class GridListener implements OnClickListener, AbsListView.OnScrollListener {

		@Override
		public void onClick(View view) {
			// Each clickable cell carries an IRowItem tag giving its row and column in the grid.
			CalendarAdapter.IRowItem holder = (CalendarAdapter.IRowItem) view.getTag();
			int rowPos = holder.getRowPos();
			int pos = holder.getPos();
            boolean enabledForDrag = isEnabledForDrag(rowPos, pos);
			if (enabledForDrag) {
	            // A click with no pressed date places a new date for the current arc, as long as
	            // some arc still has no date.
	            if (mSelectedDateView == null && mArcs.size() != mSelectedDateViews.size()) {
	                SelectedDateView selectedDateView = new SelectedDateView(CalendarView.this, rowPos, pos, mSelectedArcPos);
	                // Inserts the new view among the existing children by arc position. For
	                // example, 3 children including 1 date view and arc position 1 give index 1 +
	                // 3 - 1 = 3, clamped to the child count.
	                final int addToIndex = mSelectedArcPos + mViewContent.getChildCount() - mSelectedDateViews.size();
	                mViewContent.addView(selectedDateView,
	                        addToIndex > mViewContent.getChildCount() ? mViewContent.getChildCount() : addToIndex);
					mSelectedDateViews.add(selectedDateView);
	                // Sorting by date keeps index 0 as the earliest and the last index as the
	                // latest date, which the first/last checks and the neighbour lookups rely on.
	                Collections.sort(mSelectedDateViews);
					updateCurrentArcCalendar(selectedDateView);
	                // After placing, the current arc moves to the next arc without a date, or to
	                // NO_ARCS_SELECTED once every arc has one.
	                incrementSelectedArcPos();
					for (SelectedDateView sdv : mSelectedDateViews)
						sdv.updateAllSelectedDateViewsInCurrentPos();
					updateSelectedArcLine(false);
					mAdapter.updateViews();
	            } else if (mSelectedDateView != null && 
	            		   !(mSelectedDateView.getRowPos() == rowPos && 
	            		     mSelectedDateView.getPos() == pos)) {
	                // A click on another cell while a date is pressed moves that date there,
	                // stores its calendar in the current arc, then releases it.
	                mSelectedDateView.onMove(rowPos, pos);
					updateCurrentArcCalendar(mSelectedDateView);
	                unpressSelectedDateView();
	                
	                // With a single arc, the quick date chooser is hidden when the previously
	                // touched cell was a valid drag target.
	                if (mArcs.size() == 1 && mCalendarFragment != null && isEnabledForDrag(mPrevFingerDateRowPos, mPrevFingerDatePos)) {
	                	mCalendarFragment.hideQuickDateChoose();
	                }
	            }
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Selected date overlays follow the scrolled rows, and the header is raised so the
            // overlays never cover it.
            for (SelectedDateView sdv : mSelectedDateViews) {
                sdv.onCalendarViewScroll();
            }
            mCalendarHeader.bringToFront();
		}
	}

    private class GestureListener extends BaseGestureDetectorListener {
    	
    	/**
    	 * Posted 200 ms after a tap in auto-focus mode with a single arc.
    	 */
    	private Runnable quickDateChangeRunnable = new Runnable() {
			@Override
			public void run() {
    			mCalendarFragment.hideQuickDateChoose();				
			}
		};
    	
    	@Override
		public boolean onSingleTapUp(MotionEvent e) {
           onMotionEvent(e, false);
           return false;
    	}

    	@Override
		public void onLongPress(MotionEvent e) {
           onMotionEvent(e, true);
    	}

    	/**
    	 * Shared handler for taps and long presses. It records the finger cell, marks group
    	 * selection for long presses between dates, then either hit-tests the date overlays or, in
    	 * auto-focus mode on a draggable cell, routes the event to the first, last or middle date.
    	 */
    	private void onMotionEvent(MotionEvent e, boolean isLongPress) {
    		Rect hitRect = new Rect();
    		int posX = TouchUtils.getPointerPosX(e);
    		final int posY = TouchUtils.getPointerPosY(e);
    		
    		isLastTouchEventBetweenDates = checkIfActionBetweenDates(posX, posY);
    		
    		mPrevFingerDatePos = getPos(posX);
    		mPrevFingerDateRowPos = getRowPos(posY);
    		if (isLongPress && isLastTouchEventBetweenDates) {
    			mSelectedDateTailManager.setIsGroupSelected(true);
    			mSelectedDateTailManager.update();
    			mAdapter.updateViews();
    			for (SelectedDateView sdv : mSelectedDateViews)		
					sdv.changeSelection(true, false);
    		}
    		// Hit-testing is used outside auto-focus mode, and also when the touched cell cannot
    		// take a date.
    		if (!autoFocusMode || !isEnabledForDrag(mPrevFingerDateRowPos, mPrevFingerDatePos)) {
		        for (SelectedDateView sdv : mSelectedDateViews) {
		        	
		        	// The hit box is a square of the item height placed at the overlay's
		        	// translation.
		        	final int left = (int) sdv.getTranslationX();
		        	final int top = (int) sdv.getTranslationY();
		        	final int right = (int) sdv.getTranslationX() + mItemHeight;
		        	final int bottom = (int) sdv.getTranslationY() + mItemHeight;
		        	
		        	CommonUtils.logD("calendar", "left = "+left+" top = "+top+" right = "+right+" bottom = "+bottom);
		        	CommonUtils.logD("calendar", "posX = "+posX+" posY = "+posY);
		        	
		            hitRect.set(left, top, right, bottom);
		            if (hitRect.contains(posX, posY)) {
		            	SelectedDateView currentSelectedDateView = sdv;
		            	// Several dates can share one cell, so the whole group in that cell is
		            	// examined to pick the view that handles the event.
		            	List<SelectedDateView> selectedDateViewsInPos = getSelectedDateViews(currentSelectedDateView.getRowPos(), currentSelectedDateView.getPos());
		    			int sizeOfGroup = selectedDateViewsInPos.size();
		    			int idForOnClick = 0;
		    			
		    			SelectedDateView tmpView = selectedDateViewsInPos.get(idForOnClick);
		    			for (int i = idForOnClick; i < sizeOfGroup; i++) {
		    				tmpView = selectedDateViewsInPos.get(i);
		    				if (tmpView.intersects(posX, posY)) {
		    					// The intersect index is remapped: in a group of 3, index 1 goes
		    					// to 0; in a group of 4, index 1 goes to 0 and index 2 goes to 3;
		    					// otherwise the hit index is used. If no view intersects, index 0
		    					// is used.
		    					if (sizeOfGroup == 3) {
		    						if (i == 1) {
		    							idForOnClick = 0;
		    							break;
		    						}
		    					} else if (sizeOfGroup == 4) {
		    						if (i == 1) {
		    							idForOnClick = 0;
		    							break;
		    						} else if (i == 2) {
		    							idForOnClick = 3;
		    							break;
		    						}
		    					}
		    					idForOnClick = i;
		    					break;
		    				}
		    			}
		    			
		    			currentSelectedDateView = selectedDateViewsInPos.get(idForOnClick);	
		            	
		                if (isLongPress)
		                    onLongPress(currentSelectedDateView, e);
		                else
		                    onSingleTap(currentSelectedDateView, e);
		                // Only the first overlay containing the touch is handled.
		                return;
		            }
		            else if(isLastTouchEventBetweenDates && isLongPress)
		            {
		            	onLongPress(sdv, e);
		            }
		        }
    		} else {
    			// Auto-focus path, reached when the touched cell is a valid drag target.
    			if (mArcs.size() == 1 && mCalendarFragment != null && !isLongPress) {
    				final Handler quickDateChooseHandler = new Handler();
    				quickDateChooseHandler.postDelayed(quickDateChangeRunnable, 200);
    			}
    			// Requires more views than mFirstSelectedArcPos, so reading that index cannot go
    			// out of range.
    			if (mSelectedDateViews.size() > mFirstSelectedArcPos) {
    				if (isLongPress) {
    					// By the isBeforePosition/isAfterPosition checks, the long press is sent
    					// to the first date when it hits the first date's cell, to the last date
    					// when it hits the last date's cell, and to the view at
    					// mFirstSelectedArcPos when it falls between them.
    					if (checkIfActionOnFirstDate(posX, posY))
    						onLongPress(mSelectedDateViews.get(0), e);
    					if (checkIfActionOnLastDate(posX, posY))
    						onLongPress(mSelectedDateViews.get(mSelectedDateViews.size() - 1), e); 
    					if (isLastTouchEventBetweenDates)
							onLongPress(mSelectedDateViews.get(mFirstSelectedArcPos), e);
    				} else {
    					// A tap on or before the first date goes to the first view, a tap on or
    					// after the last date goes to the last view, and a tap between them goes
    					// to the view at mFirstSelectedArcPos.
    					if (checkIfActionBeforeFirstDate(posX, posY) || checkIfActionOnFirstDate(posX, posY))
    						onSingleTap(mSelectedDateViews.get(0), e);
    					if (checkIfActionAfterLastDate(posX, posY) || checkIfActionOnLastDate(posX, posY))
    						onSingleTap(mSelectedDateViews.get(mSelectedDateViews.size() - 1), e);
    					if (isLastTouchEventBetweenDates)
    						onSingleTap(mSelectedDateViews.get(mFirstSelectedArcPos), e);
    				}
    			}
    			
    		}
    	}
    	
        private void onSingleTap(SelectedDateView currentSelectedDateView, MotionEvent e) {
            // When every arc has a date and none is pressed, the tapped date becomes pressed and
            // its arc becomes current. Tapping the pressed cell again releases it, except in
            // auto-focus mode.
            if (mSelectedDateView == null && mArcs.size() == mSelectedDateViews.size()) {
				mSelectedArcPos = currentSelectedDateView.getArcPos();
				updateSelectedArcLine(false);
                selectDate(currentSelectedDateView, true);
				mAdapter.updateViews();
            } else if (mSelectedDateView != null &&
                       mSelectedDateView.getRowPos() == currentSelectedDateView.getRowPos() && 
                       mSelectedDateView.getPos() == currentSelectedDateView.getPos() && 
                       !autoFocusMode) {
                unpressSelectedDateView();
            }
        }

        /**
         * Starts a drag: presses the date, records the tracking pointer and resets the previous
         * position to -1 so the first move may scroll at the borders. Motion events are re-enabled
         * when dispatchTouchEvent sees that pointer lift.
         */
        private void onLongPress(SelectedDateView currentSelectedDateView, MotionEvent e) {
			mSelectedArcPos = currentSelectedDateView.getArcPos();
			if (!usedForRailway)
				updateSelectedArcLine(false);
            selectDate(currentSelectedDateView, true);
            mAdapter.updateViews();
            mPointerId = TouchUtils.getPointerId(e);
            mPrevPosX = mPrevPosY = -1;
            setMotionEventsEnabled(false);
        }
    }

    @DebugLog
    void selectDate(SelectedDateView selectedDateViewNow, boolean animate) {
    	mSelectedDateView = selectedDateViewNow;
		if (mSelectedDateView != null)
			mSelectedDateView.changeSelection(true, (autoFocusMode || animate) ? true : false);
        for (SelectedDateView sdv : mSelectedDateViews) {
            if (sdv != selectedDateViewNow &&
            	!(selectedDateViewNow != null &&
            	   (selectedDateViewNow.getRowPos() == sdv.getRowPos() &&
        		    selectedDateViewNow.getPos() == sdv.getPos())) && !autoFocusMode) {
        		sdv.changeSelection(false, animate);
            }
        }
    }

    /**
     * Collects the views in one cell, in sorted order; the list is empty when the cell has no
     * date.
     */
    List<SelectedDateView> getSelectedDateViews(int rowPos, int pos) {
    	List<SelectedDateView> selectedDateViews = new ArrayList<SelectedDateView>(MAX_SELECTED_DATES_COUNT);
        for (SelectedDateView selectedDate : mSelectedDateViews) {
           if (selectedDate.getRowPos() == rowPos &&
        	   selectedDate.getPos() == pos) {
        	   selectedDateViews.add(selectedDate);
           }
        }
        return selectedDateViews;
    }

    boolean isSelectedDateExists(int rowPos, int pos) {
        for (SelectedDateView selectedDate : mSelectedDateViews) {
            if (selectedDate.isInPosition(rowPos, pos)) {
                return true;
			}
        }
        return false;
    }
	
    /**
     * Total width of seven cells plus the item delta on both ends of the row.
     */
    private static int getItemsWidth(int itemWidth, int itemDelta) {
        return (itemWidth * 7) + (itemDelta * 2);
    }

	int getItemWidth() {
		return mItemWidth;
	}
	
	int getItemHeight() {
		return mItemHeight;
	}
	
	int getItemDelta() {
		return mItemDelta;
	}
	
	int getFirstItemInRowWidth() {
		return mFirstItemInRowWidth;
	}
	
	int getLastItemInRowWidth() {
		return mLastItemInRowWidth;
	}

    /**
     * One cell plus the delta plus half of the leftover width. For a width of 300: the cell width
     * is 41, height 51, delta 5 and cells 297, so the leftover is 3 and the result is 46 + 1 = 47.
     */
    public static int getFirstItemInRowWidth(int itemWidth, int itemDelta, int width) {
        return (itemWidth + itemDelta) + ((width - getItemsWidth(itemWidth, itemDelta)) / 2);
    }

    public static int getLastItemInRowWidth(int itemWidth, int itemDelta, int width) {
        // The odd pixel of the leftover goes to the last column, so width 300 gives 47 + 1 = 48.
        return getFirstItemInRowWidth(itemWidth, itemDelta, width) + ((width - getItemsWidth(itemWidth, itemDelta)) % 2);
    }

	public Calendar getCalendarForDay(int rowPos, int pos) {
	    // The adapter indexes days as row times seven plus column.
	    return mAdapter.getCalendarForDay(rowPos * 7 + pos);
    }

	SelectedDateTailManager getSelectedDateTrailManager() {
		return mSelectedDateTailManager;
	}

    public static int getItemWidth(int width) {
        // Divides by 7.25 so that seven cells leave about a quarter cell for margins; width 290
        // gives 40.
        return (int)(width / 7.25f);
    }

    public static int getItemHeight(int itemWidth) {
        return (int)(itemWidth * ITEM_HEIGHT_FACTOR);
    }

    public static int getItemDelta(int itemWidth, int itemHeight) {
        return (itemHeight - itemWidth) / 2;
    }

    public static int getSelectedItemHeight(int itemHeight) {
        return itemHeight + SELECTED_DATE_RADIUS_EXTRA * 2;
    }

    private int getPos(int posX) {
        // Column from x: 0 before the first boundary, 6 at or past the last one, otherwise the
        // offset past the first column divided by the cell width, plus one. With a boundary of 47
        // and a cell width of 41, x = 100 in a list at left 0 gives (100 - 47) / 41 + 1 = 2.
        return (posX < getFirstItemInRowWidth()) ? 0 : (posX >= mListView.getWidth() - getLastItemInRowWidth()) ? 6 :
                ((posX - mListView.getLeft() - getFirstItemInRowWidth()) / mItemWidth) + 1;
    }

	/**
	 * The row is taken from the last visible list child whose top is above the clamped y, and then
	 * capped at the adapter's last row. It stays 0 if no child starts above y.
	 */
	private int getRowPos(int posY) {
        int rowPos = 0;
        posY = getPosYInListView(posY);
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View v = mListView.getChildAt(i);
            if (v.getTop() < posY) {
                rowPos = ((CalendarAdapter.CalendarRow) v).getRowPos();
            }
        }
        return rowPos >= mAdapter.getCount() ? mAdapter.getCount() - 1 : rowPos;
    }
	
    /**
     * Replays the last finger position after a border scroll, so the dragged date catches up with
     * the content that moved under the finger.
     */
    private class MoveRunnable implements Runnable {
		private int mPosX;
		private int mPosY;
		
		void set(int posX, int posY) {
			mPosX = posX;
			mPosY = posY;
		}
		
		@Override
		public void run() {
			mMoveHandlerDisabled = false;
			onMove(mPosX, mPosY);
		}

	};
	
	/**
	 * Searches forward, then backward, for an arc without a calendar. For arcs [set, empty, set]
	 * and position 2, the forward search finds nothing and the backward search picks 1. Once the
	 * view count equals the arc count, the result is NO_ARCS_SELECTED.
	 */
	private void incrementSelectedArcPos() {
        if (mArcs.size() != mSelectedDateViews.size()) {
			for (int i = mSelectedArcPos + 1; i < mArcs.size(); i++) {
				if (mArcs.get(i).getCalendar() == null) {
					mSelectedArcPos = i;
					return;
				}
			}
			for (int i = mSelectedArcPos - 1; i >= 0; i--) {
				if (mArcs.get(i).getCalendar() == null) {
					mSelectedArcPos = i;
					return;
				}
			}
		} else {
			mSelectedArcPos = NO_ARCS_SELECTED;
		}
	}



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event first, so taps and long presses are detected even
        // during a drag.
        final int action = TouchUtils.getAction(ev);
        mGestureDetector.onTouchEvent(ev);
        
        // Lifting the finger after a press between dates clears the group selection and deselects
        // every date.
        if (action == MotionEvent.ACTION_UP && isLastTouchEventBetweenDates) {
			mSelectedDateTailManager.setIsGroupSelected(false);
			mSelectedDateTailManager.update();
			mAdapter.updateViews();
			for (SelectedDateView sdv : mSelectedDateViews)		
				sdv.changeSelection(false, false);
        }
                
        // Only the pointer recorded by onLongPress moves or releases the dragged date.
        if (mPointerId == TouchUtils.getPointerId(ev)) {
            final int posX = TouchUtils.getPointerPosX(ev);
            final int posY = TouchUtils.getPointerPosY(ev);
            if (action == MotionEvent.ACTION_MOVE) {
                onMove(posX, posY);
            } else if (action == MotionEvent.ACTION_UP || 
            		   action == MotionEvent.ACTION_POINTER_UP || 
            		   action == MotionEvent.ACTION_CANCEL) {
            	// Removes any pending replay. The final position is applied through onMoveStaff
            	// only when removeCallbacks returns false.
            	if (!removeCallbacks(mMoveRunnable)) {
        			onMoveStaff(posX, posY);
            	}
            	mMoveHandlerDisabled = false;
                unpressSelectedDateView();
                setMotionEventsEnabled(true);
                mPointerId = -1;
            }
        }
        // The event always continues to super, so the list and the cells still receive it.
        return super.dispatchTouchEvent(ev);
    }
    
    @DebugLog
    private boolean checkIfActionBetweenDates(int posX, int posY) {
    	return mSelectedDateViews.size() > 1 && 
    		   mSelectedDateViews.get(0).isBeforePosition(getRowPos(posY), getPos(posX)) &&
    		   mSelectedDateViews.get(mSelectedDateViews.size() - 1).isAfterPosition(getRowPos(posY), getPos(posX));
    }
    
    @DebugLog
    private boolean checkIfActionOnFirstDate(int posX, int posY) {
    	// The cell counts as the first date when it is neither before nor after it; this reads
    	// index 0, so at least one date must exist.
    	return !mSelectedDateViews.get(0).isBeforePosition(getRowPos(posY), getPos(posX)) &&
    		   !mSelectedDateViews.get(0).isAfterPosition(getRowPos(posY), getPos(posX));
    }
    
    @DebugLog
    private boolean checkIfActionOnLastDate(int posX, int posY) {
    	// Returns false with a single date, so that date is handled only as the first one.
    	return mSelectedDateViews.size() > 1 && 
    		   !mSelectedDateViews.get(mSelectedDateViews.size() - 1).isBeforePosition(getRowPos(posY), getPos(posX)) &&
    		   !mSelectedDateViews.get(mSelectedDateViews.size() - 1).isAfterPosition(getRowPos(posY), getPos(posX));
    }
    
    @DebugLog
    private boolean checkIfActionBeforeFirstDate(int posX, int posY) {
    	return !mSelectedDateViews.get(0).isBeforePosition(getRowPos(posY), getPos(posX));
    }
    
    @DebugLog
    private boolean checkIfActionAfterLastDate(int posX, int posY) {
    	return mSelectedDateViews.get(mSelectedDateViews.size() - 1).isBeforePosition(getRowPos(posY), getPos(posX));
    }

    /**
     * Either records the position while a border scroll is pending, drags the single pressed date,
     * or shifts every date together when the press landed between dates.
     */
    private void onMove(int posX, int posY) {
        if (mMoveHandlerDisabled) {
            mPrevPosX = posX;
            mPrevPosY = posY;
        } else {
        	if (!isLastTouchEventBetweenDates) {
	            // Border scrolling runs on the first move or while the finger stays within the
	            // slop of its last position. With a slop of 8, a 5-pixel step scrolls and a
	            // 20-pixel step does not.
	            if (mPrevPosX == -1 || MathUtils.distanceSquared(posX, posY, mPrevPosX, mPrevPosY) <= mSlop * mSlop) {
	                scrollOnBorders(posX, posY);
	            }
	            mPrevPosX = posX;
	            mPrevPosY = posY;
	            
	            onMoveStaff(posX, posY);
        	} else {
        		// Dates shift only when the finger cell changes, and each date moves by the same
        		// row and column difference.
        		if (getPos(posX) != mPrevFingerDatePos || getRowPos(posY) != mPrevFingerDateRowPos) {
	        		for (SelectedDateView sdv : mSelectedDateViews) {
	        			mSelectedDateView = sdv;
	        			
	        			// Column changes wrap at the row ends; for example, a date in column 0
	        			// moved one column left lands in column 6.
	        			int newDatePos = getNewDatePos(sdv, getDateXTransaction(getPos(posX)));
	        			int newDateRowPos = getNewDateRowPos(sdv, getDateYTransaction(getRowPos(posY)));
	    				
	        			// crossing the week boundary within the same finger row moves the date to the adjacent row
	        			if (getDateYTransaction(getRowPos(posY)) == 0) {
	    	    			switch (mSelectedDateView.getPos()) {
	    	    			case 0:
	    	    				if (newDatePos == 6) {
	    	    					newDateRowPos = mSelectedDateView.getRowPos() - 1;
	    	    				}
	    	    				break;
	    	    			case 6:
	    	    				if (newDatePos == 0) {
	    	    					newDateRowPos = mSelectedDateView.getRowPos() + 1;
	    	    				}
	    	    				break;
	    	    			}
	    		        }
	
	        			mSelectedDateView.onMove(newDateRowPos, newDatePos);
	        			mAdapter.updateViews();
	    				updateCurrentArcCalendar(mSelectedDateView);
	                    updateAllArcsCalendar();
	
	                    // Each view stores the finger cell that produced its latest move.
	                    sdv.setOldPos(getPos(posX));
	                    sdv.setOldRowPos(getRowPos(posY));
	        		}
        		}
        		
        		scrollOnBorders(posX, posY);
        		mPrevPosX = posX;
	            mPrevPosY = posY;

	            // The finger cell is updated only after the loop, so every date is shifted by the
	            // same difference.
	            mPrevFingerDatePos = getPos(posX);
	    		mPrevFingerDateRowPos = getRowPos(posY);
        	}
    	}
    }
    
    /**
     * Within 20 dp of the list's top or bottom edge, the list scrolls by a fifth of a row over 50
     * ms, and the move is replayed 50 ms later. With a row height of 50, each step is 10 pixels.
     */
    private void scrollOnBorders(int posX, int posY) {
        final int delta = CommonUtils.dpToPx(getContext(), 20);
        int scrollDistance = 0;
        int y = getPosYInListView(posY);
        if (y < delta) {
            scrollDistance = -mItemHeight;
        } else if (y >= mListView.getHeight() - delta) {
            scrollDistance = mItemHeight;
        }
        if (scrollDistance != 0) {
            mMoveHandlerDisabled = true;
            mListView.smoothScrollBy(scrollDistance / 5, 50);
            mMoveRunnable.set(posX, posY);
            postDelayed(mMoveRunnable, 50);
        }
    }
    
    /**
     * Moving left from column 0 wraps to 6 and moving right from column 6 wraps to 0; every other
     * move adds the column difference.
     */
    private int getNewDatePos(SelectedDateView selectedDateView, int dateXTransaction) {
    	switch (selectedDateView.getPos()) {
		case 0:
			if (dateXTransaction < 0) {				
				return 6;
			}
			break;
		case 6:
			if (dateXTransaction > 0) {
				return 0;
			}
			break;
		}
		return selectedDateView.getPos() + dateXTransaction;
    }
    
    private int getNewDateRowPos(SelectedDateView selectedDateView, int dateYTransaction) {
    	return selectedDateView.getRowPos() + dateYTransaction;
    }
    
    /**
     * Column difference between the given finger column and the last recorded one.
     */
    private int getDateXTransaction(int fingerOnDate) {
    	return fingerOnDate - mPrevFingerDatePos;
    }
    
    private int getDateYTransaction(int fingerOnRowDate) {
    	return fingerOnRowDate - mPrevFingerDateRowPos;
    }
    
    /**
     * Converts a y in this view's coordinates into list coordinates, clamped to 0 through height
     * minus 1, so row lookup always stays inside the list.
     */
    private int getPosYInListView(int posYParent) {
        int posY = posYParent - mListView.getTop();
        if (posY < 0) {
            posY = 0;
        } else if (posY > mListView.getHeight() - 1) {
            posY = mListView.getHeight() - 1;
        }
        return posY;
    }

    /**
     * One step of a single-date drag: the pressed date moves to the finger cell only when
     * isEnabledForDrag allows it, and the current arc then takes its calendar.
     */
    private void onMoveStaff(int posX, int posY) {
    	if (mSelectedDateView != null) {
    		int rowPos = getRowPos(posY);
            int pos = getPos(posX);
            if (isEnabledForDrag(rowPos, pos)) {
        		mSelectedDateView.onMove(rowPos, pos);
    			mAdapter.updateViews();
                updateCurrentArcCalendar(mSelectedDateView);
            }
        }
    }
    
    private void updateCurrentArcCalendar(SelectedDateView selectedDateView) {
		// Skipped when no arc is current, including NO_ARCS_SELECTED.
		if (mSelectedArcPos >= 0 && mSelectedArcPos < mArcs.size())
			mArcs.get(mSelectedArcPos).setCalendar(selectedDateView.getCalendar());
    }
    
    private void updateCurrentArcCalendar(Calendar calendar) {
        for (Arc arc : mArcs)
            arc.setCalendar(calendar);
	}

    private void updateAllArcsCalendar() {
        // Runs only when every arc has a date, pairing arcs with views by index; since the views
        // are sorted by date, arc i receives the i-th earliest date.
        if (mArcs.size() == mSelectedDateViews.size()) {
            for (int i = 0; i < mArcs.size(); i++) {
                mArcs.get(i).setCalendar(mSelectedDateViews.get(i).getCalendar());
            }
        }
    }

    @DebugLog
    boolean isEnabledForDrag(int rowPos, int pos) {
		// Cells before today or after the adapter's next-year position are rejected.
		if (rowPos * 7 + pos < mAdapter.getTodayPos() || 
			rowPos * 7 + pos > mAdapter.getNextYearDayPos())
			return false;
		
		// For railway, the adapter's railway maximum, based on the active booking days, also
		// limits the range.
		if (usedForRailway) {
			int activeBook = ((RailwayCalendarFragment)mCalendarFragment).getActiveRaiwayBookingDays();
			if (rowPos * 7 + pos > mAdapter.getRailwayMaxPos(activeBook))
				return false;
		}
		
        // With no arc waiting, any in-range cell is allowed.
        if (mSelectedArcPos == NO_ARCS_SELECTED) {
			return true;
		} else if (mSelectedDateView == null) {
			if (mSelectedDateViews.isEmpty())
				return true;
			SelectedDateView sdwa = getSelectedDateViewAfter(rowPos, pos);
			if (sdwa != null && sdwa.getArcPos() < mSelectedArcPos)
				return false;
			SelectedDateView sdwb = getSelectedDateViewBefore(rowPos, pos);
			if (sdwb != null && sdwb.getArcPos() > mSelectedArcPos)
				return false;
			return true;
		} else {
			// While dragging, the pressed date may stay in place or move to a cell where it is
			// still the nearest date on that side, so it can never pass another date.
			boolean isPressedDate = mSelectedDateView.getRowPos() == rowPos && mSelectedDateView.getPos() == pos;
            boolean isMoveAfter = mSelectedDateView.isAfterPosition(rowPos, pos) && getSelectedDateViewAfter(rowPos, pos) == mSelectedDateView;
	        boolean isMoveBefore = mSelectedDateView.isBeforePosition(rowPos, pos) && getSelectedDateViewBefore(rowPos, pos) == mSelectedDateView;
	        return isPressedDate || isMoveAfter || isMoveBefore;
		}

        
	}

    @DebugLog
    SelectedDateView getSelectedDateViewAfter(int rowPos, int pos) {
    	for (int i = 0; i < mSelectedDateViews.size(); i++) {
    		SelectedDateView sdv = mSelectedDateViews.get(i);
            if (sdv.isAfterPosition(rowPos, pos)) {
                return sdv;
			}
        }
        return null;
    }

    @DebugLog
    SelectedDateView getSelectedDateViewBefore(int rowPos, int pos) {
    	for (int i = mSelectedDateViews.size() - 1; i >= 0; i--) {
    		SelectedDateView sdv = mSelectedDateViews.get(i);
            if (sdv.isBeforePosition(rowPos, pos)) {
                return sdv;
			}
        }
        return null; 
    }

    @DebugLog
    private void unpressSelectedDateView() {
        incrementSelectedArcPos();
		selectDate(null, true);
        updateSelectedArcLine(false);
        mAdapter.updateViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mItemWidth = getItemWidth(MeasureSpec.getSize(widthMeasureSpec));
        mItemHeight = getItemHeight(mItemWidth);
        mItemDelta = getItemDelta(mItemWidth, mItemHeight);
        mFirstItemInRowWidth = getFirstItemInRowWidth(mItemWidth, mItemDelta, mListView.getMeasuredWidth());
        mLastItemInRowWidth = getLastItemInRowWidth(mItemWidth, mItemDelta, mListView.getMeasuredWidth());

        for (SelectedDateView selectedDateView : mSelectedDateViews) {
            selectedDateView.getLayoutParams().width = getSelectedItemHeight(mItemHeight);
            selectedDateView.getLayoutParams().height = getSelectedItemHeight(mItemHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Scrolls once after show. If the arc has no date, it shows the nearest earlier-arc date
        // at the top of the list, or else the nearest later-arc date at the bottom. If the arc has
        // a date, that date's row is centred.
        if (mShowCalendarArcPos != NO_ARCS_SELECTED && mSelectedDateViews.size() != 0) {
            if (mArcs.get(mShowCalendarArcPos).getCalendar() == null) {
                SelectedDateView sdwb = null;
                for (int i = mSelectedDateViews.size() - 1; i >= 0; i--) {
                    if (mSelectedDateViews.get(i).getArcPos() < mSelectedArcPos) {
                        sdwb = mSelectedDateViews.get(i);
                        break;
                    }
                }
                boolean enterBottom = true;
                if (sdwb == null) {
                    for (int i = 0; i < mSelectedDateViews.size(); i++) {
                        if (mSelectedDateViews.get(i).getArcPos() > mSelectedArcPos) {
                            sdwb = mSelectedDateViews.get(i);
                            break;
                        }
                    }
                    enterBottom = false;
                }

                mListView.setSelectionFromTop(
                		sdwb.getRowPos(),
						enterBottom ? 0 : mListView.getMeasuredHeight() - mItemHeight);

            } else {
                for (SelectedDateView selectedDateView : mSelectedDateViews) {
                    if (selectedDateView.getArcPos() == mShowCalendarArcPos) {
						mListView.setSelectionFromTop(
								selectedDateView.getRowPos(),
								(mListView.getMeasuredHeight() - mItemHeight) / 2);
						break;
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
			mSelectedDateTailManager.update();
        }
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            for (SelectedDateView selectedDateView : mSelectedDateViews) {
                if (selectedDateView.getArcPos() == mSelectedArcPos) {
                    selectDate(selectedDateView, false);
                    break;
                }
            }

        }
    }

    /**
     * True when any arc's calendar has no position in the adapter, which getDayPosForCalendar
     * reports as -1.
     */
    boolean checkNeedClearDates() {
        for (int i = 0; i < mArcs.size(); i++) {
			Arc arc = mArcs.get(i);
            Calendar calendar = arc.getCalendar();
            if (calendar != null) {
				int days = mAdapter.getDayPosForCalendar(calendar);
                if (days == -1) {
                    return true;
				}
            }
        }
        return false;
    }

    /**
     * Rebuilds every overlay from the arcs, clearing all dates when any of them falls outside the
     * calendar range.
     */
    void show(List<Arc> arcs, int selectedArcPos, boolean afterRestoreState) {
        mArcs = arcs;
        
        // One or two arcs turn auto-focus mode on; this method never turns it off.
        if (arcs.size() == 2 || arcs.size() == 1) {
        	autoFocusMode = true;
        }

        for (SelectedDateView sdv : mSelectedDateViews) {
            mViewContent.removeView(sdv);
        }
		mSelectedDateViews.clear();
        boolean needClearDates = checkNeedClearDates();
        // Every arc is cleared, arc 0 becomes current and is scrolled to, and the fragment shows a
        // dialog.
        if (needClearDates) {
            for (Arc arc : mArcs)
                arc.setCalendar(null);
            mShowCalendarArcPos = 0;
            mSelectedArcPos = 0;
            mCalendarFragment.showArcsDatesClearedDialog();
        } else {
            for (int i = 0; i < mArcs.size(); i++) {
				Arc arc = mArcs.get(i);
                Calendar calendar = arc.getCalendar();
                if (calendar != null) {
					int days = mAdapter.getDayPosForCalendar(calendar);
					// The day index splits into row and column; for example, day 23 gives row 3,
					// column 2.
					int rowPos = days / 7;
					int pos = days % 7;
					SelectedDateView selectedDateView = new SelectedDateView(CalendarView.this, rowPos, pos, i);

                    mViewContent.addView(selectedDateView);
					mSelectedDateViews.add(selectedDateView);
                }
            }
            
			mSelectedArcPos = selectedArcPos;
			for (SelectedDateView sdv : mSelectedDateViews)
				sdv.updateAllSelectedDateViewsInCurrentPos();
			// In auto-focus mode the view at index selectedArcPos is selected, when that index
			// exists.
			if (autoFocusMode && mSelectedDateViews != null && mSelectedDateViews.size() > mSelectedArcPos && selectedArcPos >= 0)
				mSelectedDateViews.get(selectedArcPos).changeSelection(true, true);
			
            // After a state restore no scroll happens; otherwise onMeasure scrolls to the current
            // arc.
            if (afterRestoreState)
				mShowCalendarArcPos = NO_ARCS_SELECTED;
            else
				mShowCalendarArcPos = selectedArcPos;
        }
        
        updateSelectedArcLine(true);
        mAdapter.updateViews();
		
	}
	
	/**
	 * Both branches colour the line. In auto-focus mode, the first call also records
	 * mFirstSelectedArcPos, using 0 when no arc is selected.
	 */
	private void updateSelectedArcLine(boolean firstTime) {
		if (autoFocusMode) {
			setArcLine();
			if(firstTime)
			{
				if (mSelectedArcPos == -1) {
					mFirstSelectedArcPos = 0;
				} else {
					mFirstSelectedArcPos = mSelectedArcPos;
				}
			}
		} else {
			setArcLine();
		}
	}
	
	private void setArcLine() {
		// The colour is chosen from the current arc position, which may be -1.
		mViewSelectedArcLine.setBackgroundColor(ColorHelper.getSegmentColorByPosition(getResources(), getSelectedArcPos()));
	}
    
    /**
     * True when the adapter's today differs from the current day, ignoring time, for example after
     * resuming past midnight.
     */
    public boolean isDateChangedOnResume() {
		Calendar todayCalendar = Calendar.getInstance();
		if (!TimeUtils.isDatesEqualsIgnoreTime(mAdapter.getTodayCalendar(),
				todayCalendar)) {
			return true;
		}
		return false;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mShowCalendarArcPos = NO_ARCS_SELECTED;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
		bundle.putInt("selectedArcPos", mSelectedArcPos);
        bundle.putSerializable("arcs", new Arcs(mArcs, false));
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState, and rebuilds the view through show
        // with afterRestoreState set.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
		mSelectedArcPos = bundle.getInt("selectedArcPos");
        mArcs = ((Arcs)bundle.getSerializable("arcs")).getArcs();
        show(mArcs, mSelectedArcPos, true);
    }

    List<Arc> getArcs() {
        return mArcs;
    }

    int getSelectedArcPos() { return mSelectedArcPos; }

    public static class Arcs implements Serializable {

        private final List<Arc> mArcs;

        /**
         * Copies the calendar of each arc from the ArcsManager into a new list.
         */
        Arcs(ArcsManager arcsManager) {
            mArcs = new ArrayList<>(arcsManager.getArcCount());
            for (int i = 0; i < arcsManager.getArcCount(); i++)
                mArcs.add(new Arc(arcsManager.getArc(i)));
        }

        Arcs(Calendar calendar) {
            mArcs = new ArrayList<>();
            mArcs.add(new Arc(calendar));
        }

        /**
         * Wraps the given list itself. With needNullKeeper set, it clears the calendar of every
         * arc in the caller's list.
         */
        Arcs(List<Arc> arcs, boolean needNullKeeper) {
            mArcs = arcs;
            if (needNullKeeper) {
                for (Arc arc : mArcs)
                    arc.setCalendar(null);
            }
        }

        List<Arc> getArcs() {
            return mArcs;
        }

    }

    /**
     * One arc's date, serialized as a time-zone-free string instead of the Calendar object.
     */
    public static class Arc implements Serializable {

        private Calendar mCalendar;

        private Arc(travel.ozon.mobile.view.start.segments.Arc arc) {
            mCalendar = arc.getCalendar();
        }

        private Arc(Calendar calendar) {
            mCalendar = calendar;
        }

        public Calendar getCalendar() {
            return mCalendar;
        }

        private void setCalendar(Calendar calendar) {
            mCalendar = calendar;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // The calendar is written as a string built by TimeUtils without its time zone.
            out.writeObject(TimeUtils.calendarToStringWithoutTimeZone(mCalendar));
        }

        /**
         * Reads the string back; a null string leaves the calendar null.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            final String calendarString = (String) in.readObject();
            if (calendarString != null)
                mCalendar = TimeUtils.stringToCalendarWithoutTimeZone(calendarString);
        }

    }


}
