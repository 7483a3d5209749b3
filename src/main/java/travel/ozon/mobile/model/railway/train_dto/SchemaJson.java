/*
 * Gson model that wraps the single railcar object read from the JSON key "railcar".
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SchemaJson {

    @Expose
    @SerializedName("railcar")
    private Railcar railcar;

    public Railcar getRailcar() {
        return railcar;
    }

    public void setRailcar(Railcar railcar) {
        this.railcar = railcar;
    }
}
