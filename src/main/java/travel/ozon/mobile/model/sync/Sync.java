/*
 * Downloads reference data since the last import date and writes it into the settings, locations,
 * citizenships and railway carriage database models while the response is still streaming. Each
 * top-level JSON key selects a DTO type and a database call, and unknown keys are skipped. Only
 * after the whole stream parses does it run alt-name completion, save the LastImportDate setting,
 * notify the locations model that the sync stopped and report parsing as completed. The network,
 * server and unknown error paths also notify the locations model, so every outcome ends with
 * onSyncStopped.
 */
package travel.ozon.mobile.model.sync;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.CitizenshipsDatabaseModel;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RailwayCarriageDatabaseModel;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.sync.dto.Airline;
import travel.ozon.mobile.model.sync.dto.Airport;
import travel.ozon.mobile.model.sync.dto.AltName;
import travel.ozon.mobile.model.sync.dto.Citizenship;
import travel.ozon.mobile.model.sync.dto.City;
import travel.ozon.mobile.model.sync.dto.Country;
import travel.ozon.mobile.model.sync.dto.RailwayCarriage;
import travel.ozon.mobile.model.sync.dto.RailwayEntityDict;
import travel.ozon.mobile.model.sync.dto.RailwaySearchRating;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.model.sync.dto.SearchRating;
import travel.ozon.mobile.model.sync.dto.Setting;
import travel.ozon.mobile.network.WebRequest;
import travel.ozon.mobile.network.WebRequestsPerformer;
import travel.ozon.mobile.network.WebResponseStreamingHandler;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeMark;

public class Sync extends ModelBase<Void, Void> {

    public static final String TAG = "Sync";
    private final SettingsDatabaseModel settingsDatabaseModel;
    private final LocationsDatabaseModel locationsDatabaseModel;
    private final CitizenshipsDatabaseModel citizenshipsDatabaseModel;
    private final RailwayCarriageDatabaseModel railwayCarriageDatabaseModel;

    public Sync(SettingsDatabaseModel settingsDatabaseModel,
                LocationsDatabaseModel locationsDatabaseModel,
                CitizenshipsDatabaseModel citizenshipsDatabaseModel,
                RailwayCarriageDatabaseModel railwayCarriageDatabaseModel
    ) {
        this.settingsDatabaseModel = settingsDatabaseModel;
        this.locationsDatabaseModel = locationsDatabaseModel;
        this.citizenshipsDatabaseModel = citizenshipsDatabaseModel;
        this.railwayCarriageDatabaseModel = railwayCarriageDatabaseModel;
    }

    /**
     * These wrappers open and close a transaction only on the settings model; the airport and
     * railway station lists use the locations model's own transactions.
     */
    private void beginTransaction() {
        settingsDatabaseModel.beginTransaction();
    }

    private void endTransactionSuccessful() {
        settingsDatabaseModel.endTransactionSuccessful();
    }

    public void requestSync() {
        // The stored import date lets the server limit the response to changes since the previous
        // successful sync.
        final String lastImportDate = settingsDatabaseModel.getSyncLastImportDate();

        startRequest(mWebClient.requestSync(lastImportDate, new WebResponseStreamingHandler(this) {

            // Time of the last yield in sleepIfNeeded; it starts at zero.
            private long mLastSleepTime;

            @Override
            public void parse(WebRequest request, InputStream responseStream, int statusCode) {
                // A non-success status stops processing before anything is written.
                if (!WebRequestsPerformer.isSuccessfulResponse(statusCode)) {
                    sendUnknownError(request, statusCode, null);
                    return;
                }

                JsonReader reader = null;
                // Held back until the end, so the import date advances only when the whole stream
                // parses without an exception.
                Setting settingLastImportDate = null;

                try {
                    // JsonReader reads the response one token at a time, so large lists are never
                    // held in memory as a whole.
                    reader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
                    final Gson gson = App.getGson();

                    reader.beginObject();
                    // Keys may arrive in any order; each case consumes its whole array, so the
                    // reader is positioned at the next key.
                    while (reader.hasNext()) {
                        final String objectName = reader.nextName();
                        switch (objectName) {
                            case "CountryLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final Country country = gson.fromJson(reader, Country.class);
                                    locationsDatabaseModel.syncCountry(country);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "CitizenshipLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final Citizenship citizenship = gson.fromJson(reader, Citizenship.class);
                                    citizenshipsDatabaseModel.syncCitizenship(citizenship);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "CityLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final City city = gson.fromJson(reader, City.class);
                                    locationsDatabaseModel.syncCity(city);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "AltNameLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final AltName altName = gson.fromJson(reader, AltName.class);
                                    locationsDatabaseModel.syncAltName(altName);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "AirportLstGet":
                                reader.beginArray();
                                // The commit is marked only after every airport in the array has
                                // been read; if an exception occurs, the finally block ends the
                                // transaction without that mark.
                                locationsDatabaseModel.beginTransaction();
                                try {
                                    while (reader.hasNext()) {
                                        final Airport airport = gson.fromJson(reader, Airport.class);
                                        locationsDatabaseModel.syncAirport(airport);
                                        sleepIfNeeded();
                                    }
                                    locationsDatabaseModel.setTransactionSuccessful();
                                } finally {
                                    locationsDatabaseModel.endTransaction();
                                }
                                reader.endArray();
                                break;
                            case "AirlineLstGet":
                                reader.beginArray();
                                // Each airline is deserialized so the reader moves past it; no
                                // database model is called for it.
                                while (reader.hasNext()) {
                                    final Airline airline = gson.fromJson(reader, Airline.class);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            // Settings are collected first and then written in one settings
                            // transaction, with LastImportDate set aside for the end.
                            case "MobileSettingsLstGet":
                                List<Setting> settings = new ArrayList<>();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final Setting setting = gson.fromJson(reader, Setting.class);
                                    if (setting.settingId.equals("LastImportDate")) {
                                        settingLastImportDate = setting;
                                    } else {
                                        settings.add(setting);
                                    }
                                }
                                reader.endArray();
                                beginTransaction();
                                for (Setting setting : settings) {
                                    settingsDatabaseModel.syncSetting(setting);
                                }
                                endTransactionSuccessful();
                                break;
                            case "SearchRatingLstGet":
                                // Existing ratings are cleared before insertion, so the received
                                // list replaces them rather than merging with them.
                                locationsDatabaseModel.clearSearchRatings();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final SearchRating searchRating = gson.fromJson(reader, SearchRating.class);
                                    locationsDatabaseModel.syncSearchRating(searchRating);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "RailwayStationLstGet":
                                reader.beginArray();
                                // Same commit rule as the airport list: success is marked only
                                // after the full array has been read.
                                locationsDatabaseModel.beginTransaction();
                                try {
                                    while (reader.hasNext()) {
                                        final RailwayStation railwayStation = gson.fromJson(reader, RailwayStation.class);
                                        locationsDatabaseModel.syncRailwayStation(railwayStation);
                                        sleepIfNeeded();
                                    }
                                    locationsDatabaseModel.setTransactionSuccessful();
                                } finally {
                                    locationsDatabaseModel.endTransaction();
                                }
                                reader.endArray();
                                break;
                            case "SearchRatingRailwayLstGet":
                                // As with the flight ratings, the old railway ratings are cleared
                                // first, so the list fully replaces them.
                                locationsDatabaseModel.clearRailwaySearchRating();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final RailwaySearchRating searchRating = gson.fromJson(reader, RailwaySearchRating.class);
                                    locationsDatabaseModel.syncRailwaySearchRating(searchRating);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "EntityDictionaryLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final RailwayEntityDict railwayEntityDict = gson.fromJson(reader, RailwayEntityDict.class);
                                    locationsDatabaseModel.syncRailwayEntityDict(railwayEntityDict);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            case "RailwayCarriageTemplateLstGet":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    final RailwayCarriage railwayCarriage = gson.fromJson(reader, RailwayCarriage.class);
                                    railwayCarriageDatabaseModel.syncCarriages(railwayCarriage);
                                    sleepIfNeeded();
                                }
                                reader.endArray();
                                break;
                            default:
                                // Skipping unknown values keeps the reader aligned when the server
                                // adds new keys.
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();

                } catch (Exception e) {
                    // Any parse or database exception ends the sync as an unknown error, and the
                    // import date is not saved; rows already written by earlier cases are kept.
                    sendUnknownError(request, statusCode, e);
                    return;
                } finally {
                    // The reader is closed on every path, including the early return from the
                    // catch block.
                    CommonUtils.closeQuietly(reader);
                }

                TimeMark timeMark = TimeMark.now();
                CommonUtils.logD(TAG, "ALT NAMES COMPLETION sync start");
                // Runs only after the entire stream has been processed, so every city and airport
                // array in the response has already been written.
                locationsDatabaseModel.syncAltNamesWhenAirportsAndCitiesSyncIsDone();
                CommonUtils.logD(TAG, "ALT NAMES COMPLETION sync " + timeMark.elapsedMillis());

                // The date is absent when the response had no settings list or no LastImportDate
                // entry; the old date is then kept.
                if (settingLastImportDate != null) {
                    settingsDatabaseModel.syncSetting(settingLastImportDate);
                }

                locationsDatabaseModel.onSyncStopped();
                sendParsingCompleted(request, statusCode);
            }

            // Yields the thread at most about every 100 ms during long imports. For example, if
            // the last yield was at 1000 and a call comes at 1050, nothing happens; a call at 1101
            // sleeps and records 1101. The settings loop does not call it.
            private void sleepIfNeeded() {
                final long currentTimeMillis = CommonUtils.getCurrentTimeMillisForDuration();
                final long durationSinceLastSleep = currentTimeMillis - mLastSleepTime;

                if (durationSinceLastSleep > 100) {
                    CommonUtils.sleep(0);
                    mLastSleepTime = currentTimeMillis;
                }
            }

            @Override
            public void onParsingCompleted() {
                // The request ends only on completion; error paths rely on the super
                // implementations.
                stopRequest();
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                // Each error path calls onSyncStopped, just as a successful parse does before it
                // reports completion.
                locationsDatabaseModel.onSyncStopped();
            }

            @Override
            public void onServerError() {
                super.onServerError();
                locationsDatabaseModel.onSyncStopped();
            }

            @Override
            public void onUnknownError() {
                super.onUnknownError();
                locationsDatabaseModel.onSyncStopped();
            }
        }));
    }
}
