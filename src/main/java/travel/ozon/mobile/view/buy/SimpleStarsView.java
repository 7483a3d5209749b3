/*
 * Read-only row of five star slots: the first mStarCount slots get the filled star bitmap, the
 * rest a gray-tinted copy of it. onMeasure splits the width into equal slots, and onDraw places
 * the bitmaps left to right at those offsets. The count is set at construction or through
 * setStarCount, and it is kept across instance-state save and restore.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

public class SimpleStarsView extends View {
    private final int MAX_STAR_COUNT = 5;

    private Paint mPaintBitmap;
    private Bitmap mStarFilledBitmap;
    private Bitmap mStarEmptyBitmap;
    /**
     * Number of filled stars drawn from the left; the slots after them are drawn empty.
     */
    private int mStarCount = 0;
    private int itemWidth;

    public SimpleStarsView(Context context) {
        super(context);
        init();
    }

    public SimpleStarsView(Context context, int starCount) {
        super(context);
        mStarCount = starCount;
        init();
    }

    public SimpleStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleStarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The filled star is decoded once; the empty star is a mutable ARGB_8888 copy recoloured
        // with gray9, so both share the same shape and size.
        options.inMutable = true;
        mStarFilledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star_filled, 
                options);
        mStarEmptyBitmap = mStarFilledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        CommonUtils.colorizeBitmap(mStarEmptyBitmap, getResources().getColor(R.color.gray9));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Each star gets an equal share of the width; for example, 500 px gives 100 px per slot.
        // Bitmaps are drawn unscaled from the top edge.
        this.itemWidth = parentWidth / MAX_STAR_COUNT;
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setStarCount(int starCount) {
        mStarCount = starCount;
        // Redraws at once with the new count.
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putInt("starCount", mStarCount);
        return b;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));
        mStarCount = b.getInt("starCount");
    }

    @Override
    public void onDraw(Canvas canvas) {
        int left = 0;
        // Each filled star moves the left offset on by one slot width.
        for (int i = 0; i < mStarCount; i++) {
            canvas.drawBitmap(mStarFilledBitmap, left, 0, mPaintBitmap);
            left += itemWidth;
        }

        if (mStarCount < MAX_STAR_COUNT) {
            // Starting at mStarCount + 1 draws MAX_STAR_COUNT - mStarCount empty stars; 3 filled
            // leave 2 empty at offsets 3 and 4 times itemWidth.
            for (int i = mStarCount + 1; i <= MAX_STAR_COUNT; i++) {
                canvas.drawBitmap(mStarEmptyBitmap, left, 0, mPaintBitmap);
                left += itemWidth;
            }
        }
    }
}
