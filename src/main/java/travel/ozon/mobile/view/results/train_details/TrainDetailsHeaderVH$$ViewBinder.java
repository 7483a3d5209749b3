/*
 * Connects a TrainDetailsHeaderVH to its layout. bind looks up each of the header's eleven views
 * by resource id inside the given source and stores it, cast to the field's declared type, into
 * the matching package-visible field of the target. unbind sets those same fields back to null.
 * ButterKnife.bind(this, v) in the holder's constructor is what leads into bind, so every field is
 * filled before the constructor touches it.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

/**
 * The type parameter lets this binder serve TrainDetailsHeaderVH or any subclass, since it only
 * writes fields declared on that class.
 */
public class TrainDetailsHeaderVH$$ViewBinder<T extends TrainDetailsHeaderVH> implements ButterKnife.ViewBinder<T> {
  /**
   * Each id is resolved with findRequiredView, so a layout lacking any of these ids makes binding
   * fail with an exception whose message carries the quoted field description. castView likewise
   * fails when the found view cannot be assigned to the field, for example if the id bound to the
   * ImageView field iconE pointed at a plain TextView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.train_details_header_train_name, "field 'trainDetailsHeaderTrainName'");
    target.trainDetailsHeaderTrainName = finder.castView(view, R.id.train_details_header_train_name, "field 'trainDetailsHeaderTrainName'");
    view = finder.findRequiredView(source, R.id.train_details_header_route_end, "field 'trainDetailsHeaderRouteEnd'");
    target.trainDetailsHeaderRouteEnd = finder.castView(view, R.id.train_details_header_route_end, "field 'trainDetailsHeaderRouteEnd'");
    view = finder.findRequiredView(source, R.id.train_details_header_route_start, "field 'trainDetailsHeaderRouteStart'");
    target.trainDetailsHeaderRouteStart = finder.castView(view, R.id.train_details_header_route_start, "field 'trainDetailsHeaderRouteStart'");
    // iconE is looked up like the rest, so the id must exist in the layout even though the
    // holder's constructor hides this view straight away.
    view = finder.findRequiredView(source, R.id.icon_e, "field 'iconE'");
    target.iconE = finder.castView(view, R.id.icon_e, "field 'iconE'");
    view = finder.findRequiredView(source, R.id.train_details_header_info_route, "field 'routeContainer'");
    target.routeContainer = finder.castView(view, R.id.train_details_header_info_route, "field 'routeContainer'");
    view = finder.findRequiredView(source, R.id.train_details_header_info_route_btn_text, "field 'trainDetailsHeaderInfoRouteBtnText'");
    target.trainDetailsHeaderInfoRouteBtnText = finder.castView(view, R.id.train_details_header_info_route_btn_text, "field 'trainDetailsHeaderInfoRouteBtnText'");
    view = finder.findRequiredView(source, R.id.train_details_header_info_arrival_title, "field 'trainDetailsHeaderInfoArrivalTitle'");
    target.trainDetailsHeaderInfoArrivalTitle = finder.castView(view, R.id.train_details_header_info_arrival_title, "field 'trainDetailsHeaderInfoArrivalTitle'");
    view = finder.findRequiredView(source, R.id.train_details_header_info_depart_title, "field 'trainDetailsHeaderInfoDepartTitle'");
    target.trainDetailsHeaderInfoDepartTitle = finder.castView(view, R.id.train_details_header_info_depart_title, "field 'trainDetailsHeaderInfoDepartTitle'");
    view = finder.findRequiredView(source, R.id.train_details_header_duration_container, "field 'trainDetailsHeaderDurationContainer'");
    target.trainDetailsHeaderDurationContainer = finder.castView(view, R.id.train_details_header_duration_container, "field 'trainDetailsHeaderDurationContainer'");
    view = finder.findRequiredView(source, R.id.train_details_header_info_duration_title, "field 'trainDetailsHeaderInfoDurationTitle'");
    target.trainDetailsHeaderInfoDurationTitle = finder.castView(view, R.id.train_details_header_info_duration_title, "field 'trainDetailsHeaderInfoDurationTitle'");
    view = finder.findRequiredView(source, R.id.train_details_header_duration, "field 'trainDetailsHeaderDuration'");
    target.trainDetailsHeaderDuration = finder.castView(view, R.id.train_details_header_duration, "field 'trainDetailsHeaderDuration'");
  }

  /**
   * Clears exactly the fields bind assigned, so the holder stops keeping those views, and through
   * them their context, reachable; the holder must not touch these views after this call.
   */
  @Override public void unbind(T target) {
    target.trainDetailsHeaderTrainName = null;
    target.trainDetailsHeaderRouteEnd = null;
    target.trainDetailsHeaderRouteStart = null;
    target.iconE = null;
    target.routeContainer = null;
    target.trainDetailsHeaderInfoRouteBtnText = null;
    target.trainDetailsHeaderInfoArrivalTitle = null;
    target.trainDetailsHeaderInfoDepartTitle = null;
    target.trainDetailsHeaderDurationContainer = null;
    target.trainDetailsHeaderInfoDurationTitle = null;
    target.trainDetailsHeaderDuration = null;
  }
}
