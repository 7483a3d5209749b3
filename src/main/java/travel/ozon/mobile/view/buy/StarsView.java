/*
 * A five-star rating bar: touching down and dragging move the rating live through a
 * GestureDetector, and lifting or cancelling the touch fixes it, marks it as changed and reports
 * the count to the Listener. Each star sits in an equal square cell of mItemWidth pixels. The
 * number of filled stars is mStarCount, which touches, setStarCountWithoutNotify and state restore
 * all write. Two tinted copies of one drawable are drawn, filled for the first mStarCount cells
 * and empty for the rest.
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
import android.view.GestureDetector;
import android.view.MotionEvent;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseView;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.TouchUtils;

public class StarsView extends BaseView {

  private final int MAX_STAR_COUNT = 5;

  /**
   * Side of one square star cell in pixels; it is also the view's height, and five times it is the
   * width.
   */
  private int mItemWidth;
  /**
   * Offsets that centre a star bitmap inside its cell; they go negative if the bitmap is larger
   * than the cell.
   */
  private int mBitmapDx;
  private int mBitmapDy;
  private int mWidth;
  private int mHeight;
  /**
   * Number of filled stars; touch input keeps it in 1..5, but setStarCountWithoutNotify stores
   * whatever it is given.
   */
  private int mStarCount;

  /**
   * Set once a touch has finished; this class clears it only when restoring a saved false value.
   */
  private boolean mIsStarsChanged;

  private Paint mPaintBitmap;
  private Bitmap mStarFilledBitmap;
  private Bitmap mStarEmptyBitmap;

  private GestureDetector mGestureDetector;

  private Listener mListener;

  public StarsView(Context context) {
    super(context);
    init();
  }

  public StarsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StarsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    mItemWidth = CommonUtils.dpToPx(getContext(), 48);
    mWidth = mItemWidth * MAX_STAR_COUNT;
    mHeight = mItemWidth;
    super.init(mWidth, mHeight);

    mPaintBitmap = new Paint();
    mPaintBitmap.setFilterBitmap(true);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The bitmap is decoded mutable so it can be tinted in place, and the empty copy is taken
    // before either colorizeBitmap call, so neither copy passes through the other's tint.
    options.inMutable = true;
    mStarFilledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.star, options);
    mStarEmptyBitmap = mStarFilledBitmap.copy(Bitmap.Config.ARGB_8888, true);
    CommonUtils.colorizeBitmap(mStarFilledBitmap, getResources().getColor(R.color.buy));
    CommonUtils.colorizeBitmap(mStarEmptyBitmap, getResources().getColor(R.color.blue9));
    mBitmapDx = (mItemWidth - mStarFilledBitmap.getWidth()) / 2;
    mBitmapDy = (mHeight - mStarFilledBitmap.getHeight()) / 2;

    mGestureDetector = new GestureDetector(getContext(), new GestureListener());
  }

  void setListener(Listener listener) {
    mListener = listener;
  }

  /**
   * Sets the count directly, because selectStar adds back the one subtracted here: 3 yields
   * mStarCount 3. Neither the changed flag nor the listener is touched.
   */
  void setStarCountWithoutNotify(int starCount) {
    selectStar(starCount - 1);
  }

  int getStarCount() {
    return mStarCount;
  }

  boolean isStarsChanged() {
    return mIsStarsChanged;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector's return value is ignored and true is returned below, so this view keeps
    // receiving the whole gesture even though the detector callbacks return false.
    mGestureDetector.onTouchEvent(event);
    int action = TouchUtils.getAction(event);
    // Only the final event commits: the star is chosen from its x position once more, then the
    // flag is set and the listener is told.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      selectStar(event);
      mIsStarsChanged = true;
      if (mListener != null) {
        mListener.onStarsChanged(getStarCount());
      }
    }
    return true;
  }

  private void selectStar(MotionEvent event) {
    selectStar(getStarPosition(TouchUtils.getPointerPosX(event)));
  }

  private void selectStar(int position) {
    mStarCount = position + 1;
    invalidate();
  }

  private int getStarPosition(int touchPosX) {
    // Integer division maps x to a cell, then the result is clamped to 0..4. With 144-px cells, x
    // 300 gives 2 (three stars), and x 800 gives 5, clamped to 4 (five stars). A small negative x
    // already divides to 0.
    int pos = touchPosX / mItemWidth;
    if (pos < 0) {
      pos = 0;
    } else {
      if (pos > 4) {
        pos = 4;
      }
    }
    return pos;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("super", super.onSaveInstanceState());
    bundle.putInt("starCount", mStarCount);
    bundle.putBoolean("isStarsChanged", mIsStarsChanged);
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Assumes the state came from onSaveInstanceState above, which always returns a Bundle.
    Bundle bundle = (Bundle) state;
    super.onRestoreInstanceState(bundle.getParcelable("super"));
    mStarCount = bundle.getInt("starCount");
    mIsStarsChanged = bundle.getBoolean("isStarsChanged");
    // Lets the owner reread the restored count and flag.
    if (mListener != null) {
      mListener.onStateRestored();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    int posX = 0;
    int i;
    // posX advances one cell per star across both loops, so the empty stars continue where the
    // filled ones stop.
    for (i = 0; i < mStarCount; i++) {
      canvas.drawBitmap(mStarFilledBitmap, mBitmapDx + posX, mBitmapDy, mPaintBitmap);
      posX +=  mItemWidth;
    }
    for (i = mStarCount; i < MAX_STAR_COUNT; i++) {
      canvas.drawBitmap(mStarEmptyBitmap, mBitmapDx + posX, mBitmapDy, mPaintBitmap);
      posX +=  mItemWidth;
    }
  }

  private class GestureListener extends BaseGestureDetectorListener {

    /**
     * Selecting on down and on every scroll step gives live feedback; the false results have no
     * effect because onTouchEvent ignores them.
     */
    @Override
    public boolean onDown(MotionEvent event) {
      selectStar(event);
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      selectStar(e2);
      return false;
    }
  }

  interface Listener {
    void onStateRestored();

    void onStarsChanged(int starCount);
  }
}
