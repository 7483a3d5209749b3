/*
 * Holds the currency whose typeface the Currency span type uses for its span.
 */
package travel.ozon.mobile.utils.span;

import travel.ozon.mobile.model.common.dto.OzonCurrency;

public class CurrencySpanCommand extends SpanCommand {
  public OzonCurrency currency;

  public CurrencySpanCommand(SpanType spanType, OzonCurrency currency) {
    super(spanType);
    this.currency = currency;
  }
}
