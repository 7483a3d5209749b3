/*
 * ButterKnife binder that fills a seat holder's imageView from the seat layout and clears it again
 * on unbind.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class TrainDetailsCarriageView$SeatViewHolder$$ViewBinder<T extends TrainDetailsCarriageView.SeatViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws an exception naming 'imageView' when the layout lacks this id.
    view = finder.findRequiredView(source, R.id.train_details_carriage_seat_svg_view, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.train_details_carriage_seat_svg_view, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
  }
}
