/*
 * Connects the purchase screen's views to the activity's fields by resource id and wires the
 * apply-promo button to tapApplyPromoCode. bind fills six view fields and attaches one click
 * listener, and unbind sets those six fields back to null.
 */
package travel.ozon.mobile.view.buy;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

public class FisicPurchaseActivity$$ViewBinder<T extends FisicPurchaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source, and the quoted field name appears
    // in that failure's message.
    view = finder.findRequiredView(source, R.id.list_cards, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.list_cards, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.payment_time_left, "field 'mTimeLeftView'");
    target.mTimeLeftView = finder.castView(view, R.id.payment_time_left, "field 'mTimeLeftView'");
    view = finder.findRequiredView(source, R.id.promo_code_layout, "field 'mPromoLayout'");
    // The promo layout and the puller are declared as plain View, so they need no cast.
    target.mPromoLayout = view;
    view = finder.findRequiredView(source, R.id.promo_puller, "field 'mPromoPullerView'");
    target.mPromoPullerView = view;
    view = finder.findRequiredView(source, R.id.promo_code, "field 'mPromoCodeView'");
    target.mPromoCodeView = finder.castView(view, R.id.promo_code, "field 'mPromoCodeView'");
    view = finder.findRequiredView(source, R.id.promo_error, "field 'mPromoErrorView'");
    target.mPromoErrorView = finder.castView(view, R.id.promo_error, "field 'mPromoErrorView'");
    view = finder.findRequiredView(source, R.id.apply_promo_code, "method 'tapApplyPromoCode'");
    // The debouncing listener ignores further taps that arrive right after an accepted one, so a
    // quick double tap sends the promo request only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tapApplyPromoCode();
      }
    });
  }

  /**
   * Only the view fields are cleared here, and the click listener set in bind stays on the button.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mTimeLeftView = null;
    target.mPromoLayout = null;
    target.mPromoPullerView = null;
    target.mPromoCodeView = null;
    target.mPromoErrorView = null;
  }
}
