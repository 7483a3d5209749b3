/*
 * Serializable record for a city or an airport. It holds codes, English and Russian names,
 * coordinates, a time zone offset and an optional country. Only the constructor that takes a city
 * marks the record as an airport and links it to that city. Name getters pick the Russian name
 * when the current locale is ru and the English one otherwise. The nested Country keeps full names
 * and shortened names that are computed once when it is built.
 */
package travel.ozon.mobile.model.common;

import java.io.Serializable;

import travel.ozon.mobile.utils.LocaleManager;

public class Location implements Serializable {

    private String mId;
    private String mCodeIATA;
    private String mCodeCRT;
    private String mNameEn;
    private String mNameRu;

    private Country mCountry;
    private double mLat;
    private double mLon;
    /**
     * Boxed, so it stays null when the shortest constructor is used, while coordinates default to
     * 0.0 and the country to null.
     */
    private Long mTimeZoneOffsetMillis;

    private boolean mIsAirport;
    private Location mCity;

    public Location(String codeIATA, String codeCRT, String nameEn, String nameRu, Country country,
                    double lat, double lon, long timeZoneOffsetMillis, String id) {
        mId = id;
        mCodeIATA = codeIATA;
        mCodeCRT = codeCRT;
        mNameEn = nameEn;
        mNameRu = nameRu;
        mCountry = country;
        mLat = lat;
        mLon = lon;
        mTimeZoneOffsetMillis = timeZoneOffsetMillis;
    }

    /**
     * The only path that sets mIsAirport to true.
     */
    public Location(Location city, String codeIATA, String codeCRT, String nameEn, String nameRu, Country country,
                    double lat, double lon, long timeZoneOffsetMillis, String id) {
        this(codeIATA, codeCRT, nameEn, nameRu, country, lat, lon, timeZoneOffsetMillis, id);
        mIsAirport = true;
        mCity = city;
    }

    /**
     * Leaves the country, coordinates and time zone offset unset.
     */
    public Location(String codeIATA, String codeCRT, String nameEn, String nameRu, String id) {
        mId = id;
        mCodeIATA = codeIATA;
        mCodeCRT = codeCRT;
        mNameEn = nameEn;
        mNameRu = nameRu;
    }

    public boolean isAirport() {
        return mIsAirport;
    }

    public Location getCity() {
        return mCity;
    }

    public String getCode() {
        // A null or empty IATA code falls back to the CRT code, which may itself be null.
        return mCodeIATA == null || mCodeIATA.isEmpty() ? mCodeCRT : mCodeIATA;
    }

    public String getName() {
        return LocaleManager.getInstance().isCurrentLocale("ru") ? mNameRu : mNameEn;
    }

    public String getId() {
        return mId;
    }

    public String getAirportName() {
        // Cities return null here.
        return isAirport() ? getName() : null;
    }

    public String getCityName() {
        if (isAirport()) {
            // An airport without a linked city yields null; a city returns its own name.
            return mCity == null ? null : mCity.getName();
        } else {
            return getName();
        }
    }

    public double getLatitude() {
        return mLat;
    }

    public double getLongitude() {
        return mLon;
    }

    public String getCountryName() {
        return mCountry == null ? null : mCountry.getNameForCurrentLocale();
    }

    public Long getTimeZoneOffsetMillis() {
        return mTimeZoneOffsetMillis;
    }

    public static class Country implements Serializable {
        public String ISOCode;
        public String NameEn;
        public String NameRu;

        public Country(String nameEn, String nameRu) {
            NameEn = nameEn;
            // The shortened names are computed once here, so later writes to the public NameEn and
            // NameRu fields do not update them.
            shortedNameEn = getShortedName(nameEn);
            NameRu = nameRu;
            shortedNameRu = getShortedName(nameRu);
        }

        public Country(String nameEn, String nameRu, String isoCode) {
            this(nameEn, nameRu);
            ISOCode = isoCode;
        }

        private String shortedNameEn;
        private String shortedNameRu;
        /**
         * A public instance field holding the length limit of 20 used by getShortedName.
         */
        public final int LENGTH_SHOULD_BE_LESS = 20;

        /**
         * Names of 20 characters or fewer, null, or single words are returned unchanged. Longer
         * names become first word + " ... " + last word. If that still exceeds 20 and the first
         * word is longer than 7, the first word is cut to 7 characters. Example: "Bosnia and
         * Herzegovina" (22) becomes "Bosnia ... Herzegovina", still 22, because "Bosnia" has only
         * 6 letters.
         */
        private String getShortedName(String fullName) {
            if (fullName != null && fullName.length() > LENGTH_SHOULD_BE_LESS) {
                String[] fullNameSplitted = fullName.split(" ");
                if (fullNameSplitted.length >= 2) {
                    String attempt1 = fullNameSplitted[0]+" ... "+fullNameSplitted[fullNameSplitted.length-1];
                    if (attempt1.length() > LENGTH_SHOULD_BE_LESS && fullNameSplitted[0].length() > 7) {
                        String attempt2 = fullNameSplitted[0].substring(0, 7)+" ... "+fullNameSplitted[fullNameSplitted.length-1];
                        return attempt2;
                    }
                    return attempt1;
                }
            }
            return fullName;
        }

        public String getNameForCurrentLocale() {
            return LocaleManager.getInstance().isCurrentLocale("ru") ? NameRu : NameEn;
        }

        public String getShortedNameForCurrentLocale() {
            return LocaleManager.getInstance().isCurrentLocale("ru") ? shortedNameRu : shortedNameEn;
        }
    }
}
