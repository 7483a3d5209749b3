/*
 * Gson deserializer that turns a JSON value into a List of Text, whether the payload is an array
 * of objects or a single bare object. Each element is handed back to the context's own Text
 * mapping. TextClassListType supplies the generic list Type, which a class literal cannot express.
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

import travel.ozon.mobile.model.railway.train_dto.Text;

public class TextClassTypeAdapter implements JsonDeserializer<List<Text>> {
    public static Type TextClassListType = new TypeToken<List<Text>>(){}.getType();

    @DebugLog
    @Override
    public List<Text> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonDeserializationContext) {
        List<Text> vals = new ArrayList<Text>();
        // An array yields one Text per element, in order; a single object yields a one-element
        // list.
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                vals.add((Text) jsonDeserializationContext.deserialize(e, Text.class));
            }
        } else {
            if (json.isJsonObject()) {
                vals.add((Text) jsonDeserializationContext.deserialize(json, Text.class));
            } else {
                // Primitives and JSON null end here; the message names the JsonElement subclass,
                // such as JsonPrimitive, not the JSON text itself.
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
        }
        return vals;
    }
}
