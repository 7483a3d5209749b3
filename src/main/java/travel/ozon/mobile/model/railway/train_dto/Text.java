/*
 * Gson fills the label type and its box. Each coordinate is a primitive int, so a missing
 * attribute reads as 0, not null.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A text label placed on the schema, e.g. of type "direct_carriage" or "gentype". Position and
 * size are read as ints, also from quoted numbers.
 */
public class Text {

    /**
     * Raw type text, such as "direct_carriage" or "gentype"; it is not checked here.
     */
    @Expose
    @SerializedName("@type")
    private String type;
    @Expose
    @SerializedName("@left")
    private int left;
    @Expose
    @SerializedName("@top")
    private int top;
    @Expose
    @SerializedName("@width")
    private int width;
    @Expose
    @SerializedName("@height")
    private int height;

    public String getType() {
        return type;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
