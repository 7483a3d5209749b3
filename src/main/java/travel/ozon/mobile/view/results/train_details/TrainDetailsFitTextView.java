/*
 * Shows text that starts hidden and, once sized, shrinks the font in 2-pixel steps until the last
 * line's baseline sits at least a padding above the bottom edge. Then the view makes itself
 * visible. Each step runs in a posted Runnable, so the layout reflects the previous size before it
 * is measured again.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import travel.ozon.mobile.utils.CommonUtils;

public class TrainDetailsFitTextView extends TextView {
    static final String TAG = "TrainDetailsFitTextView";
    boolean fit = false;
    /**
     * Padding in dp, converted to pixels in every constructor.
     */
    final int FONT_PADDING = 5;
    int fontPaddingDimensionPixel;
    public TrainDetailsFitTextView(Context context, AttributeSet attrs, int
            defStyle) {
        super(context, attrs, defStyle);
        fontPaddingDimensionPixel = CommonUtils.dpToPx(getContext(),FONT_PADDING);
    }

    public TrainDetailsFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontPaddingDimensionPixel = CommonUtils.dpToPx(getContext(),FONT_PADDING);
    }
    public TrainDetailsFitTextView(Context context) {
        super(context);
        fontPaddingDimensionPixel = CommonUtils.dpToPx(getContext(),FONT_PADDING);
        // Only the code-built view starts at 56sp and invisible; views inflated from XML keep
        // their own attributes and visibility.
        setTextSize(TypedValue.COMPLEX_UNIT_SP,56);
        setVisibility(INVISIBLE);
    }

    public void setFitTextToBox(Boolean isFit){
        this.fit = isFit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        CommonUtils.logD(TAG, "onSizeChanged");
        // Re-runs the fit on every size change; the text only shrinks and never grows back.
        shrinkToFit();
    }

    // decreases the text size step by step until the last line fits, then shows the view
    protected void shrinkToFit() {
        post(new Runnable() {
            @Override
            public void run() {
                int destBottom = TrainDetailsFitTextView.this.getHeight();
                int trainNumberLines = TrainDetailsFitTextView.this.getLineCount();
                Rect trainNumberTextViewR = new Rect();
                // getLineBounds returns the baseline y of the given line; y1 is only logged.
                int y1 = TrainDetailsFitTextView.this.getLineBounds(0, trainNumberTextViewR);
                int y2 = TrainDetailsFitTextView.this.getLineBounds(trainNumberLines - 1, trainNumberTextViewR);
                float size = TrainDetailsFitTextView.this.getTextSize();
                CommonUtils.logD(TAG, "height = " + destBottom + " lines = " + trainNumberLines
                        + " y1 = " + y1 + " y2 = " + y2 + " size = " + size);
                // Stops once the last baseline is within height minus padding, or once the size
                // drops below 12 px. Example: height 100, padding 10 px and last baseline 95 at
                // size 40 give 95 > 90, so the size becomes 38 and the view is measured again.
                if (y2 > destBottom - fontPaddingDimensionPixel && size >= 12) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 2);
                    shrinkToFit();
                }else{
                    setVisibility(VISIBLE);
                }
            }
        });
    }
}
