/*
 * Infant passenger rules filled by Gson: allowed document types, charset, whether a patronymic is
 * needed, and the AgeFrom to AgeTo range. It mirrors the adult and child classes field for field,
 * and Data stores it under "InfantRestriction".
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InfantRestriction {

    /**
     * Has an empty-list default, unlike the other fields, which start null. A setter call or a
     * JSON value swaps in a different list.
     */
    @SerializedName("AllowedDocTypes")
    @Expose
    private List<String> allowedDocTypes = new ArrayList<String>();
    @SerializedName("Charset")
    @Expose
    private String charset;
    /**
     * A missing key leaves this Boolean null, and using it in an if unboxes it, which throws
     * NullPointerException.
     */
    @SerializedName("PatronymicRequired")
    @Expose
    private Boolean patronymicRequired;
    @SerializedName("AgeFrom")
    @Expose
    private Integer ageFrom;
    @SerializedName("AgeTo")
    @Expose
    private Integer ageTo;

    /**
     * 
     * @return
     *     The allowedDocTypes
     */
    public List<String> getAllowedDocTypes() {
        // Returns the stored reference, not a copy, so adding to it alters this restriction.
        return allowedDocTypes;
    }

    /**
     * 
     * @param allowedDocTypes
     *     The AllowedDocTypes
     */
    public void setAllowedDocTypes(List<String> allowedDocTypes) {
        // Keeps the given list as is: no copy is made, and null is accepted.
        this.allowedDocTypes = allowedDocTypes;
    }

    /**
     * 
     * @return
     *     The charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * 
     * @param charset
     *     The Charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * 
     * @return
     *     The patronymicRequired
     */
    public Boolean getPatronymicRequired() {
        return patronymicRequired;
    }

    /**
     * 
     * @param patronymicRequired
     *     The PatronymicRequired
     */
    public void setPatronymicRequired(Boolean patronymicRequired) {
        this.patronymicRequired = patronymicRequired;
    }

    /**
     * 
     * @return
     *     The ageFrom
     */
    public Integer getAgeFrom() {
        return ageFrom;
    }

    /**
     * 
     * @param ageFrom
     *     The AgeFrom
     */
    public void setAgeFrom(Integer ageFrom) {
        this.ageFrom = ageFrom;
    }

    /**
     * 
     * @return
     *     The ageTo
     */
    public Integer getAgeTo() {
        return ageTo;
    }

    /**
     * 
     * @param ageTo
     *     The AgeTo
     */
    public void setAgeTo(Integer ageTo) {
        this.ageTo = ageTo;
    }

}
