/*
 * Carries the Layout.Alignment that the Alignment span type reads when it builds its span.
 */
package travel.ozon.mobile.utils.span;

import android.text.Layout;

public class AlignmentSpanCommand extends SpanCommand {
  public Layout.Alignment alignment;

  public AlignmentSpanCommand(SpanType spanType, Layout.Alignment alignment) {
    super(spanType);
    this.alignment = alignment;
  }
}
