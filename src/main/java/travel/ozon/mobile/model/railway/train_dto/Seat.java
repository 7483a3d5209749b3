/*
 * Gson model for one seat, whose JSON keys all carry a leading @. Every field is a String except
 * available, so positions and numbers stay as unparsed text.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Seat {

    @Expose
    @SerializedName("@number")
    private String number;
    @Expose
    @SerializedName("@align")
    private String align;
    @Expose
    @SerializedName("@top")
    private String top;
    @Expose
    @SerializedName("@left")
    private String left;
    @Expose
    @SerializedName("@r")
    private String r;
    /**
     * Declared as Object so any JSON type the payload sends is accepted. Callers must check its
     * runtime type before casting it.
     */
    @Expose
    @SerializedName("@available")
    private Object available;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getR() {
        return r;
    }

    public void setR(String r) {
        this.r = r;
    }

    public Object getAvailable() {
        return available;
    }

    public void setAvailable(Object available) {
        this.available = available;
    }

}
