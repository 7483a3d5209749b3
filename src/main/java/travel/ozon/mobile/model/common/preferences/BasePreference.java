/*
 * Subclasses only map one type to and from the store. This class chooses between the stored value
 * and the default, and turns null into removal. Each get and set fetches the default shared
 * preferences anew, so nothing is cached here.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import travel.ozon.mobile.App;

/**
 * One value under one key of the app's default shared preferences. get() gives the default while
 * the key is unset; set(null) removes the key, so get() gives the default again.
 */
public abstract class BasePreference<T> {

    protected final String mKey;

    protected final T mDefaultValue;

    protected BasePreference(String key, T defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public T get() {
        final SharedPreferences prefs = getPrefs();
        // contains is checked first, so for an unset key get returns mDefaultValue and never the
        // fallback a subclass passes to its getter.
        return prefs.contains(mKey) ? read(prefs) : mDefaultValue;
    }

    public void set(T value) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        if (value == null) {
            editor.remove(mKey);
        } else {
            write(editor, value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this already sees the new value.
        editor.apply();
    }

    public void clear() {
        set(null);
    }

    protected abstract T read(SharedPreferences prefs);

    protected abstract void write(SharedPreferences.Editor editor, T value);
}
