/*
 * Base RecyclerView adapter that also serves as a touch listener for item views and lets only one
 * item be held down at a time. A DOWN on an item whose layout and adapter positions agree is
 * recorded as the pressed item. Further DOWNs are consumed until an UP or CANCEL clears that
 * record. Returning false lets the touched view handle the event itself.
 */
package travel.ozon.mobile.view.utils;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public abstract class SingleSelectableViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnTouchListener {
    /**
     * Synchronized position of the item currently held down, or NO_POSITION when none is.
     */
    private int mItemPressedPos = RecyclerView.NO_POSITION;

    /**
     * View that received the DOWN of the item currently held down, or null when none is.
     */
    private View mItemPressedView;

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final boolean originalTouchUpActionHandling = true;
        final boolean full = false;
        int action = event.getAction();
        // Checked before the holder lookup so that the press is released even when the view has
        // since been detached or its positions no longer agree.
        if (view == mItemPressedView
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            mItemPressedPos = RecyclerView.NO_POSITION;
            mItemPressedView = null;
            return full;
        }
        RecyclerView.ViewHolder viewHolder = RecyclerViewAdapterUtils.getViewHolder(view);
        // Views outside a RecyclerView, or items mid-update, have their events consumed.
        if (viewHolder == null) {
            return originalTouchUpActionHandling;
        }

        int synchronizedPosition = RecyclerViewAdapterUtils.getSynchronizedPosition(viewHolder);
        if (synchronizedPosition == RecyclerView.NO_POSITION) {
            return originalTouchUpActionHandling;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            if (mItemPressedPos == RecyclerView.NO_POSITION) {
                mItemPressedPos = synchronizedPosition;
                mItemPressedView = view;
            }
            else {
                // A second item touched while another is held gets its DOWN consumed.
                return originalTouchUpActionHandling;
            }
        }
        else {
            if (synchronizedPosition == mItemPressedPos
                    && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                mItemPressedPos = RecyclerView.NO_POSITION;
                mItemPressedView = null;
            }
        }

        return full;
    }
}
