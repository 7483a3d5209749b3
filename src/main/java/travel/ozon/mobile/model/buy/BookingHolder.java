/*
 * Keeps the state of one booking in progress: the availability result, a placeholder order
 * response, and a passenger validator built from that availability. If the availability field is
 * empty, getCheckAvailability loads it from internal storage, trying the avia file first and then
 * the railway file. setAvailability stores the object through a background task so a later load on
 * an empty holder can restore it. The validator's concrete type decides whether the booking counts
 * as railway or avia. saveTempOrdersResponceType passes the placeholder order to the orders store,
 * and clear then resets all three fields and deletes both stored files.
 */
package travel.ozon.mobile.model.buy;

import android.os.AsyncTask;

import hugo.weaving.DebugLog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Document;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.view.buy.AviaPassengersValidatorImpl;
import travel.ozon.mobile.view.buy.IPassengersValidator;
import travel.ozon.mobile.view.buy.RailwayPassengersValidatorImpl;
import travel.ozon.mobile.view.buy.ValidatorBuilder;

public class BookingHolder {

    /**
     * Null means not loaded yet; getCheckAvailability fills it from storage on demand.
     */
    CheckAvailability availability;
    OrdersResponseType tempOrdersResponceType;
    /**
     * Derived from availability; setAvailability rebuilds it and clear resets it to null.
     */
    IPassengersValidator currentValidator;
    protected final int FIRST_POSITION = 0;

    public BookingHolder() {}

    public CheckAvailability getCheckAvailability() {
        if (availability == null) {
            availability = App.getInstance()
                    .model
                    .storage
                    .readFromInternalStorage(
                            "check_availability.json",
                            CheckAvailabilityType.class
                    );
            // The railway file is read only when the avia read returned null; both files are
            // deleted before either is written, so normally at most one is found.
            if (availability != null) {
                // init runs on every freshly loaded object before it is returned.
                availability.init();
            } else {
                availability = App.getInstance()
                        .model
                        .storage
                        .readFromInternalStorage(
                                "check_railway_availability.json",
                                RailwayAvailabilityType.class
                        );
                if (availability != null) {
                    availability.init();
                }
            }
        }
        // Stays null when neither file yields an object, and the next call tries storage again.
        return availability;
    }

    public OrdersResponseType getTempOrdersResponceType() {
        if (tempOrdersResponceType == null) {
            tempOrdersResponceType = new OrdersResponseType();
            // Marks the placeholder so it can be told apart from a response received from the
            // server.
            tempOrdersResponceType.fakeResponce = true;
        }
        return tempOrdersResponceType;
    }

    public void saveTempOrdersResponceType() {
        // The database insert is asynchronous and happens only if a placeholder was ever created,
        // but clear runs either way.
        if (tempOrdersResponceType != null) {
            App.getInstance()
                    .model
                    .orders
                    .insertOrdersIntoDatabaseAsync(tempOrdersResponceType);
        }
        clear();
    }

    public IPassengersValidator getCurrentValidator() {
        // While no availability can be found, this returns null and building is retried on the
        // next call.
        if (currentValidator == null && getCheckAvailability() != null) {
            currentValidator =     ValidatorBuilder.getValidator(getCheckAvailability());
        }
        return currentValidator;
    }

    public interface CheckAvailability {
        void init();
        boolean isLatinNameAllowed();
        DocumentTypesResult getAllowedDocumentTypes();
        String getDocumentTypeString(Passenger.DocumentType type);
        String getDocumentNameString(Passenger.DocumentType type);
        /**
         * Allowed documents are split into adult and child maps, with the union of all types in
         * documentTypesAll.
         */
        class DocumentTypesResult {
            public final Map<Passenger.DocumentType, Document.Variant> documentsForAdult = new HashMap<>();
            public final Map<Passenger.DocumentType, Document.Variant> documentsForChild = new HashMap<>();
            public final Set<Passenger.DocumentType> documentTypesAll = new HashSet<>();
        }
    }

    @DebugLog
    public void setAvailability(CheckAvailability availability) {
        this.availability = availability;
        // The validator is rebuilt at once so isRailwayBooking and isAviaBooking reflect the new
        // availability.
        currentValidator = ValidatorBuilder.getValidator(availability);
        // The concrete class picks the file name and the serialization type; any other
        // implementation is kept only in memory.
        if(availability instanceof CheckAvailabilityType) {
            new StoreCheckAvailabilityAsyncTask(
                    "check_availability.json",
                    CheckAvailabilityType.class
            ).execute(availability);
        } else if(availability instanceof RailwayAvailabilityType) {
            new StoreCheckAvailabilityAsyncTask(
                    "check_railway_availability.json",
                    RailwayAvailabilityType.class
            ).execute(availability);
        }
    }

    private class StoreCheckAvailabilityAsyncTask extends AsyncTask<CheckAvailability, Void, Void> {
        String storage;
        Type typeOfData;
        public StoreCheckAvailabilityAsyncTask(String storage, Type typeOfData) {
            this.storage = storage;
            this.typeOfData = typeOfData;
        }
        @Override
        protected Void doInBackground(CheckAvailability... params) {
            // Both files are removed before writing, so only the new file remains and the load
            // order in getCheckAvailability cannot pick up a stale one.
            clearStoredFiles();
            App.getInstance()
                    .model
                    .storage
                    .writeToInternalStorage(
                            storage,
                            params[FIRST_POSITION],
                            typeOfData
                    );
            return null;
        }
    }
    public boolean isRailwayBooking() {
        // Reads the field rather than getCurrentValidator, so it returns false until a validator
        // has been built.
        return currentValidator != null ? currentValidator instanceof RailwayPassengersValidatorImpl : false;
    }
    public boolean isAviaBooking() {
        return currentValidator != null ? currentValidator instanceof AviaPassengersValidatorImpl : false;
    }

    private void clearStoredFiles() {
        App.getInstance()
                .model
                .storage
                .deleteFile("check_availability.json");
        App.getInstance()
                .model
                .storage
                .deleteFile("check_railway_availability.json");
    }

    public void clear() {
        currentValidator = null;
        availability = null;
        tempOrdersResponceType = null;
        // The Runnable is run directly, not posted, so both files are deleted synchronously on the
        // calling thread.
        new Runnable(){
            @Override
            public void run() {
                clearStoredFiles();
            }
        }.run();
    }

}
