/*
 * Connects the four @Bind fields of an OrderActivity to views in its layout through ButterKnife.
 * bind looks up each id in the source with findRequiredView, which fails and reports the quoted
 * field name when the view is absent, then casts the view to the field's type with castView.
 * unbind sets the same four fields back to null, so the activity keeps no view references
 * afterward.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class OrderActivity$$ViewBinder<T extends OrderActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.view_order_positions, "field 'orderPositionsView'");
        target.orderPositionsView = (ViewGroup) finder.castView(view, R.id.view_order_positions, "field 'orderPositionsView'");
        view = finder.findRequiredView(source, R.id.text_order_additional_positions, "field 'textOrderAdditionalPositions'");
        target.textOrderAdditionalPositions = (TextView) finder.castView(view, R.id.text_order_additional_positions, "field 'textOrderAdditionalPositions'");
        view = finder.findRequiredView(source, R.id.text_order_price, "field 'priceView'");
        target.priceView = (TextView) finder.castView(view, R.id.text_order_price, "field 'priceView'");
        view = finder.findRequiredView(source, R.id.additionalPositionsContainer, "field 'additionalPositionLaout'");
        target.additionalPositionLaout = (LinearLayout) finder.castView(view, R.id.additionalPositionsContainer, "field 'additionalPositionLaout'");
    }

    @Override
    public void unbind(T target) {
        target.orderPositionsView = null;
        target.textOrderAdditionalPositions = null;
        target.priceView = null;
        target.additionalPositionLaout = null;
    }
}
