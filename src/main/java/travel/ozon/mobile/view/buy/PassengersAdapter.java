/*
 * Feeds the passenger list from the cursor model and can narrow it by name as the user types. With
 * no search text, getCount and getView read the cursor directly; otherwise they read
 * mListFiltered, which is built by scanning every cursor row for a case-insensitive substring
 * match in any of six name fields. Row and edit taps go back to the host through
 * PassengersListener, and each notifyDataSetChanged also calls the host's updateView. ViewHolder
 * renders a passenger's names and document line; it also has a mode that picks Latin or Cyrillic
 * names through the validator, and a placeholder for an unfilled slot.
 */
package travel.ozon.mobile.view.buy;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.CursorModel;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.view.common.TextViewNotEnoughSpace;
import travel.ozon.mobile.view.utils.CursorAdapter;
import travel.ozon.mobile.view.utils.UpdatableView;

class PassengersAdapter extends CursorAdapter<Passenger, Void, Void>
        implements View.OnClickListener, View.OnTouchListener, Filterable
{
    /**
     * Sentinel meaning that no row is currently pressed.
     */
    private static final int POSITION_NONE = -1;

    /**
     * Read once from preferences at construction; updateSelectedPassengers passes them to the
     * model together with the validator.
     */
    private final int mAdultCount;
    private final int mChildCount;
    private final int mInfantCount;
    private final PassengersListener mPassengersListener;
    private final UpdatableView mUpdatableViewListener;
    private final Passengers mPassengers;

    /**
     * Position of the row that got the first ACTION_DOWN; while it is set, a touch-down on any
     * other row is consumed.
     */
    private int mItemPressedPosition = POSITION_NONE;
    private List<Passenger> mListFiltered = new ArrayList<Passenger>();
    /**
     * True while the search text is empty; getCount and getView then use the cursor instead of
     * mListFiltered.
     */
    private boolean mNothingEntered = true;

    private IPassengersValidator validator;

    private final Filter mFilter = new Filter()
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // An empty constraint leaves values null and count 0; publishResults then sets
            // mNothingEntered and clears the filtered list, so the full cursor shows again.
            FilterResults results = new FilterResults();

            //If there's nothing to filter on, return the original data for our list
            if (constraint != null && constraint.length() > 0)
            {
                List<Passenger> filterResultsData = filterPassenger(constraint.toString());

                results.values = filterResultsData;
                results.count = filterResultsData.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            if (constraint.length() == 0)
            {
                mNothingEntered = true;
            }
            else
            {
                mNothingEntered = false;
            }

            List<Passenger> result = (List<Passenger>) results.values;
            // A non-empty search with no match also clears the list, so getCount returns 0 and the
            // host shows its empty tip.
            if (result == null || result.size() == 0)
            {
                mListFiltered.clear();
            }
            else
            {
                mListFiltered = result;
            }
            PassengersAdapter.this.notifyDataSetChanged();
        }
    };

    PassengersAdapter(CursorModel cursorModel, PassengersListener passengersListener, UpdatableView updatableView)
    {
        super(cursorModel);

        mPassengersListener = passengersListener;
        mUpdatableViewListener = updatableView;
        mAdultCount = Preferences.INSTANCE.adultCount.get().intValue();
        mChildCount = Preferences.INSTANCE.childCount.get().intValue();
        mInfantCount = Preferences.INSTANCE.infantCount.get().intValue();
        mPassengers = App.getInstance().model.passengers;

        validator = App.getInstance().model.bookingHolder.getCurrentValidator();

        updateSelectedPassengers();
    }

    @Override
    public int getCount()
    {
        // Returns the cursor size when nothing is entered, otherwise the number of filtered
        // matches.
        return mNothingEntered ? super.getCount() : mListFiltered.size();
    }

    @Override
    public void onClick(View view)
    {
        // getView tags both the row and its edit button with the same ViewHolder, so both taps
        // resolve to the row's current passenger.
        ViewHolder holder = (ViewHolder) view.getTag();
        Passenger passenger = holder.passenger;

        switch (view.getId())
        {
            case R.id.view_passenger:
                //TODO refactor to something like passenger.doesContaionError();
                mPassengersListener.onPassengerSelected(passenger,
                        !validator.isValid(passenger));
                break;

            case R.id.view_edit:
                mPassengersListener.onPassengerEditClick(passenger);
                break;
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Every data change, from the cursor or from the filter, also refreshes the host's
        // progress, empty tip and menu.
        super.notifyDataSetChanged();

        mUpdatableViewListener.updateView();
    }

    void updateSelectedPassengers()
    {
        // Recomputes the model's selected passengers from the stored adult, child and infant
        // counts and the current validator.
        mPassengers.updateSelectedPassengers(mAdultCount, mChildCount, mInfantCount, validator);
    }

    private boolean isEnabled(Passenger passenger)
    {
        // Rows without a passenger are shown disabled.
        return (passenger != null);
    }

    interface PassengersListener
    {
        void onPassengerSelected(Passenger passenger, boolean isEditRequired);

        void onPassengerEditClick(Passenger passenger);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Only newly inflated rows are set up with the edit icon shown and the arrow hidden;
        // recycled rows keep that setup.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.passengers_item, parent, false);
            holder = new ViewHolder(convertView, this, this);
            convertView.setTag(holder);

            holder.viewEdit.setTag(holder);
            holder.viewEdit.setVisibility(View.VISIBLE);
            holder.viewArrow.setVisibility(View.GONE);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The same position indexes the cursor or the filtered list, depending on whether search
        // text is present.
        Passenger passenger = mNothingEntered ? getItem(position) : mListFiltered.get(position);

        holder.position = position;
        holder.passenger = passenger;

        boolean isEnabled = isEnabled(passenger);

        convertView.setEnabled(isEnabled);

        if (passenger != null)
        {
            holder.setData(passenger, validator);
        }

        return convertView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        boolean result = true;
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        final int action = motionEvent.getAction();
        // ACTION_DOWN on the first pressed row records it and returns false so the click can go
        // ahead. A down on another row while one is pressed returns true and is consumed. UP or
        // CANCEL clears the record only for the same row.
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                if (mItemPressedPosition == POSITION_NONE)
                {
                    mItemPressedPosition = viewHolder.position;
                    result = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (viewHolder.position == mItemPressedPosition)
                {
                    mItemPressedPosition = POSITION_NONE;
                }
                result = false;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }

    List<Passenger> filterPassenger(String strFilter)
    {
        List<Passenger> listPassenger = new ArrayList<Passenger>();
        // super.getCount is the full cursor size even while a filter is active, so each search
        // scans all rows rather than the previous matches.
        int count = super.getCount();

        for (int index = 0; index < count; index++)
        {
            Passenger passenger = getItem(index);
            // checkTransLit is called on every row before the name fields are compared.
            passenger.checkTransLit();

            if (checkNamePassengerByFilter(passenger, strFilter))
            {
                listPassenger.add(passenger);
            }
        }
        return listPassenger;
    }

    private boolean checkNamePassengerByFilter(Passenger passenger, String _strFilter)
    {
        // Both sides are upper-cased in the default locale. Example: "mi" becomes "MI" and matches
        // lastNameEn "Smith", whose upper-case form "SMITH" contains it.
        String strFilter = _strFilter.toUpperCase();
        return (passenger.firstNameEn != null && passenger.firstNameEn
                        .toUpperCase().contains(strFilter)
                || (passenger.firstNameRu != null && passenger.firstNameRu
                                .toUpperCase().contains(strFilter))
                || (passenger.lastNameEn != null && passenger.lastNameEn
                                .toUpperCase().contains(strFilter))
                || (passenger.lastNameRu != null && passenger.lastNameRu
                                .toUpperCase().contains(strFilter))
                || (passenger.middleNameEn != null && passenger.middleNameEn
                                .toUpperCase().contains(strFilter))
                        || (passenger.middleNameRu != null && passenger.middleNameRu
                        .toUpperCase().contains(strFilter))
        );
    }


    /**
     * Caches a row's views and the passenger and position last bound to it; getView reuses the
     * holder stored in the row's tag.
     */
    static class ViewHolder
    {
        final View viewEdit;
        final View viewArrow;
        final TextView textPassengerNameFirst;
        final TextView textPassengerNameSecond;
        final TextViewNotEnoughSpace textDocument;

        int position;

        Passenger passenger;

        ViewHolder(View view, View.OnClickListener onClickListener,
                   View.OnTouchListener onTouchListener) {
            viewEdit = view.findViewById(R.id.view_edit);
            viewArrow = view.findViewById(R.id.view_arrow);
            textPassengerNameFirst = (TextView) view.findViewById(R.id.text_passenger_name_first);
            textPassengerNameSecond = (TextView) view.findViewById(R.id.text_passenger_name_second);
            textDocument =
                    (TextViewNotEnoughSpace) view.findViewById(R.id.text_document);

            // With null listeners the row and edit button get no handlers attached.
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
                viewEdit.setOnClickListener(onClickListener);
            }

            if (onTouchListener != null) {
                view.setOnTouchListener(onTouchListener);
            }
        }

        /**
         * List mode: the normal text colour, with the Russian name first and a possible Latin
         * second line.
         */
        private void setData(Passenger passenger, IPassengersValidator paramValidator) {
            setTextColor(textPassengerNameFirst.getResources().getColor(R.color.text_light_bg));
            setDataStaff(passenger, paramValidator, false);
        }

        /**
         * Summary mode: a single name line, in Latin or Cyrillic as the validator allows.
         */
        void updatePassengerView(Passenger passenger, IPassengersValidator paramValidator) {
            setTextColor(textPassengerNameFirst.getResources().getColor(R.color.text_light_bg));
            setDataStaff(passenger, paramValidator, true);
        }

        void updatePassengerViewEmptyPassenger(String passengerAgeTypeString, int passengerPosition, boolean multiplePassenger) {

            setTextColor(textPassengerNameFirst.getResources().getColor(R.color.text_light_bg_light_gray));
            // Example: "Adult", 2, true gives "Adult 2"; with false it gives just "Adult".
            String passengerFirst = multiplePassenger ? (passengerAgeTypeString + " " + passengerPosition) : passengerAgeTypeString;
            textPassengerNameFirst.setText(passengerFirst);
            textPassengerNameSecond.setVisibility(View.GONE);
            textDocument.setText(R.string.passenger_fill_data);
        }

        private void setTextColor(int color) {
            textPassengerNameFirst.setTextColor(color);
            textPassengerNameSecond.setTextColor(color);
            textDocument.setTextColor(color);
        }

        private void setDataStaff(Passenger passenger, IPassengersValidator validator, boolean fromBuyActivity) {
            // The second line shows only in list mode, and only when both the Russian and the
            // English first names exist.
            textPassengerNameSecond.setVisibility(
                    !fromBuyActivity && passenger.firstNameRu != null && passenger.firstNameEn != null
                            ? View.VISIBLE
                            : View.GONE);

            if (fromBuyActivity) {
                boolean isValidPassengerToLatinName = validator.isLatinNameAllowed(passenger);
                textPassengerNameFirst.setText(isValidPassengerToLatinName
                        ? (passenger.firstNameEn + " " + passenger.lastNameEn)
                        : (passenger.firstNameRu + " " + passenger.lastNameRu));
            } else {
                // In list mode the Russian name comes first when firstNameRu is set, otherwise the
                // English name; the second line then repeats the English name.
                textPassengerNameFirst.setText((passenger.firstNameRu == null)
                        ? (passenger.firstNameEn + " " + passenger.lastNameEn)
                        : (passenger.firstNameRu + " " + passenger.lastNameRu));
                if (textPassengerNameSecond.getVisibility() == View.VISIBLE) {
                    textPassengerNameSecond.setText((passenger.firstNameEn + " " + passenger.lastNameEn));
                }
            }

            int resIdDocument = 0;
            // Maps the document type to a label resource; any other type leaves the id at 0.
            switch (passenger.documentType) {
                case PASSPORT:
                    resIdDocument = R.string.passenger_document_type_passport;
                    break;
                case INTERNATIONAL_PASSPORT:
                    resIdDocument = R.string.passenger_document_type_international_passport;
                    break;
                case FOREIGN_PASSPORT:
                    // fallthrough
                case OTHER:
                    // FOREIGN_PASSPORT and OTHER share one label: "other" when
                    // getCheckAvailability returns a CheckAvailabilityType, otherwise "foreign",
                    // which includes a null return because instanceof is false for null.
                    if(validator.getCheckAvailability() instanceof CheckAvailabilityType) {
                        resIdDocument = R.string.passenger_document_type_other;
                    }
                    else {
                        resIdDocument = R.string.passenger_document_type_foreign;
                    }

                    break;
                case BIRTH_CERTIFICATE:
                    resIdDocument = R.string.passenger_document_type_birth_certificate;
                    break;
            }


            Resources res = textDocument.getResources();
            String passengerDocumentType = res.getString(resIdDocument);

            // The expiry suffix needs both the date and its calendar to be present, and the
            // validator to report the document as expiring.
            boolean isExpiringDocument = passenger.documentExpireDate != null &&
                    passenger.documentExpireDate.getCalendar() != null &&
                    validator.isDocumentExpiring(passenger);

            // Two renderings of the same facts: a single line joined by a comma, and a fallback
            // with the type and the number on separate lines.
            textDocument.setTextSingleLine(passengerDocumentType + " " +
                    passenger.documentNumber +
                    (isExpiringDocument
                            ? "" +
                                ", " + res.getString(R.string.common_to_time) + " " +
                                passenger.documentExpireDate.toString()
                            : ""));
            textDocument.setTextNotEnoughSpace(passengerDocumentType + "\n" +
                            passenger.documentNumber +
                            (isExpiringDocument
                                    ? " " +
                                    res.getString(R.string.common_to_time) + " " +
                                    passenger.documentExpireDate.toString()
                                    : ""));
        }
    }
}
