/*
 * Gson fills a compartment from one coupe object. The gender type stays the raw attribute string
 * and is not checked against its known values. The implicit no-argument constructor lets the berth
 * list start empty.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One compartment of a schema block: its type, gender type ("male", "female", "mix" or absent),
 * text labels and berths.
 */
public class Coupe {

    @Expose
    @SerializedName("@type")
    private String type;
    @Expose
    @SerializedName("@gentype")
    private String gentype;
    /**
     * Null when "text" is absent.
     */
    @Expose
    @SerializedName("text")
    private List<Text> textList;
    /**
     * Starts empty, since callers copy it without a null check.
     */
    @Expose
    @SerializedName("berth")
    private List<Berth> berth = new ArrayList<>();

    public String getType() {
        return type;
    }

    public String getGentype() {
        return gentype;
    }

    public List<Text> getTextList() {
        return textList;
    }

    public List<Berth> getBerth() {
        return berth;
    }
}
