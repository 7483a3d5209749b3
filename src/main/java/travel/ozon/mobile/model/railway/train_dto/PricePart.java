/*
 * A code and a number read by Gson. Value is a primitive double, so a missing key reads as 0.0,
 * not null.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One part of a PriceStep. The code names the part and the age type it is for.
 */
public class PricePart {

    @Expose
    @SerializedName("Code")
    private String code;
    @Expose
    @SerializedName("Value")
    private double value;

    public String getCode() {
        return code;
    }

    public double getValue() {
        return value;
    }
}
