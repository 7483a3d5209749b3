/*
 * Inner layout node held in a Blocks list. Besides nested blocks and coupe lists like Block's, it
 * adds Seat entries and type, width and window attributes. Its blocks field can point to another
 * Blocks, so nodes nest to whatever depth the JSON gives.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Block_ {

    @SerializedName("blocks")
    @Expose
    private Blocks blocks;

    /**
     * The field is named coupe but its accessors are getCoupeList and setCoupeList. None of the
     * fields here has an initializer, so absent keys leave nulls.
     */
    @SerializedName("coupe")
    @Expose
    private List<Coupe> coupe;

    @SerializedName("seat")
    @Expose
    private List<Seat> seats;

    @SerializedName("@type")
    @Expose
    private String type;
    /**
     * Width, window count and window length all stay strings as read, and no numeric conversion
     * happens in this class.
     */
    @SerializedName("@width")
    @Expose
    private String width;
    @SerializedName("@window-count")
    @Expose
    private String windowCount;
    @SerializedName("@window-length")
    @Expose
    private String windowLength;

    /**
     * @return The blocks
     */
    public Blocks getBlocks() {
        return blocks;
    }

    /**
     * @param blocks The blocks
     */
    public void setBlocks(Blocks blocks) {
        this.blocks = blocks;
    }


    /**
     * Hands back the stored list itself, not a copy, so edits by the caller show up in this node.
     */
    public List<Coupe> getCoupeList() {
        return coupe;
    }

    public void setCoupeList(List<Coupe> coupe) {
        this.coupe = coupe;
    }

    /**
     * @return The seats
     */
    public List<Seat> getSeats() {
        return seats;
    }

    /**
     * @param seats The seats
     */
    public void setSeats(List<Seat> seats) {
        this.seats = seats;
    }

    /**
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type The @type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return The width
     */
    public String getWidth() {
        return width;
    }

    /**
     * @param width The @width
     */
    public void setWidth(String width) {
        this.width = width;
    }

    /**
     * @return The windowCount
     */
    public String getWindowCount() {
        return windowCount;
    }

    /**
     * @param windowCount The @window-count
     */
    public void setWindowCount(String windowCount) {
        this.windowCount = windowCount;
    }

    /**
     * @return The windowLength
     */
    public String getWindowLength() {
        return windowLength;
    }

    /**
     * @param windowLength The @window-length
     */
    public void setWindowLength(String windowLength) {
        this.windowLength = windowLength;
    }

}
