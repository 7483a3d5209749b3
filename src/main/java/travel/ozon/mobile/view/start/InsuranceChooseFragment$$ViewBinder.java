/*
 * Binds the fragment's buttonsLayout field to the buttons_layout view and clears it again in
 * unbind. findRequiredView fails at bind time if the id is missing from the inflated view.
 */
package travel.ozon.mobile.view.start;

import android.view.View;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class InsuranceChooseFragment$$ViewBinder<T extends travel.ozon.mobile.view.start.InsuranceChooseFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.buttons_layout, "field 'buttonsLayout'");
    target.buttonsLayout = finder.castView(view, R.id.buttons_layout, "field 'buttonsLayout'");
  }

  @Override public void unbind(T target) {
    target.buttonsLayout = null;
  }
}
