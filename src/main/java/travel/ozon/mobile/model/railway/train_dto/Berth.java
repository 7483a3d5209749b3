/*
 * Berth inherits the Seat fields, so Gson fills them from the same object and adds the level
 * attribute as a raw string.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One berth of a Coupe: a Seat (read from "@" keys) plus the level it is on.
 */
public class Berth extends Seat {

    @Expose
    @SerializedName("@level")
    private String level;

    public String getLevel() {
        return level;
    }
}
