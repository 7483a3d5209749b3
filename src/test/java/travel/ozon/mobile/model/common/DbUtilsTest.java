/*
 * Checks that signing out deletes a saved info card and its checkbox state, after the models have
 * been built as on a first launch.
 */
package travel.ozon.mobile.model.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.Environment;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Test
    public void infoCardIsDeletedOnSignOut() {
        // the app's models are built as on a first launch
        App app = App.getInstance();
        app.model.updateApplicationModel.updateApplicationAsync();
        AppHost.waitFor(() -> app.model.orders != null && !app.model.updateApplicationModel.isUpdating());

        CardEntity card = new CardEntity("SIGN-OUT-GUID", 43, 1000, 2000, "Ozon360Info", "<card/>", 7, 8, "Paid", "Body");
        DbUtils.saveCard(app, card);
        // The checkbox state is keyed by the card's GUID plus two numbers, and it is read back
        // with the same three values.
        DbUtils.saveCardCheckbox(app, new CheckboxStateEntity("SIGN-OUT-GUID", 1, 2, true));
        // Reading the card back before sign-out proves that the null afterwards comes from
        // deletion and not from a failed save.
        assertEquals("Paid", DbUtils.getCardByGuid(app, "SIGN-OUT-GUID").title);

        Environment.unauthorize(true);
        assertNull(DbUtils.getCardByGuid(app, "SIGN-OUT-GUID"));
        // A checkbox state that no longer exists reads as false.
        assertFalse(DbUtils.getCardCheckboxState(app, "SIGN-OUT-GUID", 1, 2));
    }
}
