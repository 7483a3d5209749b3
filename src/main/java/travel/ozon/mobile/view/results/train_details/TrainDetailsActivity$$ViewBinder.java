/*
 * Binds TrainDetailsActivity's trainDetailsMainContainer field to the view with id
 * train_details_main_container for ButterKnife, and sets the field back to null on unbind.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class TrainDetailsActivity$$ViewBinder<T extends TrainDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the layout has no view with
    // this id.
    view = finder.findRequiredView(source, R.id.train_details_main_container, "field 'trainDetailsMainContainer'");
    target.trainDetailsMainContainer = finder.castView(view, R.id.train_details_main_container, "field 'trainDetailsMainContainer'");
  }

  @Override public void unbind(T target) {
    target.trainDetailsMainContainer = null;
  }
}
