/*
 * CoordinatorLayout behavior declared for TrainDetailsFakeCheckedView and holding no state. Both
 * overridden callbacks return the base Behavior's onDependentViewChanged result, which is false,
 * so the child depends on no view and is never repositioned.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import travel.ozon.mobile.utils.CommonUtils;

public class TrainDetailsFragmentBehavior extends CoordinatorLayout.Behavior<TrainDetailsFakeCheckedView> {
    private final String TAG = "TrainDetailsFragmentBehavior";

    public TrainDetailsFragmentBehavior() {
    }

    /**
     * This constructor lets CoordinatorLayout create the behavior from a layout XML attribute.
     */
    public TrainDetailsFragmentBehavior(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, TrainDetailsFakeCheckedView child, View dependency) {
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TrainDetailsFakeCheckedView child, View dependency) {
        return super.onDependentViewChanged(parent, child, dependency);
    }

    private void setMsg(String msg) {
        CommonUtils.logD(TAG, msg);
    }
}
