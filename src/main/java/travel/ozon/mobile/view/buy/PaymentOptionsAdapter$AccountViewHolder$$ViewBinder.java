/*
 * Binds the views of one account payment row to the fields of a
 * PaymentOptionsAdapter.AccountViewHolder. ButterKnife.bind(this, view) in the holder's
 * constructor reaches this binder. bind looks up each required view under the holder's item view
 * by resource id and stores it in the matching field. unbind clears the same fields again. The
 * holder's listeners read these fields, so bind has to finish before any of them runs.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import travel.ozon.mobile.R;

/**
 * The type bound T lets one binder serve AccountViewHolder and any subclass, since it writes only
 * fields that AccountViewHolder declares.
 */
public class PaymentOptionsAdapter$AccountViewHolder$$ViewBinder<T extends PaymentOptionsAdapter.AccountViewHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.accept_bonus_program, "field 'acceptBonusCheckBox'");
    // findRequiredView throws if the id is not in the layout, and uses the quoted field name in
    // the message. castView then converts the view to the field's declared type, such as CheckBox
    // or EditText, which is why the typed fields take this two-step path.
    target.acceptBonusCheckBox = finder.castView(view, R.id.accept_bonus_program, "field 'acceptBonusCheckBox'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.accept_bonus_description, "field 'acceptDescriptionView'");
    target.acceptDescriptionView = finder.castView(view, R.id.accept_bonus_description, "field 'acceptDescriptionView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.bonus_payment_sum, "field 'bonusPaymentView'");
    target.bonusPaymentView = finder.castView(view, R.id.bonus_payment_sum, "field 'bonusPaymentView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.account_payment_sum, "field 'accountPaymentView'");
    target.accountPaymentView = finder.castView(view, R.id.account_payment_sum, "field 'accountPaymentView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.bonus_total, "field 'bonusTotalView'");
    target.bonusTotalView = finder.castView(view, R.id.bonus_total, "field 'bonusTotalView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.account_total, "field 'accountTotalView'");
    target.accountTotalView = finder.castView(view, R.id.account_total, "field 'accountTotalView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.to_pay_sum, "field 'paySumView'");
    target.paySumView = finder.castView(view, R.id.to_pay_sum, "field 'paySumView'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.accept_bonus_layout, "field 'acceptBonusLayout'");
    // Fields declared as plain View need no cast, so the found view is stored directly; the same
    // holds for the six layout and button fields after this one.
    target.acceptBonusLayout = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.bonus_layout, "field 'bonusLayout'");
    target.bonusLayout = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.account_layout, "field 'accountLayout'");
    target.accountLayout = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.account_payment_layout, "field 'accountPaymentLayout'");
    target.accountPaymentLayout = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.apply_bonus, "field 'applyBonusButton'");
    target.applyBonusButton = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.enter_promo_code, "field 'enterPromoCodeView'");
    target.enterPromoCodeView = view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.enter_promo_code_top_padding, "field 'enterPromoCodeViewTopPadding'");
    target.enterPromoCodeViewTopPadding = view;
  }

  /**
   * Sets all fourteen fields that bind filled back to null, so the holder no longer holds
   * references to the views.
   */
  @Override public void unbind(T target) {
    target.acceptBonusCheckBox = null;
    target.acceptDescriptionView = null;
    target.bonusPaymentView = null;
    target.accountPaymentView = null;
    target.bonusTotalView = null;
    target.accountTotalView = null;
    target.paySumView = null;
    target.acceptBonusLayout = null;
    target.bonusLayout = null;
    target.accountLayout = null;
    target.accountPaymentLayout = null;
    target.applyBonusButton = null;
    target.enterPromoCodeView = null;
    target.enterPromoCodeViewTopPadding = null;
  }
}
