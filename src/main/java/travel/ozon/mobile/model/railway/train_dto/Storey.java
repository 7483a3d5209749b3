/*
 * Gson fills one deck's attributes and child lists. Level and bg-id stay raw strings, and bg-id is
 * matched against a Bgimage id.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One deck of a railcar schema. Keys with the "@" prefix are attributes kept as strings; the
 * block and text lists may arrive as one object, which App's list adapters turn into a list.
 */
public class Storey {

    @Expose
    @SerializedName("@level")
    private String level;
    @Expose
    @SerializedName("@bg-id")
    private String bgId;
    /**
     * Starts empty, since callers read its size without a null check.
     */
    @Expose
    @SerializedName("block")
    private List<Block> block = new ArrayList<>();
    /**
     * Null when "text" is absent.
     */
    @Expose
    @SerializedName("text")
    private List<Text> textList;

    public String getLevel() {
        return level;
    }

    public String getBgId() {
        return bgId;
    }

    public List<Block> getBlock() {
        return block;
    }

    public List<Text> getTextList() {
        return textList;
    }
}
