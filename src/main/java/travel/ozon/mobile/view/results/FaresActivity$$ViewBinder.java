/*
 * Connects FaresActivity's header controls to their views. bind finds each required view by id in
 * the given source, casts it to the field's widget type and stores it on the target, then wires
 * the extended-filters button to tapExtendedFilters through a debouncing click listener. unbind
 * clears the same seven fields, so bind must run first and those fields must not be used after
 * unbind.
 */
package travel.ozon.mobile.view.results;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

public class FaresActivity$$ViewBinder<T extends FaresActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup is required, so a source lacking one of these ids makes binding fail instead
        // of leaving a null field. The quoted text names the field in that failure message.
        view = finder.findRequiredView(source, R.id.direct_filter, "field 'mDirectFilter'");
        target.mDirectFilter = (ToggleButton) finder.castView(view, R.id.direct_filter, "field 'mDirectFilter'");
        view = finder.findRequiredView(source, R.id.time_filter_layout, "field 'mTimeFilterLayout'");
        // Kept as a plain View, so no cast is needed.
        target.mTimeFilterLayout = view;
        view = finder.findRequiredView(source, R.id.time_filter, "field 'mTimeFilter'");
        target.mTimeFilter = (ToggleButton) finder.castView(view, R.id.time_filter, "field 'mTimeFilter'");
        view = finder.findRequiredView(source, R.id.time_filter_scroll, "field 'mTimeScrollView'");
        target.mTimeScrollView = (PagedScrollView) finder.castView(view, R.id.time_filter_scroll, "field 'mTimeScrollView'");
        view = finder.findRequiredView(source, R.id.time_filter_segments, "field 'mTimeFilterSegmentsView'");
        target.mTimeFilterSegmentsView = (LinearLayout) finder.castView(view, R.id.time_filter_segments, "field 'mTimeFilterSegmentsView'");
        view = finder.findRequiredView(source, R.id.next_time_filter, "field 'mNextTimeView'");
        target.mNextTimeView = (ImageView) finder.castView(view, R.id.next_time_filter, "field 'mNextTimeView'");
        view = finder.findRequiredView(source, R.id.previous_time_filter, "field 'mPreviousTimeView'");
        target.mPreviousTimeView = (ImageView) finder.castView(view, R.id.previous_time_filter, "field 'mPreviousTimeView'");
        // Only a click listener is attached here. No field holds this view, which is why unbind
        // has nothing to clear for it.
        view = finder.findRequiredView(source, R.id.filter_extented, "method 'tapExtendedFilters'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.tapExtendedFilters();
            }
        });
    }

    @Override public void unbind(T target) {
        target.mDirectFilter = null;
        target.mTimeFilterLayout = null;
        target.mTimeFilter = null;
        target.mTimeScrollView = null;
        target.mTimeFilterSegmentsView = null;
        target.mNextTimeView = null;
        target.mPreviousTimeView = null;
    }
}
