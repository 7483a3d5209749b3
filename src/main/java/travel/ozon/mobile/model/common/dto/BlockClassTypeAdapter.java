/*
 * Gson deserializer for lists of Block_ that also accepts a single JSON object in place of an
 * array. It returns a list either way, so callers always get the list type. Register it under the
 * static Type token.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import hugo.weaving.DebugLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.model.railway.train_dto.Block_;

public class BlockClassTypeAdapter implements JsonDeserializer<List<Block_>> {
    public static Type BlockClassListType = new TypeToken<List<Block_>>() {
    }.getType();

    @DebugLog
    @Override
    public List<Block_> deserialize(JsonElement json,
                                    Type typeOfT,
                                    JsonDeserializationContext ctx) {

        List<Block_> vals = new ArrayList<>();
        if (json.isJsonArray()) {
            // Elements go through the context, so any Block_ adapters still run for each one.
            for (JsonElement e : json.getAsJsonArray()) {
                vals.add((Block_) ctx.deserialize(e, Block_.class));
            }
        } else if (json.isJsonObject()) {
            // A single object is wrapped as a list of size one.
            vals.add((Block_) ctx.deserialize(json, Block_.class));
        } else {
            // Any non-array, non-object element, such as a string, throws a RuntimeException.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return vals;
    }
}
