/*
 * Connects a TrainDetailsParamsViewHolder to its layout. bind finds nine views by id in source and
 * writes each, cast to its declared field type, into the holder's package-visible fields, and
 * unbind nulls them again. The holder's constructor calls ButterKnife.bind before it uses any
 * field.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.results.info.UFSView;

public class TrainDetailsParamsViewHolder$$ViewBinder<T extends TrainDetailsParamsViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a missing id, or a view whose type does not fit the field, aborts
   * binding with an exception that names the quoted field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.train_details_params_free_seats, "field 'trainDetailsParamsFreeSeats'");
    target.trainDetailsParamsFreeSeats = finder.castView(view, R.id.train_details_params_free_seats, "field 'trainDetailsParamsFreeSeats'");
    view = finder.findRequiredView(source, R.id.train_details_params_range_container, "field 'trainDetailsParamsRangeContainer'");
    target.trainDetailsParamsRangeContainer = finder.castView(view, R.id.train_details_params_range_container, "field 'trainDetailsParamsRangeContainer'");
    view = finder.findRequiredView(source, R.id.train_details_params_lower_seats, "field 'trainDetailsParamsLowerSeats'");
    target.trainDetailsParamsLowerSeats = finder.castView(view, R.id.train_details_params_lower_seats, "field 'trainDetailsParamsLowerSeats'");
    view = finder.findRequiredView(source, R.id.train_details_params_middle_seats, "field 'trainDetailsParamsMiddleSeats'");
    target.trainDetailsParamsMiddleSeats = finder.castView(view, R.id.train_details_params_middle_seats, "field 'trainDetailsParamsMiddleSeats'");
    view = finder.findRequiredView(source, R.id.train_details_params_upper_seats, "field 'trainDetailsParamsUpperSeats'");
    target.trainDetailsParamsUpperSeats = finder.castView(view, R.id.train_details_params_upper_seats, "field 'trainDetailsParamsUpperSeats'");
    view = finder.findRequiredView(source, R.id.train_details_params_range_seats, "field 'trainDetailsParamsRangeSeats'");
    target.trainDetailsParamsRangeSeats = finder.castView(view, R.id.train_details_params_range_seats, "field 'trainDetailsParamsRangeSeats'");
    // castView infers the target type from the field, so this view must be the package's
    // RangeSeekBar; the Integer type argument is not checked at runtime because of erasure.
    view = finder.findRequiredView(source, R.id.train_details_params_range, "field 'trainDetailsParamsRange'");
    target.trainDetailsParamsRange = finder.castView(view, R.id.train_details_params_range, "field 'trainDetailsParamsRange'");
    view = finder.findRequiredView(source, R.id.train_details_params_pick_level_container, "field 'trainDetailsParamsPickLevelContainer'");
    target.trainDetailsParamsPickLevelContainer = finder.castView(view, R.id.train_details_params_pick_level_container, "field 'trainDetailsParamsPickLevelContainer'");
    view = finder.findRequiredView(source, R.id.train_details_params_ufs_view, "field 'trainDetailsParamsUFSView'");
    target.trainDetailsParamsUFSView = finder.castView(view, R.id.train_details_params_ufs_view, "field 'trainDetailsParamsUFSView'");
  }

  /**
   * Nulls exactly the nine fields bind set; any setter on the holder called after this would
   * dereference a cleared view.
   */
  @Override public void unbind(T target) {
    target.trainDetailsParamsFreeSeats = null;
    target.trainDetailsParamsRangeContainer = null;
    target.trainDetailsParamsLowerSeats = null;
    target.trainDetailsParamsMiddleSeats = null;
    target.trainDetailsParamsUpperSeats = null;
    target.trainDetailsParamsRangeSeats = null;
    target.trainDetailsParamsRange = null;
    target.trainDetailsParamsPickLevelContainer = null;
    target.trainDetailsParamsUFSView = null;
  }
}
