package travel.ozon.mobile.view.utils;

import android.widget.BaseAdapter;

import travel.ozon.mobile.model.common.CursorModel;

/**
 * Custom {@link BaseAdapter} which used data provided by {@link CursorModel}.
 * @param <DataItemType> concrete model data item type.
 * @param <ErrorType> custom error object type provided by model.
 * @param <StateType> custom model state object type.
 */
public abstract class CursorAdapter<DataItemType, ErrorType, StateType> extends BaseAdapter {
    /**
     * Flag whether it is necessary to use model data.
     */
    protected boolean mDataValid = true;
    /**
     * Cursor model used in adapter to maintain data.
     */
    private final CursorModel<DataItemType, ErrorType, StateType> mCursorModel;

    /**
     * Creates new adapter instance with provided model.
     * @param cursorModel model which will be using in adapter.
     */
    public CursorAdapter(CursorModel cursorModel) {
        mCursorModel = cursorModel;
    }

    /**
     * While data is invalidated, the adapter reports zero items and returns null items without
     * touching the model.
     */
    @Override
    public int getCount() {
        return mDataValid ? mCursorModel.getCount() : 0;
    }

    @Override
    public DataItemType getItem(int position) {
        return mDataValid ? mCursorModel.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with an item when the data changes.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is set before observers are told, so getCount already reflects it during their
        // callbacks.
        mDataValid = true;

        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mDataValid = false;

        super.notifyDataSetInvalidated();
    }
}
