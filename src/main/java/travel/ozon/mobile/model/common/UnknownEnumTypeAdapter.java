/*
 * A Gson factory that, for each enum type Gson asks about, builds two lookup maps (serialized name
 * to constant and constant to name) and returns an adapter that only consults them. Gson calls
 * create for every type it meets. A null return makes it try its other factories, so non-enum
 * types pass through untouched.
 */
package travel.ozon.mobile.model.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes every enum by its constant name, or by the constant's @SerializedName value
 * (and alternates) where it has one. A value that names no constant reads as null instead of
 * failing the whole parse.
 */
public class UnknownEnumTypeAdapter implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Enum itself has no constants to list, so it is declined along with every non-enum type.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // A constant with a body is an anonymous subclass of its enum.
        if (!rawType.isEnum()) {
            rawType = rawType.getSuperclass();
        }

        // Both maps are filled once here and captured by the adapter, so the annotation reflection
        // runs when the adapter is made, not on every read or write.
        final Map<String, T> nameToConstant = new HashMap<>();
        final Map<T, String> constantToName = new HashMap<>();
        for (Object constant : rawType.getEnumConstants()) {
            @SuppressWarnings("unchecked")
            final T value = (T) constant;
            String name = ((Enum<?>) constant).name();
            try {
                final SerializedName annotation = rawType.getField(name).getAnnotation(SerializedName.class);
                if (annotation != null) {
                    name = annotation.value();
                    // Alternates are only accepted on read. They are put before the main name, so
                    // if an alternate equals another constant's main name, whichever constant is
                    // put later wins.
                    for (String alternate : annotation.alternate()) {
                        nameToConstant.put(alternate, value);
                    }
                }
            } catch (NoSuchFieldException ignored) {
                // every constant is a public field of its enum
            }
            // E.g. with @SerializedName(value = "eco", alternate = {"ECO"}) on Economy, both "eco"
            // and "ECO" read as Economy and Economy writes as "eco". Matching is case-sensitive,
            // so "Eco" reads as null.
            nameToConstant.put(name, value);
            constantToName.put(value, name);
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // A null constant is written as JSON null.
                out.value(value == null ? null : constantToName.get(value));
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // nextString also accepts a number token and returns its text. A boolean, object
                // or array token makes it throw instead of returning null.
                return nameToConstant.get(in.nextString());
            }
        };
    }
}
