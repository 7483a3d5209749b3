/*
 * Asks the server whether the chosen fare and flight combination is still available, retrying a
 * bounded number of times. start registers this object with Fares as the CheckAvailability request
 * and sends the first query. A reply marked unavailable, or one parsed from the error stream,
 * schedules another query five seconds later. On success the result is saved, initialised and
 * passed to the handler, and the Fares request is ended. Once the attempts run out, Fares reports
 * FareNotAvailable.
 */
package travel.ozon.mobile.model.fares;

import android.os.Handler;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.network.Abortable;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.WebClient;
import travel.ozon.mobile.view.common.AbortableRunnable;

class CheckAvailabilityPerformer implements Abortable {
	private final Fares mFares;
	private final String mResponseId;
	private final int mFareIndex;
	private final String mFlightsIndexes;
	private final ResponseHandler<CheckAvailabilityType> mResponseHandler;
	private final Handler mHandler = new Handler();

	/**
	 * Attempts left, decremented before each query, so 3 allows three queries: 3→2, 2→1, 1→0, and
	 * a failure at 0 fires the error.
	 */
	private int mFaresNotAvailableRetryCount = 3;
	private Abortable mRequest;
	private AbortableRunnable mRequestCheckAvailabilityRunnable;
	private final WebClient mWebClient = App.getInstance().model.getWebClient();

	CheckAvailabilityPerformer(Fares fares, String responseId, int fareIndex, String flightsIndexes,
	                           ResponseHandler handler) {
		mFares = fares;
		mResponseId = responseId;
		mFareIndex = fareIndex;
		mFlightsIndexes = flightsIndexes;
		mResponseHandler = handler;
	}

	void start() {
		mFares.startRequest(Fares.State.CheckAvailability, this);
		requestCheckAvailability();
	}

	private void requestCheckAvailability() {
		mFaresNotAvailableRetryCount--;
		mRequest = mWebClient.requestCheckAvailability(mResponseId, mFareIndex,
			mFlightsIndexes, new ModelHandler<CheckAvailabilityType>(CheckAvailabilityType.class, mFares) {
				@Override
				public void onReceiveValidResult(CheckAvailabilityType data) {
					if (data.isAvailable) {
						// The raw result is written before init runs, so the stored copy is the
						// server's form.
						App.getInstance().model.storage.writeToInternalStorage("check_availability.json", data, CheckAvailabilityType.class);
						data.init();

						mResponseHandler.onHandle(data);
						// The handler runs before the request is marked finished.
						mFares.stopRequest();
					} else {
						checkFaresNotAvailableRetryCount();
					}
				}

				@Override
				public void onReceiveValidResultFromErrorStream(CheckAvailabilityType data) {
					checkFaresNotAvailableRetryCount();
				}
			});
	}

	@Override
	public void abort() {
		// Either a query in flight or a pending retry may exist, so both are cancelled.
		if (mRequest != null) {
			mRequest.abort();
		}
		if (mRequestCheckAvailabilityRunnable != null) {
			mRequestCheckAvailabilityRunnable.abort();
		}
	}

	private void checkFaresNotAvailableRetryCount() {
		if (mFaresNotAvailableRetryCount > 0) {
			// The runnable is kept so abort can cancel a retry that has not yet run.
			mHandler.postDelayed(mRequestCheckAvailabilityRunnable = new AbortableRunnable() {
				@Override
				protected void execute() {
					requestCheckAvailability();
				}
			}, 5000L);
		} else {
			mFares.fireError(Fares.Error.FareNotAvailable);
		}
	}
}
