/*
 * A boolean setting edited through a CheckBox: getView builds a box showing the value and tags it
 * with this property, and save reads the box back. Persistent keeps the value in shared
 * preferences under its key, so load should run before getView for the stored value to show.
 */
package travel.ozon.mobile.view.common.preferences;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import travel.ozon.mobile.model.common.preferences.BasePreference;

public class PropertyFlag extends PropertyBase {

    public PropertyFlag(boolean defValue) {
        mValue = defValue;
    }

    public View getView(Context context, String text) {
        CheckBox checkbox = new CheckBox(context);
        checkbox.setText(text);
        checkbox.setChecked(mValue);
        // The tag lets code holding only the view find the property that built it.
        checkbox.setTag(this);

        return checkbox;
    }

    public boolean isOn() {
        return mValue;
    }

    @Override
    public void load() {
    }

    @Override
    public void save(View view) {
        // Views of any other type leave the value unchanged.
        if (view != null && view instanceof CheckBox)
            mValue = ((CheckBox) view).isChecked();
    }

    protected boolean mValue;

    public static class Persistent extends PropertyFlag {

        public Persistent(boolean defValue, String prefId) {
            super(defValue);
            mPrefId = prefId;
        }

        @Override
        public void load() {
            super.load();
            // The current value is the fallback, so with no stored key the constructor default
            // remains.
            mValue = BasePreference.getPrefs().getBoolean(mPrefId, mValue);
        }

        @Override
        public void save(View view) {
            super.save(view);
            // commit writes synchronously, so the value is on disk when save returns.
            BasePreference.getPrefs().edit().putBoolean(mPrefId, mValue).commit();
        }

        private final String mPrefId;
    }
}
