/*
 * Shows one row per passenger slot in a vertical list, bound to the app-wide passengers model and
 * to the adult, child and infant counts read from preferences. update() asks the model to rebuild
 * its selected-passenger array for those counts, then binds each slot to an existing child row or
 * inflates a new one tagged with its slot index. Slots run adults, then children, then infants, so
 * a row's age group follows from its index alone. Row clicks are passed to the Listener with that
 * age group and index.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.preferences.Preferences;

public class PassengersView extends LinearLayout implements View.OnClickListener {

    private IPassengersValidator validator;
    private Passengers mPassengers;
    private int mAdultCount;
    private int mChildCount;
    private int mInfantCount;
    private BookingHolder.CheckAvailability.DocumentTypesResult mDocumentTypesResult;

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

    /**
     * In the layout editor nothing is loaded and update is not run, so mPassengers stays null
     * there.
     */
    public void init() {
        setOrientation(VERTICAL);
        if (!isInEditMode()) {
            mPassengers = App.getInstance().model.passengers;
            validator = App.getInstance().model.bookingHolder.getCurrentValidator();
            mAdultCount = Preferences.INSTANCE.adultCount.get();
            mChildCount = Preferences.INSTANCE.childCount.get();
            mInfantCount = Preferences.INSTANCE.infantCount.get();
            update();
        }
    }

    BookingHolder.CheckAvailability.DocumentTypesResult getDocumentTypesResult() {
        return mDocumentTypesResult;
    }

    private Listener mListener;

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The model is refreshed first so the array read below matches the current counts. The row
     * count is the smaller of the counts' sum and the array length. For example, counts 2, 1, 0
     * give 3 slots, but if the array holds only 2 entries, only 2 rows are bound. With
     * startViewPos at 0, slot i always maps to child row i.
     */
    void update() {
        mPassengers.updateSelectedPassengers(mAdultCount, mChildCount, mInfantCount, validator);

        int startViewPos = 0;
        int passengersCount = mAdultCount + mChildCount + mInfantCount;
        int count = passengersCount;
        if (count > mPassengers.getSelectedPassengers().length) {
            count = mPassengers.getSelectedPassengers().length;
        }

        for (int i = startViewPos; i < count; i++) {

            Passenger p = mPassengers.getSelectedPassengers()[i];

            View passengerView = getChildAt(i - startViewPos);

            if (passengerView == null) {
                passengerView = LayoutInflater.from(getContext()).inflate(R.layout.passengers_item, this, false);
                // Rows are appended in slot order, so the index stored here stays equal to the
                // row's place among the children.
                ViewHolder holder = new ViewHolder(new PassengersAdapter.ViewHolder(passengerView, this, null), i);
                passengerView.setTag(holder);
                setPassenger(holder, p);
                this.addView(passengerView);
            } else {
                ViewHolder holder = ((ViewHolder) passengerView.getTag());
                setPassenger(holder, p);
            }
        }
    }

    /**
     * A null passenger means the slot is still unfilled, so a placeholder labelled with its age
     * group is shown instead of passenger details.
     */
    private void setPassenger(ViewHolder holder, Passenger passenger) {
        if (passenger == null) {
            Passenger.AgeType ageType = getPassengerAgeType(holder.position);

            int pos = 0;
            String label = null;

            if (ageType == Passenger.AgeType.Adult) {
                pos = 0;
            } else if (ageType == Passenger.AgeType.Child) {
                pos = getStartChildPos();
            } else if (ageType == Passenger.AgeType.Infant) {
                pos = getStartInfantPos();
            }
            // 1-based index of the passenger within its age group
            int ageTypePos = holder.position - pos + 1;

            // The last argument is true only when the group has more than one passenger. For
            // example, with 2 adults and 2 children, slot 3 is a Child and its group index is 3 -
            // 2 + 1 = 2.
            if (ageType == Passenger.AgeType.Adult) {
                label = getResources().getString(R.string.avia_passengers_ticket_adult);
                holder.adapterHolder.updatePassengerViewEmptyPassenger(label, ageTypePos, mAdultCount > 1);

            } else if (ageType == Passenger.AgeType.Child) {
                label = getResources().getString(R.string.avia_passengers_ticket_child);
                holder.adapterHolder.updatePassengerViewEmptyPassenger(label, ageTypePos, mChildCount > 1);

            } else if (ageType == Passenger.AgeType.Infant) {
                label = getResources().getString(R.string.avia_passengers_ticket_infant);
                holder.adapterHolder.updatePassengerViewEmptyPassenger(label, ageTypePos, mInfantCount > 1);
            }
        } else {
            holder.adapterHolder.updatePassengerView(passenger, validator);
        }
    }

    /**
     * Ties a row to its slot, and through that slot index to its age group and to its entry in the
     * selected-passenger array.
     */
    private static class ViewHolder {
        final PassengersAdapter.ViewHolder adapterHolder;
        int position;

        ViewHolder(PassengersAdapter.ViewHolder adapterHolder, int position) {
            this.adapterHolder = adapterHolder;
            this.position = position;
        }
    }

    /**
     * The infant boundary is checked first, so when there are no children and both boundaries are
     * equal, slots at that index count as infants. For example, counts 2, 1, 1 give slots 0 and 1
     * as Adult, slot 2 as Child and slot 3 as Infant.
     */
    private Passenger.AgeType getPassengerAgeType(int position) {
        Passenger.AgeType ageType = Passenger.AgeType.Adult;
        if (position >= getStartInfantPos()) {
            ageType = Passenger.AgeType.Infant;
        } else if (position >= getStartChildPos()) {
            ageType = Passenger.AgeType.Child;
        }
        return ageType;
    }

    private int getStartChildPos() {
        return mAdultCount;
    }

    private int getStartInfantPos() {
        return mAdultCount + mChildCount;
    }

    /**
     * Counts the slots that already hold a passenger, skipping null entries.
     */
    int getSelectedPassengerCount() {
        int count = 0;
        for (int i = 0; i < mPassengers.getSelectedPassengers().length; i++) {
            count += (mPassengers.getSelectedPassengers()[i] == null ? 0 : 1);
        }
        return count;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_passenger:
                performPassengerClick(view);
                break;
        }
    }

    /**
     * Returns the row for the first unfilled slot, using the same index for the array and the
     * child list, or null when every slot is filled.
     */
    View getFirstEmptyPassengerView() {
        for (int i = 0; i < mPassengers.getSelectedPassengers().length; i++) {
            if (mPassengers.getSelectedPassengers()[i] == null) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * mListener is called without a null check, so setListener must have been called before any
     * row is clicked.
     */
    void performPassengerClick(View viewPassenger) {
        ViewHolder holder = ((ViewHolder) viewPassenger.getTag());
        mListener.onPassengerClick(getPassengerAgeType(holder.position), holder.position);
    }

    interface Listener {
        void onPassengerClick(Passenger.AgeType ageType, int position);
    }
}
