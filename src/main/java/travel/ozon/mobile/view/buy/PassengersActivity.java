/*
 * Shows a searchable list of stored passengers of one required age type for one seat position, and
 * lets the user pick, add or edit a passenger. onCreate reads the age type and position from the
 * intent and builds a cursor model whose query hides passengers already chosen for other
 * positions, except in railway bookings. It binds that model to PassengersAdapter, whose callbacks
 * either select a passenger and finish, or open PassengerDetailsActivity; the results of that
 * screen reload the cursor or close this one. A listener on the shared Passengers model reacts
 * when a server import ends or fails, and updateView redraws the progress, the empty tip and the
 * list after each change.
 */
package travel.ozon.mobile.view.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.Creator;
import travel.ozon.mobile.model.common.CursorDatabaseModel;
import travel.ozon.mobile.model.common.CursorModel;
import travel.ozon.mobile.model.common.DatabaseBase;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.common.ProgressBarActivity;

public class PassengersActivity extends ProgressBarActivity implements PassengersAdapter.PassengersListener,
    AuthorizedListener, View.OnClickListener
{
    public static final String TAG = "PassengersActivity";

    /**
     * Request codes for PassengerDetailsActivity. With FOR_SELECTION, an OK result closes this
     * list unless the passenger was removed, which reloads it. With EDIT, an OK result only
     * reloads the list.
     */
    public static final int REQUEST_PASSENGER_EDIT_FOR_SELECTION = 1;
    public static final int REQUEST_PASSENGER_EDIT = 2;

    /**
     * Key read in onCreate; getPassengerDetailsIntent writes the same literal "passengerAgeType"
     * when it forwards the value.
     */
    public static final String EXTRA_PASSENGER_AGE_TYPE = "passengerAgeType";
    public static final String EXTRA_PASSENGER_REMOVED = "passengerRemoved";

    /**
     * For the first 10 seconds after a server request starts, the progress dialog shows a plain
     * loading message; after that it shows imported and total counts.
     */
    private static final int SHOW_IMPORTED_PASSENGERS_COUNT_DELAY_MILLIS = 10000;

    private PassengersAdapter mAdapter;
    private ListView mListView;
    private Button mButtonLoadPassengers;
    private EditTextEx mEditSearch;
    private View mEmptyTipView;

    private Passengers mPassengers;
    private Passenger.AgeType mRequiredAgeType;
    /**
     * Seat index the selection is for; it is read from the "passengerPosition" extra, which gives
     * 0 when the key is absent.
     */
    private int mSelectedPassengerPosition;

    private CursorModel<Passenger, Void, Void> mCursorModel;
    /**
     * Set only in requestPassengersFromServer, so the server request made by onAuthorized keeps
     * the previous start time.
     */
    private long mRequestPassengersFromServerStartMillis;

    private IPassengersValidator validator;

    /**
     * Each search box event reruns the name filter with the current trimmed text; the super calls
     * run first, so a cleared field is already empty when the filter reads it.
     */
    private class EditListener extends EditTextEx.ClearableListener
    {
        EditListener()
        {
            super(mEditSearch);
        }

        @Override
        public boolean onEditorAction(EditTextEx edit, int actionId)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                findPassengers();
            }
            return false;
        }

        @Override
        public void onRightIconClick(EditTextEx edit)
        {
            super.onRightIconClick(edit);
            findPassengers();
        }

        @Override
        public void onTextChanged(EditTextEx edit)
        {
            super.onTextChanged(edit);
            findPassengers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentViewWithToolbar(R.layout.buy_passengers);

        // The validator may be null; the cursor model creator below then takes the last booking
        // date from the selected fares instead.
        validator = App.getInstance().model.bookingHolder.getCurrentValidator();

        mPassengers = getModel().passengers;

        mListView = (ListView) findViewById(R.id.list_passengers);
        mEditSearch = (EditTextEx) findViewById(R.id.edit_search);
        mEditSearch.setListener(new EditListener());
        mEmptyTipView = findViewById(R.id.empty_tip_view);
        mButtonLoadPassengers = (Button) mEmptyTipView.findViewById(R.id.button_load_passengers);
        mButtonLoadPassengers.setOnClickListener(this);

        //initialize current activity view elements with passengers age type and position (0, 1, 2...)
        mRequiredAgeType = (Passenger.AgeType) getIntent().getSerializableExtra(EXTRA_PASSENGER_AGE_TYPE);
        mSelectedPassengerPosition = getIntent().getExtras().getInt("passengerPosition");

        // Last booking date: from the validator when one exists, otherwise the selected flights'
        // last leg date minus a day; PassengersCursorDatabaseModel passes it to the database
        // query.
        mCursorModel = restoreOrCreateViewModel(new Creator<CursorModel<Passenger, Void, Void>>()
        {
            @Override
            public CursorModel<Passenger, Void, Void> create()
            {
                if (validator != null)
                {
                    return new CursorModel<Passenger, Void, Void>(
                        new PassengersCursorDatabaseModel(mPassengers, mSelectedPassengerPosition, mRequiredAgeType, validator.getLastBookingDate()));
                }
                else
                {
                    return new CursorModel<Passenger, Void, Void>(
                        new PassengersCursorDatabaseModel(mPassengers, mSelectedPassengerPosition, mRequiredAgeType, getModel().fares.getSelectedFlightsLastLegToDateMinusDay()));
                }
            }
        });
        // The adapter and the cursor model point at each other, so setCursorAdapter can only be
        // called after the adapter has been built from the model.
        registerCursorModel(mCursorModel);
        mAdapter = new PassengersAdapter(mCursorModel, this, this);
        mCursorModel.setCursorAdapter(mAdapter);

        mListView.setAdapter(mAdapter);

        //listen for passengers loading status
        registerModelListener(mPassengers, new PassengersListener());

        // Counted only on a fresh start, so recreating the activity from saved state does not
        // count the same checkout twice.
        if (savedInstanceState == null)
        {
            getApp().getAnalytics().getAnalyticDataHelper().incrementCheckoutCount();
        }
    }

    private void findPassengers()
    {
        // Android's Filter runs asynchronously; PassengersAdapter's publishResults applies the
        // result and refreshes the list.
        mAdapter.getFilter().filter(CommonUtils.getTextViewTextTrimmed(mEditSearch));
    }

    @Override
    public void updateTitle()
    {
        getSupportActionBar().setTitle(R.string.buy_passengers_title);
    }

    @Override
    protected void onUpdateClick()
    {
        requestPassengersFromServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The string resource id is also used as the menu item id, which is why
        // onOptionsItemSelected switches on these two string ids.
        int addTitleRes = (mRequiredAgeType == Passenger.AgeType.Adult)
            ? R.string.buy_passengers_add_adult
            : R.string.buy_passengers_add_child;
        MenuItem item = menu.add(Menu.NONE, addTitleRes, Menu.NONE, addTitleRes).setIcon(R.drawable.ic_action_add);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.string.buy_passengers_add_adult:
            case R.string.buy_passengers_add_child:
                // A null passenger leaves out "passengerId", so the details screen gets no
                // passenger to load; the FOR_SELECTION code makes a saved new passenger close this
                // list.
                startActivityForResultOneInstance(getPassengerDetailsIntent(null, false),
                    REQUEST_PASSENGER_EDIT_FOR_SELECTION);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_load_passengers:
                requestPassengersFromServer();
                break;
        }
    }

    private void requestPassengersFromServer() {
        // Recorded before the request so updateView can measure how long the import has been
        // running.
        mRequestPassengersFromServerStartMillis = CommonUtils.getCurrentTimeMillisForDuration();
        mPassengers.requestPassengersFromServer(false);
    }

    @Override
    public void onPassengerSelected(Passenger passenger, boolean isEditRequired)
    {
        // isEditRequired comes from the adapter as the negation of validator.isValid.
        if (isEditRequired){
            //required fields have not been filled yet, so open the details screen.
            startActivityForResultOneInstance(getPassengerDetailsIntent(passenger, false),
                REQUEST_PASSENGER_EDIT_FOR_SELECTION);
        } else {
            // A complete passenger who fails the gender check stays unselected; the toast is shown
            // and the list stays open.
            if (validator.isValidForGender(passenger)) {
                //passenger data is complete, just select it.
                mPassengers.selectPassenger(passenger, mSelectedPassengerPosition);
                finish();
            } else {

                Toast.makeText(this, getString(R.string.train_details_gender_error), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onPassengerEditClick(Passenger passenger)
    {
        startActivityForResultOneInstance(getPassengerDetailsIntent(passenger, true),
            REQUEST_PASSENGER_EDIT);
    }

    private Intent getPassengerDetailsIntent(Passenger passenger, boolean editMode)
    {
        // The same analytics event is sent every time the intent is built, for adding and for
        // editing alike.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("eventCategory", "Interactions");
        eventValues.put("eventAction", "click");
        eventValues.put("eventLabel", "addPassenger");
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, eventValues);

        Intent intent = new Intent(this, PassengerDetailsActivity.class);
        if (passenger != null)
        {
            intent.putExtra("passengerId", passenger.id);
        }
        intent.putExtra("passengerAgeType", mRequiredAgeType);
        intent.putExtra("passengerPosition", mSelectedPassengerPosition);
        intent.putExtra("modeEdit", editMode);

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PASSENGER_EDIT_FOR_SELECTION)
        {
            if (resultCode == RESULT_OK)
            {
                // Removal refreshes the list and keeps it open; any other OK result means a
                // passenger was saved for selection, so the list closes.
                if (data.getExtras().getBoolean(EXTRA_PASSENGER_REMOVED))
                {
                    //passenger record deleted. Update list of the passengers
                    mCursorModel.update();
                }
                else
                {
                    //passenger record added. Close passengers list activity.
                    finish();
                }
            }
        }
        else if (requestCode == REQUEST_PASSENGER_EDIT)
        {
            if (resultCode == RESULT_OK)
            {
                mCursorModel.update();
            }
        }
    }

    @Override
    public void onAuthorized()
    {
        // Called after login; it requests the import again, this time with true.
        mPassengers.requestPassengersFromServer(true);
    }

    @Override
    public void updateView()
    {
        // Example: a request started 4000 ms ago gives the short message; at 12000 ms the full
        // message shows the imported count and the total, such as "3" and "10".
        long currentTime = CommonUtils.getCurrentTimeMillisForDuration();
        String message = (currentTime - mRequestPassengersFromServerStartMillis < SHOW_IMPORTED_PASSENGERS_COUNT_DELAY_MILLIS)
            ? getString(R.string.passengers_from_server_loading)
            : String.format(getString(R.string.passengers_from_server_loading_full),
            "" + mPassengers.getImportedPassengersCount(), "" + mPassengers.getPassengersForImportCount());
        setProgressDialogVisibility(mPassengers.isUpdating(), message);
        // The empty tip, with its load button, shows when the adapter count is 0, which also
        // covers a search with no match; the list is shown exactly when the tip is hidden.
        mEmptyTipView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        mListView.setVisibility(mEmptyTipView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        setProgressVisibility(mPassengers.isUpdating());
        invalidateOptionsMenu();
    }

    /**
     * Acts only once updating has stopped. On success it recomputes the selected passengers before
     * reloading the cursor; errors are checked as network, server, not authorized, then unknown.
     * updateView runs on every state change, including while updating.
     */
    private class PassengersListener implements ModelBase.Listener
    {
        @Override
        public void onStateChanged()
        {
            if (!mPassengers.isUpdating())
            {
                if (mPassengers.getError() == null)
                {
                    mAdapter.updateSelectedPassengers();
                    mCursorModel.update();
                }
                else if (mPassengers.getError().isNetworkError())
                {
                    showWarningInternetAlert();
                }
                else if (mPassengers.getError().isServerError())
                {
                    showWarningServerAlert();
                }
                else if (mPassengers.getError().getErrorType() == Passengers.Error.NotAuthorized)
                {
                    showLoginFragment(R.id.view_content, true);
                }
                else
                {
                    showErrorUnknownAlert();
                }
            }
            updateView();
        }
    }

    /**
     * Gender filter codes. NONE accepts any gender; otherwise GenderType.M maps to MALE and every
     * other gender to FEMALE. Example: M with FEMALE gives false.
     */
    public static class FILTER
    {
        static final public int NONE = -1;
        static final public int MALE = 0;
        static final public int FEMALE = 1;

        static boolean isValid(Passenger.GenderType passengerType, int filterType)
        {
            boolean result = true;

            if (filterType != NONE)
            {
                int gender = passengerType == Passenger.GenderType.M ? MALE : FEMALE;

                result = (gender == filterType);
            }

            return result;
        }
    }

    /**
     * Query source for the cursor model: passengers of one age type, limited by the last booking
     * day, minus excluded ids.
     */
    private static class PassengersCursorDatabaseModel implements CursorDatabaseModel<Passenger>
    {
        private IPassengersValidator validator;

        private final Passengers mPassengers;
        private final int mSelectedPassengerPosition;
        private final Passenger.AgeType mAgeType;
        private final Calendar mLastBookingDay;

        PassengersCursorDatabaseModel(Passengers passengers, int selectedPassengerPosition, Passenger.AgeType ageType, Calendar lastBookingDay)
        {
            this.validator = App.getInstance().model.bookingHolder.getCurrentValidator();

            mPassengers = passengers;
            mSelectedPassengerPosition = selectedPassengerPosition;
            mAgeType = ageType;
            mLastBookingDay = lastBookingDay;
        }

        @Override
        public DatabaseBase.CursorWrapper getCursor()
        {
            Set<String> excludedPassengerIds = new HashSet<String>();
            // For non-railway bookings, passengers chosen for other positions are hidden, but this
            // position's current passenger stays listed. Example: positions 0 and 1 hold A and B;
            // opening position 1 hides A and shows B.
            if (validator == null || !(validator instanceof RailwayPassengersValidatorImpl)) {
                //railway bookings don't exclude already selected passengers
                excludedPassengerIds = mPassengers.getSelectedPassengersIds();
                Passenger currentPassenger = mPassengers.getSelectedPassengerByPosition(mSelectedPassengerPosition);
                if (currentPassenger != null) {
                    excludedPassengerIds.remove(currentPassenger.id);
                }
            }
            return mPassengers.getPassengersDatabaseModel().getCursor(excludedPassengerIds, mAgeType,
                mLastBookingDay);
        }

        @Override
        public Passenger getDataFromCursor(DatabaseBase.CursorWrapper cursor)
        {
            return mPassengers.getPassengersDatabaseModel().getPassengerFromCursor(cursor);
        }
    }
}
