/*
 * Represents one priced flight option from a fare search. FaresType.init calls init once per fare
 * after parsing. init walks the segments, flights, stops and legs to cache the highest stop count,
 * the shortest stop and the distinct airline codes, and it tells each Segment its single airline.
 * The getters return these cached values, so they hold nothing useful before init. Fares compare
 * by the first entry of prices, and FaresType relies on this ordering when it sorts.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.utils.TimeUtils;

public final class Fare implements Comparable<Fare> {

    public int index;

    @SerializedName("magicprice")
    public MagicPrice magicPrice;

    public String airlines;

    public String airlinesCode;

    public String serviceClass;

    public List<Double> prices;

    public List<Segment> segments;

    private transient int mMaxStopCount;

    private transient int mMinStopDurationMinutes;

    private transient List<String> mAirlineCodes;

    void init () {
        mAirlineCodes = new ArrayList<>(4);
        mMaxStopCount = 0;
        // Starts at MAX_VALUE so the first stop seen always lowers it; it drops back to 0 at the
        // end if no stop was read.
        mMinStopDurationMinutes = Integer.MAX_VALUE;

        for (Segment segment : segments) {
            String airline = null;
            boolean severalAirlinesInSegment = false;
            mMaxStopCount = Math.max(mMaxStopCount, segment.stopsCount);

            // Stop durations are read only from segments that report stops. Each stop's time
            // string is converted to minutes by TimeUtils.getMinutesCount.
            if (segment.stopsCount > 0) {
                for (Flight flight : segment.flights) {
                    for (Stop stop : flight.stops) {
                        mMinStopDurationMinutes = Math.min(mMinStopDurationMinutes, TimeUtils.getMinutesCount(stop.time));
                    }
                }
            }

            for (Flight flight : segment.flights) {
                for (Leg leg : flight.legs) {
                    // Example: legs flown by A, A, B. After the first leg, airline is A; the
                    // second leg matches; the third differs, so the flag is set and airline
                    // becomes null. Later legs are not compared, and the segment is given null.
                    if (!severalAirlinesInSegment) {
                        if (airline == null) {
                            airline = leg.airline;
                        } else if (!airline.equals(leg.airline)) {
                            severalAirlinesInSegment = true;
                            airline = null;
                        }
                    }
                    // Codes are gathered across all segments in first-seen order, with no repeats.
                    if (!mAirlineCodes.contains(leg.airlineCode)) {
                        mAirlineCodes.add(leg.airlineCode);
                    }
                }
            }
            segment.setAirline(airline);
        }

        // Example: a fare whose segments all have stopsCount 0 never lowers the value, so it
        // reports 0.
        if (mMinStopDurationMinutes == Integer.MAX_VALUE) {
            mMinStopDurationMinutes = 0;
        }
    }

    /**
     * Get airline codes
     * @return
     *              can contain some airlines
     */
    public List<String> getAirlineCodes() {
        return mAirlineCodes;
    }

    /**
     * @return
     *              max count of stopped between flights
     */
    public int getMaxStopCount() {
        return mMaxStopCount;
    }

    /**
     * @return
     *              minimum stop duration in all fare
     *              or zero if no stop at all
     */
    public int getMinStopDurationMinutes() {
        return mMinStopDurationMinutes;
    }

    /**
     * @return
     *              price of fare
     */
    public double getPrice() {
        // Reads the first entry, so prices must be non-empty.
        return prices.get(0);
    }
    public void setPrice(double price) {
        prices.set(0, price);
    }

    /**
     * @return
     *              price int value of fare
     */
    public int getPriceRounded() {
        // intValue truncates toward zero, so 1234.99 becomes 1234.
        return Double.valueOf(prices.get(0)).intValue();
    }

    @Override
    public int compareTo(Fare another) {
        double price = getPrice();
        double anotherPrice = another.getPrice();
        // Sorts in ascending price order; 100.0 against 250.5 gives -1.
        return price > anotherPrice ? 1 : price < anotherPrice ? -1 : 0;
    }

}
