/*
 * Checks which trains TrainsFilterActivity.TrainsFilter lets through, using three trains parsed by
 * Gson from hand-built JSON and option maps filled the way the results screen fills them. The
 * filter() helper sets every option to false and then ticks the requested ones. The passing()
 * helper runs compare on each train in a fixed order, so the expected lists always read in that
 * order. Options in one group combine with each other, while different groups must all pass.
 */
package travel.ozon.mobile.view.results;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import travel.ozon.mobile.model.railway.train_dto.Train;

/** The train filter's rules (TrainsFilterActivity.TrainsFilter), on three trains as the results screen offers them. */
public class TrainsFilterRulesTest {

    /**
     * These labels serve both as the filter's genderTypes and as keys in checkedValues, so the
     * filter matches a gender option by this exact string.
     */
    private static final String[] GENDERS = {"Male compartments", "Female compartments", "Mixed compartments"};

    /** Red Arrow: firm, e-registration, a men's compartment carriage and a plain platzkart one. */
    private static final Train RED_ARROW = train("002А", "FIRM", true,
            seatSet("COUPE", carriage(4, 4, 0, 0)), seatSet("PLATZKART", carriage(10, 0, 0, 0)));
    /** Sapsan: high-speed, no e-registration, a sitting carriage. */
    private static final Train SAPSAN = train("752А", "HIGHSPEED", false, seatSet("SITTING", carriage(20, 0, 0, 0)));
    /** 056: passenger train, e-registration, a women's compartment carriage. */
    private static final Train PASSENGER = train("056А", "PASSENGER", true, seatSet("COUPE", carriage(6, 0, 6, 0)));

    @Test
    public void checkedOptionsOfEachGroupMustAllMatch() {
        // With nothing ticked, no group restricts anything and all three trains pass.
        assertEquals("[002А, 752А, 056А]", passing(filter()).toString());
        // Only Sapsan has a SITTING seat set, so ticking sitting alone leaves it by itself.
        assertEquals("[752А]", passing(filter("SITTING")).toString());
        // any seat set of a train may match the carriage types checked
        assertEquals("[002А, 752А, 056А]", passing(filter("SITTING", "COUPE")).toString());
        // Only Red Arrow has the FIRM category.
        assertEquals("[002А]", passing(filter("FIRM")).toString());
        // both groups must pass: no firm train has sitting carriages
        assertEquals("[]", passing(filter("FIRM", "SITTING")).toString());

        // E-registration is ticked in checkedValues and also switched on through the eRegistration
        // field. The two trains built with RemoteCheckIn true pass, and Sapsan does not.
        TrainsFilterActivity.TrainsFilter eRegistration = filter("ERegistration");
        eRegistration.eRegistration = true;
        assertEquals("[002А, 056А]", passing(eRegistration).toString());
    }

    @Test
    public void compartmentGenderMatchesCarriagesWithSuchSeats() {
        // Only Red Arrow's compartment carriage has a non-zero male count (4 of 4), so only it
        // passes for male compartments.
        assertEquals("[002А]", passing(filter(GENDERS[0])).toString());
        // The passenger train's carriage holds 6 female seats out of 6, so only it matches female
        // compartments.
        assertEquals("[056А]", passing(filter(GENDERS[1])).toString());
        // mixed: any carriage that is not wholly given to men or women
        assertEquals("[002А, 752А]", passing(filter(GENDERS[2])).toString());
        // Two ticked genders act as alternatives: a train passes if it has either, so Red Arrow
        // and the passenger train both pass.
        assertEquals("[002А, 056А]", passing(filter(GENDERS[0], GENDERS[1])).toString());
    }

    /** A filter as the results screen prepares it, with the given options checked. */
    private static TrainsFilterActivity.TrainsFilter filter(String... checked) {
        // A fresh filter, set up with every group's full option list as the results screen gives
        // it.
        TrainsFilterActivity.TrainsFilter filter = new TrainsFilterActivity.TrainsFilter();
        filter.trainsTypes = Arrays.asList("FIRM", "HIGHSPEED", "PASSENGER");
        filter.carriageType = Arrays.asList("COUPE", "PLATZKART", "SITTING");
        filter.genderTypes = GENDERS;
        // Every option gets an explicit false first, so the map holds no missing keys, and compare
        // only sees ticks from the checked argument.
        for (String option : new String[]{"FIRM", "HIGHSPEED", "PASSENGER", "COUPE", "PLATZKART", "SITTING", "ERegistration"}) {
            filter.checkedValues.put(option, false);
        }
        for (String option : GENDERS) {
            filter.checkedValues.put(option, false);
        }
        // Ticks are applied after the false defaults so they overwrite them; a duplicate option is
        // simply set true twice.
        for (String option : checked) {
            filter.checkedValues.put(option, true);
        }
        return filter;
    }

    private static List<String> passing(TrainsFilterActivity.TrainsFilter filter) {
        List<String> numbers = new ArrayList<>();
        // Trains are always tried in this order, so the expected strings list numbers as Red
        // Arrow, Sapsan, then the passenger train.
        for (Train train : new Train[]{RED_ARROW, SAPSAN, PASSENGER}) {
            if (filter.compare(train)) {
                numbers.add(train.getNumber());
            }
        }
        return numbers;
    }

    /**
     * The train is built as JSON and parsed with Gson, so the keys must match Train's serialized
     * names; eRegistration becomes RemoteCheckIn. Seat sets are joined with commas into the
     * SeatSets array.
     */
    private static Train train(String number, String category, boolean eRegistration, String... seatSets) {
        return new Gson().fromJson("{\"Number\":\"" + number + "\",\"Category\":\"" + category + "\",\"RemoteCheckIn\":" + eRegistration
                + ",\"SeatSets\":[" + String.join(",", seatSets) + "]}", Train.class);
    }

    /**
     * One seat set with a single carriage, ready to be joined into a train's SeatSets array.
     */
    private static String seatSet(String category, String carriage) {
        return "{\"Category\":\"" + category + "\",\"Carriages\":[" + carriage + "]}";
    }

    /**
     * Seat counts of one carriage. For example, carriage(4, 4, 0, 0) is a carriage whose four
     * seats are all male.
     */
    private static String carriage(int total, int male, int female, int mixed) {
        return "{\"TotalCount\":" + total + ",\"MaleCount\":" + male + ",\"FemaleCount\":" + female + ",\"MixedCount\":" + mixed + "}";
    }
}
