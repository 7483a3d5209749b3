/*
 * Checks TranslitUtils both ways: one Russian letter can become several Latin letters, a capital
 * stays on the first of them, null becomes empty text, and Latin digraphs read back as single
 * letters.
 */
package travel.ozon.mobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslitUtilsTest {

    @Test
    public void russianToLatinKeepsCaseAndUsesDigraphs() {
        assertEquals("shchi", TranslitUtils.translitRUEN("щи"));
        assertEquals("Yezh", TranslitUtils.translitRUEN("Ёж"));
        // null gives empty text rather than an exception.
        assertEquals("", TranslitUtils.translitRUEN(null));
    }

    @Test
    public void latinToRussianReadsEachDigraphWhole() {
        assertEquals("Щукин", TranslitUtils.translitENRU("Shchukin"));
        // "Je" at the start is read as one Russian letter, not as two.
        assertEquals("Елена", TranslitUtils.translitENRU("Jelena"));
    }
}
