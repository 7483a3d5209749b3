/*
 * An ImageView that draws a label, such as a seat number, centred inside a given rectangle over
 * its image. init() sets the text and rectangle, sizes the paint to the rectangle's height and
 * measures the text once; setData() sets the image and text colour and redraws. Until init() runs,
 * no text is drawn. A developer flag adds a green fill of the text rectangle.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.ImageView;

import travel.ozon.mobile.view.common.DevActivity;

public class TrainDetailsCarriageSeatView extends ImageView {

    private String text;
    private Paint textPaint;
    private Paint greenPaint;
    private Rect mTextBoundRect;
    private float mTextWidth;
    private float mTextHeight;
    private Rect textRect;
    /**
     * Stays 0, fully transparent, until setData is called, so text drawn before then is not
     * visible.
     */
    private int textColor;
    private boolean debugMode = false;

    public TrainDetailsCarriageSeatView(Context context) {
        super(context);
        textPaint = new Paint();
        mTextBoundRect = new Rect();
    }

    public TrainDetailsCarriageSeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint();
        mTextBoundRect = new Rect();
    }

    /**
     * Must be called before the text can show; the text size equals the rectangle height in
     * pixels, and the width and height are measured here instead of on every draw.
     */
    public void init(String text, Rect rect) {
        // Debug mode is only ever switched on; nothing here turns it off again.
        if (DevActivity.RAILWAY_SEAT_TEXT_RECT_VISIBLE.isOn()){
            setDebugModeOn();
        }

        textRect = rect;
        this.text = text;

        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(rect.height());

        textPaint.getTextBounds(text, 0, text.length(), mTextBoundRect);

        mTextWidth = textPaint.measureText(text);
        // The height of the drawn glyph bounds, not the font height, so vertical centring follows
        // the actual characters.
        mTextHeight = mTextBoundRect.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textRect != null) {
            drawText(canvas);
        }
    }

    private void drawText(Canvas canvas) {
        if (debugMode) {
            canvas.drawRect(textRect, greenPaint);
        }
        textPaint.setColor(textColor);
        // Centres the text on the rectangle, using y as the baseline: for a rectangle from (0,0)
        // to (40,20), a width of 12 and a height of 14, x = 20 - 6 = 14 and y = 10 + 7 = 17.
        canvas.drawText(text, textRect.centerX() - mTextWidth / 2f, textRect.centerY() + mTextHeight / 2f, textPaint);
    }

    public void setData(Drawable drawable, @ColorInt int color) {
        setImageDrawable(drawable);
        textColor = color;
        // Forces onDraw to run so the new colour reaches the text.
        invalidate();
    }

    public void setDebugModeOn() {
        this.debugMode = true;
    }
}
