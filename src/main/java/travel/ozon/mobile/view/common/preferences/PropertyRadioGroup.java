/*
 * A single-choice setting stored as a zero-based position, edited through a RadioGroup built from
 * a list of labels. -1 means no position chosen, in which case getView checks the caller's default
 * index instead. save turns the checked button back into its child index, and Persistent stores
 * that index under a preference key.
 */
package travel.ozon.mobile.view.common.preferences;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import travel.ozon.mobile.model.common.preferences.BasePreference;

public class PropertyRadioGroup extends PropertyBase {

    public PropertyRadioGroup(int position) {
        super();
        mPosition = position;
    }

    /**
     * For items {"A","B","C"} with mPosition 2, the third button is checked; with mPosition -1 and
     * indexDefaultItem 0, the first is.
     */
    public View getView(Context context, String[] items, int indexDefaultItem) {
        RadioGroup radiogroup = new RadioGroup(context);
        for (int i = 0; i < items.length; i++) {
            RadioButton newRadioButton = new RadioButton(context);
            newRadioButton.setText(items[i]);
            radiogroup.addView(newRadioButton);
            // An out-of-range position, or an out-of-range default when unset, leaves no button
            // checked.
            if (mPosition != -1) {
                if (i == mPosition) {
                    radiogroup.check(newRadioButton.getId());
                }
            } else {
                if (i == indexDefaultItem) {
                    radiogroup.check(newRadioButton.getId());
                }
            }
        }
        radiogroup.setTag(this);
        return radiogroup;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public void load() {
    }

    @Override
    public void save(View view) {
        if (view != null && view instanceof RadioGroup) {
            // With nothing checked this id is -1, findViewById finds no view, and indexOfChild
            // then yields -1, returning the property to its unset state.
            int selectedID = ((RadioGroup) view).getCheckedRadioButtonId();
            View radioButton = view.findViewById(selectedID);
            mPosition = ((RadioGroup) view).indexOfChild(radioButton);
        }
    }

    protected int mPosition = -1;

    public static class Persistent extends PropertyRadioGroup {

        public Persistent(int defValue, String prefId) {
            super(defValue);
            mPrefId = prefId;
        }

        @Override
        public void load() {
            super.load();
            // The stored int overrides the constructor position only when the key exists.
            mPosition = BasePreference.getPrefs().getInt(mPrefId, mPosition);
        }

        @Override
        public void save(View view) {
            super.save(view);
            BasePreference.getPrefs().edit().putInt(mPrefId, mPosition).commit();
        }

        private final String mPrefId;
    }
}
