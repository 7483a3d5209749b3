/*
 * Stores the constant's name and maps it back with Enum.valueOf over the default's declaring
 * class. getDeclaringClass also covers constants that have bodies.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;

/**
 * Stored as the constant's name; the enum class is taken from the default value, so it must not
 * be null.
 */
public class EnumPreference<E extends Enum<E>> extends BasePreference<E> {

    public EnumPreference(String key, E defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected E read(SharedPreferences prefs) {
        // A stored name that no constant has, e.g. after a constant is renamed, makes valueOf
        // throw IllegalArgumentException.
        return Enum.valueOf(mDefaultValue.getDeclaringClass(), prefs.getString(mKey, null));
    }

    @Override
    protected void write(SharedPreferences.Editor editor, E value) {
        editor.putString(mKey, value.name());
    }
}
