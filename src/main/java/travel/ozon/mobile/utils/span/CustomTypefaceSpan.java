/*
 * Applies a given Typeface to span text in both the measure and the draw pass, both through apply.
 * Measured widths therefore match what is drawn, including any faked bold or italic.
 */
package travel.ozon.mobile.utils.span;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that draws with a given Typeface object (e.g. one loaded from assets) instead of a
 * font family name. The style the text already has (bold, italic) is faked where the typeface
 * lacks it.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, mTypeface);
    }

    private static void apply(Paint paint, Typeface typeface) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // Style bits the current text has but the new typeface lacks are the ones to synthesize.
        // For example, old BOLD_ITALIC with a regular typeface leaves both bits; with a bold
        // typeface, only ITALIC is left.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative horizontal skew slants glyphs to the right, imitating italic.
            paint.setTextSkewX(-0.25f);
        }
        // Set last, so the getTypeface call above still read the paint's previous typeface and
        // style.
        paint.setTypeface(typeface);
    }
}
