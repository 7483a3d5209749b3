/*
 * Builds a read-only itinerary screen for the selected fares by appending views, in display order,
 * to one vertical container. For each selected flight it adds a ticket-style card per leg, then
 * luggage and transit-visa drop-downs taken from the booking terms, a transfer divider between
 * consecutive legs, and finally a total-duration divider. The segment index of each flight sets
 * the color of its durations, plane graphic and divider icons. A fare-terms row opens the terms
 * screen, and it is shown only when the availability result carries terms text.
 */
package travel.ozon.mobile.view.results;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.fares.dto.Point;
import travel.ozon.mobile.model.fares.dto.Stop;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.buy.FareTermsActivity;
import travel.ozon.mobile.view.buy.ViewDropDown;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.utils.ColorHelper;

public class FareFlightsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "FareFlightsActivity";

    /**
     * Fare model taken from the base activity's model in onCreate; only its selected flights are
     * read.
     */
    private Fares mFares;

    private View mViewFareTerms;
    private LinearLayout mViewContent;
    /**
     * Text color for airport points drawn without the ticket background; it must be set before the
     * leg loop runs because fillPoint reads it.
     */
    private int mTextColor;
    /**
     * Availability result from the booking holder: its termsInfo decides whether the terms row is
     * shown, and its terms.segments supply per-leg luggage and visa data.
     */
    private CheckAvailabilityType checkAvailabilityType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.fare_flights);

        mFares = getModel().fares;

        mViewFareTerms = findViewById(R.id.view_fare_terms);
        mViewContent = (LinearLayout) findViewById(R.id.view_content);

        // Precondition: the booking holder must already hold an availability result of this type,
        // since it is dereferenced on the next line without a null check.
        checkAvailabilityType = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
        // The click listener is attached only when terms text exists, so onClick can receive this
        // row only in that case.
        if (CommonUtils.isStringEmpty(checkAvailabilityType.termsInfo)) {
            mViewFareTerms.setVisibility(View.GONE);
        } else {
            mViewFareTerms.setOnClickListener(this);
        }

        mTextColor = getResources().getColor(R.color.text_light_bg);

        List<Flight> flights = mFares.getSelectedFlights();
        // Every helper appends to the end of mViewContent, so the call order inside this loop is
        // the order rows appear on screen.
        for (int i = 0; i < flights.size(); i++) {
            Flight flight = flights.get(i);

            for (int j = 0; j < flight.legs.size(); j++) {

                Leg leg = flight.legs.get(j);
                final int position=j;
                // The first and last flags decide which outer end of the card gets the ticket
                // background. For a two-leg flight, leg 0 gets (true, false) and leg 1 gets
                // (false, true), while a single leg gets (true, true).
                addLeg(leg, j == 0, j == flight.legs.size() - 1, i);
                // Luggage and visa details come from the booking terms of the same segment
                Flight termsFlight = checkAvailabilityType.terms.segments.get(i).flights.get(0);
                // Pairs each leg's luggage with the visa note of the following leg, so the visa
                // note appears at the transfer. For three terms legs t0..t2 this yields (t0,t1),
                // (t1,t2), (t2,null), which requires the terms flight to have at least as many
                // legs as this flight.
                if (position+1<flight.legs.size()) {
                    addLugageAndVisaInfo(termsFlight.legs.get(position), termsFlight.legs.get(position+1));
                } else {
                    addLugageAndVisaInfo(termsFlight.legs.get(position), null);
                }
                // A transfer divider goes only between legs; stops.get(j) is read as the stop
                // after leg j, so a flight with n legs needs n-1 stops.
                if (j < flight.legs.size() - 1) {
                    addStopTime(flight.stops.get(j), i);
                }
            }
            addFlightDuration(flight, i);
        }
    }

    /**
     * Inflates one fare_leg card with the container as parent for layout params but without
     * attaching it, fills the departure side, plane graphic, flight details and arrival side, and
     * then appends it.
     */
    private void addLeg(Leg leg, boolean isFirstLeg, boolean isLastLeg, int segmentPos) {

        View viewLeg = LayoutInflater.from(this).inflate(R.layout.fare_leg, mViewContent, false);

        View viewFrom = viewLeg.findViewById(R.id.view_from);
        fillPoint(viewFrom, leg, true, isFirstLeg, isLastLeg);


        PlaneFlightRightView planeView = (PlaneFlightRightView) viewLeg.findViewById(R.id.view_plane);
        planeView.update(segmentPos);

        TextView textDuration = (TextView) viewLeg.findViewById(R.id.text_duration);
        TextView textAirlineAndClass = (TextView) viewLeg.findViewById(R.id.text_airline_and_class);
        TextView textFlight = (TextView) viewLeg.findViewById(R.id.text_flight);
        TextView textPlane = (TextView) viewLeg.findViewById(R.id.text_plane);

        // The duration is hidden when the leg has no time string; otherwise it is shown in minutes
        // format, colored with the segment's color.
        textDuration.setVisibility(leg.time == null || leg.time.isEmpty() ? View.GONE : View.VISIBLE);
        if (textDuration.getVisibility() == View.VISIBLE) {
            textDuration.setText(TimeUtils.minutesToString(TimeUtils.getMinutesCount(leg.time)));
            textDuration.setTextColor(ColorHelper.getSegmentColorByPosition(getResources(), segmentPos));
        }

        // The class line exists only for a non-empty flightClass, which is mapped to a string
        // resource and capitalized. The text becomes the airline alone or the airline, a newline,
        // then the class.
        String legClass = CommonUtils.isStringEmpty(leg.flightClass)
                ? null
                : CommonUtils.capitalize(getResources().getString(OzonUtils.getFlightClassStringRes(leg.flightClass)));
        textAirlineAndClass.setText(leg.airline + (legClass == null ? "" : "\n" + legClass));
        textFlight.setText(leg.operatingAirlineCode + "-" + leg.flightNo);
        textPlane.setText(leg.airplane);

        View viewTo = viewLeg.findViewById(R.id.view_to);
        fillPoint(viewTo, leg, false, isFirstLeg, isLastLeg);

        mViewContent.addView(viewLeg);
    }

    /**
     * Appends a divider row with the total flight time. mutate() gives this drawable its own state
     * so the color filter does not tint other drawables loaded from the same resource.
     */
    private void addFlightDuration(Flight flight, int segmentPos) {
        ViewDividerHolder holder = new ViewDividerHolder(mViewContent);
        holder.textLeft.setText(R.string.fare_flights_duration);
        holder.textRight.setText(TimeUtils.minutesToString(TimeUtils.getMinutesCount(flight.time)));
        Drawable ticketFlightTime = getResources().getDrawable(R.drawable.ticket_flight_time).mutate();
        ticketFlightTime.setColorFilter(ColorHelper.getSegmentColorByPosition(getResources(), segmentPos), PorterDuff.Mode.MULTIPLY);
        holder.imageMiddle.setImageDrawable(ticketFlightTime);

        holder.addToViewContent();
    }

    /**
     * Same divider layout as the flight duration, but showing the stop's waiting time with a
     * transfer icon.
     */
    private void addStopTime(Stop stop, int segmentPos) {
        ViewDividerHolder holder = new ViewDividerHolder(mViewContent);
        holder.textLeft.setText(R.string.fare_flights_transfer);
        holder.textRight.setText(TimeUtils.minutesToString(TimeUtils.getMinutesCount(stop.time)));
        Drawable ticketTransfer = getResources().getDrawable(R.drawable.ticket_transfer).mutate();
        ticketTransfer.setColorFilter(ColorHelper.getSegmentColorByPosition(getResources(), segmentPos), PorterDuff.Mode.MULTIPLY);
        holder.imageMiddle.setImageDrawable(ticketTransfer);
        holder.addToViewContent();
    }

    /**
     * Adds a full-width, expandable luggage row only when the leg has LuggageInfo; the flags
     * control whether its top and bottom separators stay visible.
     */
    private void addLuggageInfo(Leg leg, boolean separatedTop, boolean separatedButtom) {

        final ViewDropDown viewDropDown = new ViewDropDown(this);
        if (leg.LuggageInfo != null) {
            viewDropDown.setInfoText(leg.LuggageInfo.info);
            viewDropDown.setTitle(leg.LuggageInfo.title);
            if (!separatedTop) {
                viewDropDown.hideTopSeparator();
            }
            if (!separatedButtom) {
                viewDropDown.hideBottomSeparator();
            }

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, 0, 0, 0);
            viewDropDown.setLayoutParams(buttonLayoutParams);

            mViewContent.addView(viewDropDown);

            viewDropDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("eventCategory", "Interactions");
                    map.put("eventAction", "click");

                    // The label is chosen from the state before toggling, so clicking a closed row
                    // logs "openLuggageInformation" and then opens it.
                    if (!viewDropDown.isViewOpened()) {
                        map.put("eventLabel", "openLuggageInformation");
                    } else {
                        map.put("eventLabel", "closeLuggageInformation");
                    }
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, map);

                    if (!viewDropDown.isViewOpened()) {
                        viewDropDown.openDescription();
                    } else {
                        viewDropDown.closeDescription();
                    }
                }
            });

        }
    }

    /**
     * Adds a visa note row with a red title and no image, only when the leg has transit visa text.
     * Unlike the luggage row it is wrap_content wide and gets no click handler here.
     */
    private void addTransitInfoText(Leg leg, boolean separatedTop, boolean separatedButtom) {
        if (leg.TransitVisaInfoText != null) {
            ViewDropDown viewDropDown = new ViewDropDown(this);
            viewDropDown.setInfoText(leg.TransitVisaInfoText.text);
            viewDropDown.setTitle(getResources().getString(R.string.visa));
            viewDropDown.hideImage();
            viewDropDown.setTitleColor(getResources().getColor(R.color.red));
            if (!separatedTop) {
                viewDropDown.hideTopSeparator();
            }
            if (!separatedButtom) {
                viewDropDown.hideBottomSeparator();
            }

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.setMargins(0, 0, 0, 0);
            viewDropDown.setLayoutParams(buttonLayoutParams);

            mViewContent.addView(viewDropDown);

        }
    }

    /**
     * Chooses the rows for one leg position. With no next leg, only luggage can show. When both
     * luggage and the next leg's visa exist, luggage keeps both separators and the visa row drops
     * its top one, so they read as one block. When only one of the two exists, it keeps both
     * separators. When neither exists, nothing is added.
     */
    private void addLugageAndVisaInfo(Leg leg, Leg nextLeg) {
        if (nextLeg == null) {
            if (leg.LuggageInfo != null) {
                addLuggageInfo(leg, true, true);
            }
        } else {
            if (leg.LuggageInfo != null && nextLeg.TransitVisaInfoText != null) {
                addLuggageInfo(leg, true, true);
                addTransitInfoText(nextLeg, false, true);
            }
            if (leg.LuggageInfo != null && nextLeg.TransitVisaInfoText == null) {
                addLuggageInfo(leg, true, true);
            }
            if (leg.LuggageInfo == null && nextLeg.TransitVisaInfoText != null) {
                addTransitInfoText(nextLeg, true, true);
            }
        }
    }

    /**
     * Fills the departure side (from true) or the arrival side of a leg card, mirroring padding,
     * background placement and text alignment between the two.
     */
    private void fillPoint(View viewPoint, Leg leg, boolean from, boolean isFirstLeg, boolean isLastLeg) {
        View viewContent = viewPoint.findViewById(R.id.view_content);

        TextView textCode = (TextView) viewContent.findViewById(R.id.text_code);
        TextView textCodeDescription = (TextView) viewContent.findViewById(R.id.text_code_description);
        TextView textTime = (TextView) viewContent.findViewById(R.id.text_time);
        TextView textDate = (TextView) viewContent.findViewById(R.id.text_date);

        View viewBg = viewPoint.findViewById(R.id.view_ticket_bg);
        View viewTriangles = viewPoint.findViewById(R.id.view_ticket_triangles);

        // Departure gets 4dp left and 10dp right padding, and arrival gets the reverse, so the
        // wider gap is always on the side facing the plane.
        int smallGap = CommonUtils.dpToPx(this, 4.0F);
        int bigGap = CommonUtils.dpToPx(this, 10.0F);
        viewContent.setPadding(
                from ? smallGap : bigGap,
                viewContent.getPaddingTop(),
                from ? bigGap : smallGap,
                viewContent.getPaddingBottom()
        );

        // Only the first departure and the last arrival of a flight get the colored ticket
        // background. The inner ends of a multi-leg chain hide it and use the plain text color.
        boolean bgVisible = from ? isFirstLeg : isLastLeg;

        if (bgVisible) {
            // For departure the triangle edge is pinned to the parent's right with the background
            // left of it, and arrival mirrors this. The triangles are tinted with the main
            // background color.
            viewBg.setBackgroundResource(from ? R.drawable.ticket_left_bg : R.drawable.ticket_right_bg);
            viewTriangles.setBackgroundResource(from ? R.drawable.ticket_triangles_left_bg : R.drawable.ticket_triangles_right_bg);
            viewTriangles.getBackground().mutate().setColorFilter(getResources().getColor(R.color.main_bg), PorterDuff.Mode.MULTIPLY);
            ((RelativeLayout.LayoutParams) viewTriangles.getLayoutParams()).addRule(from ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            ((RelativeLayout.LayoutParams) viewBg.getLayoutParams()).addRule(from ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, R.id.view_ticket_triangles);
        } else {
            viewBg.setVisibility(View.GONE);
            viewTriangles.setVisibility(View.GONE);
        }

        Point point = from ? leg.from : leg.to;

        textCode.setText(point.code);
        // The description is the city, a newline, then the airport only when it differs from the
        // city, then a terminal line when a terminal is present. For example, city equal to
        // airport with terminal B gives the city, an empty line, then the terminal label followed
        // by " B". point.city must be non-null because equals is called on it.
        textCodeDescription.setText(point.city + "\n" +
                (point.city.equals(point.airport) ? "" : point.airport) +
                ((point.terminal == null || point.terminal.isEmpty()) ? "" : "\n" + getString(R.string.fare_flights_terminal) + " " + point.terminal));
        textTime.setText(from ? leg.getFromTimeString() : leg.getToTimeString());
        textDate.setText(TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(from ? leg.getFromCalendar() : leg.getToCalendar()));

        int colorWhite = getResources().getColor(R.color.white);

        textCode.setTextColor(bgVisible ? colorWhite : mTextColor);
        textCodeDescription.setTextColor(bgVisible ? colorWhite : mTextColor);
        textTime.setTextColor(bgVisible ? colorWhite : mTextColor);
        textDate.setTextColor(bgVisible ? colorWhite : mTextColor);

        // Departure text is right-aligned and arrival text left-aligned, so both face the plane
        // graphic between them.
        textCode.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textCodeDescription.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textTime.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
        textDate.setGravity(from ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * Only the fare-terms row is handled here. It logs an analytics click event before opening the
     * terms screen, and does nothing when no availability result is held.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_fare_terms:
                if (checkAvailabilityType != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("eventCategory", "Interactions");
                    map.put("eventAction", "click");
                    map.put("eventLabel", "openConditionTickets");
                    App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, map);
                    startActivityOneInstance(new Intent(this, FareTermsActivity.class));
                }
                break;
            default:
                break;
        }

    }


    /**
     * Wraps one fare_leg_divider row. It is inflated against the container for layout params but
     * attached only by addToViewContent, so callers fill textLeft, textRight and imageMiddle first
     * and then add it.
     */
    public static class ViewDividerHolder {

        private ViewGroup mViewContent;

        public final View viewDivider;
        public final TextView textLeft;
        public final TextView textRight;
        public final ImageView imageMiddle;

        public ViewDividerHolder(ViewGroup viewContent) {
            mViewContent = viewContent;

            viewDivider = LayoutInflater.from(viewContent.getContext()).inflate(R.layout.fare_leg_divider, viewContent, false);

            textLeft = (TextView) viewDivider.findViewById(R.id.text_left);
            textRight = (TextView) viewDivider.findViewById(R.id.text_right);
            imageMiddle = (ImageView) viewDivider.findViewById(R.id.image_middle);
        }

        public void addToViewContent() {
            mViewContent.addView(viewDivider);
        }
    }
}
