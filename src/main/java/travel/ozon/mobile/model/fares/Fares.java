/*
 * Model for a fare search: it loads fare results, keeps the user's chosen fare and flights, and
 * starts the availability check for that choice. requestFares runs caller-supplied work on a
 * background thread, then sends the search from the main thread. The response is initialised and
 * its leg durations computed on another thread, written to internal storage and handed back on the
 * main thread to setFares, which ends the request. The selected fare index and flight indexes are
 * kept in preferences, so the getters can rebuild the selection after the in-memory fields are
 * empty.
 */
package travel.ozon.mobile.model.fares;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.model.common.preferences.IntPreference;
import travel.ozon.mobile.model.common.preferences.StringPreference;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.FaresType;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.model.fares.dto.Segment;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.AbortableRunnable;

public class Fares extends ModelBase<Fares.Error, Fares.State> {

	private static final String TAG = "Fares";

	public enum State {
		Fares, CheckAvailability,
	}

	public enum Error {
		Unknown, FaresNotFound, FareNotAvailable
	}

    private BookingHolder bookingHolder = App.getInstance().model.bookingHolder;
    private FaresType mFares;
	private Fare mSelectedFare;
	private List<Flight> mSelectedFlights = new ArrayList<>();

	/**
	 * The stored index of the chosen fare; null means none has been chosen.
	 */
	private final IntPreference mFareIndexPreference = new IntPreference("fareIndex", null);
	/**
	 * One flight index per segment of the selected fare, in segment order.
	 */
	private final StringPreference mFlightIndexesPreference = new StringPreference("flightIndexes", null);

	private AdditionalWorkRunnable mAdditionalWorkRunnable;
    private InitializeFaresAndSaveRunnable mInitializeFaresAndSaveRunnable;

	public void clear() {
		super.clear();

		// Dropping the in-memory fares makes the next getFares read them back from storage.
		mFares = null;
		bookingHolder.clear();
	}

    private void setFares(FaresType fares) {
		mFares = fares;

        // Receiving fares is what ends a Fares request.
        stopRequest();
    }

	@Override
	public void abortRequest() {
		super.abortRequest();

		// Aborting the runnables makes their isAborted checks skip the remaining steps; clearing
		// the fields prevents a second abort.
		if (mAdditionalWorkRunnable != null) {
			mAdditionalWorkRunnable.abort();
			mAdditionalWorkRunnable = null;
		}
        if (mInitializeFaresAndSaveRunnable != null) {
            mInitializeFaresAndSaveRunnable.abort();
            mInitializeFaresAndSaveRunnable = null;
        }
    }

	public FaresType getFaresWithoutLoading() {
		return mFares;
	}

	/**
	 * Loads lazily from "fares.json" and initialises the result; it returns null if nothing was
	 * loaded.
	 */
	public FaresType getFares() {
		if (mFares == null) {
			mFares = (FaresType) App.getInstance().model.storage.readFromInternalStorage("fares.json",
                    FaresType.class);

            if (mFares != null) {
                mFares.init();
            }
		}
		return mFares;
	}

	public void requestFares(Runnable additionalWork, String requestQuery) {
		// The request is marked started with no abortable yet; the network request is registered
		// later, once the additional work finishes.
		startRequest(State.Fares, null);

		mAdditionalWorkRunnable = new AdditionalWorkRunnable(additionalWork, requestQuery);
		new Thread(mAdditionalWorkRunnable).start();
	}

	public void requestCheckAvailability() {
		// Precondition: fares must be loaded and a fare selected, otherwise these dereferences
		// fail.
		String responseId = getFares().responseId;
		int fareIndex = getSelectedFare().index;
		String flightIndexes = getSelectedFlightsIndexes();

		new CheckAvailabilityPerformer(this, responseId, fareIndex,
			flightIndexes, new ResponseHandler<CheckAvailabilityType>(this) {
			@Override
			public void onHandle(CheckAvailabilityType data) {
                bookingHolder.setAvailability(data);
            }
		}).start();
	}

	/**
	 * Resolved lazily from the stored index when the in-memory fare is missing.
	 */
	public Fare getSelectedFare() {
		if (mSelectedFare == null) {
			FaresType fares = getFares();
			Integer fareIndex = mFareIndexPreference.get();

			if (fares != null && fareIndex != null) {
				mSelectedFare = fares.getFareByIndex(fareIndex);
			}
		}
		return mSelectedFare;
	}

	public void setSelectedFare(Fare selectedFare) {
		mSelectedFare = selectedFare;
		mFareIndexPreference.set(selectedFare.index);
	}

	public List<Flight> getSelectedFlights() {
		// Rebuilds from preferences only when the list is empty and a fare is selected.
		if (mSelectedFlights.size() == 0 && getSelectedFare() != null) {
			List<String> flightIndexes = new ArrayList<>(mFlightIndexesPreference.getAsStringList());

			for (int i = 0; i < getSelectedFare().segments.size(); i++) {
				Segment segment = getSelectedFare().segments.get(i);
				// Assumes a stored index for every segment; e.g. stored ["3","7"] picks flight 3
				// from segment 0 and flight 7 from segment 1, adding every flight in a segment
				// whose index matches.
				String flightIndex = flightIndexes.get(i);

				for (Flight segmentFlight : segment.flights) {
					if (flightIndex.equals(Integer.toString(segmentFlight.index))) {
						mSelectedFlights.add(segmentFlight);
					}
				}
			}
		}
		return mSelectedFlights;
	}

	/**
	 * Joins the indexes with commas and trims the trailing one: flights 3 and 7 give "3,7", and no
	 * flights give "".
	 */
	public String getSelectedFlightsIndexes() {
		StringBuilder flightIndexes = new StringBuilder();

		for (Flight fareFlight : getSelectedFlights()) {
			flightIndexes.append(fareFlight.index).append(",");
		}
		if (flightIndexes.length() > 0) {
			flightIndexes.setLength(flightIndexes.length() - 1);
		}

		return flightIndexes.toString();
	}

	public void setSelectedFlights(List<Flight> selectedFlights) {
		// The caller's list object itself is kept, and its indexes are persisted.
		mSelectedFlights = selectedFlights;

		List<String> flightIndexes = new ArrayList<>();
		for (Flight flight : selectedFlights) {
			flightIndexes.add(Integer.toString(flight.index));
		}
		mFlightIndexesPreference.setAsStringList(flightIndexes);
	}

	/**
	 * Arrival of the last leg of the last selected flight; with no flights it logs and falls back
	 * to the current time.
	 */
	private Calendar getSelectedFlightsLastLegToDate() {
		if (getSelectedFlights().size() > 0) {
			return getSelectedFlights().get(getSelectedFlights().size() - 1).legs.get(
				getSelectedFlights().get(getSelectedFlights().size() - 1).legs.size() - 1).getToCalendar();
		} else {
			Log.e(TAG, "No selected flights");

			return Calendar.getInstance();
		}
	}

    public Calendar getSelectedFlightsLastLegToDateMinusDay() {
        Calendar date = getSelectedFlightsLastLegToDate();
        date.add(Calendar.DAY_OF_YEAR, -1);

        return date;
    }

	private class AdditionalWorkRunnable extends AbortableRunnable {
		private final Runnable mAdditionalWork;
		private final String mRequestQuery;

		AdditionalWorkRunnable(Runnable additionalWork, String requestQuery) {
			mAdditionalWork = additionalWork;
			mRequestQuery = requestQuery;
		}

		@Override
		public void execute() {
			// The caller's work runs on this background thread before the search is sent.
			mAdditionalWork.run();

			if (!isAborted()) {
				CommonUtils.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread because an abort can arrive between
						// posting and running.
						if (!isAborted()) {
							mAdditionalWorkRunnable = null;
							// Re-registers the request with the network abortable so abortRequest
							// can cancel it.
							startRequest(State.Fares, mWebClient.requestFares(mRequestQuery, mFaresHandler));
						}
					}
				});
			}
		}
	}

	private final ModelHandler<FaresType> mFaresHandler = new ModelHandler<FaresType>(FaresType.class, this) {

		@Override
		public void onReceiveValidResult(final FaresType faresData) {
			// A null result or an empty fare list counts as FaresNotFound.
			if (faresData == null || faresData.data == null || faresData.data.size() == 0) {
				Fares.this.fireError(Error.FaresNotFound);
			} else {
                mInitializeFaresAndSaveRunnable = new InitializeFaresAndSaveRunnable(faresData);
                new Thread(mInitializeFaresAndSaveRunnable).start();
            }
		}
	};

    private class InitializeFaresAndSaveRunnable extends AbortableRunnable {
        private final FaresType mFaresData;

        InitializeFaresAndSaveRunnable(FaresType faresData) {
            mFaresData = faresData;
        }

        @Override
        public void execute() {
            // initialize fares and precompute leg durations before saving
            mFaresData.init();
            for (Fare fare : mFaresData.data) {
                for (Segment segment : fare.segments) {
                    for (Flight flight : segment.flights) {
                        for (Leg leg : flight.legs) {
                            leg.getDurationInMinutes();
                        }
                    }
                }
            }

            // An aborted run skips the write, but still posts, and the main-thread check decides
            // whether to publish.
            if (!isAborted()) {
                App.getInstance().model.storage.writeToInternalStorage("fares.json",
                        mFaresData, FaresType.class);
            }

            CommonUtils.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Only an unaborted run publishes the fares and ends the request.
                    if (!isAborted()) {
                        mInitializeFaresAndSaveRunnable = null;

                        setFares(mFaresData);
                    }
                }
            });
        }
    }
}
