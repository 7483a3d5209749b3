/*
 * Gson fills the step's code, total and parts. The implicit no-argument constructor lets the parts
 * list start empty, so an absent PriceParts key gives an empty list.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a Price, named by its code (e.g. "OriginalPrice"), with its parts.
 */
public class PriceStep {

    @Expose
    @SerializedName("Code")
    private String code;
    /**
     * A primitive double, so an absent TotalPrice reads as 0.0 and looks the same as a real zero.
     */
    @Expose
    @SerializedName("TotalPrice")
    private double totalPrice;
    @Expose
    @SerializedName("PriceParts")
    private List<PricePart> priceParts = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public List<PricePart> getPriceParts() {
        return priceParts;
    }
}
