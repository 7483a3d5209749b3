/*
 * Checks how a TrainDetailsCarriageView enables and selects seats for a two-adult booking, using
 * the asset database's carriage pictures and a JSON availability reply built in code. setUp waits
 * for the application model and the picture list before any test runs. carriage parses the reply
 * into the booking holder and shows the view in an activity. click, enabled and seat then find
 * seats by their drawn label, and every onSeatSelected call is written to mReported as text. The
 * second-seat rules are judged by which seats stay enabled, and the whole-compartment rule by what
 * is reported.
 */
package travel.ozon.mobile.view.results.train_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.AppHost;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.PicturesHolder;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;

/**
 * The seat rules of a carriage scheme (TrainDetailsCarriageView) for two passengers: which seats
 * can still be taken, and what the screen is told. Two compartments of four berths, berth 7 sold.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainDetailsSeatRulesTest {

    /**
     * Each onSeatSelected call is added as "[seats] lower n upper m", and the tests read only the
     * latest entry.
     */
    private final List<String> mReported = new ArrayList<>();
    /**
     * Filled once in setUp with the first picture list that PicturesHolder delivers, and passed to
     * every carriage view.
     */
    private List<TrainDetailsPictureInfoHolder> mPictures;

    @Before
    public void setUp() {
        // the carriage templates of the asset DB, drawn with AndroidSVG as the app does
        System.setProperty("javax.xml.parsers.SAXParserFactory", AppHost.NamespaceAwareSaxFactory.class.getName());
        App app = App.getInstance();
        app.model.updateApplicationModel.updateApplicationAsync();
        // Blocks until the update has finished and orders exist, because the picture generation
        // below reads the updated model.
        AppHost.waitFor(() -> app.model.orders != null && !app.model.updateApplicationModel.isUpdating());
        PicturesHolder.getInstance().generate();
        final List<List<TrainDetailsPictureInfoHolder>> pictures = new ArrayList<>();
        // The list arrives through a callback, so it is collected into a list and the next line
        // waits until it is filled.
        PicturesHolder.getInstance().getListTrainDetailsPictureInfoHoldersAsync(pictures::add);
        AppHost.waitFor(() -> !pictures.isEmpty());
        mPictures = pictures.get(0);
    }

    @Test
    public void seatsNextToTheChosenOneStayFreeUntilThereIsOnePerPassenger() throws Exception {
        ViewGroup scheme = carriage(false);
        // Berth 7 is left disabled because its berth has no @available flag in the reply, while
        // every other berth starts free.
        assertEquals("[1, 2, 3, 4, 5, 6, 8]", enabled(scheme));

        click(scheme, 3);
        // a second seat may only be a neighbour among the free ones
        assertEquals("[2, 3, 4]", enabled(scheme));
        // Berth 3 has an even offset in its compartment, so it is counted as lower.
        assertEquals("[3] lower 1 upper 0", mReported.get(mReported.size() - 1));

        click(scheme, 2);
        assertEquals("[2, 3]", enabled(scheme));
        assertEquals("[2, 3] lower 1 upper 1", mReported.get(mReported.size() - 1));

        // giving one back frees the neighbours of the other again
        click(scheme, 3);
        // Only berth 2 is chosen now, so its neighbours 1 and 3 are enabled again.
        assertEquals("[1, 2, 3]", enabled(scheme));
        assertEquals("[2] lower 0 upper 1", mReported.get(mReported.size() - 1));
    }

    @Test
    public void twoSeatsPriceTakesTheWholeCompartment() throws Exception {
        ViewGroup scheme = carriage(true);
        // a berth takes its compartment's four, which is all two passengers may have
        click(scheme, 2);
        // Clicking berth 2 selects all of 1 to 4: berths 1 and 3 lower, 2 and 4 upper, which gives
        // lower 2 upper 2.
        assertEquals("[1, 2, 3, 4] lower 2 upper 2", mReported.get(mReported.size() - 1));
        assertTrue(seat(scheme, 1).isSelected() && seat(scheme, 4).isSelected());
        assertEquals("[1, 2, 3, 4]", enabled(scheme));
        click(scheme, 3);
        // Clicking any berth of the chosen compartment clears all four, and the whole carriage
        // becomes free again.
        assertEquals("[] lower 0 upper 0", mReported.get(mReported.size() - 1));
        assertEquals("[1, 2, 3, 4, 5, 6, 8]", enabled(scheme));
        // in the other compartment berth 7 is sold: it is neither taken nor told
        click(scheme, 5);
        // Berth 5 is lower and berths 6 and 8 are upper, so the count is lower 1 upper 2.
        assertEquals("[5, 6, 8] lower 1 upper 2", mReported.get(mReported.size() - 1));
        assertFalse(seat(scheme, 7).isSelected());
    }

    /** The scheme of carriage 1 on a screen, its seats placed. */
    private ViewGroup carriage(boolean twoSeatsPrice) throws Exception {
        // init must run on the parsed reply before it is handed to the booking holder.
        RailwayAvailabilityType availability = App.getGson().fromJson(availability(twoSeatsPrice), RailwayAvailabilityType.class);
        availability.init();
        App.getInstance().model.bookingHolder.setAvailability(availability);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Every onSeatSelected argument except seats and the lower and upper counts is ignored
        // here.
        TrainDetailsCarriageView view = new TrainDetailsCarriageView(activity, 0, 1, 0, 1, mPictures, new ITrainDetailsFragment() {
            @Override
            public void onSeatSelected(int carriageNumber, int trainIndex, int seatSetIndex, int carriageIndex, Integer[] seats, int storey,
                                       boolean bedding, int lowerCount, int upperCount, int totalCount, int middleCount, int genderCoupeType) {
                mReported.add(Arrays.toString(seats) + " lower " + lowerCount + " upper " + upperCount);
            }
        });
        activity.setContentView(view);
        // Runs pending main-looper work so the view lays out and places its seat children before
        // they are searched.
        AppHost.idle();
        return (ViewGroup) view.findViewById(R.id.train_details_carriage_seats_layout);
    }

    /**
     * Asserts the seat is enabled first, because performClick would otherwise still run on a
     * disabled seat and hide a rule change.
     */
    private static void click(ViewGroup scheme, int number) throws Exception {
        View seat = seat(scheme, number);
        assertTrue("seat " + number + " can't be taken", seat.isEnabled());
        seat.performClick();
    }

    /**
     * Walks labels 1 to 8, the only berths in the reply, and returns the enabled ones as a List
     * toString such as "[2, 3, 4]", which the tests compare as strings.
     */
    private static String enabled(ViewGroup scheme) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (int n = 1; n <= 8; n++) {
            if (seat(scheme, n).isEnabled()) {
                numbers.add(n);
            }
        }
        return numbers.toString();
    }

    private static View seat(ViewGroup scheme, int number) throws Exception {
        // The label is read through reflection from the private text field of each seat's SVG
        // child, since that is where the seat number is held.
        java.lang.reflect.Field text = TrainDetailsCarriageSeatView.class.getDeclaredField("text");
        text.setAccessible(true);
        for (int i = 0; i < scheme.getChildCount(); i++) {
            View seat = scheme.getChildAt(i);
            if (String.valueOf(number).equals(text.get(seat.findViewById(R.id.train_details_carriage_seat_svg_view)))) {
                return seat;
            }
        }
        // Fails the test when no child carries the label, instead of returning null.
        throw new AssertionError("no seat " + number);
    }

    /** Two compartments: odd berths lower, berth 7 sold; the check's answer for two adults. */
    private static String availability(boolean twoSeatsPrice) {
        StringBuilder coupes = new StringBuilder();
        // Builds two compartments of four berths: n = 4k + b + 1, even offsets lower, offsets 0
        // and 1 aligned left. For k = 1 and b = 2 this gives berth 7, lower, right, top 55 + 100 +
        // 40 = 195 and left 20, with no @available flag.
        for (int k = 0; k < 2; k++) {
            StringBuilder berths = new StringBuilder();
            for (int b = 0; b < 4; b++) {
                int n = 4 * k + b + 1;
                berths.append(b > 0 ? "," : "").append("{\"@number\":\"").append(n).append("\",\"@level\":\"").append(b % 2 == 0 ? "lower" : "upper")
                        .append("\",\"@align\":\"").append(b < 2 ? "left" : "right").append("\",\"@top\":\"").append(55 + 100 * k + (b < 2 ? 0 : 40))
                        .append("\",\"@left\":\"").append(b % 2 == 0 ? 20 : 80).append('"')
                        .append(n == 7 ? "" : ",\"@available\":\"1\"").append('}');
            }
            coupes.append(k > 0 ? "," : "").append("{\"@type\":\"coupe\",\"berth\":[").append(berths).append("]}");
        }
        String scheme = "{\"railcar\":{\"@name\":\"coupe\",\"bgimages\":{\"bgimage\":[{\"@id\":\"1\",\"@name\":\"coupe_bg\"}]},"
                + "\"storey\":[{\"@level\":\"1\",\"@bg-id\":\"1\",\"block\":[{\"@desc\":\"coupes\",\"coupe\":[" + coupes + "]}]}]}}";
        // The seat list and counts match the berths built above: seven free, lower 1, 3 and 5,
        // upper 2, 4, 6 and 8.
        String carriage = "{\"Number\":1,\"index\":0,\"Category\":\"COUPE\",\"Seats\":\"1,2,3,4,5,6,8\",\"TotalCount\":7,\"LowerCount\":3,\"UpperCount\":4,"
                + "\"TwoSeatsPrice\":" + twoSeatsPrice + ",\"FourSeatsPrice\":false,\"IsDirectCarriage\":false,\"TwoStorey\":false,\"SchemaJson\":" + scheme + "}";
        String restriction = "{\"AllowedDocTypes\":[\"PASSPORT\"],\"Charset\":\"CYR\",\"PatronymicRequired\":true,\"AgeFrom\":10,\"AgeTo\":120}";
        // Adults 2 and Seats 2 give the two-passenger limit that the seat rules enforce.
        return "{\"ResponseId\":\"rail-1\",\"Documents\":[],\"Data\":{\"Request\":{\"Adults\":2,\"Children\":0,\"Infants\":0,\"Seats\":2,"
                + "\"Date\":\"2030-06-01T00:00:00\"},\"AdultRestriction\":" + restriction + ",\"ChildRestriction\":" + restriction
                + ",\"InfantRestriction\":" + restriction + ",\"Trains\":[{\"Number\":\"002А\",\"index\":0,\"SeatSets\":[{\"index\":0,"
                + "\"Category\":\"COUPE\",\"Bedding\":true,\"Carriages\":[" + carriage + "]}]}]}}";
    }
}
