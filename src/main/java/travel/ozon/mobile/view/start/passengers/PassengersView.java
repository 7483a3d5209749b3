/*
 * Compound layout that hosts the PassengersViewStaff seat strip and holds the list of passenger
 * types. The list starts as a single adult; the strip reports each edit through
 * onPassengersChanged, after which the counts go to Preferences, an analytics event is sent and a
 * full-screen toast summarises the party. Counts are derived from the type list, an AdultAndInfant
 * entry counting as one adult and one infant. State survives recreation through a Bundle holding a
 * serializable SavedState, and restoring pushes the list back into the strip, which rebuilds it
 * fully visible without animation.
 */
package travel.ozon.mobile.view.start.passengers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class PassengersView extends LinearLayout {
    public static final int MAX_PASSENGER_COUNT = 6;

    private PassengersViewStaff mPassengersViewStaff;
    private List<PassengersViewStaff.PassengerType> mPassengers = new ArrayList<PassengersViewStaff.PassengerType>(MAX_PASSENGER_COUNT);

    public PassengersView(Context context) {
        super(context);
        init();
    }

    public PassengersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassengersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // The inflated layout must contain a PassengersViewStaff under view_passengers_staff,
        // which is looked up right after.
        LayoutInflater.from(getContext()).inflate(R.layout.passengers, this, true);

        // Passengers
        mPassengersViewStaff = (PassengersViewStaff) findViewById(R.id.view_passengers_staff);
        // The strip calls back into this view on edits, so the link is set before any passengers
        // are handed to it.
        mPassengersViewStaff.setPassengersView(this);

        // Passengers list
        mPassengers.add(PassengersViewStaff.PassengerType.Adult);
        // setPassengers only appends, so it does not call onPassengersChanged back; the counts are
        // persisted explicitly below.
        mPassengersViewStaff.setPassengers(mPassengers);

        savePassengers();
    }

    /**
     * Called at creation and after each change, so the stored counts follow the current list.
     */
    public void savePassengers()  {
        Preferences.INSTANCE.adultCount.set(getAdultCount());
        Preferences.INSTANCE.childCount.set(getChildrenCount());
        Preferences.INSTANCE.infantCount.set(getInfantCount());
    }

    /**
     * The strip passes a freshly built type list, which replaces the held one rather than being
     * merged into it.
     */
    void onPassengersChanged(List<PassengersViewStaff.PassengerType> newPassengers) {
        mPassengers = newPassengers;
        showPassengersTitleToast();

        savePassengers();
    }


    public void setToucheable(boolean toucheable) {
        mPassengersViewStaff.setToucheable(toucheable);
    }

    /**
     * For Adult, AdultAndInfant, Child the counts are adults 2, children 1, infants 1: the toast
     * has an adults line, then a children line, then an infants line, each omitted when its count
     * is zero, and the event content is "2/1/1". The context must be a BaseActivity because the
     * toast is shown through it.
     */
    private void showPassengersTitleToast() {
        SettingsDatabaseModel smodel = App.getInstance().model.settingsDatabaseModel;
        int maxAgeInfant = smodel.getMaxAgeInfant();
        int maxAgeChild = smodel.getMaxAgeChild();

        // Both age templates take a maximum age from the settings model as their format argument.
        String maxAgeInfantStr = String.format(getResources().getString(R.string.avia_passengers_infants_before_2), maxAgeInfant);
        String maxAgeChildStr = String.format(getResources().getString(R.string.avia_passengers_children_before_12), maxAgeChild);

        int adultCount = 0;
        int childCount = 0;
        int infantCount = 0;
        for (PassengersViewStaff.PassengerType passengerType : mPassengers) {
            switch (passengerType) {
                case Adult:
                    adultCount++;
                    break;
                case Child:
                    childCount++;
                    break;
                case AdultAndInfant:
                    adultCount++;
                    infantCount++;
                    break;
            }
        }

        // getPlural chooses one of the three resource forms from the count.
        String adultsStr = getResources().getString(CommonUtils.getPlural(adultCount, R.string.avia_passengers_adults_1, R.string.avia_passengers_adults_2, R.string.avia_passengers_adults_5));
        StringBuilder sb = new StringBuilder();
        sb.append(adultCount).append(" ").append(adultsStr);
        if (childCount != 0 || infantCount != 0) {
            sb.append('\n');

            // The infant text is built first because it goes either after the children line or
            // alone on the second line.
            String infantStr = null;
            if (infantCount != 0) {
                String infantsWord = getResources().getString(CommonUtils.getPlural(infantCount, R.string.avia_passengers_infants_1, R.string.avia_passengers_infants_2, R.string.avia_passengers_infants_5));
                infantStr = " " + infantsWord + " " + maxAgeInfantStr;
            }

            if (childCount != 0) {
                String childrenWord = getResources().getString(CommonUtils.getPlural(childCount, R.string.avia_passengers_children_1, R.string.avia_passengers_children_2, R.string.avia_passengers_children_5));
                String childStr = " " + childrenWord + " " + maxAgeChildStr;
                sb.append(childCount).append(childStr);

                if (infantCount != 0) {
                    sb.append('\n').append(infantCount).append(infantStr);
                }
            } else if (infantCount != 0) {
                sb.append(infantCount).append(infantStr);
            }
        }

        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("eventCategory", "Interactions");
        eventValues.put("eventAction", "click");
        eventValues.put("eventLabel", "addPassenger");
        String sEvent = String.format("%d/%d/%d", adultCount, childCount, infantCount);
        eventValues.put("eventContent", sEvent);

        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.AddPassenger, eventValues);

        ((BaseActivity)getContext()).showFullScreenToast(sb.toString(), false);
    }

    public int getAdultCount() {
        int adultCount = 0;
        for (PassengersViewStaff.PassengerType passengerType : mPassengers) {
            // AdultAndInfant counts as an adult too, so adults plus children equals the list size.
            if ((passengerType == PassengersViewStaff.PassengerType.Adult) || (passengerType == PassengersViewStaff.PassengerType.AdultAndInfant)) {
                adultCount++;
            }
        }
        return adultCount;
    }

    public int getChildrenCount() {
        int childrenCount = 0;
        for (PassengersViewStaff.PassengerType passengerType : mPassengers) {
            if (passengerType == PassengersViewStaff.PassengerType.Child) {
                childrenCount++;
            }
        }

        return childrenCount;
    }

    public int getInfantCount() {
        int infantCount = 0;
        for (PassengersViewStaff.PassengerType passengerType : mPassengers) {
            if (passengerType == PassengersViewStaff.PassengerType.AdultAndInfant) {
                infantCount++;
            }
        }

        return infantCount;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        // SavedState keeps a reference to the current list, not a copy of it.
        bundle.putSerializable("passengers", new SavedState(this));
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle produced by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));

        SavedState savedState = (SavedState) bundle.getSerializable("passengers");
        setSavedState(savedState);
    }

    public void setSavedState(SavedState savedState) {
        // The strip rebuilds every passenger fully visible from this list; preferences are not
        // rewritten here.
        mPassengers = savedState.passengers;
        mPassengersViewStaff.setPassengers(mPassengers);
    }

    public SavedState getSavedState() {
        return new SavedState(this);
    }

    public void clear() {
        // Resets to the starting single adult, then shows the summary toast as after an edit.
        mPassengers.clear();
        mPassengers.add(PassengersViewStaff.PassengerType.Adult);
        mPassengersViewStaff.setPassengers(mPassengers);
        showPassengersTitleToast();
        invalidate();
    }

    /**
     * Serializable holder for the type list; enum elements serialize by name.
     */
    public static class SavedState implements Serializable {
        final List<PassengersViewStaff.PassengerType> passengers;

        SavedState(PassengersView passengersView) {
            passengers = passengersView.mPassengers;
        }
    }
}
