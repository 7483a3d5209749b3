/*
 * Binds the activity's order-item container into its field: bind finds the required view by id,
 * casts it and assigns it, and unbind clears it again.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import travel.ozon.mobile.R;

public class BuyComputePriceActivity$$ViewBinder<T extends travel.ozon.mobile.view.buy.BuyComputePriceActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.order_item_container, "field 'orderItemsContainer'");
    target.orderItemsContainer = finder.castView(view, R.id.order_item_container, "field 'orderItemsContainer'");
  }

  @Override public void unbind(T target) {
    // Dropping the reference lets the view be released once the target is torn down.
    target.orderItemsContainer = null;
  }
}
