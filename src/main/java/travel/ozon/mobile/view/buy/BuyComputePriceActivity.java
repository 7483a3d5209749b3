/*
 * Shows a price breakdown for the booking held in the app model. onCreate adds one row per
 * passenger-type price, then rows for any selected insurances and for an airport express fare
 * passed in the intent, and finally writes the grand total. The row helpers add into containers
 * that exist only after the layout is set and views are bound, so that order in onCreate matters.
 * The total uses the same per-type formula as the rows, plus the insurance and express amounts.
 */
package travel.ozon.mobile.view.buy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class BuyComputePriceActivity extends BaseActivity {
    /**
     * The extra holds a double; when it is absent the default 0 means no express row is added.
     */
    public final static String EXPRESS_PRICE_CODE = "express price";

    /**
     * Parent for passenger-type rows; it must be assigned before addPassengerType runs.
     */
    private ViewGroup mViewPassengerTypes;

    @Bind(R.id.order_item_container)
    ViewGroup orderItemsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.buy_compute_price);
        // Binding must follow setting the content view, or the container lookup fails.
        ButterKnife.bind(this);

        // The cast assumes the holder carries a CheckAvailabilityType; its terms.prices and
        // insurances drive every row below.
        CheckAvailabilityType checkAvailability = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();

        mViewPassengerTypes = (ViewGroup) findViewById(R.id.view_passenger_types);
        TextView textFullPrice = (TextView) findViewById(R.id.text_full_price);

        for (Price price : checkAvailability.terms.prices) {
            addPassengerType(price);
        }

        // Each insurance amount goes through intValue, so any fractional part is dropped from both
        // its row and the total.
        double insurancesPrice =0;
        if (InsuranceView.isInsuranceSelected()) {
            List<Insurance> checkedInsurances = InsuranceView.getSelectedInsurances(checkAvailability.insurances);
            for (Insurance insurance : checkedInsurances) {
                addOrderItem(insurance.getDescriptions(), insurance.getTotalAmount().intValue());
                insurancesPrice += insurance.getTotalAmount().intValue();
            }
            // The container is made visible only here or when an express price exists; otherwise
            // it keeps the visibility set in the layout.
            orderItemsContainer.setVisibility(View.VISIBLE);
        }

        double aeroexpressPrice = getIntent().getDoubleExtra(EXPRESS_PRICE_CODE,0d);
        if (aeroexpressPrice > 0) {
            addOrderItem(getString(R.string.buy_aeroexpress_title), aeroexpressPrice);
            orderItemsContainer.setVisibility(View.VISIBLE);
        }

        // Example: two adults at 100 base, 20 taxes and 5 extra give 250; with insurance 30 and no
        // express fare the total is 280.
        BuyActivity.updateTextPrice(getSelectedFarePrice(checkAvailability.terms.prices) + insurancesPrice + aeroexpressPrice,
                textFullPrice, R.color.text_light_bg);

        // A saved state means the activity was recreated, for example after rotation, so the
        // checkout is counted only on first creation.
        if (savedInstanceState == null) {
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
    }

    private void addOrderItem(String title, double price) {
        // Inflating without attaching takes layout params from the container; the row is added
        // explicitly afterwards.
        View orderItem = LayoutInflater.from(this).inflate(R.layout.buy_compute_price_item, orderItemsContainer, false);
        TextView textDescription = (TextView) orderItem.findViewById(R.id.text_description);
        TextView textPrice = (TextView) orderItem.findViewById(R.id.text_price);

        textDescription.setText(title);
        textPrice.setText(CommonUtils.getPrice(price));
        orderItemsContainer.addView(orderItem);
    }

    private void addPassengerType(Price price) {
        View viewPassengerType = LayoutInflater.from(this).inflate(
                R.layout.buy_compute_price_passenger_type, mViewPassengerTypes, false);

        View viewTaxes = viewPassengerType.findViewById(R.id.view_taxes);
        TextView textPassengerType = (TextView) viewPassengerType.findViewById(R.id.text_passenger_type);
        TextView textPassengerTypePriceAll = (TextView) viewPassengerType.findViewById(R.id.text_passenger_type_price_all);
        TextView textTerms = (TextView) viewPassengerType.findViewById(R.id.text_terms);
        TextView textTaxes = (TextView) viewPassengerType.findViewById(R.id.text_taxes);
        TextView textDiscountText = (TextView) viewPassengerType.findViewById(R.id.text_discount_text);
        TextView textDiscount = (TextView) viewPassengerType.findViewById(R.id.text_discount);
        TextView textPassengerTypePrice = (TextView) viewPassengerType.findViewById(R.id.text_passenger_type_price);
        TextView textPassengerTypeCount = (TextView) viewPassengerType.findViewById(R.id.text_passenger_type_count);

        // Any type other than "Adult" or "Child" gets the infant label.
        textPassengerType.setText(CommonUtils.capitalize(getString(
                price.passengerType.equals("Adult")
                        ? R.string.avia_passengers_adults_1
                        : (price.passengerType.equals("Child")
                        ? R.string.avia_passengers_children_1
                        : R.string.avia_passengers_infants_1)
        )));
        // Per-passenger price; the row total multiplies it by count, so count 2 with 100+20+5
        // shows 250.
        double pricePassengerType = price.basePrice + price.taxes + price.extraCharge;
        textPassengerTypePriceAll.setText(CommonUtils.getPrice(price.count * pricePassengerType));
        // An infant charged only an extra fee, such as base 0, taxes 0 and extra 10, gets no
        // fare/tax breakdown.
        if (price.passengerType.equals("Infant") && price.extraCharge != 0 && price.basePrice == 0 && price.taxes == 0) {
            viewTaxes.setVisibility(View.GONE);
        } else {
            textTerms.setText(CommonUtils.getPrice(price.basePrice));
            textTaxes.setText(CommonUtils.getPrice(price.taxes + price.extraCharge));
            // The discount label and amount share visibility; the discount is shown but not
            // subtracted from any total.
            textDiscountText.setVisibility(price.discount == 0 ? View.GONE : View.VISIBLE);
            textDiscount.setVisibility(textDiscountText.getVisibility());
            if (textDiscountText.getVisibility() == View.VISIBLE) {
                textDiscount.setText(CommonUtils.getPrice(price.discount));
            }
        }
        textPassengerTypePrice.setText(CommonUtils.getPrice(pricePassengerType));
        textPassengerTypeCount.setText(CommonUtils.getPrice(price.count));

        mViewPassengerTypes.addView(viewPassengerType);
    }

    /**
     * Sums getSelectedFareAgeTypePrice over all types; an empty list gives 0.
     */
    public static double getSelectedFarePrice(List<Price> prices) {
        double full = 0;
        for (Price price : prices) {
            full += getSelectedFareAgeTypePrice(price);
        }
        return full;
    }

    public static double getSelectedFareAgeTypePrice(Price price) {
        // Same formula as the row total in addPassengerType, so a change here must be mirrored
        // there.
        return price.count * (price.basePrice + price.taxes + price.extraCharge);
    }
}
