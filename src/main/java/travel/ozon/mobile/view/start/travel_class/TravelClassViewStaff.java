/*
 * Builds an upside-down, recoloured plane icon once, then keeps an offscreen copy of it with a
 * horizontal band painted over the icon's opaque pixels. The band's top and bottom are fractions
 * of the icon height, and each class has its own band: F near the top, B in the middle, E in the
 * lower half. setTravelClass jumps straight to a band. changeTravelClass animates both edges
 * toward the next band and returns the class it is moving to. draw only copies the cached bitmap,
 * which is rebuilt on each update of the bottom edge. init creates the bitmaps, so it must run
 * before anything redraws.
 */
package travel.ozon.mobile.view.start.travel_class;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.dto.SimpleTravelClass;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseView;
import travel.ozon.mobile.view.utils.UpdateListener;
import travel.ozon.mobile.view.utils.ValueAnimatorWithData;

public class TravelClassViewStaff extends BaseView {

    /**
     * **** definitions ****
     */
    private enum TravelClassPositions {

        /**
         * The three bands touch each other and together cover the icon height from 0 at the top to
         * 1 at the bottom.
         */
        E(0.5f, 1.0f),
        B(0.2f, 0.5f),
        F(0.0f, 0.2f);

        final float posTop, posBottom;

        TravelClassPositions(final float posTop, final float posBottom) {
            this.posTop = posTop;
            this.posBottom = posBottom;
        }
    }

    /**
     * **** layout ****
     */
    private int mWidth, mHeight, mBitmapDx, mBitmapDy;

    // bitmap
    private Bitmap mPlaneBitmapGray;
    private Bitmap mResultBitmap;
    private Canvas mResultCanvas;
    private Paint mPaintBitmap;
    private Paint mPaintWhiteRectangle;

    private TravelClassView mTravelClassView;

    /**
     * **** data ****
     */
    private float mPosTop, mPosBottom;
    private TravelClassPositions mPosTarget;
    private AnimatorSet mAnimators;

    /**
     * ******************** init ********************
     */

    public TravelClassViewStaff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TravelClassViewStaff(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TravelClassViewStaff(Context context) {
        super(context);
        init();
    }

    public void init() {
        mWidth = CommonUtils.dpToPx(getContext(), 46);
        mHeight = getResources().getDimensionPixelSize(R.dimen.passengers_clickable_item_height);
        super.init(mWidth, mHeight);

        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);

        final Bitmap planeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plane);
        // These offsets centre the icon in the view box; they go negative if the icon is larger
        // than the box.
        mBitmapDx = (mWidth - planeBitmap.getWidth()) / 2;
        mBitmapDy = (mHeight - planeBitmap.getHeight()) / 2;

        mPlaneBitmapGray = Bitmap.createBitmap(planeBitmap.getWidth(), planeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(mPlaneBitmapGray);
        // A 180° rotation about the origin maps (x, y) to (-x, -y), so drawing at (-width,
        // -height) puts the icon back inside the bitmap, upside down.
        canvas.rotate(180);
        canvas.drawBitmap(planeBitmap, -canvas.getWidth(), -canvas.getHeight(), mPaintBitmap);
        // The region from (-width, -height) to (0, 0) in the rotated coordinates covers the whole
        // bitmap.
        CommonUtils.colorizeCanvas(canvas, getResources().getColor(R.color.passengers_seat), -canvas.getWidth(), -canvas.getHeight(), 0, 0);

        mPaintWhiteRectangle = new Paint();
        mPaintWhiteRectangle.setColor(getResources().getColor(R.color.segments_bubble_bg));
        // SRC_ATOP paints the band only where the icon already has alpha, so the highlight keeps
        // the plane's outline.
        mPaintWhiteRectangle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        mPaintWhiteRectangle.setAntiAlias(true);

        mResultBitmap = Bitmap.createBitmap(planeBitmap.getWidth(), planeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mResultCanvas = new Canvas(mResultBitmap);

        // Both band edges are still 0 here, so no band is painted until setTravelClass sets real
        // edges.
        updateResultCanvas();
    }

    void setTravelClassView(final TravelClassView view) {
        mTravelClassView = view;
    }

    void setTravelClass(final SimpleTravelClass value) {
        // Cancelling first stops a running animation's listeners from overwriting the edges set
        // below.
        stopAnimators();

        switch (value) {
            case E:
                mPosTarget = TravelClassPositions.E;
                break;
            case B:
                mPosTarget = TravelClassPositions.B;
                break;
            case F:
                mPosTarget = TravelClassPositions.F;
                break;
        }

        mPosTop = mPosTarget.posTop;
        mPosBottom = mPosTarget.posBottom;

        updateResultCanvas();
        invalidate();
    }

    /**
     * ******************** public ********************
     */

    SimpleTravelClass changeTravelClass(final boolean up) {
        // Up moves the band toward the top of the icon and wraps: E to B, B to F, F to E. Down
        // runs the other way. The grow flag is true exactly when the target band lies above the
        // current one.
        stopAnimators();
        SimpleTravelClass travelClass = null;
        boolean grow = false; // увеличение

        // сслучае изменения состояния - меняем аниматоры
        switch (mPosTarget) {
            case E:
                mPosTarget = up ? TravelClassPositions.B : TravelClassPositions.F;
                travelClass = up ? SimpleTravelClass.B : SimpleTravelClass.F;
                grow = true;
                break;
            case B:
                mPosTarget = up ? TravelClassPositions.F : TravelClassPositions.E;
                travelClass = up ? SimpleTravelClass.F : SimpleTravelClass.E;
                grow = up;
                break;
            case F:
                mPosTarget = up ? TravelClassPositions.E : TravelClassPositions.B;
                travelClass = up ? SimpleTravelClass.E : SimpleTravelClass.B;
                break;
        }

        // The animators start from the current edges rather than the old band, so a change that
        // interrupts an animation carries on from the partly moved band.
        mAnimators = new AnimatorSet();
        mAnimators.setDuration(500);

        final ValueAnimatorWithData top = ValueAnimatorWithData.ofFloat(mPosTop, mPosTarget.posTop);
        top.setListener(new UpdatePosTopListener());

        final ValueAnimatorWithData bottom = ValueAnimatorWithData.ofFloat(mPosBottom, mPosTarget.posBottom);
        bottom.setListener(new UpdatePosBottomListener());

        mAnimators.playTogether(top.getAnimator(), bottom.getAnimator());
        // The leading edge gets the decelerating interpolator, which moves fast at first. Moving
        // up, the top leads (E to B: top 0.5 to 0.2 fast, bottom 1.0 to 0.5 slow), so the band
        // stretches and then contracts. Moving down, the bottom leads.
        top.setInterpolator(grow ? new DecelerateInterpolator() : new AccelerateInterpolator());
        bottom.setInterpolator(grow ? new AccelerateInterpolator() : new DecelerateInterpolator());
        mAnimators.start();

        return travelClass;
    }

    /**
     * ******************** private ********************
     */
    private void updateResultCanvas() {
        // Clearing to transparent removes the previous band before the new one is painted.
        mResultBitmap.eraseColor(0); // очищаем
        mResultCanvas.drawBitmap(mPlaneBitmapGray, 0, 0, mPaintBitmap);
        final int drawWidth = mResultCanvas.getWidth();
        final int drawHeight = mResultCanvas.getHeight();
        // For example, band B on an icon 40 px high is painted from y = 8 to y = 20.
        mResultCanvas.drawRect(0, mPosTop * drawHeight, drawWidth, mPosBottom * drawHeight, mPaintWhiteRectangle);
    }

    boolean isAnimationStarted() {
        // TravelClassView checks this to skip drag steps while the band is still moving.
        return mAnimators != null && mAnimators.isStarted();
    }

    private void stopAnimators() {
        if (mAnimators != null) mAnimators.cancel();
    }

    /**
     * ******************** draw ********************
     */

    @Override
    public void draw(Canvas canvas) {
        // Only the cached result bitmap is drawn, at the centring offset, so each change must
        // rebuild that bitmap and invalidate.
        canvas.drawBitmap(mResultBitmap, mBitmapDx, mBitmapDy, mPaintBitmap);
    }


    /**
     * ******************** listeners ********************
     */

    private class UpdatePosTopListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Only the value is stored here; the redraw happens in the bottom-edge listener, whose
            // animator runs together with this one for the same duration.
            mPosTop = (Float) animation.getAnimatedValue();
        }
    }

    private class UpdatePosBottomListener extends UpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mPosBottom = (Float) animation.getAnimatedValue();
            // The bitmap is rebuilt with both current edges before the view is invalidated.
            updateResultCanvas();
            invalidate();
        }
    }
}
