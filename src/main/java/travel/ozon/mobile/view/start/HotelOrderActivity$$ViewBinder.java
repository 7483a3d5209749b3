/*
 * Connects the eight order-screen text views of HotelOrderActivity to their layout ids. bind looks
 * up each id in source and casts the view into the matching public field, and unbind clears the
 * same fields. findRequiredView fails with the quoted field description when an id is absent from
 * the layout, so a missing view stops binding instead of leaving a null field that crashes later.
 * Setting the fields back to null in unbind lets the views be released together with the layout.
 */
package travel.ozon.mobile.view.start;

import android.view.View;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class HotelOrderActivity$$ViewBinder<T extends travel.ozon.mobile.view.start.HotelOrderActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines finds one required view and then casts it to the field's type; the
   * description string only appears in the error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.booking_number, "field 'bookingNumberView'");
    target.bookingNumberView = finder.castView(view, R.id.booking_number, "field 'bookingNumberView'");
    view = finder.findRequiredView(source, R.id.order_state, "field 'orderStateView'");
    target.orderStateView = finder.castView(view, R.id.order_state, "field 'orderStateView'");
    view = finder.findRequiredView(source, R.id.hotel_order_departure, "field 'departureView'");
    target.departureView = finder.castView(view, R.id.hotel_order_departure, "field 'departureView'");
    view = finder.findRequiredView(source, R.id.hotel_order_arrival, "field 'arrivalView'");
    target.arrivalView = finder.castView(view, R.id.hotel_order_arrival, "field 'arrivalView'");
    view = finder.findRequiredView(source, R.id.hotel_order_duration, "field 'durationView'");
    target.durationView = finder.castView(view, R.id.hotel_order_duration, "field 'durationView'");
    view = finder.findRequiredView(source, R.id.hotel_title, "field 'hotelTitleView'");
    target.hotelTitleView = finder.castView(view, R.id.hotel_title, "field 'hotelTitleView'");
    view = finder.findRequiredView(source, R.id.hotel_price, "field 'priceView'");
    target.priceView = finder.castView(view, R.id.hotel_price, "field 'priceView'");
    view = finder.findRequiredView(source, R.id.hotel_place, "field 'hotelPlaceView'");
    target.hotelPlaceView = finder.castView(view, R.id.hotel_place, "field 'hotelPlaceView'");
  }

  /**
   * Clears exactly the fields that bind assigned, so any view added to bind must also be cleared
   * here.
   */
  @Override public void unbind(T target) {
    target.bookingNumberView = null;
    target.orderStateView = null;
    target.departureView = null;
    target.arrivalView = null;
    target.durationView = null;
    target.hotelTitleView = null;
    target.priceView = null;
    target.hotelPlaceView = null;
  }
}
