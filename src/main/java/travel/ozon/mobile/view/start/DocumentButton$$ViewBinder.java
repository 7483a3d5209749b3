/*
 * Casts the button's name and document-count views into a DocumentButton's fields, and nulls both
 * on unbind.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class DocumentButton$$ViewBinder<T extends DocumentButton> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field, if the view lacks this id. So every layout the
    // button inflates must contain both views.
    view = finder.findRequiredView(source, R.id.text_button_name, "field 'buttonTxt'");
    target.buttonTxt = finder.castView(view, R.id.text_button_name, "field 'buttonTxt'");
    view = finder.findRequiredView(source, R.id.text_number_docs, "field 'docsNumbText'");
    target.docsNumbText = finder.castView(view, R.id.text_number_docs, "field 'docsNumbText'");
  }

  @Override public void unbind(T target) {
    target.buttonTxt = null;
    target.docsNumbText = null;
  }
}
