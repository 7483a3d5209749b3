/*
 * Connects the purchase footer holder's price text, bonus text, price block, fare-terms block,
 * terms checkbox, buy button and bottom row to views looked up by id in the footer layout. bind
 * sets all seven fields, and unbind nulls the same seven.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class BuyActivity$BuyFooterVH$$ViewBinder<T extends travel.ozon.mobile.view.buy.BuyActivity.BuyFooterVH> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup here is required, so a footer layout that lacks any of these ids fails at bind
   * time with an exception citing the field description. castView converts each found view to the
   * field's declared type, such as CheckBox or Button.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_order_price, "field 'mTextPrice'");
    target.mTextPrice = finder.castView(view, R.id.text_order_price, "field 'mTextPrice'");
    view = finder.findRequiredView(source, R.id.text_bonuses, "field 'mTextBonuses'");
    target.mTextBonuses = finder.castView(view, R.id.text_bonuses, "field 'mTextBonuses'");
    view = finder.findRequiredView(source, R.id.view_price, "field 'viewPrice'");
    target.viewPrice = finder.castView(view, R.id.view_price, "field 'viewPrice'");
    view = finder.findRequiredView(source, R.id.view_fare_terms, "field 'mViewFareTerms'");
    target.mViewFareTerms = finder.castView(view, R.id.view_fare_terms, "field 'mViewFareTerms'");
    view = finder.findRequiredView(source, R.id.check_buy_fare_accept_terms, "field 'mCheckFareAcceptTerms'");
    target.mCheckFareAcceptTerms = finder.castView(view, R.id.check_buy_fare_accept_terms, "field 'mCheckFareAcceptTerms'");
    view = finder.findRequiredView(source, R.id.button_buy, "field 'buttonBuy'");
    target.buttonBuy = finder.castView(view, R.id.button_buy, "field 'buttonBuy'");
    view = finder.findRequiredView(source, R.id.buy_footer_footer, "field 'buyFooterFooter'");
    target.buyFooterFooter = finder.castView(view, R.id.buy_footer_footer, "field 'buyFooterFooter'");
  }

  /**
   * Drops the view references so the holder no longer keeps the footer views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mTextPrice = null;
    target.mTextBonuses = null;
    target.viewPrice = null;
    target.mViewFareTerms = null;
    target.mCheckFareAcceptTerms = null;
    target.buttonBuy = null;
    target.buyFooterFooter = null;
  }
}
