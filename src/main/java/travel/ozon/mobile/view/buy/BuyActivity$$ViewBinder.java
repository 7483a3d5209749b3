/*
 * Connects the purchase screen's email, phone, insurance, insurance-section and passenger-list
 * fields to views found by id in a source. bind fills the five fields, and unbind nulls the same
 * five so the screen no longer holds those views.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.EditTextEx;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class BuyActivity$$ViewBinder<T extends travel.ozon.mobile.view.buy.BuyActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup fails with an exception quoting the field description when its id is
   * absent. The passenger list uses an optional lookup, so that field may end up null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.insurance_express_section, "field 'insuranceExpressView'");
    target.insuranceExpressView = finder.castView(view, R.id.insurance_express_section, "field 'insuranceExpressView'");
    view = finder.findRequiredView(source, R.id.view_insurance, "field 'viewInsurance'");
    target.viewInsurance = finder.castView(view, R.id.view_insurance, "field 'viewInsurance'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'editEmail'");
    target.editEmail = finder.castView(view, R.id.edit_email, "field 'editEmail'");
    view = finder.findRequiredView(source, R.id.edit_phone, "field 'editPhone'");
    target.editPhone = finder.castView(view, R.id.edit_phone, "field 'editPhone'");
    view = finder.findOptionalView(source, R.id.view_passengers, null);
    target.mViewPassengers = finder.castView(view, R.id.view_passengers, "field 'mViewPassengers'");
  }

  @Override public void unbind(T target) {
    target.insuranceExpressView = null;
    target.viewInsurance = null;
    target.editEmail = null;
    target.editPhone = null;
    target.mViewPassengers = null;
  }
}
