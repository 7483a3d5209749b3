/*
 * A screen for picking a departure or arrival location for one search bubble. When the search
 * field is empty it lists nearest airports (departure only) and then the user's and popular
 * locations; when text is entered it lists search results. show() builds the arguments and adds
 * the fragment, onCreateView builds the Adapter and starts a location request, and onResume starts
 * a 45-second timeout check. Geo-model changes and that check both call update(), which refreshes
 * the nearest list and prunes the popular one. A click calls hide(location), which records the
 * choice and hands it to AviaFragment.
 */
package travel.ozon.mobile.view.start.locations;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.GeoLocationModel;
import travel.ozon.mobile.model.common.Location;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.UserLocationsDatabaseModel;
import travel.ozon.mobile.utils.CommonConstants;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.EditTextEx;
import travel.ozon.mobile.view.common.HideCustomTitleEvent;
import travel.ozon.mobile.view.start.AviaFragment;
import travel.ozon.mobile.view.start.MainActivity;
import travel.ozon.mobile.view.utils.ListSuggestScrollListener;

public class LocationsFragment extends BaseFragment {
	public static final String TAG = "LocationsFragment";
	private static final String STATE_REQUEST_LOCATION_TIME = "requestLocationTime";
    /**
     * Milliseconds the location request may run before the progress row turns into a timeout hint.
     */
    private final static int REQUEST_LOCATION_TIMEOUT = 45000;
    private static final String EXTRA_BUBBLE_POS = "bubblePos";
	private static final String STATE_CURRENT_PROVIDER_ENABLED_STATE = "currentProviderEnabledState";
    private static final String EXTRA_CURRENT_LOCATIONS_CODES = "currentLocationsCodes";
	private static final String EXTRA_IS_FROM_LOCATION = "isFromLocation";

	private LocationsDatabaseModel mLocations;
	private UserLocationsDatabaseModel mUserLocations;
	private GeoLocationModel mGeoLocation;
	/**
	 * Index of the bubble being edited; it is not used here except to be passed back to
	 * AviaFragment with the chosen location.
	 */
	private int mBubblePos;
	/**
	 * Start of the current location request, on the CommonUtils duration clock, or -1 once it has
	 * timed out. It is saved in the instance state so the timeout survives recreation.
	 */
	private long mRequestLocationTime;
	/**
	 * Last seen providers-enabled state; a change restarts the timeout clock in LocationListener.
	 */
	private int mCurrentProvidersState;
	private boolean mIsFromLocation;

	private CheckLocationRequestTimeRunnable mCheckLocationRequestTimeRunnable;

	private Adapter mAdapter;
	private EditTextEx mEditSearch;
	private ListView mListView;
	private TextView mTextNoMatches;
	/**
	 * Cached result of the fine-location permission check. It is re-checked in onCreate, update()
	 * and onActivityResult, and it switches the prompt row between hint texts.
	 */
	private boolean isPermissionAccessGpsGranted=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocations = getModel().locationsDatabaseModel;
		mUserLocations = getModel().userLocationsDatabaseModel;
		mGeoLocation = getModel().geoLocation;
		// Only the departure screen listens to the geo model and shows nearest airports.
		mIsFromLocation = getArguments().getBoolean(EXTRA_IS_FROM_LOCATION);
		if (mIsFromLocation) {
			registerModelListener(mGeoLocation, new LocationListener());
		}
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                ==
                PackageManager.PERMISSION_GRANTED) {
            isPermissionAccessGpsGranted=true;
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.locations, container, false);


		mBubblePos = getArguments().getInt(EXTRA_BUBBLE_POS);
         Set<String> currentLocationsCodes = (Set<String>) getArguments().getSerializable(EXTRA_CURRENT_LOCATIONS_CODES);
		mEditSearch = (EditTextEx) view.findViewById(R.id.edit_search);
		mListView = (ListView) view.findViewById(R.id.list_locations);
		mTextNoMatches = (TextView) view.findViewById(R.id.text_no_matches);



		mEditSearch.setListener(new EditListener());
		mListView.setOnScrollListener(new ListSuggestScrollListener(getActivity()));
		mAdapter = new Adapter(currentLocationsCodes);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);

		if (mIsFromLocation) {
			// On first creation the timeout clock starts now and the provider state is sampled;
			// after recreation both come from the saved state, so an expired timeout stays
			// expired.
			mRequestLocationTime = savedInstanceState == null
				? CommonUtils.getCurrentTimeMillisForDuration()
				: savedInstanceState.getLong(STATE_REQUEST_LOCATION_TIME);
			mCurrentProvidersState = savedInstanceState == null
				? mGeoLocation.getProvidersEnabledState()
				: savedInstanceState.getInt(STATE_CURRENT_PROVIDER_ENABLED_STATE);
			mGeoLocation.requestLocation();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).setDrawerIndicatorVisibility(false);
	}

	@Override
	public void onResume() {
		super.onResume();

        // With the permission granted and time left, the check reschedules itself until the
        // timeout. Without the permission the request is marked as timed out at once, so the
        // prompt row shows the no-permission hint instead of a spinner.
        if (isPermissionAccessGpsGranted) {
            if (!isRequestLocationTimedOut()) {
                mCheckLocationRequestTimeRunnable = new CheckLocationRequestTimeRunnable();
                mCheckLocationRequestTimeRunnable.execute();
            }
        }
        else {
            mRequestLocationTime = -1;
            update();
        }
    }

	@Override
	public void onPause() {
		super.onPause();

		// The check is posted on the list view, so it must be removed before the fragment stops
		// being visible.
		abortCheckLocationRequestTimeRunnable();

		// Only a real removal (back press or a chosen location) restores the host's title, drawer
		// indicator and menu and tells AviaFragment the list has closed.
		if (isRemoving()) {
			getBaseActivity().updateTitle();
			((MainActivity) getActivity()).setDrawerIndicatorVisibility(true);
			getBaseActivity().invalidateOptionsMenu();
			getAviaFragment().onLocationsFragmentHide();
		}
	}

	private AviaFragment getAviaFragment() {
		return (AviaFragment) getSupportFragmentManager().findFragmentByTag("AviaFragment");
	}

	private void abortCheckLocationRequestTimeRunnable() {
		if (mCheckLocationRequestTimeRunnable != null) {
			// Removes the pending post and also aborts the instance, in case it is already queued
			// or running.
			mListView.removeCallbacks(mCheckLocationRequestTimeRunnable);
			mCheckLocationRequestTimeRunnable.abort();
			mCheckLocationRequestTimeRunnable = null;
		}
	}


    /**
     * Rebuilds the nearest list from the last known fix, using the distance and radius settings
     * from the settings model. A null fix clears the list. The arrival screen then prunes popular
     * entries against the codes passed in the arguments.
     */
    private void update() {
        // The permission may have been granted since onCreate, for example from the system dialog,
        // so it is checked again here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                ==
                PackageManager.PERMISSION_GRANTED) {
            isPermissionAccessGpsGranted=true;
        }
		android.location.Location geoLocation = mGeoLocation.getLocation();
		mAdapter.updateNearestLocations(
			geoLocation == null
				? null
				: getModel().locationsDatabaseModel.findNearestLocations(
				geoLocation.getLatitude(),
				geoLocation.getLongitude(),
				getModel().settingsDatabaseModel.getDistanceToAirport(),
				getModel().settingsDatabaseModel.getSearchAirportRadius(),
				true
			),
			mGeoLocation.isProviderEnabled()
		);

		if(!mIsFromLocation) {
            Set<String> currentLocationsCodes = (Set<String>) getArguments().getSerializable(EXTRA_CURRENT_LOCATIONS_CODES);
			mAdapter.updateToLocations(currentLocationsCodes);
		}

		updateView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every menu item in group id 0, the default group, while this list is shown.
		menu.removeGroup(0);
	}

	private void findLocations() {
		// Filters on trimmed text; an empty string makes the filter return no results, which
		// clears the filtered list.
		mAdapter.getFilter().filter(CommonUtils.getTextViewTextTrimmed(mEditSearch));
	}

	@Override
	public void updateView() {
		getSupportActionBar().setTitle(mIsFromLocation ? R.string.avia_locations_from_title : R.string.avia_locations_to_title);
		EventBus.getDefault().post(new HideCustomTitleEvent());
		// The no-matches text replaces the list only when something is typed and the filter found
		// nothing; an empty field always keeps the list visible.
		boolean textNoMatchesVisible = !isNothingEntered() && mAdapter.getCount() == 0;
		mTextNoMatches.setVisibility(textNoMatchesVisible ? View.VISIBLE : View.GONE);
		mListView.setVisibility(textNoMatchesVisible ? View.GONE : View.VISIBLE);
	}

	private boolean isNothingEntered() {
		return CommonUtils.isEditTextEmptyTrimmed(mEditSearch);
	}

	private boolean isRequestLocationTimedOut() {
		return mRequestLocationTime == -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(STATE_REQUEST_LOCATION_TIME, mRequestLocationTime);
		outState.putInt(STATE_CURRENT_PROVIDER_ENABLED_STATE, mCurrentProvidersState);
	}

	private void onFinishFilter() {
		updateView();
		mListView.setSelection(0);
	}

	/**
	 * Adds the fragment over view_content on the back stack, so Back closes it.
	 * commitAllowingStateLoss lets this run even after the host's state has been saved.
	 */
	public static void show(FragmentManager fragmentManager, int bubblePos,HashSet<String>  currentLocationsCodes, boolean isFromLocation) {
		LocationsFragment fragment = new LocationsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_BUBBLE_POS, bubblePos);
		bundle.putBoolean(EXTRA_IS_FROM_LOCATION, isFromLocation);
		bundle.putSerializable(EXTRA_CURRENT_LOCATIONS_CODES, currentLocationsCodes);
		fragment.setArguments(bundle);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.view_content, fragment, TAG);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}


    /**
     * When the user returns from the screen started with ACTIVITY_RESULT_SETTINGS and the
     * permission is now granted, the rows are redrawn so the no-permission hint goes away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case CommonConstants.ACTIVITY_RESULT_SETTINGS:
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        ==
                        PackageManager.PERMISSION_GRANTED) {
                    isPermissionAccessGpsGranted=true;
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

	/**
	 * Closes the list first, then records the chosen code with the user-locations model and passes
	 * the location and bubble index to AviaFragment.
	 */
	private void hide(Location location) {
		hide();
		mUserLocations.incrementUserLocation(location.getCode());
		((AviaFragment) getSupportFragmentManager().findFragmentByTag("AviaFragment")).onBubbleLocationsUpdated(mBubblePos, location);
	}

	/**
	 * Row layout with an empty search field on the departure screen: 0 is the nearest header, 1..n
	 * are nearest items (or row 1 is a single prompt row when there are none), then the popular
	 * header, then popular items. On the arrival screen the popular header is row 0. With text
	 * entered, rows map directly onto mListFiltered.
	 */
	private class Adapter extends BaseAdapter implements Filterable, AdapterView.OnItemClickListener {
		private List<LocationsDatabaseModel.NearestLocation> mListNearestLocations;
		private final List<Location> mListPopularLocations;
		private List<Location> mListFiltered;
		private boolean mIsProviderEnabled;

		/**
		 * Builds the popular list as the user's locations first, then the default popular ones
		 * whose codes do not already appear among the user's. Both are queried with the codes from
		 * the arguments.
		 */
		Adapter(Set<String> mCurrentLocationsCodes) {
			mListNearestLocations = new ArrayList<LocationsDatabaseModel.NearestLocation>();
			mListPopularLocations = new ArrayList<Location>();
			mListFiltered  = new ArrayList<Location>();
            List<Location> mListUserLocations = mUserLocations.getUserLocations(mCurrentLocationsCodes);
            List<Location> mListDefaultPopularLocations = mLocations.getPopularLocations(mCurrentLocationsCodes);

            Iterator<Location> iterator = mListDefaultPopularLocations.iterator();
            while (iterator.hasNext()) {
                Location popularLocation = iterator.next();
                for(Location userLocation: mListUserLocations){
                    if(popularLocation.getCode().equals(userLocation.getCode())){
                        iterator.remove();
                        break;
                    }
                }
            }
            // This list is final and is only pruned later, so entries removed by update calls do
            // not come back while the adapter lives.
            mListPopularLocations.addAll(mListUserLocations);
            mListPopularLocations.addAll(mListDefaultPopularLocations);
		}

        /**
         * The result of the system request is not handled in this class; a RuntimeException from
         * the request is only printed.
         */
        private void askForPermissions() {
            try {
                // Runtime permission requests exist only from API 23.
                if (Build.VERSION.SDK_INT >= 23)
                if (ActivityCompat.checkSelfPermission(App.getInstance().getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            CommonConstants.OZON_PERMISSION_ACCESS_FINE_LOCATION);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }




		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 1 with no nearest items is the prompt row. Without the permission a click asks
            // for it. With the permission but providers off, a click opens the system location
            // settings.
            if((!isPermissionAccessGpsGranted)&&mIsFromLocation && isNothingEntered() && (position == 1) && (mListNearestLocations.size() == 0) ) {

                askForPermissions();
            }
            else if (mIsFromLocation && isNothingEntered() && (position == 1) && (mListNearestLocations.size() == 0) && !mIsProviderEnabled) {
				startActivityOneInstance(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			else {
            Object object = getItem(position);
				Location location;
				// Only plain Location rows (popular or search results) send the SelectCity
				// analytics event; nearest rows do not.
				if (object instanceof Location) {
					location = (Location) object;
					Map<String, Object> map = new HashMap<>();
					map.put("eventCategory", "Interactions");
					map.put("eventAction", "click");
					map.put("eventLabel", "selectCity");
					App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.SelectCity, map);

				} else {
					location = ((LocationsDatabaseModel.NearestLocation) object).location;
                }
			hide(location);
			}

		}

		/**
		 * Replaces the nearest list, or clears it on null. On the departure screen it then drops
		 * popular entries that share a code with a nearest item or lie within 1 degree of it in
		 * both latitude and longitude. Example: nearest at 55.97, 37.41 and popular at 55.41,
		 * 37.90 differ by 0.56 and 0.49, so the popular entry is removed.
		 */
		void updateNearestLocations(List<LocationsDatabaseModel.NearestLocation> listNearestLocations, boolean isProvidersEnabled) {
			if (listNearestLocations == null) {
				mListNearestLocations.clear();
			}
			else {
				mListNearestLocations = listNearestLocations;
				if (mIsFromLocation) {
					for(LocationsDatabaseModel.NearestLocation nearestLocation: mListNearestLocations) {
						Iterator<Location> iterator = mListPopularLocations.iterator();
						while (iterator.hasNext()) {
							Location location = iterator.next();
							if (location.getCode().equals(nearestLocation.location.getCode())) {
								iterator.remove();
							} else if (Math.abs(location.getLatitude() - nearestLocation.location.getLatitude()) < 1 &&
								Math.abs(location.getLongitude() - nearestLocation.location.getLongitude()) < 1) {
								iterator.remove();
							}
						}
					}
				}
			}
			mIsProviderEnabled = isProvidersEnabled;
			notifyDataSetChanged();
		}

		/**
		 * Prunes popular entries against each given code: same code, or within 1 degree in both
		 * latitude and longitude of that code's location. It does nothing when the model or the
		 * set is null.
		 */
		void updateToLocations(Set<String> mFromCodes) {
			if(getModel() != null &&  getModel().locationsDatabaseModel!= null && mFromCodes != null) {
				for (String mFromCode : mFromCodes) {
						Iterator<Location> iterator = mListPopularLocations.iterator();
						while (iterator.hasNext()) {
							Location location = iterator.next();
							if (location.getCode().equals(mFromCode)) {
								iterator.remove();
							} else if (getModel().locationsDatabaseModel.getLocation(mFromCode) == null) {
								iterator.remove();
							} else if (Math.abs(location.getLatitude() - getModel().locationsDatabaseModel.getLocation(mFromCode).getLatitude()) < 1 &&
								Math.abs(location.getLongitude() - getModel().locationsDatabaseModel.getLocation(mFromCode).getLongitude()) < 1) {
								iterator.remove();
							}

					}
				}
				notifyDataSetChanged();
			}
		}


		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * With text entered every row is enabled. Otherwise headers are disabled, and so is the
		 * prompt row when there are no nearest items and both the provider and the permission are
		 * available, which is the spinner state. The prompt row stays clickable when it offers the
		 * permission request or the settings screen.
		 */
		@Override
		public boolean isEnabled(int position) {
			return !isNothingEntered() ||
				((position != 0) && (position != (mIsFromLocation && (mListNearestLocations.size() == 0) && mIsProviderEnabled ? 1 : -1))) &&
				(position != getPopularLocationsHeaderPosition()) ||
				((position != 0) && (position != (mIsFromLocation && (mListNearestLocations.size() == 0) && isPermissionAccessGpsGranted? 1 : -1))) &&
					(position != getPopularLocationsHeaderPosition());
		}

		private int getPopularLocationsHeaderPosition() {
			// Departure example: 3 nearest items put the popular header at 3 + 1 = 4. No nearest
			// items still reserve row 1 for the prompt, so the header is at 2. On the arrival
			// screen it is 0.
			return mIsFromLocation ? (mListNearestLocations.size() == 0 ? 1 : mListNearestLocations.size()) + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Index of the last nearest-area row: the list size, or 1 for the prompt row, or -1 on
			// the arrival screen.
			int tailNearest = (mIsFromLocation ? (mListNearestLocations.size() == 0 ? 1 : mListNearestLocations.size()) : -1);
			Object item;
				if (!isNothingEntered()) {
					item = mListFiltered.get(position);
				} else {
					if (!mListNearestLocations.isEmpty()) {
						// Example with 3 nearest items (tail 3, header 4): row 2 gives
						// nearest.get(1), and row 5 gives popular.get(5 - 3 - 2) = popular.get(0),
						// skipping the header.
						item = position <= tailNearest ? mListNearestLocations.get(position - 1) : mListPopularLocations.get(position - tailNearest - 2);
					} else {
						// With no nearest items, popular rows start after the header. Example:
						// header at 2, so row 3 gives popular.get(0).
						item = mListPopularLocations.get(position - getPopularLocationsHeaderPosition() - 1);
					}
				}

			return item;
		}

		@Override
		public int getCount() {
			// Empty field: the header position + 1 covers every row up to and including the
			// popular header, then the popular items. Example: 3 nearest and 5 popular give 4 + 1
			// + 5 = 10 rows.
			return isNothingEntered() ? getPopularLocationsHeaderPosition() + 1 + mListPopularLocations.size() : mListFiltered.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.locations_item, parent,false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// One layout serves every row kind; the flags below pick which parts are visible, so
			// recycled views must reset every part each time.
			boolean isHeader    = isNothingEntered() && (position == 0 || position == getPopularLocationsHeaderPosition());
			boolean isPopular   = isNothingEntered() && position > getPopularLocationsHeaderPosition();
			boolean isProgress  = mIsFromLocation && isNothingEntered() && (position == 1) && (mListNearestLocations.size() == 0) && mIsProviderEnabled;
			boolean isProviderDisabled  = isPermissionAccessGpsGranted&&mIsFromLocation && isNothingEntered() && (position == 1) && (mListNearestLocations.size() == 0) && !mIsProviderEnabled;
            // The prompt row is row 1 with no nearest items. It shows a spinner while locating, a
            // hint when providers are off, and a permission hint when the permission is missing.
            boolean isPromptDisplayed  = isProgress||isProviderDisabled||!isPermissionAccessGpsGranted&&mIsFromLocation&&isNothingEntered()&&(position == 1);
			boolean isRequestLocationTimedOut  = isRequestLocationTimedOut();

			holder.textHeader.setVisibility(isHeader ? View.VISIBLE : View.GONE);
			holder.viewProgress.setVisibility((isProgress && !isRequestLocationTimedOut) ? View.VISIBLE : View.GONE);
			// After the timeout the spinner is hidden and the hint shows the timeout text instead,
			// unless providers are off.
			holder.textGeoHint.setVisibility(isProviderDisabled || (isPromptDisplayed && isRequestLocationTimedOut) ? View.VISIBLE : View.GONE);
			holder.textGeoHint.setText( isProviderDisabled ? R.string.locations_geo_services_disabled : R.string.locations_geo_services_timeout);


			// A missing permission overrides both texts above.
			if (!isPermissionAccessGpsGranted)
			holder.textGeoHint.setText(R.string.locations_no_permission);
			holder.viewTitle.setVisibility(!isHeader && !isPromptDisplayed ? View.VISIBLE : View.GONE);
			holder.textCountry.setVisibility(!isHeader && !isPromptDisplayed && !isPopular ? View.VISIBLE : View.GONE);
			holder.viewCode.setVisibility(!isHeader && !isPromptDisplayed && !isPopular ? View.VISIBLE : View.GONE);
			// The divider is also hidden on the row just above the popular header, so that header
			// has no line over it.
			holder.viewDivider.setVisibility(isHeader || (isNothingEntered() && position == getPopularLocationsHeaderPosition() - 1) ? View.GONE : View.VISIBLE);

			// The geo hint never shows while search results are listed.
			if (!isNothingEntered()) {
				holder.textGeoHint.setVisibility(View.GONE);
			}

			if (isHeader) {
				holder.textHeader.setText(mIsFromLocation && (position == 0) ? R.string.avia_locations_nearest_airports : R.string.avia_locations_popular);
			} else if (!isPromptDisplayed) {
				boolean isNearestLocation = false;
				LocationsDatabaseModel.NearestLocation nearestLocation = null;
				Object item = getItem(position);
				Location location;
				if (item instanceof LocationsDatabaseModel.NearestLocation) {
					nearestLocation = (LocationsDatabaseModel.NearestLocation) item;
					location = nearestLocation.location;
					isNearestLocation = true;
				} else {
					location = (Location) item;
				}
				((ViewGroup.MarginLayoutParams) holder.viewTitle.getLayoutParams()).leftMargin =
					isNearestLocation && nearestLocation.needIndent
						? CommonUtils.dpToPx(parent.getContext(), 16) + getResources().getDimensionPixelSize(R.dimen.default_margin)
						: getResources().getDimensionPixelSize(R.dimen.default_margin);

				if (isPopular) {
					String titleAirport = location.isAirport() ? location.getName() : "";
					String country = (location.getCityName() == null ? "" : location.getCityName()) ;
					String countryName = (location.getCountryName() == null ? "" : location.getCountryName());
					// Joins airport name (airports only), city name and country name, with ", "
					// only between non-empty parts. Example: airport A, no city, country C gives
					// "A, C"; no airport, city B, country C gives "B, C".
					holder.textName.setText((titleAirport.isEmpty() ? "" : titleAirport) +
							((country.isEmpty() && countryName.isEmpty()) ? "" : titleAirport.isEmpty() ? "" : ", ") + (country.isEmpty() ? "" : country) + (countryName.isEmpty() ? "" : country.isEmpty() ? "" : ", ")+(countryName.isEmpty() ? "" : countryName));

				}
				else {
					holder.textName.setText(location.getName());
					// Country name, followed for airports by the city name, with ", " only when
					// the country is present. Example: country C and city B give "C, B".
					holder.textCountry.setText((location.getCountryName() == null ? "" : location.getCountryName()) + (location.isAirport() ? (location.getCityName() == null ? "" : (location.getCountryName() == null ? location.getCityName() : ", " + location.getCityName())) : ""));
					holder.textCode.setText(location.getCode());
					// Cities flagged isCityWithFewAirports show no distance.
					holder.textDistance.setVisibility(isNearestLocation && !nearestLocation.isCityWithFewAirports ? View.VISIBLE : View.GONE);
					if (holder.textDistance.getVisibility() == View.VISIBLE) {
						// Treats the distance as metres and rounds to whole kilometres: 2499 gives
						// 2 and 2500 gives 3. Under 500 m the result is 0 and the text is left
						// empty.
						int kilometers = (int) (nearestLocation.distance/1000.0 + 0.5);
						holder.textDistance.setText(kilometers != 0 ? kilometers + " " + getString(R.string.common_kilometers_short) : "");
					}
				}
			}

			return convertView;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		private final Filter mFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Runs on the Filter's worker thread; an empty or null constraint leaves values
				// null.
				if (constraint != null && constraint.length() > 0) {
					List<Location> fLocations = mLocations.find(constraint.toString());
					results.values = fLocations;
					results.count = fLocations.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; null results clear the list, otherwise the model's list
				// is used as is.
				List<Location> list = (List<Location>) results.values;
				if (list == null) {
					mListFiltered.clear();
				} else {
					mListFiltered = list;
				}
				notifyDataSetChanged();
				// Refreshes the no-matches state and scrolls back to the top for the new results.
				onFinishFilter();
			}
		};

		/**
		 * Caches the row's child views so getView does not call findViewById for recycled rows.
		 */
		private class ViewHolder {
			final TextView textHeader;
			final View viewProgress;
			final TextView textGeoHint;
			final View viewTitle;
			final TextView textName;
			final TextView textCountry;
			final View viewCode;
			final TextView textCode;
			final TextView textDistance;
			final View viewDivider;

			ViewHolder(View view) {
				textHeader = (TextView) view.findViewById(R.id.text_header);
				viewProgress = view.findViewById(R.id.view_progress);
				textGeoHint = (TextView) view.findViewById(R.id.text_geo_hint);
				viewTitle = view.findViewById(R.id.view_title);
				textName = (TextView) view.findViewById(R.id.text_name);
				textCountry = (TextView) view.findViewById(R.id.text_country);
				viewCode = view.findViewById(R.id.view_code);
				textCode = (TextView) view.findViewById(R.id.text_code);
				textDistance = (TextView) view.findViewById(R.id.text_distance);
				viewDivider = view.findViewById(R.id.view_divider);
			}
		}
	}

	/**
	 * Re-runs the search on every edit, on the clear icon and on the Done key. Returning false
	 * lets the editor handle Done as usual.
	 */
	private class EditListener extends EditTextEx.ClearableListener {
		EditListener() {
			super(mEditSearch);
		}

		@Override
		public void onRightIconClick(EditTextEx edit) {
			super.onRightIconClick(edit);
			findLocations();
		}

		@Override
		public void onTextChanged(EditTextEx edit) {
			super.onTextChanged(edit);
			findLocations();
		}

		@Override
		public boolean onEditorAction(EditTextEx edit, int actionId) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				findLocations();
			}
			return false;
		}
	}

	/**
	 * Registered only on the departure screen. A change in enabled providers restarts the timeout
	 * clock, so switching location on gives a new 45-second window before the timeout hint
	 * appears.
	 */
	private class LocationListener implements ModelBase.Listener {
		@Override
		public void onStateChanged() {
			int providersEnabledState = mGeoLocation.getProvidersEnabledState();
			if (mCurrentProvidersState != providersEnabledState) {
				mRequestLocationTime = CommonUtils.getCurrentTimeMillisForDuration();
				mCurrentProvidersState = providersEnabledState;
			}
			update();
		}
	}

	/**
	 * Polls once per remaining interval instead of on a fixed tick. Example: a request at 10000
	 * checked at 30000 has used 20000 ms, so it reposts in 25000 ms. Past 45000 ms it marks the
	 * request as timed out and redraws.
	 */
	private class CheckLocationRequestTimeRunnable extends AbortableRunnable {
		@Override
		protected void execute() {
			long currentTime = CommonUtils.getCurrentTimeMillisForDuration();
			if (currentTime - mRequestLocationTime > REQUEST_LOCATION_TIMEOUT) {
				mRequestLocationTime = -1;
				update();
			}
			else {
				mListView.postDelayed(this, REQUEST_LOCATION_TIMEOUT - (currentTime - mRequestLocationTime));
			}
		}
	}
}
