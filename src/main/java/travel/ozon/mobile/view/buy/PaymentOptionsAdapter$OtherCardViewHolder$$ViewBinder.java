/*
 * Binds the single text view of the "other card" footer row into an OtherCardViewHolder and clears
 * it on unbind.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import travel.ozon.mobile.R;

public class PaymentOptionsAdapter$OtherCardViewHolder$$ViewBinder<T extends PaymentOptionsAdapter.OtherCardViewHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.text_other_card, "field 'payCardView'");
    target.payCardView = finder.castView(view, R.id.text_other_card, "field 'payCardView'");
  }

  /**
   * Releases the only bound view.
   */
  @Override public void unbind(T target) {
    target.payCardView = null;
  }
}
