/*
 * Fills the view with a highlight whose right edge has an inward V notch 12dp deep. onLayout
 * rebuilds the outline from the current size, and draw only paints that cached path with the
 * single fill paint set up in init.
 */
package travel.ozon.mobile.view.results;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

public class FaresSelectionView extends View {

    private Paint  mPaint;
    private Path   mPath         = new Path();
    private int    mTriangleHeight;

    public FaresSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FaresSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaresSelectionView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.fare_selection));
        mPaint.setStyle(Paint.Style.FILL);
        mTriangleHeight = CommonUtils.dpToPx(getContext(), 12);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reset drops the previous outline, and with no moveTo the path starts at (0,0). Example:
        // width 100, height 60 and a 36px notch give the points (99,0), (64,30), (99,58), (0,59),
        // then back to (0,0).
        mPath.reset();
        mPath.lineTo(getWidth() - 1, 0);
        mPath.lineTo(getWidth() - mTriangleHeight, getHeight() / 2);
        mPath.lineTo(getWidth() - 1, getHeight() - 2);
        mPath.lineTo(0, getHeight() - 1);
        mPath.lineTo(0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
