/*
 * Builds an EditTextEx with a FormattingTextWatcher set up as a four-digit CVC field, and checks
 * the field's text and validity. Typing is simulated by appends that mix digits with other
 * characters.
 */
package travel.ozon.mobile.utils.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import travel.ozon.mobile.utils.BitMask;
import travel.ozon.mobile.view.common.EditTextEx;

@RunWith(RobolectricTestRunner.class)
// The field needs no App: a plain Application keeps the test off App.onCreate.
@Config(application = Application.class)
public class FormattingTextWatcherTest {

    @Test
    public void cvcFieldKeepsUpToFourDigits() {
        // The CVC field of FisicPurchaseActivity.
        EditTextEx edit = new EditTextEx(RuntimeEnvironment.getApplication());
        // The mask takes digits only and the limit is 4, so anything else typed is dropped and at
        // most four digits stay.
        edit.setFormattingTextWatcher(new FormattingTextWatcher(false, new BitMask(Mask.Digit), 4, '\0'));
        // An empty field does not count as valid, so isValid needs the full length.
        assertFalse(edit.isValid());

        edit.append("1a2");
        // Filtering has to hold across separate edits. "1a2" leaves 12, then "-3 45" adds 3 and 4,
        // and the 5 is cut off by the limit of four.
        edit.append("-3 45");

        assertEquals("1234", edit.getText().toString());
        // Four digits reach the limit and make the field valid.
        assertTrue(edit.isValid());
    }
}
