/*
 * Plain FrameLayout with no behavior of its own; it is the child type that
 * TrainDetailsFragmentBehavior is declared for.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TrainDetailsFakeCheckedView extends FrameLayout{
    public TrainDetailsFakeCheckedView(Context context) {
        super(context);
    }

    public TrainDetailsFakeCheckedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainDetailsFakeCheckedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
