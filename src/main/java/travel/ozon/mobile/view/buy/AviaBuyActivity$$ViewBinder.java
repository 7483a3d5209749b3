/*
 * Binds the air order screen's extra views. The parent binder first fills the shared buy-screen
 * fields; then each of five resource ids is looked up as a required view in the source and cast to
 * its target field's type. Unbind clears the same five fields after the parent clears its own.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class AviaBuyActivity$$ViewBinder<T extends AviaBuyActivity> extends BuyActivity$$ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.order_container, "field 'orderContainer'");
    target.orderContainer = finder.castView(view, R.id.order_container, "field 'orderContainer'");
    view = finder.findRequiredView(source, R.id.airline_rules, "field 'airlineRulesView'");
    target.airlineRulesView = finder.castView(view, R.id.airline_rules, "field 'airlineRulesView'");
    view = finder.findRequiredView(source, R.id.view_order_header, "field 'mFareOrderHeaderView'");
    target.mFareOrderHeaderView = finder.castView(view, R.id.view_order_header, "field 'mFareOrderHeaderView'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mScroll'");
    target.mScroll = finder.castView(view, R.id.scroll, "field 'mScroll'");
    view = finder.findRequiredView(source, R.id.view_info, "field 'viewInfo'");
    // The info view field is a plain View, so it is assigned without a cast.
    target.viewInfo = view;
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);
    target.orderContainer = null;
    target.airlineRulesView = null;
    target.mFareOrderHeaderView = null;
    target.mScroll = null;
    target.viewInfo = null;
  }
}
