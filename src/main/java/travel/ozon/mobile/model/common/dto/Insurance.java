/*
 * A read-only DTO that Gson fills from one insurance object; it has only getters. Gson builds it
 * through the implicit no-argument constructor, so the policies initializer runs and an absent key
 * leaves the list empty rather than null.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An insurance offered with a booking (the "Insurances" list); type and agency go back to the
 * server in InsuranceBookingType.
 */
public class Insurance {
    @SerializedName("Type")
    private String type;
    @SerializedName("Agency")
    private String agency;
    @SerializedName("Descriptions")
    private String descriptions;
    /**
     * Total for all passengers.
     */
    @SerializedName("TotalAmount")
    private Integer totalAmount;
    /**
     * Starts empty, since callers read its size without a null check.
     */
    @SerializedName("Policies")
    private List<Policy> policies = new ArrayList<>();

    public String getType() {
        return type;
    }

    public String getAgency() {
        return agency;
    }

    public String getDescriptions() {
        return descriptions;
    }

    /**
     * Boxed, so it is null, not 0, when the answer has no TotalAmount.
     */
    public Integer getTotalAmount() {
        return totalAmount;
    }

    public List<Policy> getPolicies() {
        return policies;
    }
}
