/*
 * Checks the booking rules under Robolectric: a passenger validator built from a parsed
 * availability document classifies ages and validates names and documents, static price helpers of
 * the purchase screens sum fares and insurances, and payment helpers format the time left and tell
 * company clients. setUp first brings the application's database up to date, then parses
 * AVAILABILITY, calls init on it and builds the validator. The validator's last booking date
 * becomes the reference day that every generated birth and expiry date is offset from. So setUp
 * must run before bornYearsBefore or daysAfterReference.
 */
package travel.ozon.mobile.view.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Price;

/**
 * The rules booking and payment rest on: passenger age limits and validation against a domestic
 * Latin-name fare, order price sums, and the payment screens' time left and client kind.
 */
@RunWith(RobolectricTestRunner.class)
public class AviaBookingRulesTest {

    /** A domestic fare (Sirena, Latin names) with the documents the booking stand-in offers. */
    private static final String AVAILABILITY = "{\"Tariff\":{\"Charset\":\"LAT\",\"Gds\":\"SIRENA2000\",\"Prices\":[]},\"Documents\":["
            + "{\"AgeCategory\":\"ADULT\",\"Documents\":[" + passport() + "," + international() + "," + foreign() + "]},"
            + "{\"AgeCategory\":\"CHILD\",\"Documents\":[" + birthCertificate() + "," + international() + "," + foreign() + "]},"
            + "{\"AgeCategory\":\"INFANT\",\"Documents\":[" + birthCertificate() + "," + international() + "," + foreign() + "]}]}";

    /**
     * Built anew in setUp before every test from the same fare JSON, so no validator state carries
     * from one test to the next.
     */
    private AviaPassengersValidatorImpl mValidator;
    /**
     * The validator's last booking date, which every passenger date is offset from; because the
     * dates are relative, the age boundaries hold exactly whatever day the tests run.
     */
    private Calendar mReference;

    @Before
    public void setUp() {
        // as the splash screen does on a first launch: copy the asset database, build the models
        App app = (App) RuntimeEnvironment.getApplication();
        Model model = app.model;
        // The database is refreshed only when the model reports an update is due, and the wait
        // blocks until it ends so no test starts while it is still running.
        if (model.isAppUpdating(app)) {
            model.updateApplicationModel.updateApplicationAsync();
            AppHost.waitFor(() -> !model.updateApplicationModel.isUpdating());
        }
        // Parsed with the application's own Gson instance, and init is called on the result before
        // it is handed to the validator.
        CheckAvailabilityType availability = App.getGson().fromJson(AVAILABILITY, CheckAvailabilityType.class);
        availability.init();
        mValidator = new AviaPassengersValidatorImpl(availability);
        mReference = mValidator.getLastBookingDate();
    }

    @Test
    public void ageIsCountedOnTheDayBeforeTheLastFlightAgainstTheSettingsLimits() {
        // The limits are 2 and 12 years. At exactly 12 years (0 days later) a passenger is Adult
        // and one day younger is Child; likewise exactly 2 years is Child and a day younger is
        // Infant. So each limit is reached by the older category. 120 years back fits no category
        // and gives None.
        assertEquals(2, mValidator.getMaxAgeByAgeType(Passenger.AgeType.Infant));
        assertEquals(12, mValidator.getMaxAgeByAgeType(Passenger.AgeType.Child));
        assertEquals(Passenger.AgeType.Adult, mValidator.getAgeType(bornYearsBefore(12, 0)));
        assertEquals(Passenger.AgeType.Child, mValidator.getAgeType(bornYearsBefore(12, 1)));
        assertEquals(Passenger.AgeType.Child, mValidator.getAgeType(bornYearsBefore(2, 0)));
        assertEquals(Passenger.AgeType.Infant, mValidator.getAgeType(bornYearsBefore(2, 1)));
        assertEquals(Passenger.AgeType.None, mValidator.getAgeType(bornYearsBefore(120, 0)));
    }

    @Test
    public void passengerNeedsFareScriptNamesAndADocumentForItsAgeAndCitizenship() {
        // A 45-year-old with Latin names and a ten-digit number matching the PASSPORT pattern is
        // the valid baseline that the later cases vary.
        Passenger adult = passenger("Ivan", "Petrov", bornYearsBefore(45, 0), "RU", Passenger.DocumentType.PASSPORT, "4510123456");
        assertTrue(mValidator.isValid(adult));

        // Only the first name switches script while the last name stays Latin, so a single
        // non-Latin field already fails.
        adult.firstNameEn = null;
        adult.firstNameRu = "Иван";
        assertFalse(mValidator.isValid(adult));   // the fare wants Latin names

        // Five digits cannot match the PASSPORT pattern, which demands exactly ten.
        Passenger wrongNumber = passenger("Ivan", "Petrov", bornYearsBefore(45, 0), "RU", Passenger.DocumentType.PASSPORT, "45101");
        assertFalse(mValidator.isValid(wrongNumber));

        // With 0 years and 10 days, the birth falls ten days after the reference date, and such a
        // passenger is refused.
        Passenger unborn = passenger("Ivan", "Petrov", bornYearsBefore(0, 10), "RU", Passenger.DocumentType.PASSPORT, "4510123456");
        assertFalse(mValidator.isValid(unborn));

        // A 9-year-old falls in CHILD, whose list has no PASSPORT (which also carries Min 14), so
        // the adult's valid number is refused here. The birth certificate number has two
        // roman-numeral letters, two Cyrillic letters and six digits, which matches its pattern.
        Passenger childWithPassport = passenger("Olga", "Petrova", bornYearsBefore(9, 0), "RU", Passenger.DocumentType.PASSPORT, "4510123456");
        assertFalse(mValidator.isValid(childWithPassport));
        Passenger child = passenger("Olga", "Petrova", bornYearsBefore(9, 0), "RU", Passenger.DocumentType.BIRTH_CERTIFICATE, "IVАБ123456");
        assertTrue(mValidator.isValid(child));

        // A DE citizen is refused a PASSPORT even with a matching number. C01X00T47 fits the 5 to
        // 15 alphanumeric FOREIGN_PASSPORT pattern, and that variant is marked Expirable.
        Passenger foreignerWithPassport = passenger("Hans", "Muller", bornYearsBefore(40, 0), "DE", Passenger.DocumentType.PASSPORT, "4510123456");
        assertFalse(mValidator.isValid(foreignerWithPassport));
        Passenger foreigner = passenger("Hans", "Muller", bornYearsBefore(40, 0), "DE", Passenger.DocumentType.FOREIGN_PASSPORT, "C01X00T47");
        assertFalse(mValidator.isValid(foreigner));   // a foreign passport needs its expiry date
        // An expiry one day before the reference date is refused, while one 365 days after it
        // passes.
        foreigner.documentExpireDate = new DateDDMMYYYYDotSeparated(daysAfterReference(-1));
        assertFalse(mValidator.isValid(foreigner));   // expired before the trip
        foreigner.documentExpireDate = new DateDDMMYYYYDotSeparated(daysAfterReference(365));
        assertTrue(mValidator.isValid(foreigner));
    }

    @Test
    public void orderPriceSumsFaresPerPassengerTypeAndCheckedInsurances() {
        // Each price sums count × (base + taxes + extra). Here 2 × (5000 + 620 + 0) = 11240 and 1
        // × (3750 + 620 + 30) = 4400, which together give 15640.
        Price adults = price(2, 5000, 620, 0);
        Price child = price(1, 3750, 620, 30);
        assertEquals(11240, BuyComputePriceActivity.getSelectedFareAgeTypePrice(adults), 0);
        assertEquals(15640, BuyComputePriceActivity.getSelectedFarePrice(Arrays.asList(adults, child)), 0);

        java.util.List<Insurance> insurances = Arrays.asList(insurance(600), insurance(400), insurance(432));
        // Before any check state is stored, the insurance sum is 0.
        assertEquals(0, InsuranceView.getInsurancesPrice(insurances), 0);
        // The stored states match the insurances by position: the first and third are checked, so
        // 600 + 432 = 1032 and two insurances are selected.
        Preferences.INSTANCE.insuranceItemsCheckStates.setAsBooleanList(Arrays.asList(true, false, true));
        assertEquals(1032, InsuranceView.getInsurancesPrice(insurances), 0);
        assertEquals(2, InsuranceView.getSelectedInsurances(insurances).size());
    }

    @Test
    public void paymentShowsWholeMinutesLeftAndTellsCompanyClients() {
        // Each deadline sits 30 seconds past a whole minute, so the milliseconds spent before
        // formatting cannot drop it below that minute. 90 minutes reads as hours and minutes, 120
        // as hours alone, and trim strips surrounding whitespace. A deadline already passed
        // produces no text at all.
        long now = System.currentTimeMillis();
        assertEquals("Time left to pay: 1 hour 30 minutes", BuyActivity.formatTimeLeft(App.getInstance(), now + 90 * 60_000 + 30_000).trim());
        assertEquals("Time left to pay: 2 hours", BuyActivity.formatTimeLeft(App.getInstance(), now + 120 * 60_000 + 30_000).trim());
        assertEquals("", BuyActivity.formatTimeLeft(App.getInstance(), now - 1000));

        // isPersonHuman is a string: "true", "1" and null all mean a person, while "false" and "0"
        // mark a company client.
        PaymentOptionsType options = new PaymentOptionsType();
        options.client = new PaymentOptionsType.Client();
        for (String person : new String[]{"true", "1", null}) {
            options.client.isPersonHuman = person;
            assertFalse(options.isClientJuridic());
        }
        for (String company : new String[]{"false", "0"}) {
            options.client.isPersonHuman = company;
            assertTrue(options.isClientJuridic());
        }
    }

    /**
     * Works on a clone because Calendar.add changes the calendar in place and the reference is
     * shared by every date. Years are subtracted before daysLater is added, so (12, 1) lands one
     * day after the date twelve years back, giving a slightly younger passenger.
     */
    private Passenger bornYearsBefore(int years, int daysLater) {
        Calendar birth = (Calendar) mReference.clone();
        birth.add(Calendar.YEAR, -years);
        birth.add(Calendar.DAY_OF_YEAR, daysLater);
        Passenger passenger = new Passenger();
        passenger.birthDate = new DateDDMMYYYYDotSeparated(birth);
        return passenger;
    }

    /**
     * Clones for the same reason; a negative count moves the day before the reference.
     */
    private Calendar daysAfterReference(int days) {
        Calendar day = (Calendar) mReference.clone();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /**
     * Fills in the Passenger from bornYearsBefore and returns that same object, so a test can
     * change its fields afterwards. Only the Latin name fields are set, and gender is always M.
     */
    private static Passenger passenger(String first, String last, Passenger born, String citizenship,
                                       Passenger.DocumentType document, String number) {
        born.firstNameEn = first;
        born.lastNameEn = last;
        born.gender = Passenger.GenderType.M;
        born.citizenshipCountryISO = citizenship;
        born.documentType = document;
        born.documentNumber = number;
        return born;
    }

    private static Price price(int count, double base, double taxes, double extra) {
        Price price = new Price();
        price.count = count;
        price.basePrice = base;
        price.taxes = taxes;
        price.extraCharge = extra;
        return price;
    }

    /**
     * Only TotalAmount varies, so the built insurances differ in price alone.
     */
    private static Insurance insurance(int total) {
        return App.getGson().fromJson("{\"Type\":\"Medical\",\"Agency\":\"Alfa\",\"TotalAmount\":" + total + "}", Insurance.class);
    }

    /**
     * Builds one document variant's JSON. sysName fills both ShortWebName and SysName, Min and Max
     * are strings left blank when unset, and Expirable is the text True or False. The patterns are
     * escaped twice: Java turns each \\\\ into \\ in the JSON text, and the JSON parser turns that
     * into the single backslash of \d.
     */
    private static String variant(String sysName, String pattern, String min, String max, String expirable) {
        return "{\"ShortWebName\":\"" + sysName + "\",\"Pattern\":\"" + pattern + "\",\"SysName\":\"" + sysName
                + "\",\"Min\":\"" + min + "\",\"Max\":\"" + max + "\",\"Expirable\":\"" + expirable + "\"}";
    }

    private static String passport() {
        // Exactly ten digits, Min 14, never expiring.
        return variant("PASSPORT", "/^\\\\d{10}$/", "14", "", "False");
    }

    private static String international() {
        return variant("INTERNATIONAL_PASSPORT", "/^\\\\d{9}$/", "", "", "True");
    }

    private static String foreign() {
        return variant("FOREIGN_PASSPORT", "/^[A-Za-z0-9]{5,15}$/", "", "", "True");
    }

    private static String birthCertificate() {
        // One to six roman-numeral letters in either case, two Cyrillic letters and six digits;
        // Max 14.
        return variant("BIRTH_CERTIFICATE", "/^[IVXLCivxlc]{1,6}[А-Яа-яЁё]{2}\\\\d{6}$/", "", "14", "False");
    }
}
