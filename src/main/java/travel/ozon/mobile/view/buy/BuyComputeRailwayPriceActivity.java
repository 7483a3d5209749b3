/*
 * Shows a railway booking's price breakdown: one row per passenger age type with a non-zero count,
 * one row per selected insurance, and a final grand total. On creation the activity reads a train
 * index and a seat set index from its intent and looks up the price steps for that choice in the
 * current booking's availability data. It then spreads the price parts over the age-type models by
 * matching substrings of each part's code. Each row is built by a PriceComputeItemVH, which
 * inflates a row layout, fills it from a PriceComputeItemModel and appends it to buyComputeRoot,
 * so rows appear in creation order. Amounts are shown in rubles with two decimals.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.railway.train_dto.PricePart;
import travel.ozon.mobile.model.railway.train_dto.PriceStep;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.BaseActivity;

public class BuyComputeRailwayPriceActivity extends BaseActivity {
    /**
     * Index of the chosen train, read from the intent in getArgs; it is -1 when the extra is
     * missing. seatSetindex below follows the same rule.
     */
    private int trainIndex;
    private int seatSetindex;

    /**
     * Intent extra keys that the caller sets to choose which train and seat set's price steps are
     * shown.
     */
    public static final String TRAIN_INDEX = "train_index";
    public static final String SEAT_SET_INDEX = "seatset_index";

    @Bind(R.id.buy_compute_root)
    LinearLayout buyComputeRoot;

    /**
     * Holds the activity itself and serves as the context for inflating the total row.
     */
    private Context mContext = this;

    /**
     * One model per age type present in the request. init fills it and getModelByAgeType searches
     * it, so it must be built before any price part is matched.
     */
    private List<PriceComputeItemVH.PriceComputeItemAgeTypeModel> listModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.activity_buy_compute_railway);
        // Binding must happen before init, because init appends rows to buyComputeRoot.
        ButterKnife.bind(this);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }


    private void getArgs(){
        trainIndex = getIntent().getIntExtra(TRAIN_INDEX, -1);
        seatSetindex = getIntent().getIntExtra(SEAT_SET_INDEX, -1);
    }
    /**
     * The order of steps matters. Models are created before parts are matched. Rows are appended
     * as passenger rows, then insurance rows, then the total, and that is the order they appear on
     * screen. If the availability is not railway data, nothing is added below the toolbar layout.
     */
    private void init() {
        getArgs();
        BookingHolder.CheckAvailability availability = getModel().bookingHolder.getCurrentValidator().getCheckAvailability();
        if(availability instanceof RailwayAvailabilityType) {
            RailwayAvailabilityType fullData = (RailwayAvailabilityType) availability;
            List<PriceStep> priceStepList = fullData.getData().getPriceSteps(trainIndex, seatSetindex);

            List<Insurance> insurances = fullData.getInsurances();

            int adult_count = fullData.getData().getRequest().getAdults();
            int child_count = fullData.getData().getRequest().getChildren();
            int infants_count = fullData.getData().getRequest().getInfants();

            listModels = new ArrayList<>();

            // Age types with a zero count get no model, so parts for them are dropped when
            // getModelByAgeType returns null. The list order Adult, Child, Infant also fixes the
            // row order.
            if (adult_count > 0)
                listModels.add(new PriceComputeItemVH.PriceComputeItemAgeTypeModel(Passenger.AgeType.Adult, adult_count));

            if (child_count > 0)
                listModels.add(new PriceComputeItemVH.PriceComputeItemAgeTypeModel(Passenger.AgeType.Child, child_count));

            if (infants_count > 0)
                listModels.add(new PriceComputeItemVH.PriceComputeItemAgeTypeModel(Passenger.AgeType.Infant, infants_count));

            // Each code is tested against the three category names case-sensitively, while the age
            // match ignores case. For example, a code "AdultPrice" sets the adult seatPrice.
            // Values are assigned, not added, so when several steps carry a part for the same age
            // and category, the last one wins.
            for (PriceStep priceStep : priceStepList) {
                for (PricePart part : priceStep.getPriceParts()) {
                    if (part.getCode().contains(PriceComputeItemVH.PriceComputeItemAgeTypeModel.PRICE)) {
                        PriceComputeItemVH.PriceComputeItemAgeTypeModel model = getModelByAgeType(part.getCode());
                        if (model != null) model.seatPrice = part.getValue();
                    }
                    if (part.getCode().contains(PriceComputeItemVH.PriceComputeItemAgeTypeModel.MARGIN)) {
                        PriceComputeItemVH.PriceComputeItemAgeTypeModel model = getModelByAgeType(part.getCode());
                        if (model != null) model.marginPrice = part.getValue();
                    }
                    if (part.getCode().contains(PriceComputeItemVH.PriceComputeItemAgeTypeModel.SERVICE)) {
                        PriceComputeItemVH.PriceComputeItemAgeTypeModel model = getModelByAgeType(part.getCode());
                        if (model != null) model.servicePrice = part.getValue();
                    }
                }
            }

            // Each constructor call appends its row to buyComputeRoot, and the holder object
            // itself is not kept. The sum adds count times the per-seat total, e.g. 2 adults at
            // 1670 add 3340.
            double totalPricePassangers = 0d;
            for (PriceComputeItemVH.PriceComputeItemAgeTypeModel model : listModels) {
                new PriceComputeItemVH(buyComputeRoot, model, false);
                totalPricePassangers += model.getTotalPrice();
            }

            // Insurance amounts are summed as ints. Each selected insurance becomes a title-only
            // row showing its description and amount.
            int totalPriceInsurance = 0;
            if (InsuranceView.isInsuranceSelected()) {
                List<Insurance> list = InsuranceView.getSelectedInsurances(insurances);
                for (Insurance insurance : list) {
                    new PriceComputeItemVH(buyComputeRoot, new PriceComputeItemVH.PriceComputeItemOnlyTitleModel(insurance.getDescriptions(), insurance.getTotalAmount()), true);
                    totalPriceInsurance += insurance.getTotalAmount();
                }
            }

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // With attachToRoot true, inflate returns the parent, so view is buyComputeRoot itself
            // and findViewById searches the whole list for the total text.
            LinearLayout  view = (LinearLayout) layoutInflater.inflate(R.layout.price_compute_item_total, buyComputeRoot, true);
            TextView priceComputeItemTotalPrice = (TextView) view.findViewById(R.id.price_compute_item_total_price_with_currency);
            // The grand total is the passenger sum plus the insurance sum, e.g. 3340 + 300 is
            // shown as 3640.00 followed by the ruble symbol.
            priceComputeItemTotalPrice.setText(getPrice(totalPriceInsurance+totalPricePassangers, OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Big));
        }
    }

    /**
     * Formats an amount with two decimals in the device locale, then appends the currency symbol
     * in the given text appearance. For example, 1234.5 becomes 1234.50, or 1234,50 where a comma
     * is the decimal separator. The method is static so the nested row holder can call it, and the
     * application instance supplies the context.
     */
    private static Spanned getPrice(double price, OzonCurrency currency, int appearance) {
        SpannedStringBuilder sb = new SpannedStringBuilder(App.getInstance());
        sb.append(String.format(Locale.getDefault(), "%.2f", price));
        sb.appendCurrencySymbol(currency, appearance);
        return sb.build();
    }

    /**
     * Returns the first model whose age type name occurs in the code, ignoring case. It returns
     * null when none does, e.g. when the code names an age type with zero passengers.
     */
    private PriceComputeItemVH.PriceComputeItemAgeTypeModel getModelByAgeType(String type){
        for (PriceComputeItemVH.PriceComputeItemAgeTypeModel model : listModels){
            if(model.compare(type)) return model;
        }
        return null;
    }

    /**
     * Builds one price row. The constructor inflates the row layout, binds its views, fills them
     * from the model and appends the row to the parent. The activity keeps no reference to the
     * holder; only the appended view remains.
     */
    static class PriceComputeItemVH{

        @Bind(R.id.price_compute_item_title_container)
        LinearLayout priceComputeItemTitleContainer;
        @Bind(R.id.price_compute_item_seat_price_container)
        LinearLayout priceComputeItemSeatPriceContainer;
        @Bind(R.id.price_compute_item_service_container)
        LinearLayout priceComputeItemServiceContainer;
        @Bind(R.id.price_compute_item_margin_container)
        LinearLayout priceComputeItemMarginContainer;
        @Bind(R.id.price_compute_item_summ_container)
        LinearLayout priceComputeItemSummContainer;
        @Bind(R.id.price_compute_item_count_container)
        LinearLayout priceComputeItemCountContainer;
        @Bind(R.id.price_total_price_container)
        LinearLayout priceTotalPriceContainer;
        @Bind(R.id.price_compute_item_title)
        TextView priceComputeItemTitle;
        @Bind(R.id.price_compute_item_total_price)
        TextView priceComputeItemTotalPrice;
        @Bind(R.id.price_compute_item_seat_price)
        TextView priceComputeItemSeatPrice;
        @Bind(R.id.price_compute_item_service_price)
        TextView priceComputeItemServicePrice;
        @Bind(R.id.price_compute_item_margin_price)
        TextView priceComputeItemMarginPrice;
        @Bind(R.id.price_compute_item_summ_price)
        TextView priceComputeItemSummPrice;
        @Bind(R.id.price_compute_item_count)
        TextView priceComputeItemCount;
        @Bind(R.id.price_total_price_container_item)
        TextView priceTotalPriceContainerItem;




        public PriceComputeItemVH(ViewGroup parent, PriceComputeItemModel model, boolean onlyTitleShow) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated without a parent, so the root's layout_ attributes are ignored and addView
            // later applies the parent's default layout params.
            View v = layoutInflater.inflate(R.layout.price_compute_item, null);

            // Binding must come before init, because init writes to the bound fields.
            ButterKnife.bind(this, v);

            init(model, parent.getContext(), onlyTitleShow);

            parent.addView(v);
        }

        private void init(PriceComputeItemModel model, Context mContext, boolean onlyTitleShow){

            // Detail lines are hidden for title-only rows and for zero amounts. The title and
            // total lines are not touched here, and texts are still set on hidden lines.
            priceComputeItemSeatPriceContainer.setVisibility(onlyTitleShow || model.getSeatPrice() == 0 ? View.GONE : View.VISIBLE);
            priceComputeItemMarginContainer.setVisibility(onlyTitleShow || model.getMargin() == 0 ? View.GONE : View.VISIBLE);
            priceComputeItemServiceContainer.setVisibility(onlyTitleShow || model.getServicePrice() == 0 ? View.GONE : View.VISIBLE);

            // When seatPrice is 0, the per-seat total and both rounded extras are also 0, so such
            // a passenger row shows only its title, count and total.
            priceComputeItemSummContainer.setVisibility(onlyTitleShow || model.getTotalPriceForSeat() == 0 ? View.GONE : View.VISIBLE);
            priceComputeItemCountContainer.setVisibility(onlyTitleShow || model.getCount() == 0 ? View.GONE : View.VISIBLE);

            priceComputeItemTitle.setText(model.getTitle(mContext));
            priceComputeItemSeatPrice.setText(getPrice(model.getSeatPrice(), OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Normal));
            priceComputeItemMarginPrice.setText(getPrice(model.getMargin(), OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Normal));
            priceComputeItemServicePrice.setText(getPrice(model.getServicePrice(), OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Normal));
            priceComputeItemSummPrice.setText(getPrice(model.getTotalPriceForSeat(), OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Normal));
            priceTotalPriceContainerItem.setText(getPrice(model.getTotalPrice(), OzonCurrency.RUB, R.style.RailwayComputeItem_TextAppearance_Normal));
            priceComputeItemCount.setText(String.valueOf(model.getCount()));
        }




        /**
         * Price data for one passenger age type. The activity writes the category values directly
         * into the fields after matching codes through PRICE, MARGIN, SERVICE and compare.
         */
        static class PriceComputeItemAgeTypeModel implements PriceComputeItemModel {

            final static String PRICE = "Price";
            final static String MARGIN = "Margin";
            final static String SERVICE = "Service";

            Passenger.AgeType type = Passenger.AgeType.None;
            double seatPrice = 0;
            double servicePrice = 0;
            double marginPrice = 0;
            int count = 0;

            public PriceComputeItemAgeTypeModel(Passenger.AgeType ageType, int count) {
                this.type = ageType;
                this.count = count;
            }

            /**
             * Returns true when the code contains this type's enum name in any letter case, e.g.
             * "ChildService" matches Child.
             */
            public boolean compare(String str){
                return str.toLowerCase().contains(type.name().toLowerCase());
            }

            @Override
            public double getSeatPrice() {
                return seatPrice;
            }

            @Override
            public double getTotalPrice() {
                // Equals count times the per-seat total, e.g. 2 × 1670 = 3340. It is zero when
                // count or seatPrice is zero.
                return computeTotalPrice(getTotalPriceForSeat(), count);
            }

            @Override
            public double getTotalPriceForSeat() {
                // Uses the raw service and margin fields, not the rounded getters. For example,
                // 1500 + 120.6 + 49.7 = 1670.3, while the detail lines show 121 and 50.
                return computeTotalPriceForSeat(seatPrice, servicePrice, marginPrice);
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public double getServicePrice() {
                // Rounds to the nearest whole number and gives 0 when there is no positive seat
                // price. The second rounding leaves the already whole value unchanged, e.g. 120.6
                // gives 121.0.
                float servicePriceF = Math.round(seatPrice > 0 ? servicePrice : 0);
                return Math.round(servicePriceF);
            }

            @Override
            public double getMargin() {
                // Same rule as getServicePrice: 49.7 gives 50.0, and any margin without a positive
                // seat price gives 0.
                float marginPriceF = Math.round(seatPrice > 0 ? marginPrice : 0);
                return Math.round(marginPriceF);
            }

            @Override
            public String getTitle(Context mContext) {
                String str = "";
                // Any other age type falls back to the raw enum name instead of a localized
                // string.
                switch (type){
                    case Adult:
                        str = mContext.getString(R.string.passenger_adult_railway_tarif);
                        break;
                    case Child:
                        str = mContext.getString(R.string.passenger_child_railway_tarif);
                        break;
                    case Infant:
                        str = mContext.getString(R.string.passenger_infant_railway_tarif);
                        break;
                    default:
                        str = Passenger.AgeType.None.name();
                        break;
                }
                return str;
            }

            private double computeTotalPriceForSeat(double seatPrice, double servicePrice, double marginPrice){
                // Service and margin count only when a positive seat price exists, so extras alone
                // never produce a charge.
                return seatPrice > 0 ? seatPrice + servicePrice + marginPrice : 0;
            }
            private double computeTotalPrice(double price, int count){
                return count * price;
            }
        }

        /**
         * Data one price row reads: title, per-seat parts, per-seat total, count and overall
         * total. Title-only rows supply just a title and a total.
         */
        interface PriceComputeItemModel{

            double getSeatPrice();

            double getTotalPrice();

            double getTotalPriceForSeat();

            int getCount();

            double getServicePrice();

            double getMargin();

            String getTitle(Context context);
        }


        /**
         * Row model for one insurance. Only the title and total are non-zero, so its row shows the
         * title line and the total line.
         */
        static class PriceComputeItemOnlyTitleModel implements PriceComputeItemModel {

            String title = "";
            int totalPrice = 0;

            public PriceComputeItemOnlyTitleModel(String title, int totalPrice) {
                this.title = title;
                this.totalPrice = totalPrice;
            }

            @Override
            public String getTitle(Context context) {
                return title;
            }

            @Override
            public double getSeatPrice() {
                return 0;
            }

            @Override
            public double getTotalPrice() {
                return totalPrice;
            }

            @Override
            public double getTotalPriceForSeat() {
                return 0;
            }

            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public double getServicePrice() {
                return 0;
            }

            @Override
            public double getMargin() {
                return 0;
            }
        }
    }


}
