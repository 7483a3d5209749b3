/*
 * Binds views from a layout to fields of a TrainsActivity instance and attaches a debounced click
 * handler that calls changeDate; unbind later drops the same six field references.
 */
package travel.ozon.mobile.view.results;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

public class TrainsActivity$$ViewBinder<T extends travel.ozon.mobile.view.results.TrainsActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the given description when an id is absent from source, so every
   * id below must exist in the bound layout; TrainsActivity passes its inflated list header as
   * source.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.registration, "field 'registration'");
    target.registration = finder.castView(view, R.id.registration, "field 'registration'");
    view = finder.findRequiredView(source, R.id.all_filters, "field 'allFilters'");
    target.allFilters = finder.castView(view, R.id.all_filters, "field 'allFilters'");
    view = finder.findRequiredView(source, R.id.all_filters_container, "field 'allFiltersContainer'");
    target.allFiltersContainer = finder.castView(view, R.id.all_filters_container, "field 'allFiltersContainer'");
    view = finder.findRequiredView(source, R.id.all_filters_img, "field 'allFiltersImg'");
    target.allFiltersImg = finder.castView(view, R.id.all_filters_img, "field 'allFiltersImg'");
    view = finder.findRequiredView(source, R.id.text_search_description, "field 'searchDescription'");
    target.searchDescription = finder.castView(view, R.id.text_search_description, "field 'searchDescription'");
    view = finder.findRequiredView(source, R.id.text_current_date, "field 'currentDate'");
    target.currentDate = finder.castView(view, R.id.text_current_date, "field 'currentDate'");
    view = finder.findRequiredView(source, R.id.train_change_date_container, "method 'changeDate'");
    // DebouncingOnClickListener suppresses rapid repeated taps, so a quick double tap calls
    // changeDate once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.changeDate();
      }
    });
  }

  /**
   * Clears only the bound fields; the click listener set in bind stays on its view.
   */
  @Override public void unbind(T target) {
    target.registration = null;
    target.allFilters = null;
    target.allFiltersContainer = null;
    target.allFiltersImg = null;
    target.searchDescription = null;
    target.currentDate = null;
  }
}
