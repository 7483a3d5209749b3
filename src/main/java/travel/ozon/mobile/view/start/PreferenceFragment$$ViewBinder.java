/*
 * Generated binder for PreferenceFragment. bind finds the two locale text views by id, casts them
 * into their fields, and routes clicks on the language row to onLanguageItemClick. unbind clears
 * only the two fields.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

public class PreferenceFragment$$ViewBinder<T extends travel.ozon.mobile.view.start.PreferenceFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_locale, "field 'textLocale'");
    target.textLocale = finder.castView(view, R.id.text_locale, "field 'textLocale'");
    view = finder.findRequiredView(source, R.id.text_title_locale, "field 'textTitleLocale'");
    target.textTitleLocale = finder.castView(view, R.id.text_title_locale, "field 'textTitleLocale'");
    view = finder.findRequiredView(source, R.id.ll_item_language, "method 'onLanguageItemClick'");
    // ButterKnife's debouncing listener ignores further clicks until the current one has been
    // handled and the next frame is posted.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(final View p0) {
        target.onLanguageItemClick();
      }
    });
  }

  /**
   * The click listener stays on the language row after unbind; only the field references are
   * dropped.
   */
  @Override
  public void unbind(final T target) {
    target.textLocale = null;
    target.textTitleLocale = null;
  }
}
