/*
 * Builds and holds the app's data layer: the web client, two databases with their table models,
 * and the domain models wired on top of them. init picks a mock or real web client, compares the
 * stored version code with the installed one, and registers every table model. When the codes
 * match it opens both databases and builds the domain models at once. Otherwise it leaves both
 * steps to UpdateApplicationModel, which runs openDatabases on a worker thread and then onPostInit
 * on the main thread, so domain model fields stay null until that finishes.
 */
package travel.ozon.mobile.model;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import travel.ozon.mobile.App;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.OrderBookingDatabaseModel;
import travel.ozon.mobile.model.buy.OrderGatewayDatabaseModel;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.OrdersDatabaseModel;
import travel.ozon.mobile.model.buy.Passengers;
import travel.ozon.mobile.model.buy.PassengersDatabaseModel;
import travel.ozon.mobile.model.buy.PaymentOptionsDatabaseModel;
import travel.ozon.mobile.model.common.Account;
import travel.ozon.mobile.model.common.AccountDatabaseModel;
import travel.ozon.mobile.model.common.CitizenshipsDatabaseModel;
import travel.ozon.mobile.model.common.CopyOnAppUpdateDatabase;
import travel.ozon.mobile.model.common.Database;
import travel.ozon.mobile.model.common.EntityDictionaryDatabaseModel;
import travel.ozon.mobile.model.common.GeoLocationModel;
import travel.ozon.mobile.model.common.LocationsDatabaseModel;
import travel.ozon.mobile.model.common.Profile;
import travel.ozon.mobile.model.common.ProfileInfoDatabaseModel;
import travel.ozon.mobile.model.common.ProfileInfoFromRegistrationDatabaseModel;
import travel.ozon.mobile.model.common.RailwayCarriageDatabaseModel;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.Storage;
import travel.ozon.mobile.model.common.TokenDatabaseModel;
import travel.ozon.mobile.model.common.UserLocationsDatabaseModel;
import travel.ozon.mobile.model.common.UserRailwayLocationsDatabaseModel;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsDatabaseModel;
import travel.ozon.mobile.model.common.background_requests.BackgroundRequestsModel;
import travel.ozon.mobile.model.common.preferences.IntPreference;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.railway.Railway;
import travel.ozon.mobile.model.railway.RailwayTrainDatabaseModel;
import travel.ozon.mobile.model.sync.Init;
import travel.ozon.mobile.model.sync.Sync;
import travel.ozon.mobile.network.MockWebClient;
import travel.ozon.mobile.network.RealWebClient;
import travel.ozon.mobile.network.WebClient;
import travel.ozon.mobile.view.common.DevActivity;

public class Model {
    /**
     * Each table model below is registered with exactly one of these two databases: reference
     * tables such as settings, locations and dictionaries with mCopyOnAppUpdateDatabase, and
     * tables such as tokens, passengers and orders with mDatabase.
     */
    private Database mDatabase;
    private CopyOnAppUpdateDatabase mCopyOnAppUpdateDatabase;
    private WebClient mWebClient;

    // Database models:

    public SettingsDatabaseModel settingsDatabaseModel;
    public LocationsDatabaseModel locationsDatabaseModel;
    public CitizenshipsDatabaseModel citizenshipsDatabaseModel;
    public RailwayCarriageDatabaseModel railwayCarriageDatabaseModel;
    public EntityDictionaryDatabaseModel dictionaryDatabaseModel;
    public RailwayTrainDatabaseModel railwayTrainDatabaseModel;

    public BackgroundRequestsDatabaseModel backgroundRequestsDatabaseModel;
    public TokenDatabaseModel tokenDatabaseModel;
    public PassengersDatabaseModel passengersDatabaseModel;
    public AccountDatabaseModel accountDatabaseModel;
    public ProfileInfoDatabaseModel profileInfoDatabaseModel;
    public ProfileInfoFromRegistrationDatabaseModel profileInfoFromRegistrationDatabaseModel;
    public OrderBookingDatabaseModel orderBookingDatabaseModel;
    public PaymentOptionsDatabaseModel paymentOptionsDatabaseModel;
    public OrderGatewayDatabaseModel orderGatewayDatabaseModel;
    public OrdersDatabaseModel ordersDatabaseModel;
    public UserLocationsDatabaseModel userLocationsDatabaseModel;
    public UserRailwayLocationsDatabaseModel userRailwayLocationsDatabaseModel;


    // Models:

    public Sync sync;
    public Init init;
    public Fares fares;
    public RefreshToken refreshToken;
    public BookingHolder bookingHolder;
    public Profile profile;
    public Orders orders;
    public Passengers passengers;
    public Account account;
    public OrderProcessor orderProcessor;
    public Storage storage;
    public GeoLocationModel geoLocation;
    public Railway railway;

    // helper models:

    public BackgroundRequestsModel backgroundRequestsModel;
    public UpdateApplicationModel updateApplicationModel;

    public void init(App application) {
        // Loads the developer switches first so that MOCK_WEBCLIENT reflects its saved state when
        // it is read below.
        DevActivity.loadAll();

        if (DevActivity.MOCK_WEBCLIENT.isOn()) {
            mWebClient = new MockWebClient();
        } else {
            mWebClient = new RealWebClient(application);
        }

        storage = new Storage(application);

        // The stored code defaults to -1, so when nothing has been stored it differs from the
        // installed code and startup is also treated as an update. For example, stored 41 with
        // installed 42 gives isApplicationUpdating true, and 41 is recorded for crash reports.
        int preferenceAppVersionCode = getAppVersionCodeFromPreference();
        int currentAppVersionCode = Environment.getVersionCode(application);
        boolean isApplicationUpdating = preferenceAppVersionCode != currentAppVersionCode;
        if (isApplicationUpdating) {
            Crashlytics.setInt("appUpdatingFromVersionCode", preferenceAppVersionCode);
        }

        // Table models must be registered before open is called, because opening happens either at
        // the end of init or later from UpdateApplicationModel.
        mCopyOnAppUpdateDatabase = new CopyOnAppUpdateDatabase(application);
        {
            settingsDatabaseModel = new SettingsDatabaseModel();
            locationsDatabaseModel = new LocationsDatabaseModel();
            citizenshipsDatabaseModel = new CitizenshipsDatabaseModel();
            railwayCarriageDatabaseModel = new RailwayCarriageDatabaseModel();
            railwayTrainDatabaseModel = new RailwayTrainDatabaseModel();
            dictionaryDatabaseModel = new EntityDictionaryDatabaseModel();

            mCopyOnAppUpdateDatabase.registerDatabaseModel(settingsDatabaseModel);
            mCopyOnAppUpdateDatabase.registerDatabaseModel(locationsDatabaseModel);
            mCopyOnAppUpdateDatabase.registerDatabaseModel(citizenshipsDatabaseModel);
            mCopyOnAppUpdateDatabase.registerDatabaseModel(railwayCarriageDatabaseModel);
            mCopyOnAppUpdateDatabase.registerDatabaseModel(dictionaryDatabaseModel);
            mCopyOnAppUpdateDatabase.registerDatabaseModel(railwayTrainDatabaseModel);
        }

        mDatabase = new Database(application);
        {
            backgroundRequestsDatabaseModel = new BackgroundRequestsDatabaseModel();
            tokenDatabaseModel = new TokenDatabaseModel();
            passengersDatabaseModel = new PassengersDatabaseModel();
            accountDatabaseModel = new AccountDatabaseModel();
            profileInfoDatabaseModel = new ProfileInfoDatabaseModel();
            profileInfoFromRegistrationDatabaseModel = new ProfileInfoFromRegistrationDatabaseModel();
            orderBookingDatabaseModel = new OrderBookingDatabaseModel();
            paymentOptionsDatabaseModel = new PaymentOptionsDatabaseModel();
            orderGatewayDatabaseModel = new OrderGatewayDatabaseModel();
            // These three constructors take locationsDatabaseModel, so it must be created in the
            // block above first.
            ordersDatabaseModel = new OrdersDatabaseModel(locationsDatabaseModel);
            userLocationsDatabaseModel = new UserLocationsDatabaseModel(locationsDatabaseModel);
            userRailwayLocationsDatabaseModel = new UserRailwayLocationsDatabaseModel(locationsDatabaseModel);

            mDatabase.registerDatabaseModel(backgroundRequestsDatabaseModel);
            mDatabase.registerDatabaseModel(tokenDatabaseModel);
            mDatabase.registerDatabaseModel(passengersDatabaseModel);
            mDatabase.registerDatabaseModel(accountDatabaseModel);
            mDatabase.registerDatabaseModel(profileInfoDatabaseModel);
            mDatabase.registerDatabaseModel(profileInfoFromRegistrationDatabaseModel);
            mDatabase.registerDatabaseModel(orderBookingDatabaseModel);
            mDatabase.registerDatabaseModel(paymentOptionsDatabaseModel);
            mDatabase.registerDatabaseModel(orderGatewayDatabaseModel);
            mDatabase.registerDatabaseModel(ordersDatabaseModel);
            mDatabase.registerDatabaseModel(userLocationsDatabaseModel);
            mDatabase.registerDatabaseModel(userRailwayLocationsDatabaseModel);
        }

        // Created in every case. When the version codes differ, init skips the two calls below,
        // and updateApplicationAsync on this object is what opens the databases and builds the
        // models.
        updateApplicationModel = new UpdateApplicationModel(application, this);

        if (!isApplicationUpdating) {
            openDatabases(false);
            onPostInit(application, false);
        }
    }

    /**
     * Opens the reference database before the user database, and the flag tells each one whether
     * this open follows a version change. During an update this runs on a worker thread, before
     * onPostInit.
     */
    void openDatabases(boolean isApplicationUpdating) {
        mCopyOnAppUpdateDatabase.open(isApplicationUpdating);
        mDatabase.open(isApplicationUpdating);
    }

    void onPostInit(App application, boolean isApplicationUpdating) {
        // Construction order follows dependencies: sync comes before init, refreshToken before
        // every model that takes it, and backgroundRequestsModel and passengers before profile.
        sync = new Sync(settingsDatabaseModel, locationsDatabaseModel, citizenshipsDatabaseModel,
                railwayCarriageDatabaseModel);
        init = new Init(application, sync, settingsDatabaseModel);

        refreshToken = new RefreshToken(tokenDatabaseModel);
        backgroundRequestsModel = new BackgroundRequestsModel(backgroundRequestsDatabaseModel,
                refreshToken, application);
        bookingHolder = new BookingHolder();

        fares = new Fares();
        railway = new Railway();

        passengers = new Passengers(refreshToken, passengersDatabaseModel);
        profile = new Profile(refreshToken, profileInfoDatabaseModel,
                profileInfoFromRegistrationDatabaseModel, passengers, backgroundRequestsModel);
        orders = new Orders(refreshToken, ordersDatabaseModel);
        account = new Account(refreshToken, accountDatabaseModel);
        orderProcessor = new OrderProcessor(refreshToken, orderBookingDatabaseModel,
                paymentOptionsDatabaseModel, orderGatewayDatabaseModel);

        geoLocation = new GeoLocationModel(application);

        // The new version code is stored only here, after the databases are open and the models
        // are built. If an update is interrupted earlier, the codes still differ on the next start
        // and the update path runs again.
        if (isApplicationUpdating) {
            int currentAppVersionCode = Environment.getVersionCode(application);
            setPreferenceAppVersionCode(currentAppVersionCode);
        }

        // Called last, after every model above has been constructed.
        backgroundRequestsModel.onAppStarted();
    }

    public WebClient getWebClient() {
        return mWebClient;
    }

    private int getAppVersionCodeFromPreference() {
        // Each call builds a fresh IntPreference on the key appVersionCode with default -1, the
        // same key and default the setter below uses.
        return new IntPreference("appVersionCode", -1).get();
    }

    private void setPreferenceAppVersionCode(int versionCode) {
        new IntPreference("appVersionCode", -1).set(versionCode);
    }

    /**
     * Repeats the comparison from init with current values. It returns false once onPostInit has
     * stored the installed code after an update.
     */
    public boolean isAppUpdating(Context context) {
        int preferenceAppVersionCode = getAppVersionCodeFromPreference();
        int currentAppVersionCode = Environment.getVersionCode(context);
        return preferenceAppVersionCode != currentAppVersionCode;
    }
}
