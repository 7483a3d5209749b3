/*
 * Drives the language preference under Robolectric, with a fresh BookingServer from AppHost for
 * each test that is stopped after it. The test opens the preferences screen from the drawer and
 * waits until its fragment has a view, because the language list lives there. choose taps one row
 * of that list and captures the screen with and without the drawer. check then reads the action
 * bar title, the fragment's language caption, two drawer rows and three quantity strings in the
 * current locale. Russian comes first and English second, so the second check proves the texts
 * come back after being Russian.
 */
package travel.ozon.mobile.view.start;

import static org.junit.Assert.assertEquals;
import static travel.ozon.mobile.view.start.AccountJobsTest.drawer;
import static travel.ozon.mobile.view.start.AccountJobsTest.fragment;
import static travel.ozon.mobile.view.start.AccountJobsTest.text;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bookingserver.BookingServer;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

/** Language > Russian turns the drawer, titles and plurals Russian; English turns them back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageJobTest {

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
    public void russianThenEnglish() throws Exception {
        MainActivity main = AppHost.startApp();
        drawer(main, "PreferenceFragment01");
        AppHost.waitFor(() -> fragment(main, "PreferenceFragment01") != null && fragment(main, "PreferenceFragment01").getView() != null);

        // Row 0 of the language list is the Russian entry and row 1 the English one, as the paired
        // checks show.
        choose(main, 0, "language-ru");
        check(main, "Настройки", "Язык", "Авиабилеты", "Личный счёт", "2 взрослых", "5 детей", "3 места");

        choose(main, 1, "language-en");
        check(main, "Settings", "Language", "Flights", "Account", "2 adults", "5 children", "3 seats");
    }

    /** Taps the language's row, then opens the drawer; a screenshot of each. */
    private static void choose(MainActivity main, int row, String shot) throws Exception {
        RecyclerView languages = (RecyclerView) fragment(main, "PreferenceFragment01").getView().findViewById(R.id.listViewLanguages);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is closed first because every choose call ends by opening it, and an open
        // drawer would cover the language list.
        drawer.closeDrawer(Gravity.LEFT);
        AppHost.idle();
        languages.getChildAt(row).findViewById(R.id.textViewNameLanguage).performClick();
        AppHost.idle();
        AppHost.screenshot(main, shot);
        drawer.openDrawer(Gravity.LEFT);
        AppHost.idle();
        AppHost.screenshot(main, shot + "-drawer");
    }

    private static void check(MainActivity main, String title, String language, String flights, String account,
                              String adults, String children, String seats) {
        assertEquals(title, main.getSupportActionBar().getTitle().toString());
        assertEquals(language, text(fragment(main, "PreferenceFragment01").getView(), R.id.text_title_locale01).getText().toString());
        ListView list = (ListView) main.findViewById(R.id.list_drawer);
        // Drawer rows are read by child index: 0 holds the flights entry and 3 the account entry,
        // so reordering the drawer breaks these checks.
        assertEquals(flights, text(list.getChildAt(0), R.id.text_item).getText().toString());
        assertEquals(account, text(list.getChildAt(3), R.id.text_item).getText().toString());
        // getPlural picks one of three string ids for the count, named for the 1, 2 and 5 forms.
        // The number itself is prefixed by the test, so for 2 the English result reads "2 adults".
        assertEquals(adults, 2 + " " + main.getString(CommonUtils.getPlural(2, R.string.avia_passengers_adults_1,
                R.string.avia_passengers_adults_2, R.string.avia_passengers_adults_5)));
        assertEquals(children, 5 + " " + main.getString(CommonUtils.getPlural(5, R.string.avia_passengers_children_1,
                R.string.avia_passengers_children_2, R.string.avia_passengers_children_5)));
        // Here the resource formats the count itself: the first 3 selects the plural form and the
        // second fills its placeholder, giving "3 seats".
        assertEquals(seats, main.getResources().getQuantityString(R.plurals.train_details_array_total_seat_hint, 3, 3));
    }
}
