/*
 * Draws a two-thumb bar and turns touches into a chosen sub-range, which it reports through
 * OnRangeSeekBarChangeListener. The selection is held only as two fractions, mNormalizedMinValue
 * and mNormalizedMaxValue. onDraw maps them to pixels with normalizedToScreen, and touches map
 * back to fractions with screenToNormalized. normalizedToValue turns the fractions into T only
 * when the listener is told, so setRangeValues has to come before the first notify (a move or
 * resetSelectedValues), because it reads both bounds. A gesture picks a thumb on down, then on
 * each move clamps that thumb against the other, redraws and notifies; up or cancel releases it.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import travel.ozon.mobile.R;

/**
 * A bar with two thumbs choosing a range inside [min, max] (setRangeValues), with a text under
 * each end. Each thumb's place is kept as a fraction of the bar (0 to 1) and turned into a value
 * of T when the listener is told: min + fraction * (max - min), rounded for whole-number types.
 * For example, with 3..17 a thumb at the middle gives 10. The min thumb never passes the max one.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Names which thumb a gesture moves; a null mPressedThumb means no thumb, or that the choice
     * is still waiting while mThumbsTied is set.
     */
    private enum Thumb { MIN, MAX }

    /**
     * One paint is shared by the track, the selected span and the thumbs, so each drawing step
     * sets its color right before drawing.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes in pixels, converted from dp in init. mThumbRadius also insets the line from the
     * padding, so a thumb at fraction 0 or 1 is drawn whole.
     */
    private float mThumbRadius;
    private float mLineHeight;
    /**
     * Space between the bottom of the thumbs and the text, counted the same way in onMeasure and
     * onDraw so the text fits the measured height.
     */
    private float mGap;

    private T mAbsoluteMinValue;
    private T mAbsoluteMaxValue;
    /**
     * Fractions of the line; the touch code keeps both in [0, 1] and the min never above the max.
     */
    private double mNormalizedMinValue = 0d;
    private double mNormalizedMaxValue = 1d;
    private String mStartRangeText = "";
    private String mEndRangeText = "";

    private OnRangeSeekBarChangeListener<T> mListener;
    private Thumb mPressedThumb;
    /**
     * Both thumbs are under the finger (they overlap): the first move picks the one that goes that
     * way, the min thumb to the left and the max thumb to the right.
     */
    private boolean mThumbsTied;
    /**
     * X of the touch-down, compared with later moves to decide which of two overlapping thumbs to
     * drag.
     */
    private float mDownX;

    public RangeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mThumbRadius = dp(10);
        mLineHeight = dp(3);
        mGap = dp(4);
        // The text size is in sp so it follows the user's font scale; onMeasure reads it for the
        // height, so it is set here before any measuring.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.text_light_bg_light_gray));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    /**
     * Sets the bounds only; the thumbs keep their places until resetSelectedValues.
     */
    public void setRangeValues(T minValue, T maxValue) {
        mAbsoluteMinValue = minValue;
        mAbsoluteMaxValue = maxValue;
        // Only redraws, with no notify, so a listener keeps its old values until the next move or
        // resetSelectedValues.
        invalidate();
    }

    /**
     * Moves the thumbs to the ends, so the whole range is chosen, and tells the listener.
     */
    public void resetSelectedValues() {
        mNormalizedMinValue = 0d;
        mNormalizedMaxValue = 1d;
        invalidate();
        notifyListener();
    }

    public void setStartRangeText(String text) {
        mStartRangeText = text;
        invalidate();
    }

    public void setEndRangeText(String text) {
        mEndRangeText = text;
        invalidate();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, normalizedToValue(mNormalizedMinValue), normalizedToValue(mNormalizedMaxValue));
        }
    }

    /**
     * The value's type follows the bounds' type; whole-number types are rounded to the nearest.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double min = mAbsoluteMinValue.doubleValue();
        // Linear map from fraction to value: with bounds 0 and 10, a fraction of 0.37 gives 3.7,
        // which becomes 4 for Integer bounds and stays 3.7 for Double.
        double value = min + normalized * (mAbsoluteMaxValue.doubleValue() - min);
        Number result;
        // The type is taken from the min bound only, so the unchecked cast relies on both bounds
        // being of one class; any Number type other than Integer, Long or Float gets a Double.
        if (mAbsoluteMinValue instanceof Integer) {
            result = (int) Math.round(value);
        } else if (mAbsoluteMinValue instanceof Long) {
            result = Math.round(value);
        } else if (mAbsoluteMinValue instanceof Float) {
            result = (float) value;
        } else {
            result = value;
        }
        return (T) result;
    }

    private float getLineLeft() {
        // The line starts one thumb radius inside the left padding, so the thumb at fraction 0 is
        // not clipped.
        return getPaddingLeft() + mThumbRadius;
    }

    private float getLineWidth() {
        // The distance between the two end thumb centres. It is zero or negative before layout or
        // on a very narrow view, which screenToNormalized guards against.
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (getLineLeft() + normalized * getLineWidth());
    }

    private double screenToNormalized(float x) {
        // Inverse of normalizedToScreen, clamped so a finger past an end pins the thumb there:
        // with line left 30 and width 300, x 180 gives 0.5 and x 10 gives 0.
        float width = getLineWidth();
        if (width <= 0) {
            // Stops a division by zero or a negative width from producing a fraction.
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (x - getLineLeft()) / width));
    }

    private float getLineY() {
        // The line centre sits 1.5 radii below the top padding, which leaves half a radius free
        // above the thumbs.
        return getPaddingTop() + mThumbRadius * 1.5f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit it asks for 200dp; under AT_MOST or EXACTLY it takes the full size
        // offered.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) dp(200) : MeasureSpec.getSize(widthMeasureSpec);
        // The height stacks the line centre, the lower half of a thumb, the gap and one text line
        // with its descent, plus the bottom padding; resolveSize then keeps it within the parent's
        // limit.
        int height = (int) (getLineY() + mThumbRadius + mGap + mTextPaint.getTextSize() + mTextPaint.descent()) + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineY = getLineY();
        float minX = normalizedToScreen(mNormalizedMinValue);
        float maxX = normalizedToScreen(mNormalizedMaxValue);

        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray9));
        // The whole track is drawn first, then the selected span over it between the two thumb
        // centres.
        canvas.drawRect(getLineLeft(), lineY - mLineHeight / 2, getLineLeft() + getLineWidth(), lineY + mLineHeight / 2, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue20));
        canvas.drawRect(minX, lineY - mLineHeight / 2, maxX, lineY + mLineHeight / 2, mPaint);

        // Thumbs are drawn after the span so they cover its ends.
        drawThumb(canvas, minX, lineY, mPressedThumb == Thumb.MIN);
        drawThumb(canvas, maxX, lineY, mPressedThumb == Thumb.MAX);

        // The baseline is one text size below the gap, which matches the height computed in
        // onMeasure.
        float textY = lineY + mThumbRadius + mGap + mTextPaint.getTextSize();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // The start text is left-aligned at the left padding and the end text right-aligned at the
        // right padding, both on one baseline.
        canvas.drawText(mStartRangeText, getPaddingLeft(), textY, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mEndRangeText, getWidth() - getPaddingRight(), textY, mTextPaint);
    }

    /**
     * A pressed thumb is drawn lighter.
     */
    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        mPaint.setColor(ContextCompat.getColor(getContext(), pressed ? R.color.ufs_main_color : R.color.blue20));
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Distances are measured along x only; the touch's y is not checked.
                float toMin = Math.abs(x - normalizedToScreen(mNormalizedMinValue));
                float toMax = Math.abs(x - normalizedToScreen(mNormalizedMaxValue));
                // A touch farther than two radii from both thumbs is not taken.
                if (Math.min(toMin, toMax) > mThumbRadius * 2) {
                    return false;
                }
                // Exact equality happens when both thumbs sit on one place, for example after one
                // was dragged onto the other. Then the choice waits for the first move.
                mThumbsTied = toMin == toMax;
                mPressedThumb = mThumbsTied ? null : (toMin < toMax ? Thumb.MIN : Thumb.MAX);
                mDownX = x;
                setPressed(true);
                if (getParent() != null) {
                    // Keeps scrolling parents from taking the gesture until up or cancel gives it
                    // back.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mThumbsTied) {
                    // A move with no change in x shows no direction, so the thumbs stay tied and
                    // nothing moves.
                    if (x == mDownX) {
                        return true;
                    }
                    mPressedThumb = x < mDownX ? Thumb.MIN : Thumb.MAX;
                    mThumbsTied = false;
                }
                if (mPressedThumb != null) {
                    // Each thumb is clamped against the other, so dragging the min thumb past the
                    // max stops it at the max. The two can then be equal, which gives a zero-width
                    // range.
                    double normalized = screenToNormalized(x);
                    if (mPressedThumb == Thumb.MIN) {
                        mNormalizedMinValue = Math.min(normalized, mNormalizedMaxValue);
                    } else {
                        mNormalizedMaxValue = Math.max(normalized, mNormalizedMinValue);
                    }
                    invalidate();
                    // The listener is told on every move, not only when the finger lifts.
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressedThumb = null;
                mThumbsTied = false;
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
        }
        // Any other action, such as a second pointer, goes to the default View handling.
        return super.onTouchEvent(event);
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
