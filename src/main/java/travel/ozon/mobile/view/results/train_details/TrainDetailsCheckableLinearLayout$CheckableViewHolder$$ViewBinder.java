/*
 * Wires the views of one checkable row into a CheckableViewHolder and clears them again, as
 * ButterKnife's ViewBinder contract requires. Only the first text view is looked up as required,
 * so a row layout without that id fails binding. The check box, second text and info image are
 * optional, so each of them may stay null when the row layout lacks its id.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class TrainDetailsCheckableLinearLayout$CheckableViewHolder$$ViewBinder<T extends TrainDetailsCheckableLinearLayout.CheckableViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findOptionalView(source, R.id.train_details_checkable_check_box, null);
        target.checkBox = finder.castView(view, R.id.train_details_checkable_check_box, "field 'checkBox'");
        view = finder.findRequiredView(source, R.id.train_details_checkable_first_text, "field 'firstText'");
        target.firstText = finder.castView(view, R.id.train_details_checkable_first_text, "field 'firstText'");
        view = finder.findOptionalView(source, R.id.train_details_checkable_second_text, null);
        target.secondText = finder.castView(view, R.id.train_details_checkable_second_text, "field 'secondText'");
        view = finder.findOptionalView(source, R.id.train_details_checkable_info_img, null);
        target.infoImage = finder.castView(view, R.id.train_details_checkable_info_img, "field 'infoImage'");
    }

    /**
     * Nulls every bound field so the holder stops referencing the row's views after unbinding.
     */
    @Override public void unbind(T target) {
        target.checkBox = null;
        target.firstText = null;
        target.secondText = null;
        target.infoImage = null;
    }
}
