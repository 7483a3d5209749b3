/*
 * Float argument, used by the RelativeTextSize and TextScaleX span types.
 */
package travel.ozon.mobile.utils.span;

public class FloatSpanCommand extends SpanCommand {
  public float value;

  public FloatSpanCommand(SpanType spanType, float value) {
    super(spanType);
    this.value = value;
  }
}
