/*
 * Part of the stand-in for the booking API server (see BookingServer): small helpers to build the
 * JSON answers and to format the API's dates.
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

final class Json {

    /** "yyyy-MM-dd'T'HH:mm:ss", the API's date-time form (DateYYYYMMDDTHHMMSS). */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Json() {
    }

    /** obj("Key", value, "Key2", value2, ...); null values are written as JSON null. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], value(keysAndValues[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(value(v));
        return a;
    }

    static JsonArray arr(Collection<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(value(v));
        return a;
    }

    static JsonElement value(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return arr((Collection<?>) v);
        throw new IllegalArgumentException("not a JSON value: " + v);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String dateTime(LocalDateTime t) {
        return t.format(DATE_TIME);
    }

    static String dateTime(LocalDate d) {
        return d.atStartOfDay().format(DATE_TIME);
    }

    /** Whole minutes as an ISO-8601 duration, e.g. 150 gives "PT2H30M". */
    static String duration(long minutes) {
        StringBuilder sb = new StringBuilder("P");
        if (minutes >= 24 * 60) sb.append(minutes / (24 * 60)).append('D');
        sb.append('T').append(minutes % (24 * 60) / 60).append('H').append(minutes % 60).append('M');
        return sb.toString();
    }
}
