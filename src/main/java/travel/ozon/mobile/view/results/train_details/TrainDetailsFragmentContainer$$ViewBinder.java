/*
 * Binds the container fragment's required pager view by id and clears that field on unbind.
 * findRequiredView fails when the layout lacks the id, so the fragment's layout must include it.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.ViewPagerEx;

public class TrainDetailsFragmentContainer$$ViewBinder<T extends TrainDetailsFragmentContainer> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.train_details_fragment_container, "field 'trainDetailsFragmentContainer'");
        target.trainDetailsFragmentContainer = finder.castView(view, R.id.train_details_fragment_container, "field 'trainDetailsFragmentContainer'");
    }

    @Override public void unbind(T target) {
        target.trainDetailsFragmentContainer = null;
    }
}
