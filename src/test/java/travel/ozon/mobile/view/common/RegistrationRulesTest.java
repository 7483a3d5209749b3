/*
 * Drives the profile registration screen through three submissions: an empty form, a form with a
 * Latin last name and a malformed e-mail, and a corrected form. It first clears three static
 * singletons by reflection and waits for the app's update and profile to load, so that the later
 * request checks start from a known state. After each register click, the error helper reads the
 * error panel. The model's profile update flag shows whether a submission actually went out.
 */
package travel.ozon.mobile.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.utils.LocaleManager;

/**
 * The checks registration rests on: names in Cyrillic only, an e-mail of the right form and every
 * field filled; a form with errors sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

    @Test
    public void registrationSendsNothingUntilTheFormIsValid() throws Exception {
        // Sets the static singleton fields to null so that state built by earlier tests in the
        // same JVM is dropped. A renamed field makes getDeclaredField throw NoSuchFieldException,
        // which fails the test before it starts.
        for (Field field : new Field[]{OrdersUpdateManager.class.getDeclaredField("instance"),
                EventBus.class.getDeclaredField("defaultInstance"), LocaleManager.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Model model = App.getInstance().model;
        model.updateApplicationModel.updateApplicationAsync();
        // The activity is built only once a profile exists and the update has stopped, so the
        // isUpdating checks below can only be set by the registration itself.
        AppHost.waitFor(() -> model.profile != null && !model.updateApplicationModel.isUpdating());
        ProfileRegistrationActivity form = Robolectric.buildActivity(ProfileRegistrationActivity.class).setup().get();

        form.findViewById(R.id.button_register).performClick();
        // An untouched form must name every required field. Each message is checked with contains
        // because all of them share one text and their order is not asserted here.
        String empty = error(form);
        assertTrue(empty.contains(form.getString(R.string.passenger_error_fill_first_name)));
        assertTrue(empty.contains(form.getString(R.string.passenger_error_fill_gender)));
        assertTrue(empty.contains(form.getString(R.string.buy_error_fill_email)));
        assertTrue(empty.contains(form.getString(R.string.buy_error_fill_phone)));

        ((TextView) form.findViewById(R.id.edit_last_name)).setText("Smirnova");
        ((TextView) form.findViewById(R.id.edit_first_name)).setText("Анна-Мария");
        // A single click sets a gender, which is why the second error text below lists only the
        // name and e-mail problems.
        form.findViewById(R.id.view_gender).performClick();
        ((TextView) form.findViewById(R.id.edit_phone)).setText("+79161234567");
        ((TextView) form.findViewById(R.id.edit_email)).setText("anna@example");
        form.findViewById(R.id.button_register).performClick();
        // The exact text is expected: the Cyrillic-name error, a newline, then the e-mail error,
        // and nothing for the filled fields. The hyphenated Cyrillic first name passes, the Latin
        // last name fails, and an address with nothing after a dot past the at sign is rejected.
        assertEquals(form.getString(R.string.passenger_error_wrong_name_cyrillic) + "\n" + form.getString(R.string.buy_error_wrong_email),
                error(form));
        // While errors remain, nothing was sent.
        assertFalse(model.profile.isUpdating());

        ((TextView) form.findViewById(R.id.edit_last_name)).setText("Смирнова");
        ((TextView) form.findViewById(R.id.edit_email)).setText("anna@example.com");
        form.findViewById(R.id.button_register).performClick();
        // Once both fields are corrected, the error panel is gone and the profile starts updating,
        // which shows that the registration was sent.
        assertEquals(View.GONE, form.findViewById(R.id.view_error).getVisibility());
        assertTrue(model.profile.isUpdating());
    }

    /**
     * Returns the shown error text, or an empty string while the panel is not visible, so a stale
     * message in a hidden panel is never counted.
     */
    private static String error(ProfileRegistrationActivity form) {
        return form.findViewById(R.id.view_error).getVisibility() == View.VISIBLE
                ? ((TextView) form.findViewById(R.id.text_error)).getText().toString() : "";
    }
}
