/*
 * Binds the first-floor and second-floor selector texts and their container for
 * CarriageHeaderViewHolder from the given root view. All three ids are required, so a layout that
 * lacks any of them fails at bind time instead of leaving a null field.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class TrainDetailsFragment$CarriageHeaderViewHolder$$ViewBinder<T extends TrainDetailsFragment.CarriageHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.train_details_carriage_first_floor, "field 'firstSelectableTV'");
    target.firstSelectableTV = finder.<TextView>castView(view, R.id.train_details_carriage_first_floor, "field 'firstSelectableTV'");
    view = finder.findRequiredView(source, R.id.train_details_carriage_second_floor, "field 'secondSelectableTV'");
    target.secondSelectableTV = finder.<TextView>castView(view, R.id.train_details_carriage_second_floor, "field 'secondSelectableTV'");
    view = finder.findRequiredView(source, R.id.train_details_carriage_floors_container, "field 'container'");
    target.container = finder.<LinearLayout>castView(view, R.id.train_details_carriage_floors_container, "field 'container'");
  }

  /**
   * Clears the three fields that bind set.
   */
  @Override public void unbind(final T target) {
    target.firstSelectableTV = null;
    target.secondSelectableTV = null;
    target.container = null;
  }
}
