/*
 * Describes one span to be applied to a SpannableStringBuilder: a SpanType plus, in subclasses,
 * that type's arguments. A caller records the builder offset with setStartPosition, appends text,
 * and then calls perform. The span then covers everything from the recorded offset to the
 * builder's length at that moment. Each SpanType casts the command to the subclass it expects, so
 * pairing a type with the wrong subclass throws ClassCastException inside perform.
 */
package travel.ozon.mobile.utils.span;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

public class SpanCommand {
  /**
   * Stays 0 until setStartPosition is called, in which case the span starts at the beginning of
   * the builder.
   */
  protected int mStartPosition;
  public SpanType mSpanType;

  public SpanCommand(SpanType spanType) {
    this.mSpanType = spanType;
  }

  public void setStartPosition(int pos) {
    mStartPosition = pos;
  }

  void perform(SpannableStringBuilder sb) {
    // The end offset is read at call time, so text appended after perform is not covered. For
    // example, a start of 5 with a builder length of 12 styles characters 5 to 11.
    // SPAN_EXCLUSIVE_EXCLUSIVE keeps later insertions at either edge outside the span.
    sb.setSpan(mSpanType.getSpan(this), mStartPosition, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * Each constant overrides getSpan to build its own span object, reading any arguments from the
   * matching SpanCommand subclass.
   */
  public enum SpanType {
    Normal {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new StyleSpan(Typeface.NORMAL);
      }
    },
    Bold {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new StyleSpan(Typeface.BOLD);
      }
    },
    Italic {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new StyleSpan(Typeface.ITALIC);
      }
    },
    Appearance {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        // Needs an AppearanceSpanCommand. The appearance int is passed as a style resource
        // together with the context.
        return new TextAppearanceSpan(((AppearanceSpanCommand) spanCommand).context,
          ((AppearanceSpanCommand) spanCommand).appearance);
      }
    },
    BgColor {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        // BgColor and TextColor both read an IntegerSpanCommand value as a color int.
        return new BackgroundColorSpan(((IntegerSpanCommand) spanCommand).value);
      }
    },
    TextColor {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new ForegroundColorSpan(((IntegerSpanCommand) spanCommand).value);
      }
    },
    Subscript {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new SubscriptSpan();
      }
    },
    Superscript {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new SuperscriptSpan();
      }
    },
    Underline {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new UnderlineSpan();
      }
    },
    Strikethrough {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new StrikethroughSpan();
      }
    },
    Font {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        FontSpanCommand c = (FontSpanCommand) spanCommand;
        // With no typeface the span is looked up by family name alone. Otherwise
        // CustomTypefaceSpan receives both the family and the Typeface.
        return c.typeface == null ? new TypefaceSpan(c.family) : new CustomTypefaceSpan(c.family, c.typeface);
      }
    },
    RelativeTextSize {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new RelativeSizeSpan(((FloatSpanCommand) spanCommand).value);
      }
    },
    AbsoluteTextSize {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        // The true flag makes AbsoluteSizeSpan treat the value as dp rather than pixels.
        return new AbsoluteSizeSpan(((IntegerSpanCommand) spanCommand).value, true);
      }
    },
    TextScaleX {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new ScaleXSpan(((FloatSpanCommand) spanCommand).value);
      }
    },
    LeadingMargin {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        // first indents the first line of each paragraph, and rest indents the lines that follow.
        return new LeadingMarginSpan.Standard(((LeadingMarginSpanCommand) spanCommand).first,
          ((LeadingMarginSpanCommand) spanCommand).rest);
      }
    },
    Alignment {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
        return new AlignmentSpan.Standard(((AlignmentSpanCommand) spanCommand).alignment);
      }
    },
    Currency {
      @Override
      protected Object getSpan(SpanCommand spanCommand) {
          Typeface typeface = ((CurrencySpanCommand) spanCommand).currency.getTypeface();
          // Returns null when the currency supplies no typeface. Otherwise it applies that
          // typeface under the "serif" family name.
          return typeface == null ? null : new CustomTypefaceSpan("serif", typeface);
      }
    };

    protected abstract Object getSpan(SpanCommand spanCommand);
  }
}
