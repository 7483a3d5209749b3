/*
 * Image view that reads normal, pressed and disabled colors from layout attributes and replaces
 * its drawable with a ColoredStateListDrawable tinted by them. It has only the attribute-set
 * constructor, so it is built by layout inflation.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.utils.ColoredStateListDrawable;

public class ColoredStateListImageView extends ImageView {
    private int mNormalColor;
    private int mPressedColor;
    private int mDisabledColor;

    public ColoredStateListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredStateListImageView);
        if (typedArray != null) {
            // Attribute indices: 0 - pressed, 1 - normal, 2 - disabled
            mNormalColor = typedArray.getColor(1, Color.WHITE);
            // Pressed and disabled fall back to the normal color, which itself falls back to
            // white. For example, setting only normal to red gives red in all three states.
            mPressedColor = typedArray.getColor(0, mNormalColor);
            mDisabledColor = typedArray.getColor(2, mNormalColor);

            typedArray.recycle();
            // mutate keeps this tint from spreading to other views that share the same drawable
            // state.
            setImageDrawable(new ColoredStateListDrawable(getDrawable().mutate(), mNormalColor, mPressedColor, mDisabledColor));
        }
    }
}
