/*
 * Builds a vertical list of selectable rows, each inflated from an item layout and tracked by a
 * CheckableViewHolder kept in checkableViewHolderList in the order added. A tap on a row goes from
 * the holder's click handler to toggleChecked. In single mode that checks the tapped row and
 * unchecks the rest; in multi mode it flips only that row. Either way the registered
 * OnItemCheckListener is told. Dividers are inserted between rows as they are added. Callers set
 * the listener and the mode before adding rows, because addView already notifies for rows added as
 * checked.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;

public class TrainDetailsCheckableLinearLayout extends LinearLayout {
    private final String TAG = "TrainDetailsFragment";
    private Context mContext;
    /**
     * Single receiver for both check callbacks; while it is null, notifications are dropped.
     */
    private OnItemCheckListener onItemClickListener;

    /**
     * Layout inflated for each row; it must contain the first-text id, which the holder binding
     * requires.
     */
    private int itemLayoutRes;
    /**
     * Holders in insertion order, one per row. The list does not follow child indexes, because
     * dividers sit between the rows. The third constructor can replace it with the caller's own
     * list object, which is then shared rather than copied.
     */
    private List<CheckableViewHolder> checkableViewHolderList = new ArrayList<>();
    /**
     * False gives radio-style taps, where a tap leaves only the tapped row checked; true lets each
     * row toggle on its own.
     */
    private boolean isMultichecked = false;
    private Toast toast;
    /**
     * When true, addView also puts a divider before the very first row.
     */
    private boolean continueCheckable = false;

    public TrainDetailsCheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Reads the row layout from the first styleable attribute and falls back to the standard
        // checkable item. The array is recycled in finally, so it is released even if reading
        // fails.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable
                .TrainDetailsCheckableLinearLayout, 0, 0);
        try {
            itemLayoutRes = typedArray.getResourceId(0, R.layout.train_details_checkable_item);
        } finally {
            typedArray.recycle();
        }
        init();
    }

    public TrainDetailsCheckableLinearLayout(Context context, @LayoutRes int itemLayoutRes) {
        super(context);
        mContext = context;
        this.itemLayoutRes = itemLayoutRes;
        init();
    }

    public TrainDetailsCheckableLinearLayout(Context context, boolean continueCheckable,
            List<CheckableViewHolder> checkableViewHolderList) {
        super(context);
        mContext = context;
        // A null list keeps the empty default list.
        if (checkableViewHolderList != null) {
            this.checkableViewHolderList = checkableViewHolderList;
        }
        this.continueCheckable = continueCheckable;
        this.itemLayoutRes = R.layout.train_details_checkable_item;
        init();
    }

    /**
     * Requires the layout params to still be AppBarLayout.LayoutParams, as init sets them, or the
     * cast fails. It adds exit-until-collapsed to the flags from init, so the set minimum height
     * stays visible while the app bar collapses.
     */
    public void setMinimumHeight() {
        setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.train_carriage_item_height));
        ((AppBarLayout.LayoutParams) getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams
                .SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Default params make the view scroll off with an app bar and snap.
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        setLayoutParams(params);
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        // sample items for the layout preview
        if (isInEditMode()) {
            SpannedStringBuilder s = new SpannedStringBuilder(mContext);
            s.append("от 12900 ");
            s.append("Р");
            s.append(" на всех");
            addView(true, s.build(), "2Л", "test");
            s.clear();
            s.append("от 13900 ");
            s.append("Р");
            s.append(" на всех");
            addView(false, s.build(), "2У", "test");
            s.clear();
            s.append("от 15200 ");
            s.append("Р");
            s.append(" на всех");
            addView(false, s.build(), "2Т", "test");
        }
    }

    public void setInterface(OnItemCheckListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setMultiCheckedModeOn(boolean isMultiCheckedMode) {
        this.isMultichecked = isMultiCheckedMode;
    }

    /**
     * Single-mode notification carrying the row view that became checked.
     */
    void notifyItemCheckListener(View v) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemChecked(v);
        }
    }

    /**
     * Multi-mode notification without a view, so the listener can query getCheckedItems or
     * getAllItems for the current state.
     */
    void notifyItemsCheckedStateListener() {
        if (onItemClickListener != null) {
            onItemClickListener.onItemsCheckedStateChange();
        }
    }

    @Override
    public void addView(View child) {
        // getChildCount counts dividers too. For rows A, B and C the children become A, divider,
        // B, divider, C; with continueCheckable they become divider, A, divider, B, divider, C.
        if (getChildCount() > 0 || continueCheckable) {
            super.addView(getDividerWithMargins());
        }
        super.addView(child);
    }

    private View getDividerWithMargins() {
        // Inflated without a parent, so the root's layout_ attributes from XML are ignored and the
        // parent's default params apply.
        return LayoutInflater.from(mContext).inflate(R.layout.train_details_divider_with_margins, null);
    }

    private View getDividerFull() {
        return LayoutInflater.from(mContext).inflate(R.layout.train_details_divider_full, null);
    }

    public void addView(boolean isChecked, Spanned textFirst, String textSecond, String description) {
        // Same as the five-argument form, with seatSetIndex -1.
        addView(isChecked, textFirst, textSecond, description, -1);
    }

    /**
     * The holder is bound first, then the check state and texts are set, and the holder goes into
     * the list and the view tag. Only after that is the listener told, so a listener calling
     * getCheckedItems already sees the new row. The view is attached last, after that
     * notification.
     */
    public void addView(boolean checked, Spanned textFirst, String textSecond, String description, int seatSetIndex) {
        View v = LayoutInflater.from(mContext).inflate(itemLayoutRes, null);
        // Gives each inflated row its own id, which the holder copies into its id field.
        v.setId(CommonUtils.generateViewId());
        // Routes row taps back into this layout, so check state changes stay centralized in
        // toggleChecked.
        CheckableViewHolder holder = new CheckableViewHolder(v, description, new CheckableViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View v) {
                toggleChecked(v);
            }
        });
        holder.setSeatSetIndex(seatSetIndex);
        holder.setChecked(checked);
        holder.firstText.setText(textFirst);
        holder.setServiceGrade(textSecond);
        checkableViewHolderList.add(holder);
        v.setTag(holder);
        if (checked) {
            if (isMultichecked) {
                notifyItemsCheckedStateListener();
            } else {
                notifyItemCheckListener(v);
            }
        }
        addView(v);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        checkableViewHolderList.clear();
    }

    private void toggleChecked(View v) {
        // Relies on the tag set in addView(...), so only rows added there can be toggled.
        CheckableViewHolder holder = ((CheckableViewHolder) v.getTag());
        if (!isMultichecked) {
            // In single mode a tap on an already checked row does nothing, so the selection stays
            // and no callback fires.
            if (!holder.checked) {
                holder.setChecked(true);
                // CheckableViewHolder does not override equals, so indexOf finds exactly the
                // tapped holder. Every other row is unchecked, including rows that were added as
                // checked.
                int checkedIndex = checkableViewHolderList.indexOf(holder);
                for (int i = 0; i < checkableViewHolderList.size(); i++) {
                    if (i != checkedIndex) {
                        checkableViewHolderList.get(i).setChecked(false);
                    }
                }
                notifyItemCheckListener(v);
            }
        } else {
            holder.setChecked(!holder.checked);
            notifyItemsCheckedStateListener();
        }
        invalidate();
    }

    /**
     * Returns a new list of the checked holders in row order, empty when none are checked.
     */
    public List<CheckableViewHolder> getCheckedItems() {
        List<CheckableViewHolder> list = new ArrayList<>();
        for (int i = 0; i < checkableViewHolderList.size(); i++) {
            if (checkableViewHolderList.get(i).checked) {
                list.add(checkableViewHolderList.get(i));
            }
        }
        return list;
    }

    public List<CheckableViewHolder> getAllItems() {
        // Returns the live backing list, so changes made to it also change what this layout tracks
        // and toggles.
        return checkableViewHolderList;
    }

    private void showText(String string) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(mContext, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void setMsg(String msg) {
        CommonUtils.logD(TAG, msg);
    }

    /**
     * Both callbacks default to no-ops, so a subclass overrides only the one for the mode in use.
     * They are package-private, so an override only takes effect from this package.
     */
    public static abstract class OnItemCheckListener {
        void onItemChecked(View v) {
        }

        void onItemsCheckedStateChange() {
        }
    }

    /**
     * Holds one row's bound views, its check state and the texts for the info dialog. It is the
     * click listener for both the row and the info image.
     */
    public static class CheckableViewHolder implements View.OnClickListener {
        public @Nullable
        @Bind(R.id.train_details_checkable_check_box) ImageView checkBox;
        public @Bind(R.id.train_details_checkable_first_text) TextView firstText;
        public @Nullable
        @Bind(R.id.train_details_checkable_second_text) TextView secondText;
        public @Nullable
        @Bind(R.id.train_details_checkable_info_img) ImageView infoImage;
        View item;
        /**
         * Copy of the row id taken at construction; changing the view's id later does not update
         * it.
         */
        public int id;
        /**
         * Written only by setChecked, which keeps the indicator in step with it; toggleChecked
         * reads it directly.
         */
        private boolean checked = false;
        ItemClickListener itemListener;
        public String description;
        public String serviceGrade;
        /**
         * -1 for rows added through the four-argument addView.
         */
        public int seatSetIndex;

        public CheckableViewHolder(View v, String description, ItemClickListener l) {
            // Binding runs first because the info-image null check below needs the injected
            // fields.
            ButterKnife.bind(this, v);
            item = v;
            id = item.getId();
            item.setOnClickListener(this);
            itemListener = l;
            this.description = description;
            if (infoImage != null) {
                infoImage.setOnClickListener(this);
            }
        }

        /**
         * Leaves itemListener and description null, so row taps do nothing and the info dialog
         * stays closed until description is assigned.
         */
        public CheckableViewHolder(View v) {
            ButterKnife.bind(this, v);
            item = v;
            id = item.getId();
            item.setOnClickListener(this);
            if (infoImage != null) {
                infoImage.setOnClickListener(this);
            }
        }

        private void showInfoDialog(String description) {
            // The title is the format string filled with serviceGrade. The close button's empty
            // handler is enough because AlertDialog buttons dismiss the dialog themselves.
            AlertDialog dialog = new AlertDialog.Builder(item.getContext(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(String.format(item.getContext().getResources().getString(R.string.train_details_service_grade_dialog_title),
                            serviceGrade))
                    .setMessage(description)
                    .setNegativeButton(item.getContext().getResources().getString(R.string.common_close).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .create();
            dialog.show();
        }

        @Override
        public void onClick(View v) {
            // Tells the two click sources apart by view type, handling the info image as an
            // ImageView and anything else as a row tap. The dialog opens only when both
            // description and serviceGrade are set.
            if (v instanceof ImageView) {
                if (description != null && serviceGrade != null) {
                    showInfoDialog(description);
                }
            } else {
                if (itemListener != null) {
                    itemListener.onItemClick(v);
                }
            }
        }

        void setSeatSetIndex(int index) {
            this.seatSetIndex = index;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            // With a check-box view, state is shown through visibility. INVISIBLE keeps the box's
            // space, so the text does not shift.
            if (checkBox != null) {
                checkBox.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            } else {
                // Without a check box, a checkbox drawable tinted with the header color is placed
                // to the right of the first text.
                int img = checked ? R.drawable.ic_checkbox_full : R.drawable.ic_checkbox_empty;
                Drawable drawable = ContextCompat.getDrawable(item.getContext(), img);
                // mutate gives this drawable its own state, so the tint does not spread to other
                // uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(item.getContext(), R.color.v20_color_header), PorterDuff.Mode.SRC_ATOP);
                firstText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        }

        public void setServiceGrade(String textSecond) {
            // Stored even without a second text view, because the info dialog's title and its
            // enabling check both use it.
            this.serviceGrade = textSecond;
            if (secondText != null)
                secondText.setText(String.format(item.getContext().getString(R.string.train_details_service_grade_hint),
                        textSecond));
        }

        public String getMainText() {
            return firstText.getText().toString();
        }

        interface ItemClickListener {
            void onItemClick(View v);
        }
    }
}
