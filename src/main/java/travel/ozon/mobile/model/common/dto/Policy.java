/*
 * Gson fills both fields from the answer and nothing else here sets them, so an absent key leaves
 * its field null.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One item of an insurance's terms: a title and an optional description.
 */
public class Policy {
    @SerializedName("Title")
    private String title;
    @SerializedName("Description")
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
