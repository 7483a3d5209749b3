/*
 * A free-text setting edited through a single-line EditText, with an optional numeric reading of
 * the text. getView shows the current text with the given hint and input type and tags the field
 * with this property. save copies the field's text back. Persistent also loads and stores the text
 * as a string preference under its key.
 */
package travel.ozon.mobile.view.common.preferences;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import travel.ozon.mobile.model.common.preferences.BasePreference;
import travel.ozon.mobile.utils.CommonUtils;

public class PropertyText extends PropertyBase {

    public PropertyText(String defValue) {
        mText = defValue;
    }

    public String getText() {
        return mText;
    }

    /**
     * Parsing is delegated to stringToInt, with defaultValue as its fallback argument.
     */
    public int getNumberFromText(int defaultValue) {
        return  CommonUtils.stringToInt(mText, defaultValue);
    }

    public View getView(Context context, String hintText, int inputType) {
        EditText edittext = new EditText(context);
        // setSingleLine and setMaxLines(1) together keep the field to one line.
        edittext.setSingleLine();
        edittext.setMaxLines(1);
        edittext.setHint(hintText);
        edittext.setText(mText);
        // inputType takes InputType flags, which can restrict entry to digits for use with
        // getNumberFromText.
        edittext.setInputType(inputType);
        edittext.setTag(this);

        return edittext;
    }

    @Override
    public void load() {
    }

    @Override
    public void save(View view) {
        // Non-EditText views are ignored, leaving the previous text.
        if (view != null && view instanceof EditText)
            mText = ((EditText) view).getText().toString();
    }

    protected String mText;

    public static class Persistent extends PropertyText {

        public Persistent(String defValue, String prefId) {
            super(defValue);
            mPrefId = prefId;
        }

        @Override
        public void load() {
            super.load();
            // The current text is the default, so a missing key keeps the constructor value.
            mText = BasePreference.getPrefs().getString(mPrefId, mText);
        }

        @Override
        public void save(View view) {
            super.save(view);
            BasePreference.getPrefs().edit().putString(mPrefId, mText).commit();
        }

        private final String mPrefId;
    }
}
