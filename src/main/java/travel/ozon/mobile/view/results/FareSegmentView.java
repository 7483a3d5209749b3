/*
 * Shows one segment of a fare as a horizontal card. The card holds the selected flight's departure
 * date in a coloured circle, an airline and transfer summary, and a FareFlightsView for the
 * segment's flights. The card's width comes from the longest span between the segment's earliest
 * departure and any flight's arrival, plus one hour of padding on each side, at 36dp per hour. A
 * vertical scroll cycles the selected flight, wrapping at both ends. selectFlight refreshes the
 * texts, redraws the flights view and reports the segment and flight positions to the
 * FareActivity.
 */
package travel.ozon.mobile.view.results;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.fares.dto.Segment;
import travel.ozon.mobile.model.fares.dto.Stop;
import travel.ozon.mobile.model.fares.dto.TechLanding;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.utils.BaseGestureDetectorListener;
import travel.ozon.mobile.view.utils.ColorHelper;
import travel.ozon.mobile.view.utils.TouchUtils;

class FareSegmentView extends RelativeLayout {

    private final int mSegmentPos;
    private final int mPixelsPerHour;
    private final float mTimeLineDurationHours;
    private final int mDistanceToChangeFlight;

    private final TextView mTextDay;
    private final TextView mTextTransfers;
    private final View mViewSegmentHeader;
    private final FareFlightsView mFareFlightsView;

    private final FareActivity mFareActivity;
    private final GestureDetector mGestureDetector;

    private boolean mChangeFlightAllowed = true;

    private Fare mFare;
    private Segment mSegment;
    private Flight mSelectedFlight;

    FareSegmentView(FareActivity fareActivity, Fare fare, Segment segment, int selectedFlightPos) {
        super(fareActivity);

        mFareActivity = fareActivity;
        mFare = fare;
        mSegment = segment;
        // selectedFlightPos must be a valid index into the segment's flights, otherwise get
        // throws.
        mSelectedFlight = mSegment.flights.get(selectedFlightPos);
        // The position comes from the segment's index in fare.segments, so the segment should be
        // an element of that list. It picks the day circle's colour and is passed to
        // onFlightChanged.
        mSegmentPos = fare.segments.indexOf(segment);

        LayoutInflater.from(getContext()).inflate(R.layout.fare_segment, this, true);

        // This must follow the assignment of mSegment. For example, a longest span of 330 minutes
        // gives 5.5 + 2 = 7.5 hours.
        mTimeLineDurationHours = getMaxFlightDurationMinutes() / 60f + getLeftAndRightHoursPadding()*2;
        mPixelsPerHour = CommonUtils.dpToPx(getContext(), 36);

        // getComputedWidth needs both mTimeLineDurationHours and mPixelsPerHour set first. With
        // 36dp = 72px, 7.5 hours gives a width of 540px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getComputedWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.fares_margin);
        setLayoutParams(lp);
        setBackgroundResource(R.drawable.fare_segment_bg);

        mTextDay = (TextView) findViewById(R.id.text_day);
        int dayCircleSize = getResources().getDimensionPixelSize(R.dimen.text_size_calendar_radius);
        RelativeLayout.LayoutParams lpTextDay = (RelativeLayout.LayoutParams) mTextDay.getLayoutParams();
        lpTextDay.height = dayCircleSize;
        lpTextDay.width = dayCircleSize;
        int margin = CommonUtils.dpToPx(getContext(), 8);
        lpTextDay.setMargins(margin, margin, 0, 0);
        // A subject of 0 removes any centering rule from the inflated layout, so the margins pin
        // the circle to the top-left corner.
        lpTextDay.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(new OvalShape());
        drawable.getPaint().setColor(ColorHelper.getSegmentColorByPosition(getResources(), mSegmentPos));
        mTextDay.setBackgroundDrawable(drawable);

        mTextTransfers = (TextView) findViewById(R.id.text_transfers);
        // The summary text is at least as tall as the date circle.
        mTextTransfers.setMinHeight(dayCircleSize);

        mViewSegmentHeader = findViewById(R.id.view_segment_header);

        mFareFlightsView = (FareFlightsView) findViewById(R.id.view_flights);
        mFareFlightsView.setFareSegmentView(this);

        // updateTitle writes into mTextDay and mTextTransfers, so both must be looked up before
        // this call.
        updateTitle();

        mDistanceToChangeFlight = CommonUtils.dpToPx(getContext(), 12);
        // This is the minimum vertical scroll distance, 12dp, that switches to another flight.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a single flight there is nothing to switch to, so gestures are ignored. The method
        // still returns true, which consumes every touch.
        if(mSegment.flights.size() > 1) {
            int action = TouchUtils.getAction(event);
            // Lifting or cancelling the touch re-arms switching, so one continuous gesture changes
            // at most one flight.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mChangeFlightAllowed = true;
            }

            mGestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * flight must belong to this segment; indexOf gives -1 otherwise and get throws. The texts and
     * the flights view are refreshed before the activity is told about the change.
     */
    void selectFlight(Flight flight) {
        int flightPos = mSegment.flights.indexOf(flight);
        mSelectedFlight = mSegment.flights.get(flightPos);
        updateTitle();
        mFareFlightsView.update(true);
        mFareActivity.onFlightChanged(mSegmentPos, flightPos);
    }

    private void updateTitle() {
        // The date shown is the departure of the selected flight's first leg.
        Calendar c = mSelectedFlight.legs.get(0).getFromCalendar();

        String day = TimeUtils.getDay(c);
        String month = TimeUtils.getMonth(c, true);
        String dayOfWeek = TimeUtils.getWeekDayShort(c);

        SpannedStringBuilder builder = new SpannedStringBuilder(getContext());
        builder.setTextSizeDimensRes(R.dimen.segments_arc_text_date_big_fixed)
                .append(day)
                .unsetTextSize()
                .setTextSizeDimensRes(R.dimen.segments_arc_text_date_normal_fixed)
                .append("\n")
                .append(month)
                .append("\n")
                .append(dayOfWeek);

        mTextDay.setText(builder.build());

        int techLandingsCount = getTotalTechLandingsCount();
        SpannedStringBuilder transfersBuilder = new SpannedStringBuilder(getContext());
        // The text has up to three lines. The first holds the airline, or the several-airlines
        // string when getAirline is null. The second holds the stop count with its pluralised word
        // and total stop time, or the direct string. The third holds the total travel time,
        // present only when time is non-null. For example, stops of 60 and 90 minutes plus one
        // technical landing of 45 minutes give the stop count 2 with 150 minutes, a comma, then 1
        // with 45 minutes.
        transfersBuilder.setTextSizeDimensRes(R.dimen.text_size_normal)
                .append(mSegment.getAirline() == null ? getResources().getString(R.string.fares_several_airlines) : mSegment.getAirline())
                .append(" ")
                .unsetTextSize()
                .append("\n")
                .setTextSizeDimensRes(R.dimen.text_size_medium)
                .append(mSelectedFlight.stops.size() == 0 ?
                        getResources().getString(R.string.fares_direct_1) :
                        Integer.toString(mSelectedFlight.stops.size()) + " " + getResources().getString(CommonUtils.getPlural(mSelectedFlight.stops.size(),
                                R.string.fares_transfer_1, R.string.fares_transfer_2, R.string.fares_transfer_5)) + " " + TimeUtils.minutesToString(getTotalTransferDuration()) )
                .append( mSelectedFlight.stops.size() > 0 && techLandingsCount > 0 ? ", " : "")
                .append( techLandingsCount == 0 ?
                        "" :
                        Integer.toString(techLandingsCount) + " " + getResources().getString(CommonUtils.getPlural(techLandingsCount,
                                R.string.fares_tech_landing_1, R.string.fares_tech_landing_2, R.string.fares_tech_landing_5)) + " " + TimeUtils.minutesToString(getTotalTechLandingDuration()))
                .append( mSelectedFlight.stops.size() > 0 || techLandingsCount > 0 ? "\n" : "" )
                .append(mSelectedFlight.time == null ? "" :
                        TimeUtils.minutesToString(TimeUtils.getMinutesCount(mSelectedFlight.time)) + " " +
                                getResources().getString(R.string.fares_on_the_way));

        mTextTransfers.setText(transfersBuilder.build());
    }

    private int getTotalTechLandingDuration() {
        int result = 0;
        for(Leg leg : mSelectedFlight.legs) {
            // Legs whose techLandings list is null add nothing.
            if(leg.techLandings != null) {
                for(TechLanding techLanding : leg.techLandings) {
                    result += TimeUtils.getMinutesCount(techLanding.time);
                }
            }
        }
        return result;
    }

    private int getTotalTechLandingsCount() {
        int result = 0;
        for(Leg leg : mSelectedFlight.legs) {
            if(leg.techLandings != null) {
                result += leg.techLandings.size();
            }
        }
        return result;
    }

    private int getTotalTransferDuration() {
        int result = 0;
        for(Stop transfer : mSelectedFlight.stops) {
            result += TimeUtils.getMinutesCount(transfer.time);
        }
        return result;
    }

    private int getMaxFlightDurationMinutes() {
        // Every flight needs at least one leg, and the segment at least one flight.
        int minFlightFromMinutesCount = mSegment.flights.get(0).legs.get(0).getFromTimeMinutesCount();
        for(int i = 1; i < mSegment.flights.size(); i++) {
            minFlightFromMinutesCount = Math.min(minFlightFromMinutesCount, mSegment.flights.get(i).legs.get(0).getFromTimeMinutesCount());
        }

        int result = 0;
        for(Flight flight : mSegment.flights) {
            int flightDuration = 0;
            for(int i=0; i< flight.legs.size(); i++) {
                flightDuration += flight.legs.get(i).getDurationInMinutes();
                if(i < flight.legs.size()-1) {
                    // Stop i lies between leg i and leg i+1, so a flight with n legs needs at
                    // least n-1 stops.
                    flightDuration += TimeUtils.getMinutesCount(flight.stops.get(i).time);
                }
            }
            // The span is counted from the segment's earliest departure. Say the earliest
            // departure is at 600 minutes and a flight leaves at 690 with legs of 120 and 100
            // minutes and a 50-minute stop. Its duration is 270, so its span is 90 + 270 = 360
            // minutes, or 6 hours.
            flightDuration = flight.legs.get(0).getFromTimeMinutesCount() -
                    minFlightFromMinutesCount + flightDuration;
            result = Math.max(result, flightDuration);
        }

        return result;
    }

    int getSegmentPos() {
        return mSegmentPos;
    }

    Segment getSegment() {
        return mSegment;
    }

    Flight getSelectedFlight() {
        return mSelectedFlight;
    }

    public int getFirstFlightFromMinutesCount() {
        return mSegment.flights.get(0).legs.get(0).getFromTimeMinutesCount();
    }

    private int getMinFlightFromMinutesCount() {
        // Starting from the first flight and taking the minimum over all flights gives the
        // earliest first-leg departure, the same value getMaxFlightDurationMinutes computes.
        int result = getFirstFlightFromMinutesCount();
        for (Flight f : mSegment.flights) {
            result = Math.min(result, f.legs.get(0).getFromTimeMinutesCount());
        }
        return result;
    }

    /**
     * The offset is measured from the earliest departure in the segment. With 36dp = 72px, the
     * start is 72px, and a departure 90 minutes later adds 90 * 1.2 = 108, giving 180.
     */
    public int getStartPositionForFlight(Flight flight) {
        float startPosition = getStartPositionFlights();
        return (int) (startPosition + (flight.legs.get(0).getFromTimeMinutesCount() -
                getMinFlightFromMinutesCount()) * getPixelsPerMinute());
    }

    public int getStartPositionFlights() {
        // The left padding in pixels: at 72px per hour with one hour of padding, flights start at
        // 72px.
        return (int) (getPixelsPerHour() * getLeftAndRightHoursPadding());
    }

    float getPixelsPerHour() {
        return mPixelsPerHour;
    }

    float getPixelsPerMinute() {
        // At 72px per hour this is 1.2px per minute.
        return (float) mPixelsPerHour / 60f;
    }

    /**
     * The one hour is added on both sides in the constructor's width, but only the left side
     * offsets flight positions.
     */
    float getLeftAndRightHoursPadding() {
        return 1;
    }

    int getComputedWidth() {
        // The float product is truncated to whole pixels.
        return (int) (mTimeLineDurationHours * mPixelsPerHour);
    }

    View getSegmentHeaderView() {
        return mViewSegmentHeader;
    }

    private class GestureListener extends BaseGestureDetectorListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distanceY as the previous minus the current position, so a
            // positive value means the finger moved up. Moving up selects the next flight; moving
            // down selects the previous one. With three flights, moving up from position 2 wraps
            // to 0.
            if(mChangeFlightAllowed && Math.abs(distanceY) >= mDistanceToChangeFlight) {
                int pos = mSegment.flights.indexOf(mSelectedFlight);
                if(distanceY > 0) {
                    if(pos == mSegment.flights.size()-1) {
                        pos = 0;
                    } else {
                        pos++;
                    }
                }
                else {
                    if(pos == 0) {
                        pos = mSegment.flights.size()-1;
                    } else {
                        pos--;
                    }
                }
                selectFlight(mSegment.flights.get(pos));
                // Switching stays disabled until onTouchEvent sees ACTION_UP or ACTION_CANCEL.
                mChangeFlightAllowed = false;
            }

            return true;
        }
    }
}
