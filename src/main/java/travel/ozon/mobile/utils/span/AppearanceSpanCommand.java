/*
 * Holds the context and text appearance resource that the Appearance span type passes to
 * TextAppearanceSpan.
 */
package travel.ozon.mobile.utils.span;

import android.content.Context;

public class AppearanceSpanCommand extends SpanCommand {
  public Context context;
  public int appearance;

  public AppearanceSpanCommand(SpanType spanType, Context context, int appearance) {
    super(spanType);
    this.context = context;
    this.appearance = appearance;
  }
}
