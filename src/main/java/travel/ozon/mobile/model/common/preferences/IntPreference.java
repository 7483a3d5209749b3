/*
 * Maps Integer to putInt and getInt. The 0 fallback in read is never reached, because get checks
 * contains first and set turns null into removal.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;

public class IntPreference extends BasePreference<Integer> {

    public IntPreference(String key, Integer defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected Integer read(SharedPreferences prefs) {
        return prefs.getInt(mKey, 0);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Integer value) {
        editor.putInt(mKey, value);
    }
}
