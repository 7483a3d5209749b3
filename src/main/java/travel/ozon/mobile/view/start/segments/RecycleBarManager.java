/*
 * Owns the paints, bin bitmap and sizes of the recycle bar and forwards to a single RecycleBar.
 * The bar is created at the first layout because its constructor reads the view height; getBarTop,
 * setBarShown, draw and clear need it to exist. setBarShown also posts the new visibility on the
 * default EventBus.
 */
package travel.ozon.mobile.view.start.segments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import de.greenrobot.event.EventBus;

import travel.ozon.mobile.R;

public class RecycleBarManager extends BaseManager {
    private int mBinRadius;
    private int mBarHeightDelta;

    private Bitmap mBinBitmap;

    private Paint mPaintBar;
    private Paint mPaintCircle;
    private Paint mPaintRecycleBin;

    private BubblesManager mBubblesManager;

    private RecycleBar mRecycleBar;

    RecycleBarManager(SegmentsView segmentsView) {
        super(segmentsView);

        setToucheable(false);

        mBinRadius = getResources().getDimensionPixelSize(R.dimen.segments_bubble_recycle_radius);
        mBarHeightDelta = getResources().getDimensionPixelSize(R.dimen.segments_bar_recycle_height_delta);
        mBinBitmap = BitmapFactory.decodeResource(mSegmentsView.getResources(), R.drawable.recycle_bar);

        mPaintBar = new Paint();
        mPaintBar.setAntiAlias(true);
        mPaintBar.setColor(getResources().getColor(R.color.main_second_bg));
        mPaintBar.setStyle(Paint.Style.FILL);

        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);
        mPaintCircle.setStyle(Paint.Style.STROKE);
        mPaintCircle.setColor(getResources().getColor(R.color.segments_bubble_bg));
        mPaintCircle.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.segments_bubble_recycle_stroke_width));

        mPaintRecycleBin = new Paint();
        mPaintRecycleBin.setFilterBitmap(true);
    }

    void onSegmentsViewLayout() {
        if (mRecycleBar == null)
            mRecycleBar = new RecycleBar(this);
    }

    void setBubblesManager(BubblesManager bubblesManager) {
        mBubblesManager = bubblesManager;
    }

    int getBarTop() {
        return mRecycleBar.getBarTop();
    }

    int getBinRadius() {
        return mBinRadius;
    }

    int getBarHeight() {
        // The bin circle plus a margin above and below; for example, radius 40 and delta 15 give
        // 80 + 30 = 110 px.
        return mBinRadius * 2 + mBarHeightDelta * 2;
    }

    int getBinBitmapWidth() {
        return mBinBitmap.getWidth();
    }

    int getBinBitmapHeight() {
        return mBinBitmap.getHeight();
    }

    boolean isOnRecycleBar(Point pos) {
        // Uses the full bar height whether or not the bar is currently shown or mid-slide.
        return pos.y >= mSegmentsView.getHeight() - getBarHeight();
    }

    void setBarShown(boolean shown) {
        mRecycleBar.setBarShown(shown);

        // Posted as soon as the slide starts, not when it ends.
        EventBus.getDefault().post(new RecycleBottomBarChangeEvent(shown));
    }

    @Override
    void draw(Canvas canvas) {
        mRecycleBar.draw(canvas, mPaintBar, mPaintCircle, mPaintRecycleBin, mBinBitmap);
    }

    @Override
    void clear() {
        mRecycleBar.stopAnimators();
        // The replacement bar starts hidden, since mShown defaults to false.
        mRecycleBar = new RecycleBar(this);
    }
}
