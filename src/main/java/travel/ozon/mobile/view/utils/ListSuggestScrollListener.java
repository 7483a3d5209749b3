/*
 * Scroll listener for an activity's list: as soon as the user starts dragging the list by touch,
 * it hides the soft keyboard and clears input focus. Flings, idle transitions and scroll positions
 * are ignored.
 */
package travel.ozon.mobile.view.utils;

import android.app.Activity;
import android.widget.AbsListView;

import travel.ozon.mobile.utils.CommonUtils;

public class ListSuggestScrollListener implements AbsListView.OnScrollListener {
    private Activity mActivity;

    public ListSuggestScrollListener(Activity activity) {
        mActivity = activity;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            CommonUtils.hideKeyboard(mActivity);
            CommonUtils.clearFocus(mActivity);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
