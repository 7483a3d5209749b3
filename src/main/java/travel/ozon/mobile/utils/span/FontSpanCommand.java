/*
 * Font family plus an optional Typeface; whether the typeface is null decides which span Font
 * creates.
 */
package travel.ozon.mobile.utils.span;

import android.graphics.Typeface;

public class FontSpanCommand extends SpanCommand {
  public String family;
  public Typeface typeface;

  public FontSpanCommand(SpanType spanType, String family, Typeface typeface) {
    super(spanType);
    this.family = family;
    this.typeface = typeface;
  }
}
