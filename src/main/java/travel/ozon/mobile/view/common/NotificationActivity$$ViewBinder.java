/*
 * Binds the notification screen's views by id into NotificationActivity's parent and emptyTipView
 * fields, and clears those fields again on unbind.
 */
package travel.ozon.mobile.view.common;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class NotificationActivity$$ViewBinder<T extends travel.ozon.mobile.view.common.NotificationActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup must find its view or binding fails, and the quoted field name is used in that
   * error; the content container is cast to ViewGroup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.notification_content, "field 'parent'");
    target.parent = (ViewGroup) finder.castView(view, R.id.notification_content, "field 'parent'");
    view = finder.findRequiredView(source, R.id.empty_tip_view, "field 'emptyTipView'");
    target.emptyTipView = view;
  }

  /**
   * Nulling the fields drops the activity's references to its views.
   */
  @Override public void unbind(T target) {
    target.parent = null;
    target.emptyTipView = null;
  }
}
