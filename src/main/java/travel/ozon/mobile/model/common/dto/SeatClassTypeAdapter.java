/*
 * Gson deserializer that yields a list of Seat from either a JSON array or a single JSON object.
 * One seat sent without brackets still fills a list field. The static Type is the token to
 * register it under.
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

import travel.ozon.mobile.model.railway.train_dto.Seat;

public class SeatClassTypeAdapter implements JsonDeserializer<List<Seat>> {
    public static Type SeatClassListType = new TypeToken<List<Seat>>() {
    }.getType();

    @DebugLog
    @Override
    public List<Seat> deserialize(JsonElement json,
                                  Type typeOfT,
                                  JsonDeserializationContext ctx) {

        List<Seat> vals = new ArrayList<>();
        if (json.isJsonArray()) {
            // Each element is parsed by the context, so any Seat adapter still applies.
            for (JsonElement e : json.getAsJsonArray()) {
                vals.add((Seat) ctx.deserialize(e, Seat.class));
            }
        } else if (json.isJsonObject()) {
            // A single object becomes a list of one.
            vals.add((Seat) ctx.deserialize(json, Seat.class));
        } else {
            // Strings, numbers and other primitives end parsing with a RuntimeException.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }
        return vals;
    }
}
