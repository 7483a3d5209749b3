package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One berth of a Coupe, read like Seat from "@" keys, plus the level it is on. Position values
 * stay strings.
 */
public class Berth {

    @Expose
    @SerializedName("@number")
    private String number;
    @Expose
    @SerializedName("@level")
    private String level;
    @Expose
    @SerializedName("@align")
    private String align;
    @Expose
    @SerializedName("@top")
    private String top;
    @Expose
    @SerializedName("@left")
    private String left;
    /**
     * Typed as Object like Seat's; callers only check it for null.
     */
    @Expose
    @SerializedName("@available")
    private Object available;

    public String getNumber() {
        return number;
    }

    public String getLevel() {
        return level;
    }

    public String getAlign() {
        return align;
    }

    public String getTop() {
        return top;
    }

    public String getLeft() {
        return left;
    }

    public Object getAvailable() {
        return available;
    }
}
