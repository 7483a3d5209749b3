/*
 * Looks up the four views of a saved-card row by resource id and stores them in a
 * PaymentOptionsAdapter.CardViewHolder. unbind nulls them again. The holder's constructor reads
 * imageRemove right after binding, so bind must run first.
 */
package travel.ozon.mobile.view.buy;

import android.view.View;

import travel.ozon.mobile.R;

public class PaymentOptionsAdapter$CardViewHolder$$ViewBinder<T extends PaymentOptionsAdapter.CardViewHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.text_card_number, "field 'textCardNumber'");
    // A missing id makes findRequiredView throw; castView narrows the found view to the field's
    // TextView or ImageView type.
    target.textCardNumber = finder.castView(view, R.id.text_card_number, "field 'textCardNumber'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.image_remove, "field 'imageRemove'");
    target.imageRemove = finder.castView(view, R.id.image_remove, "field 'imageRemove'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.card_holder_name, "field 'cardHolderName'");
    target.cardHolderName = finder.castView(view, R.id.card_holder_name, "field 'cardHolderName'");
    //noinspection ResourceType
    view = finder.findRequiredView(source, R.id.credit_card_icon, "field 'cardImageView'");
    target.cardImageView = finder.castView(view, R.id.credit_card_icon, "field 'cardImageView'");
  }

  /**
   * Clears the same four fields that bind set.
   */
  @Override public void unbind(T target) {
    target.textCardNumber = null;
    target.imageRemove = null;
    target.cardHolderName = null;
    target.cardImageView = null;
  }
}
