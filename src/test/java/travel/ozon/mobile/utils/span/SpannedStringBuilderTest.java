/*
 * Checks that SpannedStringBuilder writes a price with its thousands grouped by spaces and the
 * rouble sign after it. It also checks that the one TextAppearanceSpan it adds covers only that
 * price, leaving the plain text around it unstyled.
 */
package travel.ozon.mobile.utils.span;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.dto.OzonCurrency;

@RunWith(RobolectricTestRunner.class)
public class SpannedStringBuilderTest {

    @Test
    public void priceIsGroupedByThousandsAndFollowedByTheRoubleSign() {
        Spanned text = new SpannedStringBuilder(RuntimeEnvironment.getApplication())
                .append("Total ")
                .appendPrice(1234567, OzonCurrency.RUB, R.style.TextRegular_Normal_Black)
                .append(" for all")
                .build();

        // The digits are grouped in threes from the right: 1234567 becomes 1 234 567, then a space
        // and U+20BD. Each appended piece lands in order, with no separators of its own.
        assertEquals("Total 1 234 567 \u20BD for all", text.toString());
        // The style covers the price and its sign only.
        TextAppearanceSpan[] styles = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        // Only appendPrice adds a style, so the two plain appends must add none.
        assertEquals(1, styles.length);
        assertEquals("1 234 567 \u20BD", text.subSequence(text.getSpanStart(styles[0]), text.getSpanEnd(styles[0])).toString());
    }
}
