/*
 * A setting whose value is one constant of an enum, edited with a labelled Spinner listing every
 * constant by name in declaration order. getView builds a vertical layout with the label at child
 * 0 and the spinner at child 1, and save relies on that layout to map the spinner position back to
 * a constant. The enum type comes from the current value's class, so the value must not be null.
 */
package travel.ozon.mobile.view.common.preferences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PropertyVariant<T extends Enum> extends PropertyBase {

    public PropertyVariant(T defValue) {
        mValue = defValue;
    }

    public T getValue() {
        return mValue;
    }

    public View getView(Context context, String text) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView valueView = new TextView(context);
        valueView.setText(text);
        layout.addView(valueView);

        Spinner spinner = new Spinner(context);
        int selectedItem = 0;
        int i = 0;
        List<String> list = new ArrayList<>();
        // For an enum {A, B, C} with value B, the list is ["A","B","C"] and selectedItem ends as
        // 1.
        for (Enum item : ((Class<? extends Enum>) mValue.getClass()).getEnumConstants()) {
            if (item == mValue)
                selectedItem = i;
            list.add(item.name());
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setSelection(selectedItem);

        layout.addView(spinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setTag(this);

        return layout;
    }

    @Override
    public void load() {
    }

    @Override
    public void save(View view) {
        if (view != null && view instanceof LinearLayout) {
            // Child index 1 is the spinner, because getView adds the label first.
            if (((LinearLayout) view).getChildCount() > 1 && ((LinearLayout) view).getChildAt(1) instanceof Spinner) {
                Spinner spinner = (Spinner) ((LinearLayout) view).getChildAt(1);

                int selectedValue = 0;
                // A position outside the constant range, including -1 for no selection, falls back
                // to 0, the first declared constant.
                if (spinner != null && spinner.getSelectedItemPosition() >= 0 &&
                        spinner.getSelectedItemPosition() < ((Class<? extends Enum>) mValue.getClass()).getEnumConstants().length)
                    selectedValue = spinner.getSelectedItemPosition();

                mValue = (T) ((Class<? extends Enum>) mValue.getClass()).getEnumConstants()[selectedValue];
            }
        }
    }

    private T mValue;
}
