/*
 * Builds a Spanned by appending text to one SpannableStringBuilder while span commands record
 * where each style starts. open closes any command of the same kind, stores the current length as
 * its start and keeps it in mOpenCommands. close removes the command and applies its span from
 * that start to the current end. Currency symbols get their span at once, as a single character.
 * The Context supplies strings, colours, dimensions and appearance styles.
 */
package travel.ozon.mobile.utils.span;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.EnumMap;
import java.util.Map;

import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.utils.CommonUtils;

/**
 * Fluent builder of styled text. A set* call opens a style that covers all text appended after
 * it, until the matching unset* call or the next set* call of the same kind closes it; build()
 * closes the open styles in the returned copy only, so the builder can go on.
 */
public class SpannedStringBuilder {
    /**
     * The Unicode rouble sign, drawn with the currency's typeface.
     */
    private static final String RUB_SYMBOL = "\u20BD";

    private final Context mContext;
    /**
     * Holds the text and every closed span; build works on a copy, so later appends do not alter a
     * Spanned already returned.
     */
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * Open styles by kind: at most one text colour, one text size and one appearance at a time.
     */
    private final Map<SpanCommand.SpanType, SpanCommand> mOpenCommands = new EnumMap<>(SpanCommand.SpanType.class);

    public SpannedStringBuilder(Context context) {
        mContext = context;
    }

    public SpannedStringBuilder append(CharSequence text) {
        mBuilder.append(text);
        return this;
    }

    public SpannedStringBuilder append(int resId) {
        return append(mContext.getString(resId));
    }

    public SpannedStringBuilder appendNewLine() {
        return append("\n");
    }

    /**
     * The price is grouped by thousands as CommonUtils.getPrice does ("1 234 567"), then a space
     * and the currency symbol follow.
     */
    public SpannedStringBuilder appendPrice(double price, OzonCurrency currency) {
        return append(CommonUtils.getPrice(price)).append(" ").appendCurrencySymbol(currency);
    }

    /**
     * The style covers the price and its symbol only; any appearance opened before is closed.
     */
    public SpannedStringBuilder appendPrice(double price, OzonCurrency currency, int style) {
        setAppearance(style);
        appendPrice(price, currency);
        // Closing here gives the appearance span exactly the text appended since setAppearance,
        // i.e. the price, the space and the symbol.
        return close(SpanCommand.SpanType.Appearance);
    }

    public SpannedStringBuilder appendCurrencySymbol(OzonCurrency currency) {
        SpanCommand command = new CurrencySpanCommand(SpanCommand.SpanType.Currency, currency);
        // The start is recorded before appending, so the span covers exactly the one symbol
        // character. perform is called directly without the emptiness check because one character
        // was just added.
        command.setStartPosition(mBuilder.length());
        // The symbol text is always the rouble sign; the currency argument only reaches
        // CurrencySpanCommand.
        append(RUB_SYMBOL);
        command.perform(mBuilder);
        return this;
    }

    /**
     * The style covers the symbol only; any appearance opened before is closed.
     */
    public SpannedStringBuilder appendCurrencySymbol(OzonCurrency currency, int style) {
        setAppearance(style);
        appendCurrencySymbol(currency);
        return close(SpanCommand.SpanType.Appearance);
    }

    public SpannedStringBuilder setAppearance(int style) {
        return open(new AppearanceSpanCommand(SpanCommand.SpanType.Appearance, mContext, style));
    }

    public SpannedStringBuilder setTextColor(int color) {
        return open(new IntegerSpanCommand(SpanCommand.SpanType.TextColor, color));
    }

    public SpannedStringBuilder setTextColorRes(int colorRes) {
        // The resource is resolved to a colour value now, through the context's resources.
        return setTextColor(mContext.getResources().getColor(colorRes));
    }

    public SpannedStringBuilder unsetTextColor() {
        return close(SpanCommand.SpanType.TextColor);
    }

    /**
     * AbsoluteTextSize takes dip, so the dimension is converted from pixels.
     */
    public SpannedStringBuilder setTextSizeDimensRes(int dimenRes) {
        float px = mContext.getResources().getDimension(dimenRes);
        // e.g. 24 px at density 1.5 gives 16 dip; 25 px gives 16.67, which Math.round turns into
        // 17.
        int dip = Math.round(px / mContext.getResources().getDisplayMetrics().density);
        return open(new IntegerSpanCommand(SpanCommand.SpanType.AbsoluteTextSize, dip));
    }

    public SpannedStringBuilder unsetTextSize() {
        return close(SpanCommand.SpanType.AbsoluteTextSize);
    }

    public SpannedStringBuilder clear() {
        mBuilder.clear();
        mBuilder.clearSpans();
        // Open commands hold start positions into the old text, so they are dropped with it.
        mOpenCommands.clear();
        return this;
    }

    public Spanned build() {
        SpannableStringBuilder result = new SpannableStringBuilder(mBuilder);
        // Open styles are applied to the copy only and stay open in mOpenCommands. Text appended
        // later extends them, and a later build covers that text too.
        for (SpanCommand command : mOpenCommands.values()) {
            perform(command, result);
        }
        return result;
    }

    private SpannedStringBuilder open(SpanCommand command) {
        // Closing first gives the earlier style of this kind the text up to here, so styles of one
        // kind never overlap. For example, setTextColor(red), "ab", setTextColor(blue), "cd" gives
        // red over 0..2 and blue over 2..4.
        close(command.mSpanType);
        command.setStartPosition(mBuilder.length());
        // The EnumMap key is the kind, so a second put for one kind could only replace an entry,
        // and close has just removed it.
        mOpenCommands.put(command.mSpanType, command);
        return this;
    }

    private SpannedStringBuilder close(SpanCommand.SpanType type) {
        SpanCommand command = mOpenCommands.remove(type);
        if (command != null) {
            // Applied to the live builder, so the closed span stays in every later build.
            perform(command, mBuilder);
        }
        return this;
    }

    /**
     * An exclusive span may not be empty, so a style that covered no text is dropped.
     */
    private static void perform(SpanCommand command, SpannableStringBuilder sb) {
        // e.g. a style opened at length 5 with nothing appended: 5 < 5 is false, so nothing is
        // applied.
        if (command.mStartPosition < sb.length()) {
            command.perform(sb);
        }
    }
}
