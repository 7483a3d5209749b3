/*
 * A FrameLayout that only passes through the three standard view constructors, so it can be
 * inflated from layout XML; it adds no layout logic, and its children keep whatever params the
 * code adding them gives.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layer over the carriage scheme picture that holds the seat views, placed by their scheme
 * coordinates.
 */
public class TrainDetailsCarriageOverlayView extends FrameLayout {

    public TrainDetailsCarriageOverlayView(Context context) {
        super(context);
    }

    public TrainDetailsCarriageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainDetailsCarriageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
