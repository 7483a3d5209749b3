/*
 * Gson deserializer that accepts either a JSON array or a single JSON object and returns a list of
 * Bgimage in both cases. A payload with one item and a payload with many therefore parse into the
 * same field type. The static Type is the list token to register this adapter under.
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

import travel.ozon.mobile.model.railway.train_dto.Bgimage;

public class BgimageClassTypeAdapter implements JsonDeserializer<List<Bgimage>> {
    public static Type BgimageClassListType = new TypeToken<List<Bgimage>>() {
    }.getType();

    @DebugLog
    @Override
    public List<Bgimage> deserialize(JsonElement json,
                                     Type typeOfT,
                                     JsonDeserializationContext ctx) {

        List<Bgimage> vals = new ArrayList<>();
        if (json.isJsonArray()) {
            // Each element is parsed by the context, so any adapter registered for Bgimage still
            // applies.
            for (JsonElement e : json.getAsJsonArray()) {
                vals.add((Bgimage) ctx.deserialize(e, Bgimage.class));
            }
        } else if (json.isJsonObject()) {
            // A lone object becomes a one-element list.
            vals.add((Bgimage) ctx.deserialize(json, Bgimage.class));
        } else {
            // A primitive value, such as a string or a number, stops parsing with an unchecked
            // exception.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return vals;
    }
}
