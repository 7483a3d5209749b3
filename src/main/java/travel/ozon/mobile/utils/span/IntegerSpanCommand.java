/*
 * Integer argument, used by the BgColor, TextColor and AbsoluteTextSize span types.
 */
package travel.ozon.mobile.utils.span;

public class IntegerSpanCommand extends SpanCommand {
  public int value;

  public IntegerSpanCommand(SpanType spanType, int value) {
    super(spanType);
    this.value = value;
  }
}
