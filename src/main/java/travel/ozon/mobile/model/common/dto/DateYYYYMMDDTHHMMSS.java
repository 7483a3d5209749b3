/*
 * Date and time held as a Calendar and read or written in the TimeUtils year-month-day T
 * hour-minute-second format. The static Gson adapters map it to and from a JSON string and must be
 * registered for the type. Otherwise Gson ignores the transient Calendar field.
 */
package travel.ozon.mobile.model.common.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import travel.ozon.mobile.utils.TimeUtils;

public class DateYYYYMMDDTHHMMSS extends BaseDate {

    /**
     * Static, so getFormat already has a value while the base constructor is still running.
     */
    private static final SimpleDateFormat FORMAT = TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS;

    public static final JsonSerializer<DateYYYYMMDDTHHMMSS> SERIALIZER;
    public static final JsonDeserializer<DateYYYYMMDDTHHMMSS> DESERIALIZER;

    static {
        SERIALIZER = new JsonSerializer<DateYYYYMMDDTHHMMSS>() {
            @Override
            public JsonElement serialize(DateYYYYMMDDTHHMMSS srcDate, Type typeOfSrc, JsonSerializationContext context) {
                // No calendar means an empty string in the JSON, never JSON null.
                return new JsonPrimitive(srcDate.toString() == null ? "" : srcDate.toString());
            }
        };
        DESERIALIZER = new JsonDeserializer<DateYYYYMMDDTHHMMSS>() {
            @Override
            public DateYYYYMMDDTHHMMSS deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // The deserializer never skips the default time zone; callers who need that use
                // the string constructor with true.
                Calendar calendar = TimeUtils.stringToCalendar(json.getAsString(), FORMAT, false);
                // When parsing yields no calendar, the field is set to null rather than to a
                // wrapper around null.
                return calendar == null ? null : new DateYYYYMMDDTHHMMSS(calendar);
            }
        };
    }

    public DateYYYYMMDDTHHMMSS(Calendar calendar) {
        super(calendar);
    }

    public DateYYYYMMDDTHHMMSS(String value, boolean skipDefaultTimeZone) {
        super(value, skipDefaultTimeZone);
    }

    @Override
    protected DateFormat getFormat() {
        return FORMAT;
    }
}
