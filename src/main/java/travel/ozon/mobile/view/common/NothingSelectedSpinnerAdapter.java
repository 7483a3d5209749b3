/*
 * Shifts a subclass's data list down by one so that spinner position 0 is a placeholder row.
 * Subclasses answer count, item and text by data position, and this class does the +1/-1
 * translation in getCount, getItem, getView and getDropDownView. Through the spinner it was given,
 * it maps the current selection back to a data item. Replacing the placeholder item refreshes the
 * views so a spinner on row 0 shows the new text.
 */
package travel.ozon.mobile.view.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter with a "nothing selected" row before the data items. That row shows the text
 * of a placeholder item (e.g. a value the data lacks) while no data item is selected; it is empty
 * in the drop-down list, so it can't be picked. Spinner position = data position + 1.
 */
public abstract class NothingSelectedSpinnerAdapter<T> extends BaseAdapter {
    private static final int NOTHING_SELECTED_POSITION = 0;

    private final NothingSelectedSpinner mSpinner;
    private T mNothingSelectedDataItem;

    public NothingSelectedSpinnerAdapter(NothingSelectedSpinner spinner) {
        mSpinner = spinner;
    }

    protected abstract String getNothingSelectedText(T nothingSelectedDataItem);

    protected abstract String getItemText(int position);

    protected abstract int getDataItemCount();

    public abstract T getDataItem(int position);

    /**
     * The data item the spinner shows, or null for the "nothing selected" row.
     */
    public T getSelectedDataItem() {
        // e.g. spinner position 0 gives -1 and returns null, and position 3 gives data item 2. An
        // invalid position of -1 gives -2, which is also null.
        int position = mSpinner.getSelectedItemPosition() - 1;
        return position >= 0 && position < getDataItemCount() ? getDataItem(position) : null;
    }

    public T getNothingSelectedDataItem() {
        return mNothingSelectedDataItem;
    }

    public void setNothingSelectedDataItem(T item) {
        mNothingSelectedDataItem = item;
        // Re-renders the spinner so a spinner sitting on row 0 shows the new placeholder text.
        notifyDataSetChanged();
    }

    /**
     * @param position data position, or -1 for "nothing selected"
     */
    public void setSelection(int position) {
        // -1 becomes spinner position 0, the placeholder row; data position n becomes n + 1.
        mSpinner.setSelection(position + 1);
    }

    @Override
    public int getCount() {
        return getDataItemCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the placeholder item, which may be null.
        return position == NOTHING_SELECTED_POSITION ? mNothingSelectedDataItem : getDataItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner draws its current row with this, so row 0 shows the placeholder text
        // here even though the drop-down hides it.
        TextView view = getTextView(android.R.layout.simple_spinner_item, convertView, parent);
        view.setText(getText(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == NOTHING_SELECTED_POSITION) {
            // A plain view measures to zero height, which hides the row.
            return new View(parent.getContext());
        }
        TextView view = getTextView(android.R.layout.simple_spinner_dropdown_item, convertView, parent);
        view.setText(getItemText(position - 1));
        return view;
    }

    private String getText(int position) {
        if (position != NOTHING_SELECTED_POSITION) {
            return getItemText(position - 1);
        }
        // With no placeholder item, the row is blank.
        return mNothingSelectedDataItem == null ? "" : getNothingSelectedText(mNothingSelectedDataItem);
    }

    private static TextView getTextView(int layoutRes, View convertView, ViewGroup parent) {
        // The drop-down list reuses views of both kinds, so only a TextView is recycled.
        return convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }
}
