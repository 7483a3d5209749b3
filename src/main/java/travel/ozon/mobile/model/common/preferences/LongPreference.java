/*
 * Maps Long to putLong and getLong. The 0L fallback in read is never reached, because get checks
 * contains first and set turns null into removal.
 */
package travel.ozon.mobile.model.common.preferences;

import android.content.SharedPreferences;

public class LongPreference extends BasePreference<Long> {

    public LongPreference(String key, Long defaultValue) {
        super(key, defaultValue);
    }

    @Override
    protected Long read(SharedPreferences prefs) {
        return prefs.getLong(mKey, 0L);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Long value) {
        editor.putLong(mKey, value);
    }
}
