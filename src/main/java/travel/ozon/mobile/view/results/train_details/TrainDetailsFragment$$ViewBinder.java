/*
 * Binds the train details fragment's view fields and its pay-button click to views in the
 * fragment's layout, and clears those fields again on unbind. bind looks up each id as a required
 * view and casts it to the field's type. The layout must therefore hold every listed id with a
 * compatible view class. unbind must clear the same fields that bind sets.
 */
package travel.ozon.mobile.view.results.train_details;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.ViewPagerEx;

/**
 * The fields are assigned directly, so each one must stay non-private in TrainDetailsFragment. The
 * bound T also covers subclasses of the fragment.
 */
public class TrainDetailsFragment$$ViewBinder<T extends TrainDetailsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root view handed to ButterKnife.bind. Each quoted string names the field or
   * method in the error raised when a required lookup or a cast fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.train_details_carriage_vpe, "field 'trainDetailsCarriageVPE'");
    target.trainDetailsCarriageVPE = finder.<ViewPagerEx>castView(view, R.id.train_details_carriage_vpe, "field 'trainDetailsCarriageVPE'");
    view = finder.findRequiredView(source, R.id.train_carriage_number_header, "field 'trainDetailsCarriageNumberText'");
    target.trainDetailsCarriageNumberText = finder.<TextView>castView(view, R.id.train_carriage_number_header, "field 'trainDetailsCarriageNumberText'");
    view = finder.findRequiredView(source, R.id.train_details_container, "field 'trainDetailsContainer'");
    target.trainDetailsContainer = finder.<AppBarLayout>castView(view, R.id.train_details_container, "field 'trainDetailsContainer'");
    view = finder.findRequiredView(source, R.id.train_details_header_info, "field 'trainDetailsHeaderInfo'");
    target.trainDetailsHeaderInfo = finder.<LinearLayout>castView(view, R.id.train_details_header_info, "field 'trainDetailsHeaderInfo'");
    view = finder.findRequiredView(source, R.id.train_details_coordinator, "field 'trainDetailsCoordinator'");
    target.trainDetailsCoordinator = finder.<CoordinatorLayout>castView(view, R.id.train_details_coordinator, "field 'trainDetailsCoordinator'");
    view = finder.findRequiredView(source, R.id.train_details_carriage_rv, "field 'trainDetailsCarriageRV'");
    target.trainDetailsCarriageRV = finder.<TrainDetailsRecyclerView>castView(view, R.id.train_details_carriage_rv, "field 'trainDetailsCarriageRV'");
    view = finder.findRequiredView(source, R.id.train_details_fake_checked_view, "field 'trainDetailsFakeCheckedView'");
    target.trainDetailsFakeCheckedView = finder.<FrameLayout>castView(view, R.id.train_details_fake_checked_view, "field 'trainDetailsFakeCheckedView'");
    view = finder.findRequiredView(source, R.id.train_details_params_fragment_root, "field 'trainDetailsParamsFragmentRoot'");
    target.trainDetailsParamsFragmentRoot = finder.<LinearLayout>castView(view, R.id.train_details_params_fragment_root, "field 'trainDetailsParamsFragmentRoot'");
    view = finder.findRequiredView(source, R.id.train_details_params_checkable_layout, "field 'trainDetailsParamsCheckableLayout'");
    target.trainDetailsParamsCheckableLayout = finder.<TrainDetailsCheckableLinearLayout>castView(view, R.id.train_details_params_checkable_layout, "field 'trainDetailsParamsCheckableLayout'");
    view = finder.findRequiredView(source, R.id.train_details_top_checkable_divider, "field 'trainDetailsTopCheckableDivider'");
    // The divider field is a plain View, so no cast is needed.
    target.trainDetailsTopCheckableDivider = view;
    // The pay button is never stored in a field. It only gets a listener that forwards to
    // target.onClick.
    view = finder.findRequiredView(source, R.id.train_details_pay_btn, "method 'onClick'");
    // DebouncingOnClickListener ignores further clicks until the current one is handled, so a
    // quick double tap triggers onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick();
      }
    });
  }

  /**
   * Nulls every field set in bind, so the fragment drops its references to a destroyed view
   * hierarchy. The pay button's listener stays on the button.
   */
  @Override public void unbind(final T target) {
    target.trainDetailsCarriageVPE = null;
    target.trainDetailsCarriageNumberText = null;
    target.trainDetailsContainer = null;
    target.trainDetailsHeaderInfo = null;
    target.trainDetailsCoordinator = null;
    target.trainDetailsCarriageRV = null;
    target.trainDetailsFakeCheckedView = null;
    target.trainDetailsParamsFragmentRoot = null;
    target.trainDetailsParamsCheckableLayout = null;
    target.trainDetailsTopCheckableDivider = null;
  }
}
