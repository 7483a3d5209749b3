/*
 * Looks up each view the purchase screen needs by id in the given source and stores it on the
 * screen's matching field, casting to TextView where the field's type needs it. It also sets a
 * debouncing click listener on the purchase view that calls tapPurchase. bind must run before any
 * of these fields is read. unbind sets the same twelve fields back to null so the screen no longer
 * holds the views, but it leaves the click listener on its view.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

public class JuridicPurchaseActivity$$ViewBinder<T extends JuridicPurchaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at bind time if the id is missing from the layout, and the quoted
    // text names the field in that failure, so a layout change that drops an id shows up here and
    // not later as a null field.
    view = finder.findRequiredView(source, R.id.payment_time_left, "field 'timeLeftView'");
    target.timeLeftView = finder.castView(view, R.id.payment_time_left, "field 'timeLeftView'");
    view = finder.findRequiredView(source, R.id.account_payment_layout, "field 'accountPaymentLayout'");
    target.accountPaymentLayout = view;
    view = finder.findRequiredView(source, R.id.personal_payment_sum, "field 'personalPaymentView'");
    target.personalPaymentView = finder.castView(view, R.id.personal_payment_sum, "field 'personalPaymentView'");
    view = finder.findRequiredView(source, R.id.personal_total, "field 'personalTotalView'");
    target.personalTotalView = finder.castView(view, R.id.personal_total, "field 'personalTotalView'");
    view = finder.findRequiredView(source, R.id.personal_layout, "field 'personalLayout'");
    target.personalLayout = view;
    view = finder.findRequiredView(source, R.id.credit_layout, "field 'creditLayout'");
    target.creditLayout = view;
    view = finder.findRequiredView(source, R.id.credit_total, "field 'creditTotalView'");
    target.creditTotalView = finder.castView(view, R.id.credit_total, "field 'creditTotalView'");
    view = finder.findRequiredView(source, R.id.credit_payment_sum, "field 'creditPaymentView'");
    target.creditPaymentView = finder.castView(view, R.id.credit_payment_sum, "field 'creditPaymentView'");
    view = finder.findRequiredView(source, R.id.insufficient_funds, "field 'insufficientFundsView'");
    target.insufficientFundsView = view;
    // buyButton is bound to the other-card layout and not to R.id.purchase; the purchase id gets
    // only the click handler below.
    view = finder.findRequiredView(source, R.id.button_other_card_layout, "field 'buyButton'");
    target.buyButton = view;
    view = finder.findRequiredView(source, R.id.button_container, "field 'buyButtonContainer'");
    target.buyButtonContainer = view;
    view = finder.findRequiredView(source, R.id.total_sum_text, "field 'totalPrice'");
    target.totalPrice = finder.castView(view, R.id.total_sum_text, "field 'totalPrice'");
    view = finder.findRequiredView(source, R.id.purchase, "method 'tapPurchase'");
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so one double tap starts only one tapPurchase call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.tapPurchase();
      }
    });
  }

  @Override public void unbind(T target) {
    target.timeLeftView = null;
    target.accountPaymentLayout = null;
    target.personalPaymentView = null;
    target.personalTotalView = null;
    target.personalLayout = null;
    target.creditLayout = null;
    target.creditTotalView = null;
    target.creditPaymentView = null;
    target.insufficientFundsView = null;
    target.buyButton = null;
    target.buyButtonContainer = null;
    target.totalPrice = null;
  }
}
