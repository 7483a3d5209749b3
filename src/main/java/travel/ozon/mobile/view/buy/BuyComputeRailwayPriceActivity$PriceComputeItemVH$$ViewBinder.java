/*
 * Fills the fifteen view fields of one price row holder from the inflated row view and releases
 * them again. bind looks each id up in the given source and casts the view to the field's declared
 * type. It then stores the view on the target. unbind sets the same fifteen fields back to null.
 * The description strings passed with each lookup only name the field in error messages.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import travel.ozon.mobile.R;

public class BuyComputeRailwayPriceActivity$PriceComputeItemVH$$ViewBinder<T extends travel.ozon.mobile.view.buy.BuyComputeRailwayPriceActivity.PriceComputeItemVH> implements ViewBinder<T> {
  /**
   * Every lookup is required. If any id is missing from the source layout, binding stops with an
   * exception built from the field description, so the row layout must contain all fifteen ids.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // The first seven lookups fetch the layout containers. The holder's init toggles the
    // visibility of five of them and leaves the title and total containers as inflated.
    view = finder.findRequiredView(source, R.id.price_compute_item_title_container, "field 'priceComputeItemTitleContainer'");
    target.priceComputeItemTitleContainer = finder.castView(view, R.id.price_compute_item_title_container, "field 'priceComputeItemTitleContainer'");
    view = finder.findRequiredView(source, R.id.price_compute_item_seat_price_container, "field 'priceComputeItemSeatPriceContainer'");
    target.priceComputeItemSeatPriceContainer = finder.castView(view, R.id.price_compute_item_seat_price_container, "field 'priceComputeItemSeatPriceContainer'");
    view = finder.findRequiredView(source, R.id.price_compute_item_service_container, "field 'priceComputeItemServiceContainer'");
    target.priceComputeItemServiceContainer = finder.castView(view, R.id.price_compute_item_service_container, "field 'priceComputeItemServiceContainer'");
    view = finder.findRequiredView(source, R.id.price_compute_item_margin_container, "field 'priceComputeItemMarginContainer'");
    target.priceComputeItemMarginContainer = finder.castView(view, R.id.price_compute_item_margin_container, "field 'priceComputeItemMarginContainer'");
    view = finder.findRequiredView(source, R.id.price_compute_item_summ_container, "field 'priceComputeItemSummContainer'");
    target.priceComputeItemSummContainer = finder.castView(view, R.id.price_compute_item_summ_container, "field 'priceComputeItemSummContainer'");
    view = finder.findRequiredView(source, R.id.price_compute_item_count_container, "field 'priceComputeItemCountContainer'");
    target.priceComputeItemCountContainer = finder.castView(view, R.id.price_compute_item_count_container, "field 'priceComputeItemCountContainer'");
    view = finder.findRequiredView(source, R.id.price_total_price_container, "field 'priceTotalPriceContainer'");
    target.priceTotalPriceContainer = finder.castView(view, R.id.price_total_price_container, "field 'priceTotalPriceContainer'");
    // The remaining eight lookups fetch the text views that receive the title, the formatted
    // prices and the passenger count.
    view = finder.findRequiredView(source, R.id.price_compute_item_title, "field 'priceComputeItemTitle'");
    target.priceComputeItemTitle = finder.castView(view, R.id.price_compute_item_title, "field 'priceComputeItemTitle'");
    view = finder.findRequiredView(source, R.id.price_compute_item_total_price, "field 'priceComputeItemTotalPrice'");
    target.priceComputeItemTotalPrice = finder.castView(view, R.id.price_compute_item_total_price, "field 'priceComputeItemTotalPrice'");
    view = finder.findRequiredView(source, R.id.price_compute_item_seat_price, "field 'priceComputeItemSeatPrice'");
    target.priceComputeItemSeatPrice = finder.castView(view, R.id.price_compute_item_seat_price, "field 'priceComputeItemSeatPrice'");
    view = finder.findRequiredView(source, R.id.price_compute_item_service_price, "field 'priceComputeItemServicePrice'");
    target.priceComputeItemServicePrice = finder.castView(view, R.id.price_compute_item_service_price, "field 'priceComputeItemServicePrice'");
    view = finder.findRequiredView(source, R.id.price_compute_item_margin_price, "field 'priceComputeItemMarginPrice'");
    target.priceComputeItemMarginPrice = finder.castView(view, R.id.price_compute_item_margin_price, "field 'priceComputeItemMarginPrice'");
    view = finder.findRequiredView(source, R.id.price_compute_item_summ_price, "field 'priceComputeItemSummPrice'");
    target.priceComputeItemSummPrice = finder.castView(view, R.id.price_compute_item_summ_price, "field 'priceComputeItemSummPrice'");
    view = finder.findRequiredView(source, R.id.price_compute_item_count, "field 'priceComputeItemCount'");
    target.priceComputeItemCount = finder.castView(view, R.id.price_compute_item_count, "field 'priceComputeItemCount'");
    // castView casts to the field's type, here a TextView. A view of another class at this id
    // makes binding fail.
    view = finder.findRequiredView(source, R.id.price_total_price_container_item, "field 'priceTotalPriceContainerItem'");
    target.priceTotalPriceContainerItem = finder.castView(view, R.id.price_total_price_container_item, "field 'priceTotalPriceContainerItem'");
  }

  /**
   * Drops every reference so the target no longer holds the row's views. This method must clear
   * the same fields that bind sets, one for one.
   */
  @Override public void unbind(T target) {
    target.priceComputeItemTitleContainer = null;
    target.priceComputeItemSeatPriceContainer = null;
    target.priceComputeItemServiceContainer = null;
    target.priceComputeItemMarginContainer = null;
    target.priceComputeItemSummContainer = null;
    target.priceComputeItemCountContainer = null;
    target.priceTotalPriceContainer = null;
    target.priceComputeItemTitle = null;
    target.priceComputeItemTotalPrice = null;
    target.priceComputeItemSeatPrice = null;
    target.priceComputeItemServicePrice = null;
    target.priceComputeItemMarginPrice = null;
    target.priceComputeItemSummPrice = null;
    target.priceComputeItemCount = null;
    target.priceTotalPriceContainerItem = null;
  }
}
