/*
 * Sends a support message through the support screen opened from the drawer, then checks what the
 * BookingServer received. The single test fills the form and adds two attachments by answering the
 * file picker's Intent as the picker would. It tries to send twice with invalid input and once
 * with valid input, then compares the JSON the server recorded with the fields typed and the
 * form's state after sending. attach and tapSend carry out the user's steps on the attach button
 * and on the toolbar's send item.
 */
package travel.ozon.mobile.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bookingserver.BookingServer;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;

/** The support form from the drawer, sent to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    /**
     * A fresh server per test, so its list of support messages starts empty and holds only this
     * test's messages.
     */
    private BookingServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void supportMessageWithOrderAndTwoAttachmentsReachesSupport() {
        MainActivity main = AppHost.startApp();
        ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
        // Drawer position 6 is the support entry; the item view is built from the adapter so the
        // click carries a real view, as a tap would.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SupportFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("SupportFragment").isVisible());
        View form = main.getSupportFragmentManager().findFragmentByTag("SupportFragment").getView();

        // categories and subjects from the settings: "payment" → "refund" asks for the order number
        Spinner category = (Spinner) form.findViewById(R.id.support_category_spinner);
        // Three categories come from the settings; selecting index 1 replaces the subject list,
        // whose selected subject then asks for an order number.
        assertEquals(3, category.getCount());
        category.setSelection(1);
        AppHost.idle();
        Spinner subject = (Spinner) form.findViewById(R.id.support_subject_spinner);
        assertEquals("Возврат билета", subject.getSelectedItem());
        assertEquals(View.VISIBLE, form.findViewById(R.id.support_order_number_container).getVisibility());
        assertEquals("Укажите номер заказа и пассажиров, чьи билеты нужно вернуть.",
                ((TextView) form.findViewById(R.id.support_help_text)).getText().toString());

        ((EditText) form.findViewById(R.id.support_order_number_edit)).setText("100042");
        ((EditText) form.findViewById(R.id.support_name_edit)).setText("Иван Петров");
        EditText email = (EditText) form.findViewById(R.id.support_email_edit);
        // Typed without an at sign, so the second send attempt is refused on this field.
        email.setText("ivan.example.com");
        EditText message = (EditText) form.findViewById(R.id.support_message_edit);
        attach(main, form, "content://downloads/ticket.pdf");
        attach(main, form, "content://downloads/receipt.jpg");
        assertEquals("Attached: ticket.pdf, receipt.jpg",
                ((TextView) form.findViewById(R.id.support_attachments_text)).getText().toString());

        // an empty message, then a bad e-mail: refused on the field, nothing sent
        tapSend(main);
        assertEquals("Enter your message", message.getError().toString());
        message.setText("Верните, пожалуйста, билеты обоих пассажиров.");
        tapSend(main);
        assertEquals("The e-mail address is not valid", email.getError().toString());
        // Neither refused attempt produced a message on the server.
        assertTrue(mServer.getSupportMessages().isEmpty());

        email.setText("ivan@example.com");
        tapSend(main);
        // The confirmation dialog's fragment appearing marks the send as done.
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment") != null);

        assertEquals(1, mServer.getSupportMessages().size());
        JsonObject sent = mServer.getSupportMessages().get(0);
        assertEquals("payment", sent.get("categoryId").getAsString());
        assertEquals("refund", sent.get("subjectId").getAsString());
        assertEquals("Верните, пожалуйста, билеты обоих пассажиров.", sent.get("message").getAsString());
        assertEquals("100042", sent.get("orderNumber").getAsString());
        assertEquals("Иван Петров", sent.get("name").getAsString());
        assertEquals("ivan@example.com", sent.get("email").getAsString());
        JsonObject files = sent.getAsJsonObject("nameAndPath");
        assertEquals("content://downloads/ticket.pdf", files.get("ticket.pdf").getAsString());
        assertEquals("content://downloads/receipt.jpg", files.get("receipt.jpg").getAsString());

        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        TextView shown = (TextView) alert.getDialog().findViewById(android.R.id.message);
        assertNotNull(shown);
        assertEquals("Your message has been sent. Support will answer to your e-mail.", shown.getText().toString());
        // the message and the order go, name and e-mail stay for the next one
        assertEquals("", message.getText().toString());
        assertEquals("ivan@example.com", email.getText().toString());
    }

    /** The attach button asks for a file; the picker answers with its Uri. */
    private static void attach(MainActivity main, View form, String uri) {
        form.findViewById(R.id.support_attach_button).performClick();
        // The click must have started an activity for a result; its Intent is reused to deliver
        // the answer.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the picker covers the screen and returns to it with the file
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppHost.idle();
    }

    /** The send item of the action bar, tapped. */
    private static void tapSend(MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The send item's menu id is the string resource id; the assertion fails the test while
        // the item is hidden.
        assertTrue(toolbar.getMenu().findItem(R.string.support_sent).isVisible());
        toolbar.getMenu().performIdentifierAction(R.string.support_sent, 0);
        AppHost.idle();
    }
}
