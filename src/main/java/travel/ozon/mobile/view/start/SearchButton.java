/*
 * Button whose label switches between a search text and a cancel text according to a two-value
 * state. The one-argument constructor takes the texts from string resources, and the others take
 * them from the SearchButton styled attributes. Each constructor then sets the off state, which
 * shows the search text. setState relabels at once, while setFindText and setCancelText only take
 * effect at the next checkState.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.Button;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import travel.ozon.mobile.R;

public class SearchButton extends Button{

    public static final int STATE_SEARCHING_ON = 1;
    public static final int STATE_SEARCHING_OFF = 2;

    /**
     * All instances share this value. It stays 0 until a SearchButton is built with an
     * AttributeSet, and each such build overwrites it with the dimension resource.
     */
    private static int height = 0;

    @IntDef({STATE_SEARCHING_ON, STATE_SEARCHING_OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface States {
    }

    @States private int currentState;

    private String searchText;
    private String cancelText;

    public SearchButton(Context context) {
        super(context);
        init(context);
    }

    public SearchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context) {
        try {
            searchText = context.getString(R.string.avia_search);
            cancelText = context.getString(R.string.common_cancel);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        initDefState();
    }

    private void init(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchButton,
                    0, 0);
            searchText = a.getString(R.styleable.SearchButton_findText);
            cancelText = a.getString(R.styleable.SearchButton_cancelText);

            // Recycling hands the TypedArray back for reuse, so both strings have to be read
            // before this call.
            a.recycle();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        height = getResources().getDimensionPixelSize(R.dimen.avia_fragment_search_btn_height);
        initDefState();
    }

    private void initDefState() {
        this.currentState = STATE_SEARCHING_OFF;
        checkState();
    }

    public void setState(@States int state) {
        currentState = state;
        checkState();
    }

    public void setFindText(String findText) {
        this.searchText = findText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void checkState() {
        // Any value other than STATE_SEARCHING_ON shows the search text, including a value that
        // bypasses the IntDef check.
        if (currentState == STATE_SEARCHING_ON) {
            setText(cancelText);
        } else {
            setText(searchText);
        }
    }

    @States public int getState() {
        return currentState;
    }

    public static int getSearchButtonHeight() {
        return height;
    }

}
