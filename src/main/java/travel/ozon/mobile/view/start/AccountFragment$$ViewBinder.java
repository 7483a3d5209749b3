/*
 * Binds three views of an AccountFragment layout to its fields by resource id, and sets those
 * fields back to null on unbind.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class AccountFragment$$ViewBinder<T extends AccountFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.account_bonus_title, "field 'mTextBonusTitle'");
    target.mTextBonusTitle = finder.castView(view, R.id.account_bonus_title, "field 'mTextBonusTitle'");
    // The last row is kept as a plain View, so it is stored without a cast.
    view = finder.findRequiredView(source, R.id.account_last_row, "field 'mAccountLastRow'");
    target.mAccountLastRow = view;
    view = finder.findRequiredView(source, R.id.text_active_bonuses_text, "field 'mLastRowTitle'");
    target.mLastRowTitle = finder.castView(view, R.id.text_active_bonuses_text, "field 'mLastRowTitle'");
  }

  /**
   * Covers only these three fields; the fragment's other view fields are not touched here.
   */
  @Override public void unbind(T target) {
    target.mTextBonusTitle = null;
    target.mAccountLastRow = null;
    target.mLastRowTitle = null;
  }
}
