/*
 * Binds an int array of carriage numbers to TextView rows and keeps one selected position.
 * setItems and setSelected both rebind every row and then scroll the attached list so the
 * selection sits mid-view. The scroll needs the adapter to be attached, which sets mRecyclerView,
 * and setVisibleItemCount to have been called; with a count of 0 the selected number is simply put
 * at the start edge. A tap goes through ViewHolder.onClick, which updates the selection before
 * calling the listener.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import travel.ozon.mobile.R;

/**
 * Carriage numbers in a row, one of them selected (highlighted). A tap selects the number and
 * tells the listener its position.
 */
public class TrainDetailsRecyclerViewAdapter extends RecyclerView.Adapter<TrainDetailsRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final ItemSelectedListener mListener;
    /**
     * Starts empty so getItemCount is 0 before setItems; the array passed in is held as given.
     */
    private int[] mItems = new int[0];
    /**
     * Not checked against the array length; a position past the end simply highlights no row.
     */
    private int mSelectedPosition = 0;
    private int mVisibleItemCount = 0;
    private RecyclerView mRecyclerView;

    public TrainDetailsRecyclerViewAdapter(Context context, ItemSelectedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * New numbers start with the first one selected.
     */
    public void setItems(int[] carriageNumbers) {
        mItems = carriageNumbers;
        mSelectedPosition = 0;
        // A full rebind is used because both the old and the new highlighted rows change.
        notifyDataSetChanged();
        scrollToSelected();
    }

    public void setSelected(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
        scrollToSelected();
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * How many numbers fit in the list at once; used to keep the selected one in the middle.
     */
    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count;
    }

    /**
     * Scrolls so the selected number is in the middle of the visible ones: with 5 visible, number
     * 7 shows numbers 5 to 9. Near the ends the list stops at its edge.
     */
    private void scrollToSelected() {
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // Integer halving: with 4 visible and position 7, first is 5, so 7 is third among 5 to
            // 8. Positions below half the count start at 0.
            int first = Math.max(0, mSelectedPosition - mVisibleItemCount / 2);
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(first, 0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept only for scrolling, and cleared on detach so the adapter holds no list it no longer
        // serves.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.train_details_carriage_number_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        boolean selected = position == mSelectedPosition;
        holder.number.setText(String.valueOf(mItems[position]));
        holder.number.setSelected(selected);
        // Both colors are set on every bind because a recycled row may still carry the other
        // state.
        holder.number.setBackgroundColor(selected ? ContextCompat.getColor(mContext, R.color.blue20) : ContextCompat.getColor(mContext, R.color.transparent));
        holder.number.setTextColor(selected ? ContextCompat.getColor(mContext, R.color.white) : ContextCompat.getColor(mContext, R.color.text_light_bg));
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView number;

        ViewHolder(View v) {
            super(v);
            number = (TextView) v.findViewById(R.id.train_details_carriage_number);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the holder's current position so taps stay correct after data changes; a tap
            // during a pending rebind gives NO_POSITION and is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                setSelected(position);
                // The listener is called after the highlight and scroll, and it is never
                // null-checked, so the constructor needs a non-null one.
                mListener.onItemSelected(position);
            }
        }
    }

    public interface ItemSelectedListener {
        void onItemSelected(int position);
    }
}
