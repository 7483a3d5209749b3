/*
 * Lets the user build a passenger list of adults, children and infants, showing one ViewPassenger
 * per passenger in a dynamic row and a fading text summary of the counts. Taps on the three static
 * buttons go through onClick, which checks the limits and calls addPassengerView, while a tap on
 * an added view removes it through that view's own listener. Both paths keep the counters in step
 * with passengerViews and the layout, then call refreshStaticViews, which sets the button states
 * and rewrites the summary through setTextInfo and makeStrInfo. The total is capped at
 * MAX_PASSENGERS, infants may not outnumber adults, and removal by tap never drops the last adult.
 */
package travel.ozon.mobile.view.start.segments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;

public class ViewPassengersLayout extends LinearLayout implements View.OnClickListener {

    /**
     * These are static, so each instance's init overwrites them from the settings model;
     * setTextInfo inserts them into the child and infant captions.
     */
    private static int mInfantAgeMinRailway;
    private static int mChildAgeMinRailway;

    private LinearLayout contentView;
    private ViewPassenger childButton;
    private ViewPassenger infantButton;
    private ViewPassenger adultButton;
    private int childCounter = 0;
    /**
     * Starts at one adult to match the single adult view that init adds, so totalPassengersCounter
     * also starts at 1.
     */
    private int adultCounter = 1;
    private int infantCounter = 0;
    /**
     * Mirrors the children of layoutWithActivePassengers; every add and remove touches both so
     * they stay aligned.
     */
    private ArrayList<ViewPassenger> passengerViews;
    private ViewGroup layoutWithActivePassengers;
    private TextView mAdults;
    private TextView mInfants;
    private TextView mСhildren;
    private LinearLayout mLinearLayoutPassengers;
    private static SettingsDatabaseModel mSettings;
    private static final int MAX_PASSENGERS = 4;
    private int totalPassengersCounter = 1;

    public ViewPassengersLayout(Context context) {
        super(context);
        init(context);
    }

    public ViewPassengersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewPassengersLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        passengerViews = new ArrayList<>();
        mSettings = App.getInstance().model.settingsDatabaseModel;
        mInfantAgeMinRailway = mSettings.getMaxAgeInfantRailway();
        mChildAgeMinRailway = mSettings.getMaxAgeChildRailway();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (LinearLayout) inflater.inflate(R.layout.view_passengers_layout, this, true);
        childButton = (ViewPassenger) contentView.findViewById(R.id.child_btn);
        infantButton = (ViewPassenger) contentView.findViewById(R.id.infant_btn);
        adultButton = (ViewPassenger) contentView.findViewById(R.id.adult_btn);
        mLinearLayoutPassengers = (LinearLayout) contentView.findViewById(R.id.linearLayoutPassengers);
        mAdults = (TextView) contentView.findViewById(R.id.textViewАdults);
        mСhildren = (TextView) contentView.findViewById(R.id.textViewСhildren);
        mInfants = (TextView) contentView.findViewById(R.id.textViewInfants);

        // The tag marks the three static buttons; onClick ignores any view that lacks it.
        childButton.setTag(R.id.static_passengers_tag, 0);
        infantButton.setTag(R.id.static_passengers_tag, 0);
        adultButton.setTag(R.id.static_passengers_tag, 0);
        layoutWithActivePassengers = (ViewGroup) contentView.findViewById(R.id.dynamic_passengers);

        childButton.setOnClickListener(this);
        infantButton.setOnClickListener(this);
        adultButton.setOnClickListener(this);

        // Adds the default adult, matching the initial adultCounter and totalPassengersCounter of
        // 1.
        addPassengerView(2);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag(R.id.static_passengers_tag);
        if (tag != null) {
            if (view.getId() == R.id.child_btn || view.getId() == R.id.adult_btn || view.getId() == R.id.infant_btn) {
                switch (view.getId()) {
                    case R.id.child_btn:
                        // The limit is checked here as well, so a tap has no effect even if a
                        // button's Disabled state did not block it.
                        if(totalPassengersCounter < MAX_PASSENGERS) {
                            ++childCounter;
                            ++totalPassengersCounter;
                            addPassengerView(1);
                        }
                        break;
                    case R.id.adult_btn:
                        if(totalPassengersCounter < MAX_PASSENGERS) {
                            ++adultCounter;
                            ++totalPassengersCounter;
                            addPassengerView(2);
                        }
                        break;
                    case R.id.infant_btn:
                        // Infants are capped by adults: with 2 adults and 2 infants (total 4) the
                        // tap does nothing.
                        if(totalPassengersCounter < MAX_PASSENGERS && infantCounter < adultCounter) {
                            ++infantCounter;
                            ++totalPassengersCounter;
                            addPassengerView(0);
                        }
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Age codes are 2 for an adult, 1 for a child and 0 for an infant, matching the button that
     * adds each.
     */
    private void addPassengerView(int passengerAge) {
        ViewPassenger passengerView = new ViewPassenger(getContext(), passengerAge, ViewPassenger.State.Selected);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.passenger_left_margin), 0, 0, 0);
        passengerView.setLayoutParams(params);
        passengerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Children and infants can always be removed; an adult only while more than one
                // adult remains.
                if (((ViewPassenger) v).getAge() != 2 || adultCounter > 1) {
                    switch (((ViewPassenger) v).getAge()) {
                        case 1:
                        case 0:
                            if (((ViewPassenger) v).getAge() == 1) --childCounter;
                            if (((ViewPassenger) v).getAge() == 0) --infantCounter;
                            --totalPassengersCounter;
                            passengerViews.remove(v);
                            layoutWithActivePassengers.removeView(v);
                            refreshStaticViews();
                            break;
                        case 2:
                            // Keeps infants no more than adults: with 2 adults and 2 infants an
                            // adult tap is ignored until an infant is removed.
                            if(adultCounter > infantCounter) {
                                --adultCounter;
                                --totalPassengersCounter;
                                passengerViews.remove(v);
                                layoutWithActivePassengers.removeView(v);
                                refreshStaticViews();
                            }
                            break;
                    }
                }
            }
        });
        passengerViews.add(passengerView);
        layoutWithActivePassengers.addView(passengerView);
        refreshStaticViews();
    }

    /**
     * Replaces the whole list: it drops all dynamic views, then rebuilds them as adults, then
     * children, then infants. The counts are stored as passed, without the checks that onClick
     * applies.
     */
    public void setPassengers(int adults, int childs, int infants) {
        passengerViews.clear();
        layoutWithActivePassengers.removeAllViews();

        // The counters are set before the loops because each addPassengerView calls
        // refreshStaticViews, which reads them. If all three counts are zero, no view is added and
        // the buttons and texts keep their previous state.
        adultCounter = adults;
        totalPassengersCounter = adults + childs + infants;
        childCounter = childs;
        infantCounter = infants;

        for (int i = 0; i < adults; ++i)
            addPassengerView(2);
        for (int i = 0; i < childs; ++i)
            addPassengerView(1);
        for (int i = 0; i < infants; ++i)
            addPassengerView(0);
    }

    private void refreshStaticViews() {
        // At the cap, all three buttons are disabled; below it they are reset to Normal before the
        // infant rule is applied.
        if(totalPassengersCounter == MAX_PASSENGERS) {
            adultButton.setState(ViewPassenger.State.Disabled.ordinal());
            childButton.setState(ViewPassenger.State.Disabled.ordinal());
            infantButton.setState(ViewPassenger.State.Disabled.ordinal());
        }
        else {
            adultButton.setState(ViewPassenger.State.Normal.ordinal());
            childButton.setState(ViewPassenger.State.Normal.ordinal());
            infantButton.setState(ViewPassenger.State.Normal.ordinal());
            // Example: 1 adult, 1 infant, total 2, so the adult and child buttons stay Normal and
            // the infant button is disabled. The non-zero check leaves the button enabled when
            // both counts are 0.
            if (adultCounter == infantCounter && adultCounter != 0) {
                infantButton.setState(ViewPassenger.State.Disabled.ordinal());
            }
        }

        setTextInfo();
    }

    private void setTextInfo()
    {
        String infantFormDivider = String.format(getResources().getString(R.string.raiway_passengers_infants_before_5), mInfantAgeMinRailway);
        String childrenDivider = String.format(getResources().getString(R.string.raiway_passengers_children_before_10), mChildAgeMinRailway);
        String sText;
        // дети
        if (childCounter < 1) mСhildren.setVisibility(GONE);
        else {
            // Each caption is its count, a count-dependent word form and a divider carrying the
            // age value; a line with a zero count is hidden.
            sText = makeStrInfo(childCounter,
                    getResources().getString(R.string.avia_passengers_children_1),
                    getResources().getString(R.string.avia_passengers_children_2),
                    getResources().getString(R.string.avia_passengers_children_5),
                    childrenDivider);
            mСhildren.setVisibility(VISIBLE);
            mСhildren.setText(sText);
        }
        // младенцы
        if (infantCounter < 1) mInfants.setVisibility(GONE);
        else {
            sText = makeStrInfo(infantCounter,
                    getResources().getString(R.string.avia_passengers_children_1),
                    getResources().getString(R.string.avia_passengers_children_2),
                    getResources().getString(R.string.avia_passengers_children_5),
                    infantFormDivider);
            mInfants.setVisibility(VISIBLE);
            mInfants.setText(sText);
        }
        // взрослые
        if (adultCounter < 1) mAdults.setVisibility(GONE);
        else {
            sText = makeStrInfo(adultCounter,
                    getResources().getString(R.string.avia_passengers_adults_1),
                    getResources().getString(R.string.avia_passengers_adults_2),
                    getResources().getString(R.string.avia_passengers_adults_5), "");
            mAdults.setVisibility(VISIBLE);
            mAdults.setText(sText);
        }
        // анимация
        mLinearLayoutPassengers.setVisibility(VISIBLE);
        mLinearLayoutPassengers.setAlpha(1.0f);
        mLinearLayoutPassengers.animate().alpha(0.0f).setDuration(2750);
    }

    // properly format information about number of people
    private String makeStrInfo(int data, String _1_s, String _2_s, String _5_s, String divider) {
        // Returns an empty string for zero or negative counts.
        String sRes = "";

        // Picks _1_s for exactly one, _2_s for two to four and _5_s for five or more. Example: 3
        // gives "3 " + _2_s + " " + divider.
        if (data >= 1)
            if (data == 1) sRes =
                    String.format(Locale.getDefault(), "1 %s %s", _1_s, divider);
            else if (data < 5) sRes =
                    String.format(Locale.getDefault(), "%d %s %s", data, _2_s, divider);
            else if (data > 4) sRes =
                    String.format(Locale.getDefault(), "%d %s %s", data, _5_s, divider);

        return sRes;
    }


    /**
     * These counters reflect both tap edits and setPassengers calls.
     */
    public int getChildCounter() {
        return childCounter;
    }

    public int getAdultCounter() {
        return adultCounter;
    }

    public int getInfantCounter() {
        return infantCounter;
    }
}
