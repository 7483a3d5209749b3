/*
 * Binds the activity's buyComputeRoot field to the view with id buy_compute_root, and clears it
 * again in unbind.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import travel.ozon.mobile.R;

public class BuyComputeRailwayPriceActivity$$ViewBinder<T extends travel.ozon.mobile.view.buy.BuyComputeRailwayPriceActivity> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming this field if the id is absent, so the field is
    // never left null.
    view = finder.findRequiredView(source, R.id.buy_compute_root, "field 'buyComputeRoot'");
    target.buyComputeRoot = finder.castView(view, R.id.buy_compute_root, "field 'buyComputeRoot'");
  }

  @Override public void unbind(T target) {
    target.buyComputeRoot = null;
  }
}
