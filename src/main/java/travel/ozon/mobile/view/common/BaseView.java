/*
 * Sizes a custom-drawn View from two values a subclass gives to init. onMeasure resolves width and
 * height separately against the parent's MeasureSpecs. Until init is called, both desired sizes
 * are 0.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * View that draws itself at a desired size given by init(width, height). That size is what it
 * asks for in onMeasure, within the parent's limits; MATCH_PARENT takes all the parent offers.
 */
public class BaseView extends View {
    private int mDesiredWidth;
    private int mDesiredHeight;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param width  desired width in pixels, or ViewGroup.LayoutParams.MATCH_PARENT
     * @param height desired height in pixels, or ViewGroup.LayoutParams.MATCH_PARENT
     */
    protected void init(int width, int height) {
        mDesiredWidth = width;
        mDesiredHeight = height;
        // Needed because the new size only takes effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDesiredSize(mDesiredWidth, widthMeasureSpec), getDesiredSize(mDesiredHeight, heightMeasureSpec));
    }

    private static int getDesiredSize(int desired, int measureSpec) {
        if (desired == ViewGroup.LayoutParams.MATCH_PARENT) {
            // The spec's size is returned in every mode, including UNSPECIFIED, where it may be 0.
            return MeasureSpec.getSize(measureSpec);
        }
        // resolveSize gives the spec size for EXACTLY, the smaller of desired and limit for
        // AT_MOST, and desired for UNSPECIFIED. For example, desired 300 under AT_MOST 200
        // measures 200.
        return resolveSize(desired, measureSpec);
    }
}
