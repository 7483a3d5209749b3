/*
 * Maps Boolean to putBoolean and getBoolean. The false fallback in read is never reached, because
 * get checks contains first and set turns null into removal.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;

public class BoolPreference extends BasePreference<Boolean> {

    public BoolPreference(String key, Boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected Boolean read(SharedPreferences prefs) {
        return prefs.getBoolean(mKey, false);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Boolean value) {
        editor.putBoolean(mKey, value);
    }
}
