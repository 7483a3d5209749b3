/*
 * Runs the railway search form: it collects the departure and arrival stations, the date and the
 * passenger counts, and then requests train availability from the shared Railway model. Tapping a
 * row opens a station picker or a calendar. The picked station comes back through
 * onRailwayLocationsFragmentHide, and the picked date comes back as an EventBus
 * CalendarDateSelected event. A booking-depth table, parsed from a settings JSON, sets the depth
 * passed to the calendar for each station pair. If the current date is missing or the depth has
 * dropped, the date is cleared and the calendar is reopened. TrainsListener watches the model and
 * opens TrainsActivity when results arrive. The form is kept in RailwayFragmentSavedState in the
 * instance bundle, in the fragment field and in internal storage.
 */
package travel.ozon.mobile.view.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.fares.ServiceMessage;
import travel.ozon.mobile.model.railway.PicturesHolder;
import travel.ozon.mobile.model.railway.Railway;
import travel.ozon.mobile.model.railway.dto.RailwayAvailabilityParams;
import travel.ozon.mobile.model.railway.dto.StationsBookingType;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.DialogHelper;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.results.TrainsActivity;
import travel.ozon.mobile.view.start.calendar.CalendarDateSelected;
import travel.ozon.mobile.view.start.calendar.CalendarView;
import travel.ozon.mobile.view.start.calendar.RailwayCalendarFragment;
import travel.ozon.mobile.view.start.locations.RailwayLocationsFragment;
import travel.ozon.mobile.view.start.segments.ViewPassengersLayout;
import travel.ozon.mobile.view.start.segments.ViewRowTwoImgs;

public class RailwayFragment extends BaseFragment implements View.OnTouchListener
{
  /**
   * Used as the log tag and as the key that pickDate registers with the activity's fragment
   * tracking.
   */
  public static final String TAG = "RailwayFragment";
  /**
   * Bundle key under which onSaveInstanceState stores the form snapshot.
   */
  public static final String SAVED_STATE = "railwayViewSavedState";

  private ViewRowTwoImgs from;
  private ViewRowTwoImgs date;
  private ViewRowTwoImgs to;
  private ImageView switchFromTo;
  private ViewPassengersLayout passengersLayout;
  private SearchButton searchBtn;

  /**
   * Null means no date is chosen yet; checkCalendar can rebuild it from the date row text.
   */
  private Calendar departureCalendar;

  private Railway railway;
  private OrderProcessor orderProcessor;
  private TrainsListener trainsListener;

  /**
   * Tells onRailwayLocationsFragmentHide which row the returned station fills: true for departure,
   * false for arrival.
   */
  private boolean lastTouchFromLocation = false;
  private HashSet<String> currentLocationsCodes = new HashSet<>();

  private RailwayFragmentSavedState savedState;

  /**
   * Depth passed to RailwayCalendarFragment; checkBookingDepth recomputes it for each station
   * pair.
   */
  private int railwayBookingDepth = 0;
  /**
   * Snapshot of railwayBookingDepth taken in pickDate; it is 0 until the calendar has been opened
   * once.
   */
  private int previousBookingDepth = 0;

  /**
   * Fallback used for pairs with no entry of their own; a table entry marked as default overrides
   * it.
   */
  private int railwayBookingDepthDefault = 45;
  /**
   * An empty code means no station is chosen; the validity checks and startSearch rely on this.
   */
  private String departureStationCode = "";
  private String arrivalStationCode = "";

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    railway = getModel().railway;
    orderProcessor = getModel().orderProcessor;
    trainsListener = new TrainsListener();
    registerModelListener(railway, trainsListener);
    // Loads bookingDepthData here so it is already set when onCreateView passes it to the first
    // check.
    getBookDepthData();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    PicturesHolder.getInstance().generate();

    final View view = inflater.inflate(R.layout.railway_first, container, false);
    searchBtn = (SearchButton) view.findViewById(R.id.search_railway);
    from = (ViewRowTwoImgs) view.findViewById(R.id.from_row);
    date = (ViewRowTwoImgs) view.findViewById(R.id.date_row);
    to = (ViewRowTwoImgs) view.findViewById(R.id.to_row);
    switchFromTo = (ImageView) view.findViewById(R.id.change_to_from);
    switchFromTo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        Animation mAnimRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        switchFromTo.startAnimation(mAnimRotate);
        switchLocations();
      }
    });
    passengersLayout = (ViewPassengersLayout) view.findViewById(R.id.passengers_layout);

    getSupportActionBar().setBackgroundDrawable(
      ResourcesCompat.getDrawable(getResources(), R.drawable.railway_bg, null));

    from.setText(getResources().getString(R.string.avia_locations_from_title));
    to.setText(getResources().getString(R.string.avia_locations_to_title));
    date.setText(getResources().getString(R.string.avia_calendar_title));

    // A state passed in the arguments wins over the instance bundle. The search-start flag is
    // cleared on the argument state after use, so it does not start a search again.
    if (getArguments() != null && getArguments().getSerializable("state") instanceof RailwayFragmentSavedState)
    {
      // Arguments can hold a state prepared by another screen, and that state may ask for an
      // immediate search.
      RailwayFragmentSavedState state = (RailwayFragmentSavedState) getArguments().getSerializable("state");
      if (state != null)
      {
        savedState = state;
        fillOldViewStateData();
        if (state.isSearchMustStart())
        {
          startSearch();
          state.setSearchMustStart(false);
        }
      }
    }
    else if (savedInstanceState != null)
    {
      savedState = (RailwayFragmentSavedState) savedInstanceState.getSerializable(SAVED_STATE);
      fillOldViewStateData();
    }
    else
    {
      // First launch without any stored state: both codes are empty, so this run only loads the
      // table default and skips the pair check.
      Thread checkBookingDepth = new Thread(new CheckBookingDepthRunnable(true, bookingDepthData, "", ""));
      checkBookingDepth.start();
    }

    from.setOnTouchListener(this);
    date.setOnTouchListener(this);
    to.setOnTouchListener(this);
    searchBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // state 2: idle, ready to start a search
        if (searchBtn.getState() == 2)
        {
          // Checks run in the order departure, arrival, date; each dialog's OK button opens the
          // matching picker.
          if (!isFromLocationExist())
          {
            DialogHelper.bildProgressDialog(getContext(),
                                            getString(R.string.railway_search_from_location_is_not_exist),
                                            false, false, getString(R.string.common_ok), new DialogHelper.DialogActions()
            {
              @Override
              public void onPositiveAction(final DialogInterface dialog, final int id)
              {
                performFromLocationPick();
              }
            }).show();
          }
          else if (!isToLocationExist())
          {
            DialogHelper.bildProgressDialog(getContext(), getString(R.string.railway_search_to_location_is_not_exist), false, false,
                                            getString(R.string.common_ok), new DialogHelper.DialogActions()
            {
              @Override
              public void onPositiveAction(final DialogInterface dialog, final int id)
              {
                performToLocationPick();
              }
            }).show();
          }
          else if (!isDateExist())
          {
            DialogHelper.bildProgressDialog(getContext(), getString(R.string.railway_search_date_is_not_exist), false, false,
                                            getString(R.string.common_ok), new DialogHelper.DialogActions()
            {
              @Override
              public void onPositiveAction(final DialogInterface dialog, final int id)
              {
                pickDate();
              }
            }).show();
          }
          else
          {
            startSearch();
          }
        }
        else
        {
          // Any state other than 2 means a search is running, so a click cancels it.
          stopSearch();
        }
      }
    });

    // Runs again for every branch, so a view rebuilt for the same fragment instance gets the
    // values kept in savedState by onPause.
    fillOldViewStateData();
    return view;
  }

  private boolean isFromLocationExist()
  {
    return !departureStationCode.isEmpty();
  }

  private boolean isToLocationExist()
  {
    return !arrivalStationCode.isEmpty();
  }

  private boolean isDateExist()
  {
    // Parsing first means a date that is shown in the row but not yet turned into a Calendar still
    // counts as chosen.
    checkCalendar();
    return departureCalendar != null;
  }

  private void checkCalendar()
  {
    if (departureCalendar == null && date != null && !date.getText().isEmpty())
    {
      departureCalendar = getCalendarFromDate(date.getText());
    }
  }

  /**
   * Parses the "day monthName year" text that onCalendarUpdated writes. Any other number of
   * whitespace tokens gives null, and a non-numeric day or year makes Integer.valueOf throw.
   */
  private Calendar getCalendarFromDate(String date)
  {
    Calendar calendar;
    String[] railwayDate = date.split("\\s");
    if (railwayDate.length == 3)
    {
      int day = Integer.valueOf(railwayDate[0]);
      int month = TimeUtils.getMonthIndexByName(railwayDate[1]);
      int year = Integer.valueOf(railwayDate[2]);
      calendar = TimeUtils.createCalendarTimezoneDefault(year, month, day);
    }
    else
    {
      calendar = null;
    }
    return calendar;
  }

  private void performFromLocationPick()
  {
    lastTouchFromLocation = true;
    startLocationsFragment();
  }

  private void performToLocationPick()
  {
    lastTouchFromLocation = false;
    startLocationsFragment();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    savedState = getRailwaySavedState();
    outState.putSerializable(SAVED_STATE, savedState);
  }

  private void fillOldViewStateData()
  {
    if (savedState != null)
    {
      from.setText(savedState.getFromName());
      to.setText(savedState.getToName());
      date.setText(savedState.getDate());
      currentLocationsCodes.clear();
      currentLocationsCodes.add(savedState.getFromLocationCode());
      currentLocationsCodes.add(savedState.getToLocationCode());
      // The calendar is rebuilt from the stored text because the snapshot holds no Calendar.
      departureCalendar = getCalendarFromDate(savedState.getDate());
      departureStationCode = savedState.getFromLocationCode();
      arrivalStationCode = savedState.getToLocationCode();
      railwayBookingDepth = savedState.getRailwayBookingDepth();

      passengersLayout.setPassengers(savedState.getAdultCount(), savedState.getChildCount(), savedState.getInfantCount());
    }
  }

  /**
   * Builds the snapshot from the current codes, the visible row texts, the passenger counters and
   * the depth; the date is kept as display text.
   */
  private RailwayFragmentSavedState getRailwaySavedState()
  {
    return new RailwayFragmentSavedState(
      departureStationCode, arrivalStationCode, date.getText(), from.getText(), to.getText(),
      passengersLayout.getAdultCounter(), passengersLayout.getChildCounter(), passengersLayout.getInfantCounter(),
      railwayBookingDepth
    );
  }

  private void saveRailwayStateToStore()
  {
    // Kept in the field as well, because TrainsListener reads the station names from it after the
    // request returns.
    savedState = getRailwaySavedState();
    new StoreRailwayFragmentSavedState().execute(savedState);
  }

  private class StoreRailwayFragmentSavedState extends AsyncTask<RailwayFragmentSavedState, Void, Void>
  {
    @Override
    protected Void doInBackground(RailwayFragmentSavedState... params)
    {
      // Written on a background thread so the file write does not block the UI.
      App.getInstance().model.storage.writeToInternalStorage("railway_saved_state.json", params[0], RailwayFragmentSavedState.class);
      return null;
    }
  }

  private StationsBookingType[] bookingDepthData;

  /**
   * A missing or malformed JSON is only logged and leaves bookingDepthData null, which
   * checkBookingDepth treats as an empty table.
   */
  private void getBookDepthData()
  {
    try
    {
      String railwayDepthJson = App.getInstance().model.settingsDatabaseModel.getRailwayBookingDepth();
      bookingDepthData = App.getGson().fromJson(railwayDepthJson, StationsBookingType[].class);
    }
    catch (IllegalStateException ex)
    {
      CommonUtils.logE(RailwayFragment.TAG, "IllegalStateException during json convert " + ex);
    }
    catch (Exception ex)
    {
      CommonUtils.logE(RailwayFragment.TAG, "Exception during json convert " + ex);
    }
  }

  /**
   * With firstTime set, the default depth is reloaded from the entries marked default. When both
   * codes are set and the table is not empty, the depth resets to the default, and any entry
   * matching the pair directly or through stars replaces it, so the last match wins. For example,
   * with a default of 45 and a matching entry whose Count is "30", the depth becomes 30. Count is
   * parsed with Integer.parseInt.
   */
  private void checkBookingDepth(boolean firstTime, StationsBookingType[] bookingDepthData, String fromStationCode, String toStationCode)
  {
    StationsBookingType[] tmpData = bookingDepthData != null ? bookingDepthData : new StationsBookingType[0];

    if (firstTime)
    {
      for (StationsBookingType stationData : tmpData)
      {
        if (stationData.containsDefault())
        {
          railwayBookingDepthDefault = Integer.parseInt(stationData.Count);
        }
      }
    }

    if (!fromStationCode.isEmpty() && !toStationCode.isEmpty() && tmpData.length > 0)
    {
      railwayBookingDepth = railwayBookingDepthDefault;

      for (StationsBookingType stationData : tmpData)
      {
        if (stationData.contains(fromStationCode, toStationCode) || stationData.containsStars(fromStationCode, toStationCode))
        {
          railwayBookingDepth = Integer.parseInt(stationData.Count);
        }
      }

      // In that example, a calendar opened at depth 45 gives previousBookingDepth 45 > 30, so the
      // chosen date is dropped and the calendar reopens with the smaller depth.
      if (!isDateExist() || previousBookingDepth > railwayBookingDepth)
      {
        clearDate();
        // выбор спалендера
        pickDate();
      }
    }
  }

  /**
   * Carries the check's arguments so the same check can run on a new thread (onCreateView) or
   * directly (onRailwayLocationsFragmentHide).
   */
  private class CheckBookingDepthRunnable implements Runnable
  {
    private String from;
    private String to;
    private boolean firstTime;
    private StationsBookingType[] types;

    public CheckBookingDepthRunnable(boolean firstTime, StationsBookingType[] types, String from, String to)
    {
      this.from = from;
      this.to = to;
      this.types = types;
      this.firstTime = firstTime;
    }

    @Override
    public void run()
    {
      checkBookingDepth(firstTime, this.types, from, to);
    }
  }

  /**
   * The calendar is nulled on the calling thread. The text reset is posted to the UI thread.
   */
  private void clearDate()
  {
    departureCalendar = null;
    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        date.setText(getResources().getString(R.string.avia_calendar_title));
      }
    });
  }

  /**
   * Reacts only when the model has finished updating and is in the Availability state.
   */
  private class TrainsListener implements ModelBase.Listener
  {
    @Override
    public void onStateChanged()
    {
      if (!railway.isUpdating() && railway.getState() == Railway.State.Availability)
      {
        if (railway.getError() == null)
        {
          if (railway.getAvailability() != null)
          {
            final Intent intent = new Intent(getBaseActivity(), TrainsActivity.class);
            // Passenger counts are stored in preferences before TrainsActivity starts.
            Preferences.INSTANCE.adultCount.set(passengersLayout.getAdultCounter());
            Preferences.INSTANCE.childCount.set(passengersLayout.getChildCounter());
            Preferences.INSTANCE.infantCount.set(passengersLayout.getInfantCounter());
            intent.putExtra("STRING_CURRENT_DATE", date.getText());
            intent.putExtra("RAILWAY_BOOKING_DEPTH", railwayBookingDepth);
            // Names come from savedState, which startSearch refreshes before sending the request.
            intent.putExtra("LOCATION_FROM", savedState.getFromName());
            intent.putExtra("LOCATION_TO", savedState.getToName());
            startActivityOneInstance(intent);
            railway.removeListener(trainsListener, false);
            searchBtn.setState(2);
          }
        }
        else
        {
          // This branch runs whenever the model holds an error; a null error with no availability
          // does nothing.
          getBaseActivity().showWarningAlert(R.string.railway_search_not_found);
        }

        // Any error also resets the button and clears the model through stopSearch.
        if (railway.getError() != null)
        {
          stopSearch();
        }
      }
    }
  }

  private void startSearch()
  {
    // Silently does nothing unless both codes and a parsed date are present; the click handler's
    // checks come first on the button path.
    if (!arrivalStationCode.isEmpty() && !departureStationCode.isEmpty() && departureCalendar != null)
    {
      // Compares the displayed station names, not the codes.
      if (from.getText().equals(to.getText()))
      {
        getBaseActivity().showToast(R.string.railway_search_duplicate_locations, false);
      }
      else
      {
        // The snapshot is saved before the request so the listener sees the current names.
        saveRailwayStateToStore();
        // всегда очищаем
        getModel().passengers.clearSelectedPassengers();

        // state 1: search in progress
        searchBtn.setState(1);
        Date departDate = departureCalendar.getTime();
        railway.requestAvailability(
          new RailwayAvailabilityParams(departureStationCode, arrivalStationCode, departDate, passengersLayout.getAdultCounter(), passengersLayout.getChildCounter(), passengersLayout.getInfantCounter(),
                                        null));
      }
    }
  }

  /**
   * Names and codes always swap together.
   */
  private void switchLocations()
  {
    // Swaps only the names and codes; the date and the booking depth stay as they are.
    String oldFrom = from.getText();
    String oldCode = departureStationCode;

    from.setText(to.getText());
    to.setText(oldFrom);
    departureStationCode = arrivalStationCode;
    arrivalStationCode = oldCode;
  }

  public void onRailwayLocationsFragmentHide(RailwayStation station)
  {
    if (!currentLocationsCodes.contains(station.getCode()))
    {
      currentLocationsCodes.add(station.getCode());
    }
    if (lastTouchFromLocation)
    {
      from.setText(station.name);
      // The code is trimmed before it is stored, while the set above receives the untrimmed code.
      departureStationCode = station.getCode().trim();
    }
    else
    {
      to.setText(station.name);
      arrivalStationCode = station.getCode().trim();
    }

    // booking depth check runs on the UI thread and reloads the table default first
    new CheckBookingDepthRunnable(true, bookingDepthData, departureStationCode, arrivalStationCode).run();
  }

  public void onCalendarFragmentHide()
  {
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Rebuilds the calendar from the row text in case the date was shown without being parsed.
    checkCalendar();
    // Announces Railway as the active system; other listeners drop out in their own onEvent, and
    // this fragment does the same at its ServiceMessage handler when another system activates.
    EventBus.getDefault().post(new ServiceMessage(ServiceMessage.Type.Activate, ServiceMessage.System.Railway));
    if (!EventBus.getDefault().isRegistered(this))
    {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event)
  {
    switch (v.getId())
    {
      case R.id.from_row:
        // Only touches in the left five sixths of the row open the picker; for a width of 600 that
        // is x < 500.
        if (event.getX() < (from.getWidth() * 5) / 6)
        {
          performFromLocationPick();
        }
        break;

      case R.id.to_row:
        if (event.getX() < (from.getWidth() * 5) / 6)
        {
          performToLocationPick();
        }
        break;

      case R.id.date_row:
        pickDate();
        break;

      default:
        break;
    }

    // Returns false so the touch is not consumed and the views still get it.
    return false;
  }

  public void pickDate()
  {
    checkCalendar();
    // Records the depth the calendar opens with so checkBookingDepth can detect a later drop.
    previousBookingDepth = railwayBookingDepth;
    if (!((BaseActivity) getContext()).isFragmentExists(TAG))
    {
      ((BaseActivity) getContext()).onFragmentShow(TAG);
    }
    RailwayCalendarFragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), departureCalendar, railwayBookingDepth);
  }

  @Subscribe
  public void onEvent(CalendarDateSelected calendarDateSelected)
  {
    onCalendarUpdated(calendarDateSelected.getArcs());
  }

  public void onCalendarUpdated(List<CalendarView.Arc> arcs)
  {
    // Only the first arc is used; a null calendar clears departureCalendar but leaves the date
    // text as it was.
    departureCalendar = arcs.get(0).getCalendar();

    if (departureCalendar != null)
    {
      // Writes the "day monthName year" form that getCalendarFromDate parses back.
      date.setText(departureCalendar.get(Calendar.DAY_OF_MONTH) + " " +
                   TimeUtils.getMonthNameForDate(departureCalendar.get(Calendar.MONTH)) +
                   " " + departureCalendar
                     .get(Calendar.YEAR));
    }
  }

  public void startLocationsFragment()
  {
    // Rebuilds the set from the non-empty codes only, so the picker receives just the stations
    // already chosen.
    currentLocationsCodes.clear();
    if (!departureStationCode.isEmpty())
    {
      currentLocationsCodes.add(departureStationCode);
    }
    if (!arrivalStationCode.isEmpty())
    {
      currentLocationsCodes.add(arrivalStationCode);
    }
    RailwayLocationsFragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), currentLocationsCodes, lastTouchFromLocation);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    CommonUtils.logD(TAG, "railway_pause");
    // Keeps the snapshot in the field for a later view rebuild; the railway request is aborted
    // only when the activity is finishing.
    savedState = getRailwaySavedState();
    if (getBaseActivity().isFinishing())
    {
      railway.abortRequest();
    }
    getModel().geoLocation.abortRequest();

  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Pairs with the registration in onResume.
    EventBus.getDefault().unregister(this);
  }

  private void stopSearch()
  {
    // The button goes back to idle before the model request is aborted and its data cleared.
    searchBtn.setState(2);

    railway.abortRequest();
    railway.clear();

    getBaseActivity().invalidateOptionsMenu();
  }

  @Subscribe
  public void onEvent(ServiceMessage serviceMessage)
  {
    // An Activate message for any other system unregisters this fragment until its next onResume.
    if (serviceMessage.getType() == ServiceMessage.Type.Activate && serviceMessage.getSystem() != ServiceMessage.System.Railway)
    {
      EventBus.getDefault().unregister(this);
    }
  }
}
