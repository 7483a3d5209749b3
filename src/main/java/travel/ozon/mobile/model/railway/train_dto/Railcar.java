package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Railcar {

    @SerializedName("bgimages")
    @Expose
    private Bgimages bgimages;
    @SerializedName("@name")
    @Expose
    private String name;
    @SerializedName("@xmlns")
    @Expose
    private String xmlns;
    /**
     * Null when "storey" is absent, so check it before iterating.
     */
    @SerializedName("storey")
    @Expose
    private List<Storey> storeyList;

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The @name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The xmlns
     */
    public String getXmlns() {
        return xmlns;
    }

    /**
     * @param xmlns The @xmlns
     */
    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    /**
     * @return The bgimages
     */
    public Bgimages getBgimages() {
        return bgimages;
    }

    /**
     * @param bgimages The bgimages
     */
    public void setBgimages(Bgimages bgimages) {
        this.bgimages = bgimages;
    }

    /**
     * @return The storeyList
     */
    public List<Storey> getStoreyList() {
        return storeyList;
    }

    /**
     * @param storeyList The storey
     */
    public void setStoreyList(List<Storey> storeyList) {
        this.storeyList = storeyList;
    }

}
