/*
 * Runs the seat-availability check for one train of a cached search, retrying when the server
 * answers through the error stream. start registers this object with the Railway model as the
 * running CheckAvailability request, then sends the first request. A valid answer goes to the
 * caller's handler and ends the request. An error-stream answer schedules another attempt five
 * seconds later through the Handler, until the attempts run out and TrainNotAvailable is raised.
 */
package travel.ozon.mobile.model.railway;

import android.os.Handler;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.network.Abortable;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.WebRequest;
import travel.ozon.mobile.view.common.AbortableRunnable;

class RailwayCheckAvailabilityPerformer implements Abortable {
    /**
     * In milliseconds, as postDelayed expects, so 5000 means five seconds between attempts.
     */
    private static final int RETRY_INTERVAL = 5000;
    private static final String TAG = RailwayCheckAvailabilityPerformer.class.getSimpleName();

    private String seatSetCategory;
    private int index;
    private WebRequest request;
    /**
     * Total attempts, not extra retries. It drops to 2, 1 and 0 before the three requests, and
     * after the third error-stream reply repeatRequest sees 0 and gives up.
     */
    private int retryCount = 3;

    private ResponseHandler<RailwayAvailabilityType> responseHandler;

    /**
     * Created without a Looper argument, so retries run on the thread that built this performer,
     * which must have a Looper.
     */
    private final Handler handler = new Handler();
    private AbortableRunnable checkAvailabilityRunnable;
    private String responseId;
    private Railway railway;

    RailwayCheckAvailabilityPerformer(final Railway railway, String responseId, int index, String seatSetCategory, ResponseHandler<RailwayAvailabilityType> responseHandler) {
        this.railway = railway;
        this.responseId = responseId;
        this.index = index;
        this.seatSetCategory = seatSetCategory;
        this.responseHandler = responseHandler;
    }


    /**
     * Cancels both the request in flight and any pending retry, so neither can deliver a result
     * after abort.
     */
    @Override
    public void abort() {

        if (request != null) {
            request.abort();
        }

        if (checkAvailabilityRunnable != null) {
            checkAvailabilityRunnable.abort();
            checkAvailabilityRunnable = null;
        }
    }

    void start() {

        railway.startRequest(Railway.State.CheckAvailability, this);

        requestCheckAvailability();
    }

    private void requestCheckAvailability() {
        retryCount--;
        ModelHandler<RailwayAvailabilityType> checkAvailabilityHandler = new ModelHandler<RailwayAvailabilityType>(RailwayAvailabilityType.class, railway) {
            @Override
            public void onReceiveValidResult(RailwayAvailabilityType response) {
                responseHandler.onHandle(response);
                railway.stopRequest();
            }

            @Override
            public void onReceiveValidResultFromErrorStream(RailwayAvailabilityType response) {
                repeatRequest();
            }

        };
        // Kept so abort can cancel it; each retry replaces it with the new request.
        this.request = App.getInstance().model.getWebClient().requestRailwayCheckAvailability(responseId, index, seatSetCategory, checkAvailabilityHandler);
    }

    private void repeatRequest() {

        if (retryCount > 0) {
            checkAvailabilityRunnable = new AbortableRunnable() {
                @Override
                protected void execute() {
                    requestCheckAvailability();
                }
            };
            handler.postDelayed(checkAvailabilityRunnable, RETRY_INTERVAL);
        } else {
            // Reached only after the last allowed attempt also came back through the error stream.
            railway.fireError(Railway.Error.TrainNotAvailable);
        }

    }

}
