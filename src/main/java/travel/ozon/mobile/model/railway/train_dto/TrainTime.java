/*
 * Gson model that wraps one string read from the "TimeSpanString" key and kept as received,
 * without converting it to a duration.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrainTime {

    @Expose
    @SerializedName("TimeSpanString")
    private String timeSpanString;

    public String getTimeSpanString() {
        return timeSpanString;
    }

    public void setTimeSpanString(String timeSpanString) {
        this.timeSpanString = timeSpanString;
    }

}
