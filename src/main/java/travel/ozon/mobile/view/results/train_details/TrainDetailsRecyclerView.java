/*
 * A RecyclerView subclass that only passes through the three standard view constructors, so it can
 * be named in layout XML; its users set the layout manager and adapter.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontal list of carriage numbers in the train details header.
 */
public class TrainDetailsRecyclerView extends RecyclerView {

    public TrainDetailsRecyclerView(Context context) {
        super(context);
    }

    public TrainDetailsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainDetailsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
