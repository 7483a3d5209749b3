/*
 * Two string attributes read by Gson. The id is the value a Storey's "@bg-id" attribute refers to.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A background image of the carriage schema; a Storey points at it by id.
 */
public class Bgimage {

    @Expose
    @SerializedName("@id")
    private String id;
    @Expose
    @SerializedName("@name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
