/*
 * Holds the Block_ nodes under the "block" key. The list starts empty, so getBlock returns an
 * empty list, not null, until Gson or setBlock replaces it.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Blocks {
    @SerializedName("block")
    @Expose
    private List<Block_> block = new ArrayList<>();

    /**
     * @return The block
     */
    public List<Block_> getBlock() {
        return block;
    }

    /**
     * @param block The block
     */
    public void setBlock(List<Block_> block) {
        this.block = block;
    }
}
