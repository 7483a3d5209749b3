/*
 * Binds the seven railway-specific views of a RailwayBuyActivity to its fields and clears them
 * again on unbind, after the parent binder has handled the views shared with BuyActivity. Each
 * view is found by id in the source and then cast to the field's type. The quoted field name only
 * appears in the error raised when a view is missing or has the wrong type.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class RailwayBuyActivity$$ViewBinder<T extends RailwayBuyActivity> extends BuyActivity$$ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent binds the inherited BuyActivity fields first, so the whole target is bound when
    // this method returns.
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws if the id is absent from the layout, so every one of these ids must
    // exist in the inflated screen.
    view = finder.findRequiredView(source, R.id.railway_passenger_info_order_container, "field 'orderContainer'");
    target.orderContainer = finder.castView(view, R.id.railway_passenger_info_order_container, "field 'orderContainer'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mScroll'");
    target.mScroll = finder.castView(view, R.id.scroll, "field 'mScroll'");
    view = finder.findRequiredView(source, R.id.train_details_header_info, "field 'trainDetailsHeaderInfo'");
    target.trainDetailsHeaderInfo = finder.castView(view, R.id.train_details_header_info, "field 'trainDetailsHeaderInfo'");
    view = finder.findRequiredView(source, R.id.railway_passenger_info_carriage_info, "field 'railwayPassengerInfoCarriageInfo'");
    target.railwayPassengerInfoCarriageInfo = finder.castView(view, R.id.railway_passenger_info_carriage_info, "field 'railwayPassengerInfoCarriageInfo'");
    view = finder.findRequiredView(source, R.id.railway_passenger_info_seats_info, "field 'railwayPassengerInfoSeatsInfo'");
    target.railwayPassengerInfoSeatsInfo = finder.castView(view, R.id.railway_passenger_info_seats_info, "field 'railwayPassengerInfoSeatsInfo'");
    view = finder.findRequiredView(source, R.id.railway_passenger_info_carrier, "field 'railwayPassengerInfoCarrier'");
    target.railwayPassengerInfoCarrier = finder.castView(view, R.id.railway_passenger_info_carrier, "field 'railwayPassengerInfoCarrier'");
    view = finder.findRequiredView(source, R.id.railway_passenger_info_ereg_info, "field 'railwayPassengerInfoEregInfo'");
    target.railwayPassengerInfoEregInfo = finder.castView(view, R.id.railway_passenger_info_ereg_info, "field 'railwayPassengerInfoEregInfo'");
  }

  @Override
  public void unbind(final T target) {
    // The parent's fields are released first; then each field bound above is nulled so the
    // activity no longer holds its views.
    super.unbind(target);
    target.orderContainer = null;
    target.mScroll = null;
    target.trainDetailsHeaderInfo = null;
    target.railwayPassengerInfoCarriageInfo = null;
    target.railwayPassengerInfoSeatsInfo = null;
    target.railwayPassengerInfoCarrier = null;
    target.railwayPassengerInfoEregInfo = null;
  }
}
