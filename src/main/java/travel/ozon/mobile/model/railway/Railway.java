/*
 * Loads train availability for a search, keeps it in memory and in internal storage, and runs a
 * follow-up availability check for a chosen train. requestAvailability sends the search. A valid
 * answer with trains is kept in availabilityInfo and written to a JSON file on a background
 * thread, while an empty answer raises TrainsNotFound. getAvailability falls back to that file
 * when memory is empty. requestCheckAvailability needs the cached response id and hands the
 * checked result to the booking holder.
 */
package travel.ozon.mobile.model.railway;

import android.os.AsyncTask;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.model.railway.dto.RailwayAvailabilityParams;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.utils.TimeUtils;

public class Railway extends ModelBase<Railway.Error, Railway.State> {
    private static final String TAG = Railway.class.getSimpleName();

    /**
     * Null until a search succeeds or the stored file is read; clear resets it.
     */
    private RailwayAvailabilityType availabilityInfo;
    private RailwayCheckAvailabilityPerformer requestCheckAvailability;
    private BookingHolder bookingHolder = App.getInstance().model.bookingHolder;

    public enum State {
        Availability,
        CheckAvailability
    }

    public enum Error {
        Unknown,
        TrainsNotFound,
        TrainNotAvailable
    }

    public RailwayAvailabilityType getAvailability() {

        if(availabilityInfo == null){
            availabilityInfo = (RailwayAvailabilityType) App.getInstance().model.storage.readFromInternalStorage("railway_availability.json", RailwayAvailabilityType.class);
        }
        return availabilityInfo;
    }

    /**
     * availabilityInfo must already be set through requestAvailability or getAvailability,
     * otherwise reading its response id throws NullPointerException. Each call replaces the stored
     * performer, so stopCheckAvailability reaches only the latest one.
     */
    public void requestCheckAvailability(int index, String seatSetCategory) {

        ResponseHandler<RailwayAvailabilityType> responseHandler = new ResponseHandler<RailwayAvailabilityType>(this) {
            @Override
            public void onHandle(RailwayAvailabilityType response) {
                response.init();
                bookingHolder.setAvailability(response);
            }
        };

        requestCheckAvailability = new RailwayCheckAvailabilityPerformer(
                this, availabilityInfo.getResponseId(), index, seatSetCategory, responseHandler
        );

        requestCheckAvailability.start();

    }

    public void stopCheckAvailability() {

        if (requestCheckAvailability != null) {
            requestCheckAvailability.abort();
        }
    }

    /**
     * Resets the base model state, the cached availability and the booking holder together.
     */
    @Override
    public void clear(){
        super.clear();
        availabilityInfo = null;
        bookingHolder.clear();

    }

    public void requestAvailability(RailwayAvailabilityParams params) {

        ModelHandler<RailwayAvailabilityType> availabilityHandler = new ModelHandler<RailwayAvailabilityType>(RailwayAvailabilityType.class, this) {
            @Override
            public void onReceiveValidResult(RailwayAvailabilityType availabilityData) {
                // A null response, null data or a train list of size zero all count as
                // TrainsNotFound.
                if (availabilityData == null || availabilityData.getData() == null || availabilityData.getData().getTrains().size() == 0) {
                    fireError(Error.TrainsNotFound);
                } else {
                    // setTrains already calls stopRequest; the store task calls it again after the
                    // file is written.
                    setTrains(availabilityData);
                    (new StoreAvailabilityAsyncTask()).execute();
                }
            }

        };

        String dateStr = TimeUtils.DATE_FORMAT_YYYYMMDD.format(params.date);

        startRequest(State.Availability, mWebClient.requestRailwayAvailability(params.from, params.to, dateStr,
                params.adults, params.children, params.infants,
                params.dayPart, availabilityHandler));
    }

    private void setTrains(RailwayAvailabilityType data) {
        availabilityInfo = data;
        stopRequest();
    }

    private class StoreAvailabilityAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Writes the availabilityInfo field as it is when the task runs, not a copy taken when
            // the task was started.
            App.getInstance().model.storage.writeToInternalStorage("railway_availability.json", availabilityInfo, RailwayAvailabilityType.class);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopRequest();
        }
    }

}
