/*
 * Gson model of a price: a list of PriceStep entries, a currency string and a total held as a
 * double. getOriginalPrice searches the steps for the one whose code names the original price.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Price {

    @SerializedName("PriceSteps")
    @Expose
    private List<PriceStep> priceSteps = new ArrayList<>();
    @SerializedName("Currency")
    @Expose
    private String currency;
    /**
     * Primitive double, so a missing "TotalPrice" key leaves 0.0, not null.
     */
    @SerializedName("TotalPrice")
    @Expose
    private double totalPrice;

    // code of the price step holding the original price, compared case-insensitively
    private final String ORIGINAL_PRICE_KEY = "OriginalPrice";

    /**
     * Every new Price begins with an empty step list, which a "PriceSteps" value from the JSON
     * replaces.
     */
    public Price() {
        priceSteps = new ArrayList<>();
    }

    /**
     * Lower-cases both sides, so a step coded "ORIGINALPRICE" or "originalPrice" matches. Returns
     * the first match or null, and a step with a null code throws NullPointerException.
     */
    public PriceStep getOriginalPrice() {
        for (PriceStep step : priceSteps) {
            if (step.getCode().toLowerCase().equals(ORIGINAL_PRICE_KEY.toLowerCase())) {
                return step;
            }
        }

        return null;
    }

    /**
     *
     * @return
     *     The priceSteps
     */
    public List<PriceStep> getPriceSteps() {
        return priceSteps;
    }

    /**
     *
     * @param priceSteps
     *     The PriceSteps
     */
    public void setPriceSteps(List<PriceStep> priceSteps) {
        this.priceSteps = priceSteps;
    }
    /**
     * 
     * @return
     *     The currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 
     * @param currency
     *     The Currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 
     * @return
     *     The totalPrice
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    /**
     * 
     * @param totalPrice
     *     The TotalPrice
     */
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

}
