/*
 * Measures strings for custom drawing: widths, ellipsized text, and offsets that centre one text
 * or a stack of texts on a point. All methods are static and keep no state; each works from the
 * Paint passed in, so the caller must use the same paint (size, typeface) for drawing.
 */
package travel.ozon.mobile.view.utils;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Text measuring for views that draw text on a canvas themselves. Positions are offsets to add to
 * a centre point and are meant for drawText with the paint's default left alignment.
 */
public final class TextDimensionsUtils {

    private TextDimensionsUtils() {
    }

    public static float getTextWidth(String text, Paint paint) {
        // The advance width, which can differ slightly from the ink bounds that getTextRelativePos
        // uses.
        return paint.measureText(text);
    }

    /**
     * Cuts the text to maxWidth with a trailing ellipsis, or returns it whole when it fits.
     */
    public static String ellipsize(String text, float maxWidth, Paint paint) {
        // A TextPaint copy is made because TextUtils.ellipsize takes only a TextPaint.
        return TextUtils.ellipsize(text, new TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Puts into outPos the offset from a centre point at which drawText must start so that the
     * text's bounds are centred on that point.
     */
    public static void getTextRelativePos(String text, Paint paint, Point outPos) {
        Rect bounds = new Rect();
        // Bounds are relative to the drawText origin on the baseline, so top is negative for
        // glyphs above it.
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Example: bounds left 1, top -20, width 40, height 24 give (-21, 8); drawing at centre
        // plus that offset puts the ink from centre-20 to centre+20 across and centre-12 to
        // centre+12 down.
        outPos.set(-(bounds.left + bounds.width() / 2), -(bounds.top + bounds.height() / 2));
    }

    /**
     * Stacks the texts in lines, each drawn with its own paint and centred horizontally, the
     * whole block centred vertically on the centre point. Lines are one font height apart plus
     * divider (which may be negative to tighten them). Returns the drawText offset of each text.
     */
    public static Point[] getTextsPositionsWithCenterGravity(String[] texts, Paint[] paints, int divider) {
        // paints must hold at least as many entries as texts, one paint per line.
        Point[] result = new Point[texts.length];
        Paint.FontMetricsInt[] metrics = new Paint.FontMetricsInt[texts.length];
        // Dividers sit only between lines: n lines have n-1 of them.
        int totalHeight = divider * (texts.length - 1);
        for (int i = 0; i < texts.length; i++) {
            metrics[i] = paints[i].getFontMetricsInt();
            totalHeight += metrics[i].descent - metrics[i].ascent;
        }
        // The block's top edge relative to the centre point.
        int top = -totalHeight / 2;
        for (int i = 0; i < texts.length; i++) {
            // measureText's width, truncated to int.
            int width = (int) paints[i].measureText(texts[i]);
            // ascent is negative, so the baseline lies below the line's top. Example: two lines
            // with ascent -20, descent 5, divider 4: total 54, top -27, first baseline -7, next
            // top 2, second baseline 22.
            result[i] = new Point(-width / 2, top - metrics[i].ascent);
            top += metrics[i].descent - metrics[i].ascent + divider;
        }
        return result;
    }
}
