/*
 * First-line and remaining-line indents for a LeadingMarginSpan.Standard.
 */
package travel.ozon.mobile.utils.span;

public class LeadingMarginSpanCommand extends SpanCommand {
  public int first;
  public int rest;

  public LeadingMarginSpanCommand(SpanType spanType, int first, int rest) {
    super(spanType);
    this.first = first;
    this.rest = rest;
  }
}
