/*
 * Reads typed application settings from a Settings table, where each row is keyed by SettingID and
 * holds a short SettingValue and a longer SettingData column. Most getters load their setting on
 * first call and keep it in a field, so later calls skip the database. The three private readers
 * below do all of the querying. syncSetting upserts rows from sync data but leaves the cached
 * fields untouched, so a getter that has already cached a value keeps returning it for the life of
 * this instance. This model supplies no create or drop SQL of its own.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import travel.ozon.mobile.model.sync.dto.Setting;
import travel.ozon.mobile.utils.TimeUtils;

public class SettingsDatabaseModel extends DatabaseBase.DatabaseModel {

    private static final String TABLE_SETTINGS       = "Settings";
    private static final String KEY_SETTING_ID       = "SettingID";
    private static final String KEY_VALUE            = "SettingValue";
    private static final String KEY_DATA             = "SettingData";

    private static final String MAX_AGE_ADULT        = "MaxAgeAdult";
    private static final String MAX_AGE_CHILD        = "MaxAgeChild";
    private static final String MAX_AGE_INFANT       = "MaxAgeInfant";
    private static final String RAILWAY_TAX          = "RailwayTax";
    private static final String RAILWAY_SPEC_URL     = "RailwaySpecUrl";
    private static final String RAILWAY_BOOKING_DEPTH= "RailwayBookingDepth";
    private static final String MAX_AGE_ADULT_RAILWAY        = "RailwayMaxAgeAdult";
    private static final String MAX_AGE_CHILD_RAILWAY      = "RailwayMaxAgeChild";
    private static final String MAX_AGE_INFANT_RAILWAY       = "RailwayMaxAgeInfant";
    private static final String FIELD404 = "404";
    /**
     * Selects the whole row, which getIntValue and getStringValue read through the SettingValue
     * column; QUERY_DATA selects only SettingData. Both stop at the first match.
     */
    private static final String QUERY =
            "select * from " + TABLE_SETTINGS + " where " + KEY_SETTING_ID + "=? limit 1";
    private static final String QUERY_DATA =
            "select " + KEY_DATA + " from " + TABLE_SETTINGS + " where " + KEY_SETTING_ID + "=? limit 1";

    public static final String SYNC_LAST_IMPORT_DATE = "LastImportDate";

    private static final String ORDER_CHECK_URL_AMADEUS = "CHECK_URL_AMADEUS";
    private static final String ORDER_CHECK_URL_SABRE = "CHECK_URL_SABRE";
    private static final String ORDER_CHECK_URL_SIRENA2000 = "CHECK_URL_SIRENA2000";
    private static final String TERMS_CHECK_LNG_RULES = "CheckLngRules";
    private static final String AEROEXPRESS_KEY = "AeroExpressSpecUrl";
    private static final String SEARCH_RAILWAY_RADIUS = "SearchRailwayRadius";
    private static final String SEARCH_AIRPORT_RADIUS = "SearchAirportRadius";
    private static final String SUPPORT_CATEGORY_KEY = "FeedbackCategorys";
    private static final String SUPPORT_SUBJECTS_KEY = "FeedbackSubjects";
    private static final String DISTANCE_TO_AIRPORT = "DistanceToAirport";
    private static final String EXPIRE_FOREIGN_PASSPORT = "ExpInternationalPassport";
    private final static String FORM_OFFER_DATA = "FormOfferData";
    private String mSyncLastImportDate;
    private Integer mExpireForeignPassport;
    private Integer mMaxAgeAdult;
    private Integer mMaxAgeChild;
    private Integer mMaxAgeInfant;
    private Integer mMaxAgeAdultRailway;
    private Integer mMaxAgeChildRailway;
    private Integer mMaxAgeInfantRailway;
    private String m404;
    private String mOrderCheckUrlAmadeus;
    private String mOrderCheckUrlSabre;
    private String mOrderCheckUrlSirena2000;
    private String mTermsCheckLngRules;
    private Integer mDistanceToAirport;
    private Integer searchRailwayRadius;
    private Integer searchAirportRadius;

    /**
     * Keyed by agency key plus language. It also stores null results, so a missing URL is looked
     * up only once.
     */
    private final Map<String, String> mInsuranceFullTermsUrls = new HashMap<>();

    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }

    public String getSyncLastImportDate(){
        // The stored text is parsed and re-formatted with the same pattern, so callers get a
        // normalized timestamp rather than the raw stored string.
        if (mSyncLastImportDate == null)
            mSyncLastImportDate = TimeUtils.calendarToString(TimeUtils.stringToCalendar(getStringValue(SYNC_LAST_IMPORT_DATE), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS, false);
        return mSyncLastImportDate;
    }

    public int getExpireForeignPassport() {
        // No default is applied here, so a missing row yields -1 from getIntValue.
        if (mExpireForeignPassport == null)
            mExpireForeignPassport = getIntValue(EXPIRE_FOREIGN_PASSPORT);
        return mExpireForeignPassport;
    }

    public int getMaxAgeAdult() {
        if (mMaxAgeAdult == null)
            mMaxAgeAdult = getIntValue(MAX_AGE_ADULT);
        // getIntValue returns -1 when the row is missing. For example, with no MaxAgeAdult row
        // this returns 128, while a stored 18 is returned as 18.
        return mMaxAgeAdult == -1 ? 128 : mMaxAgeAdult;
    }

    public int getMaxAgeChild() {
        if (mMaxAgeChild == null)
            mMaxAgeChild = getIntValue(MAX_AGE_CHILD);
        return mMaxAgeChild == -1 ? 12 : mMaxAgeChild;
    }

    public int getMaxAgeInfant() {
        if (mMaxAgeInfant == null)
            mMaxAgeInfant = getIntValue(MAX_AGE_INFANT);
        return mMaxAgeInfant == -1 ? 2 : mMaxAgeInfant;
    }

    public int getMinAgeAdult() {
        // Shares the cache field with getMaxAgeChild, so the minimum adult age always equals the
        // maximum child age: a stored 12, or a missing row, gives 12 from both.
        if (mMaxAgeChild == null)
            mMaxAgeChild = getIntValue(MAX_AGE_CHILD);
        return mMaxAgeChild == -1 ? 12 : mMaxAgeChild;
    }

    public int getMinAgeChild() {
        // Reuses the infant maximum in the same way, so the child range starts where the infant
        // range ends (2 by default).
        if (mMaxAgeInfant == null)
            mMaxAgeInfant = getIntValue(MAX_AGE_INFANT);
        return mMaxAgeInfant == -1 ? 2 : mMaxAgeInfant;
    }

    public int getMinAgeInfant() {
        return 0;
    }

    public int getMaxAgeAdultRailway() {
        // The railway age limits use their own keys and their own defaults (120, 10 and 5),
        // independent of the air limits above.
        if (mMaxAgeAdultRailway == null)
            mMaxAgeAdultRailway = getIntValue(MAX_AGE_ADULT_RAILWAY);
        return mMaxAgeAdultRailway == -1 ? 120 : mMaxAgeAdultRailway;
    }

    public int getMaxAgeChildRailway() {
        if (mMaxAgeChildRailway == null)
            mMaxAgeChildRailway = getIntValue(MAX_AGE_CHILD_RAILWAY);
        return mMaxAgeChildRailway == -1 ? 10 : mMaxAgeChildRailway;
    }

    public int getMaxAgeInfantRailway() {
        if (mMaxAgeInfantRailway == null)
            mMaxAgeInfantRailway = getIntValue(MAX_AGE_INFANT_RAILWAY);
        return mMaxAgeInfantRailway == -1 ? 5 : mMaxAgeInfantRailway;
    }

    public String get404Message() {
        // Read from the SettingData column, not SettingValue.
        if (m404 == null)
            m404 = getStringData(FIELD404);
        return m404;
    }

    public String getCheckOrderUrlAmadeus() {
        // A missing row leaves the field null, so each call queries again until the setting
        // exists.
        if (mOrderCheckUrlAmadeus == null)
            mOrderCheckUrlAmadeus = getStringValue(ORDER_CHECK_URL_AMADEUS);
        return mOrderCheckUrlAmadeus;
    }

    public String getCheckOrderUrlSabre() {
        if (mOrderCheckUrlSabre == null)
            mOrderCheckUrlSabre = getStringValue(ORDER_CHECK_URL_SABRE);
        return mOrderCheckUrlSabre;
    }

    public String getCheckOrderUrlSirena2000() {
        if (mOrderCheckUrlSirena2000 == null)
            mOrderCheckUrlSirena2000 = getStringValue(ORDER_CHECK_URL_SIRENA2000);
        return mOrderCheckUrlSirena2000;
    }

    public String getTermsCheckLngRules() {
        if (mTermsCheckLngRules == null)
            mTermsCheckLngRules = getStringValue(TERMS_CHECK_LNG_RULES);
        return mTermsCheckLngRules;
    }

    public String getInsuranceFullTermsUrl(String agencykey, String lang) {
        String url;
        // containsKey rather than a null check, so a cached null is served without a new query.
        if (mInsuranceFullTermsUrls.containsKey(agencykey + lang))
            url = mInsuranceFullTermsUrls.get(agencykey + lang);
        else {
            // The setting id is built by appending "SpecUrl", e.g. agency key "ABC" and language
            // "ru" read the row "ABCruSpecUrl", which is cached under "ABCru".
            url = getStringValue(agencykey + lang + "SpecUrl");
            mInsuranceFullTermsUrls.put(agencykey + lang, url);
        }
        return url;
    }

    public int getDistanceToAirport() {
        // Returns -1 when the setting is absent. The two search radii below behave the same way.
        if (mDistanceToAirport == null)
            mDistanceToAirport = getIntValue(DISTANCE_TO_AIRPORT);
        return mDistanceToAirport;
    }

    public String getAeroexpressUrl() {
        // Not cached; every call runs a query.
        return getStringValue(AEROEXPRESS_KEY);
    }

    public int getSearchRailwayRadius () {
        if (searchRailwayRadius == null)
            searchRailwayRadius = getIntValue(SEARCH_RAILWAY_RADIUS);
        return searchRailwayRadius;
    }

    public int getSearchAirportRadius() {
        if (searchAirportRadius == null)
            searchAirportRadius = getIntValue(SEARCH_AIRPORT_RADIUS);
        return searchAirportRadius;
    }

    public String getSupportCategories() {
        // Categories come from SettingData, while getSupportCategoriesOrder reads SettingValue of
        // the same row.
        return getStringData(SUPPORT_CATEGORY_KEY);
    }

    public String getSupportCategoriesOrder() {
        return getStringValue(SUPPORT_CATEGORY_KEY);
    }

    public String getSupportSubjects() {
        return getStringData(SUPPORT_SUBJECTS_KEY);
    }

    public String getRailwayTaxHTML() {
        return getStringData(RAILWAY_TAX);
    }

    public String getRailwayOfferHTML() {
        return getStringData(RAILWAY_SPEC_URL);
    }

    public String getRailwayBookingDepth() {
        return getStringData(RAILWAY_BOOKING_DEPTH);
    }

    public String geFormOfferData() {
        return getStringData(FORM_OFFER_DATA);
    }

    /**
     * Returns -1 when no row matches. Callers either map -1 to a default or pass it through.
     */
    private int getIntValue(String id) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(QUERY, new String[]{id});
            if (cursor.moveToFirst())
                return cursor.getInt(KEY_VALUE);
            return -1;
        } finally {
            cursor.close();
        }
    }

    private String getStringValue(String id) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(QUERY, new String[]{id});
            // Either no cursor or no matching row falls through to the null return after the
            // finally block closes the cursor.
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    return cursor.getString(KEY_VALUE);
                }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Same flow as getStringValue, but it queries and reads only the SettingData column.
     */
    private String getStringData(String id) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(QUERY_DATA, new String[]{id});
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    return cursor.getString(KEY_DATA);
                }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public void syncSetting(Setting setting) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SETTING_ID, setting.settingId);
        contentValues.put(KEY_VALUE, setting.settingValue);
        contentValues.put(KEY_DATA, setting.settingData);
        // Tries an update first and inserts only when no row matched, so each SettingID keeps a
        // single row. The id is passed as a string bind argument.
        int updateResult = database.update(TABLE_SETTINGS, contentValues, KEY_SETTING_ID + "=?", new String[]{String.valueOf(setting.settingId)});
        if (updateResult == 0)
            database.insert(TABLE_SETTINGS, null, contentValues);
    }
}
