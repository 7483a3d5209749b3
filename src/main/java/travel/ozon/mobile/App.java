/*
 * Sets up process-wide state when the app starts: multidex, the Stetho helper, Crashlytics tagged
 * with the stored user id, the app language, a first-launch flag, a device-id flag, the data
 * Model, analytics, a custom font and the database. A single Gson built at class load is shared
 * through getGson(), and the running instance through getInstance(). Activities are expected to
 * call onActivityStart and onActivityStop, which forward to the model's background requests and
 * re-resolve the language. The language is also re-resolved on every configuration change.
 */
package travel.ozon.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import travel.ozon.mobile.analytics.Analytics;
import travel.ozon.mobile.model.Model;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.UnknownEnumTypeAdapter;
import travel.ozon.mobile.model.common.dto.BgimageClassTypeAdapter;
import travel.ozon.mobile.model.common.dto.BlockClassTypeAdapter;
import travel.ozon.mobile.model.common.dto.CoupeClassTypeAdapter;
import travel.ozon.mobile.model.common.dto.DateYYYYMMDDTHHMMSS;
import travel.ozon.mobile.model.common.dto.OzonLanguage;
import travel.ozon.mobile.model.common.dto.SeatClassTypeAdapter;
import travel.ozon.mobile.model.common.dto.SimpleTravelClass;
import travel.ozon.mobile.model.common.dto.StoreyClassTypeAdapter;
import travel.ozon.mobile.model.common.dto.TextClassTypeAdapter;
import travel.ozon.mobile.model.common.preferences.BoolPreference;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.utils.StethoHelper;
import travel.ozon.mobile.utils.TimeUtils;

public class App extends MultiDexApplication {

    private static final String TAG = "App";

    private static App mInstance;

    public Model model;

    /**
     * Built in a static initializer, so it exists before onCreate runs and does not depend on the
     * instance.
     */
    private static final Gson sGson = createGson();

    private boolean mIsFirstAppLaunch;

    private Analytics mAnalytics;

    private Typeface mCustomTypeface;

    private OzonLanguage mOzonLanguage;

    /**
     * Starts false and becomes true in onCreate when a non-empty device id is already stored;
     * other code may also set it through the public setter.
     */
    private boolean mIsDeviceIdWasSet = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other startup step, so getInstance() returns this instance for the
        // rest of onCreate; before onCreate it returns null.
        mInstance = this;
        StethoHelper.getInstance().init(this);
        Fabric.with(this, new Crashlytics());
        // Comes after Fabric.with, because Crashlytics must be initialized before a user
        // identifier can be attached.
        Crashlytics.setUserIdentifier(Preferences.INSTANCE.userId.get());
        initLanguage();

        // The preference defaults to true when absent and is written false right after being read.
        // So isFirstAppLaunch() is true only for the process that first finds the key missing;
        // later launches read false.
        if(getFirstAppLaunchPreference()){
            mIsFirstAppLaunch = true;
            resetFirstAppLaunchPreference();
        }

        final String devId = Preferences.INSTANCE.deviceId.get();
        if (devId != null && !devId.isEmpty())
            setIsDeviceIdWasSet(true);

        // Overwrites any stored travel class with E on every launch.
        Preferences.INSTANCE.travelClass.set(SimpleTravelClass.E);

        model = new Model();
        model.init(this);

        mAnalytics = new Analytics(this);
        mCustomTypeface = Typeface.createFromAsset(getAssets(), "fonts/rouble.ttf");

        DbUtils.init(this);
    }

    private void checkLocale() {
        LocaleManager localeManager = LocaleManager.getInstance();
        localeManager.init();
    }


    public static App getInstance() {
        return mInstance;
    }

    public static Gson getGson() {
        return sGson;
    }

    /**
     * The date type is registered twice, once with its deserializer and once with its serializer,
     * one per direction. Each list adapter is bound to its exact list Type, so it applies only to
     * that parameterized type. The enum adapter is added as a factory, so Gson consults it for
     * every type.
     */
    private static Gson createGson() {
        final GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(DateYYYYMMDDTHHMMSS.class, DateYYYYMMDDTHHMMSS.DESERIALIZER);
        gson.registerTypeAdapter(DateYYYYMMDDTHHMMSS.class, DateYYYYMMDDTHHMMSS.SERIALIZER);

        gson.registerTypeAdapter(CoupeClassTypeAdapter.CoupeClassListType, new CoupeClassTypeAdapter());
        gson.registerTypeAdapter(StoreyClassTypeAdapter.StoreyClassListType, new StoreyClassTypeAdapter());
        gson.registerTypeAdapter(BgimageClassTypeAdapter.BgimageClassListType, new BgimageClassTypeAdapter());
        gson.registerTypeAdapter(TextClassTypeAdapter.TextClassListType, new TextClassTypeAdapter());
        gson.registerTypeAdapter(SeatClassTypeAdapter.SeatClassListType, new SeatClassTypeAdapter());
        gson.registerTypeAdapter(BlockClassTypeAdapter.BlockClassListType, new BlockClassTypeAdapter());

        gson.registerTypeAdapterFactory(new UnknownEnumTypeAdapter());
        return gson.create();
    }

    public Typeface getCustomTypeface() {
        return mCustomTypeface;
    }

    public OzonLanguage getLanguage() {
        return mOzonLanguage;
    }

    /**
     * Called from onCreate, from each activity start and on configuration change. TimeUtils and
     * LocaleManager are initialized before the default locale is read. The language code is
     * matched to an OzonLanguage constant by name. For example, "de" with no such constant throws
     * and falls back to en, and a constant whose isSupported() is false also becomes en.
     */
    private void initLanguage() {
        TimeUtils.init();
        checkLocale();

        try {
            mOzonLanguage = OzonLanguage.valueOf(Locale.getDefault().getLanguage());
        } catch ( IllegalArgumentException ex ) {
            mOzonLanguage =  OzonLanguage.en;
        }

        if ( !mOzonLanguage.isSupported() )
            mOzonLanguage =  OzonLanguage.en;
    }

    /**
     * Needs onCreate to have run, since it reads model. It forwards to the background requests
     * only when the model has one.
     */
    public void onActivityStart(Activity activity) {
        if (model.backgroundRequestsModel != null) {
            model.backgroundRequestsModel.onStart(activity);
        }
        initLanguage();
    }

    public void onActivityStop(Activity activity) {
        if (model.backgroundRequestsModel != null) {
            model.backgroundRequestsModel.onStop(activity);
        }
    }

    public boolean isFirstAppLaunch() {return mIsFirstAppLaunch;}

    public boolean isIsDeviceIdWasSet() {
        return mIsDeviceIdWasSet;
    }

    public void setIsDeviceIdWasSet(boolean IsDeviceIdWasSet) {
        this.mIsDeviceIdWasSet = IsDeviceIdWasSet;
    }

    /**
     * Both helpers build a fresh BoolPreference on the same key with default true, so reads and
     * writes hit the same stored value.
     */
    private boolean getFirstAppLaunchPreference() {
        return new BoolPreference("isFirstAppLaunch", true).get();
    }

    private void resetFirstAppLaunchPreference() {
        new BoolPreference("isFirstAppLaunch", true).set(false);
    }
    public Analytics getAnalytics() {
        return mAnalytics;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLanguage();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
