/*
 * Holds the Bgimage list found under the JSON key "bgimage". The field has no initializer, so it
 * stays null until Gson or the setter fills it.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Bgimages {

    @SerializedName("bgimage")
    @Expose
    private List<Bgimage> bgimagesList;

    /**
     * 
     * @return
     *     The bgimagesList
     */
    public List<Bgimage> getBgimagesList() {
        return bgimagesList;
    }

    /**
     * 
     * @param bgimagesList
     *     The bgimagesList
     */
    public void setBgimagesList(List<Bgimage> bgimagesList) {
        this.bgimagesList = bgimagesList;
    }

}
