/*
 * One node of a carriage layout tree read by Gson, holding an optional nested Blocks group, Coupe
 * entries, and description and length strings. Blocks contains Block_ items that can hold Blocks
 * again, so the layout nests recursively.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Block {

    @SerializedName("blocks")
    @Expose
    private Blocks blocks;

    /**
     * Unlike the list in Blocks, this one has no initializer and stays null when the JSON lacks
     * "coupe".
     */
    @SerializedName("coupe")
    @Expose
    private List<Coupe> coupeList;

    @SerializedName("@desc")
    @Expose
    private String desc;
    @SerializedName("@length")
    @Expose
    private String length;

    /**
     * @return The desc
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @param desc The @desc
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return The length
     */
    public String getLength() {
        return length;
    }

    /**
     * @param length The @length
     */
    public void setLength(String length) {
        this.length = length;
    }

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

    public void setCoupeList(List<Coupe> coupeList) {
        this.coupeList = coupeList;
    }

    public List<Coupe> getCoupeList() {
        return coupeList;
    }
}
