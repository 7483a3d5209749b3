/*
 * Wraps one string key. The list forms serialize through App's Gson with the fixed List<String>
 * and List<Boolean> types and still go through get and set. Removal and the default value
 * therefore behave for lists exactly as for the plain string.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import travel.ozon.mobile.App;

/**
 * A string value. The list forms keep the list as a JSON array in the same string, so an unset
 * key gives a null list and set...List(null) removes the key.
 */
public class StringPreference extends BasePreference<String> {

    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {
    }.getType();

    private static final Type BOOLEAN_LIST_TYPE = new TypeToken<List<Boolean>>() {
    }.getType();

    public StringPreference(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected String read(SharedPreferences prefs) {
        return prefs.getString(mKey, null);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, String value) {
        editor.putString(mKey, value);
    }

    public List<String> getAsStringList() {
        return fromJson(STRING_LIST_TYPE);
    }

    /**
     * E.g. ["a", "b"] is stored as the text ["a","b"]. An empty list stores "[]" and reads back as
     * an empty list, not null.
     */
    public void setAsStringList(List<String> list) {
        set(list == null ? null : App.getGson().toJson(list, STRING_LIST_TYPE));
    }

    public List<Boolean> getAsBooleanList() {
        return fromJson(BOOLEAN_LIST_TYPE);
    }

    public void setAsBooleanList(List<Boolean> list) {
        set(list == null ? null : App.getGson().toJson(list, BOOLEAN_LIST_TYPE));
    }

    /**
     * Parses whatever get returns, so a non-null default would be parsed as JSON for an unset key.
     * Text that is not a JSON array of the right kind makes Gson throw.
     */
    private <L> List<L> fromJson(Type type) {
        final String value = get();
        return value == null ? null : App.getGson().<List<L>>fromJson(value, type);
    }
}
