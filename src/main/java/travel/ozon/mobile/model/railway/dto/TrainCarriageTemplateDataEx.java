/*
 * Gson-mapped pair of strings for a carriage template, the "TextColor" and "TextRect" values, kept
 * as raw text with no parsing and exposed through plain getters and setters.
 */
package travel.ozon.mobile.model.railway.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrainCarriageTemplateDataEx {
    @SerializedName("TextColor")
    @Expose
    private String textColor;
    @SerializedName("TextRect")
    @Expose
    private String textRect;

    public String getTextRect() {
        return textRect;
    }

    public void setTextRect(String textRect) {
        this.textRect = textRect;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
