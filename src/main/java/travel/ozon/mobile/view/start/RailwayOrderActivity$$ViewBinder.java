/*
 * Connects RailwayOrderActivity's annotated fields to the views of its layout and wires the
 * purchase and cancel taps to the activity's handlers. bind looks up each view by id in the
 * source, casts the text fields to their declared type and stores them on the target; unbind
 * clears the same fields again. bind must run after the layout has been set, because every lookup
 * is required and fails when the id is absent.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import travel.ozon.mobile.R;

/**
 * Works for any subclass of RailwayOrderActivity, since it only touches fields and methods that
 * the target type declares.
 */
public class RailwayOrderActivity$$ViewBinder<T extends RailwayOrderActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * The description string passed with each lookup names the field. ButterKnife puts it in the
     * error it raises when a required view is missing or has the wrong type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.booking_number, "field 'bookingNumberView'");
        target.bookingNumberView = finder.castView(view, R.id.booking_number, "field 'bookingNumberView'");
        view = finder.findRequiredView(source, R.id.order_state, "field 'orderStateView'");
        target.orderStateView = finder.castView(view, R.id.order_state, "field 'orderStateView'");
        view = finder.findRequiredView(source, R.id.rzd_order_departure, "field 'departureView'");
        target.departureView = finder.castView(view, R.id.rzd_order_departure, "field 'departureView'");
        view = finder.findRequiredView(source, R.id.rzd_order_arrival, "field 'arrivalView'");
        target.arrivalView = finder.castView(view, R.id.rzd_order_arrival, "field 'arrivalView'");
        view = finder.findRequiredView(source, R.id.rzd_order_duration, "field 'durationView'");
        target.durationView = finder.castView(view, R.id.rzd_order_duration, "field 'durationView'");
        view = finder.findRequiredView(source, R.id.train_title, "field 'trainTitleView'");
        target.trainTitleView = finder.castView(view, R.id.train_title, "field 'trainTitleView'");
        view = finder.findRequiredView(source, R.id.train_end_points, "field 'trainEndPointsView'");
        target.trainEndPointsView = finder.castView(view, R.id.train_end_points, "field 'trainEndPointsView'");
        view = finder.findRequiredView(source, R.id.rzd_carriage, "field 'carriageView'");
        target.carriageView = finder.castView(view, R.id.rzd_carriage, "field 'carriageView'");
        view = finder.findRequiredView(source, R.id.rzd_places, "field 'seatsView'");
        target.seatsView = finder.castView(view, R.id.rzd_places, "field 'seatsView'");
        view = finder.findRequiredView(source, R.id.rzd_adults, "field 'adultsView'");
        target.adultsView = finder.castView(view, R.id.rzd_adults, "field 'adultsView'");
        view = finder.findRequiredView(source, R.id.rzd_children_with_places, "field 'childrenWithSeatsView'");
        target.childrenWithSeatsView = finder.castView(view, R.id.rzd_children_with_places, "field 'childrenWithSeatsView'");
        view = finder.findRequiredView(source, R.id.rzd_children_without_places, "field 'childrenWithoutSeatsView'");
        target.childrenWithoutSeatsView = finder.castView(view, R.id.rzd_children_without_places, "field 'childrenWithoutSeatsView'");
        view = finder.findRequiredView(source, R.id.rzd_price, "field 'priceView'");
        target.priceView = finder.castView(view, R.id.rzd_price, "field 'priceView'");
        view = finder.findRequiredView(source, R.id.rzd_including, "field 'includingView'");
        target.includingView = finder.castView(view, R.id.rzd_including, "field 'includingView'");
        // The four container views and both buttons are declared as plain View, so they are
        // assigned without a cast.
        view = finder.findRequiredView(source, R.id.rzd_children_with_container, "field 'childrenWithContainer'");
        target.childrenWithContainer = view;
        view = finder.findRequiredView(source, R.id.rzd_adults_container, "field 'adultContainer'");
        target.adultContainer = view;
        view = finder.findRequiredView(source, R.id.rzd_children_without_container, "field 'childrenWithoutContainer'");
        target.childrenWithoutContainer = view;
        view = finder.findRequiredView(source, R.id.rzd_order_footer, "field 'orderFooter'");
        target.orderFooter = view;
        view = finder.findRequiredView(source, R.id.rzd_purchase, "field 'purchaseView' and method 'tapPurchase'");
        target.purchaseView = view;
        // The debouncing listener drops taps that arrive in quick succession, so a fast double tap
        // results in one call to tapPurchase.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.tapPurchase();
            }
        });
        // Cancel uses the same debouncing, so one quick burst of taps opens one confirmation
        // dialog.
        view = finder.findRequiredView(source, R.id.rzd_order_cancel, "field 'cancelView' and method 'tapCancel'");
        target.cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.tapCancel();
            }
        });
    }

    /**
     * Nulls every field that bind set, so the activity stops holding its views; the click
     * listeners stay attached to the views themselves.
     */
    @Override public void unbind(T target) {
        target.bookingNumberView = null;
        target.orderStateView = null;
        target.departureView = null;
        target.arrivalView = null;
        target.durationView = null;
        target.trainTitleView = null;
        target.trainEndPointsView = null;
        target.carriageView = null;
        target.seatsView = null;
        target.adultsView = null;
        target.childrenWithSeatsView = null;
        target.childrenWithoutSeatsView = null;
        target.priceView = null;
        target.includingView = null;
        target.childrenWithContainer = null;
        target.adultContainer = null;
        target.childrenWithoutContainer = null;
        target.orderFooter = null;
        target.purchaseView = null;
        target.cancelView = null;
    }
}
