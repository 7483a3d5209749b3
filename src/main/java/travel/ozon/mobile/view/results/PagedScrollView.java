/*
 * Makes a horizontal scroll view page over the children of the LinearLayout given to
 * setContentLayout, which must be set before any touch. Each touch goes first to a
 * GestureDetector: a fast fling steps one page through scrollToPage, which notifies the listener.
 * Otherwise, moves track the page under the view's middle, and lifting the finger snaps to that
 * child's left edge.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PagedScrollView extends HorizontalScrollView
{
    private GestureDetector gestureDetector;
    private int currentPage;
    private int numberOfPages;

    private LinearLayout contentLayout;
    private OnPageChangeListener pageChangeListener;

    private OnTouchListener galleryTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (contentLayout == null)
                throw new RuntimeException("Not set up contentLayout for PagedScrollView");

            boolean used = false;
            if (gestureDetector.onTouchEvent(event)) {
                used = true;
            } else {
                // Action codes 1 and 2 are ACTION_UP and ACTION_MOVE. A move only updates
                // currentPage and returns false, so the scroll view still scrolls. An up also
                // snaps and consumes the event, without calling the listener.
                boolean isActionUp = (1 == event.getAction());
                if (isActionUp || (2 == event.getAction())) {
                    int scrollX = view.getScrollX();
                    int w = view.getWidth();
                    for (int childNum = 0; childNum < contentLayout.getChildCount(); childNum++) {
                        final View child = contentLayout.getChildAt(childNum);
                        // The first child whose right edge lies past the middle of the view is the
                        // current page. Example: width 1000, scrollX 1400 and children 1000 wide
                        // give -400 for child 0 and 600 > 500 for child 1, so the view snaps to x
                        // 1000.
                        if (child.getRight() - scrollX > w / 2) {
                            currentPage = childNum;
                            if (isActionUp) {
                                ((HorizontalScrollView) view).smoothScrollTo(child.getLeft(), 0);
                                used = true;
                            }
                            break;
                        }
                    }
                }
            }
            return used;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Reporting the down as handled makes the detector, and so the touch listener, consume
            // ACTION_DOWN.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            boolean used = false;
            // Flings under 200 px/s fall through to the snapping path. A positive vX goes back a
            // page and a negative one goes forward, within 0..numberOfPages-1. At either end the
            // same page is scrolled to again.
            if (Math.abs(vX) > 200) {
                if (vX > 0 && currentPage > 0) {
                    currentPage--;
                } else if (vX < 0 && currentPage < numberOfPages - 1) {
                    currentPage++;
                }
                scrollToPage(currentPage, true);
                used = true;
            }
            return used;
        }
    };

    public PagedScrollView(Context context) {
        super(context);
        init();
    }

    public PagedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnTouchListener(galleryTouchListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setContentLayout(LinearLayout contentLayout) {
        this.contentLayout = contentLayout;
    }

    public void scrollToPage(int page, boolean isSmooth) {
        // Each page is taken to be exactly as wide as this view. The listener fires even when the
        // page does not change.
        int screenWidth = getWidth();
        int scrollX = screenWidth * page;
        if (isSmooth) {
            smoothScrollTo(scrollX, 0);
        } else {
            scrollTo(scrollX, 0);
        }
        currentPage = page;
        if (pageChangeListener != null)
            pageChangeListener.onPageSelected(currentPage);

    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setPageChangeListener(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public interface OnPageChangeListener {
        void onPageSelected(int scrollToPosition);
    }
}
