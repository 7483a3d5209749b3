/*
 * Gson reads only the stop's title; an absent key leaves it null.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stop of a Route.
 */
public class Route_ {

    @Expose
    @SerializedName("Title")
    private String title;

    public String getTitle() {
        return title;
    }
}
