/*
 * Generated binder that copies the four order tab text views of OrderTabsView into its fields and
 * clears them again. bind finds each view by id, fails with the quoted field name if the view is
 * missing, and casts it to the field's type. unbind sets the same four fields to null so the
 * target no longer holds the views.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class OrderTabsView$$ViewBinder<T extends travel.ozon.mobile.view.start.OrderTabsView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The string argument only labels the error raised when the id is absent from the inflated
    // layout.
    view = finder.findRequiredView(source, R.id.txt_all, "field 'txtAll'");
    target.txtAll = finder.castView(view, R.id.txt_all, "field 'txtAll'");
    view = finder.findRequiredView(source, R.id.txt_avia, "field 'txtAvia'");
    target.txtAvia = finder.castView(view, R.id.txt_avia, "field 'txtAvia'");
    view = finder.findRequiredView(source, R.id.txt_railway, "field 'txtRailway'");
    target.txtRailway = finder.castView(view, R.id.txt_railway, "field 'txtRailway'");
    view = finder.findRequiredView(source, R.id.txt_hotels, "field 'txtHotels'");
    target.txtHotels = finder.castView(view, R.id.txt_hotels, "field 'txtHotels'");
  }

  @Override
  public void unbind(final T target) {
    target.txtAll = null;
    target.txtAvia = null;
    target.txtRailway = null;
    target.txtHotels = null;
  }
}
