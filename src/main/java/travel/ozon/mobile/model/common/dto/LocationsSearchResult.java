/*
 * Result of one location search hit: a code, the place name, its location name and its country
 * name in English and Russian, plus latitude and longitude. The constructor sets every field once,
 * and the getters only read them back.
 */
package travel.ozon.mobile.model.common.dto;

public class LocationsSearchResult {
    private final String mCode;
    private final String mNameEn;
    private final String mNameRu;
    private final String mLocationNameEn;
    private final String mLocationNameRu;
    private final String mCountryNameEn;
    private final String mCountryNameRu;
    private final double mLat;
    private final double mLon;

    /**
     * Argument order matters: after the code, each name comes as an English then Russian pair,
     * then lat before lon. Swapping two String or two double arguments still compiles and silently
     * mixes up values.
     */
    public LocationsSearchResult(String code, String nameEn, String nameRu, String locationNameEn, String locationNameRu, String countryNameEn, String countryNameRu, double lat, double lon) {
        mCode = code;
        mNameEn = nameEn;
        mNameRu = nameRu;
        mLocationNameEn = locationNameEn;
        mLocationNameRu = locationNameRu;
        mCountryNameEn = countryNameEn;
        mCountryNameRu = countryNameRu;
        mLat = lat;
        mLon = lon;
    }

    public String getCode() {
        return mCode;
    }

    public String getNameEn() {
        return mNameEn;
    }

    public String getNameRu() {
        return mNameRu;
    }

    public String getLocationNameEn() {
        return mLocationNameEn;
    }

    public String getCountryNameRu() {
        return mCountryNameRu;
    }

    public String getCountryNameEn() {
        return mCountryNameEn;
    }

    public String getLocationNameRu() {
        return mLocationNameRu;
    }

    /**
     * Latitude and longitude are returned exactly as passed in; no range is checked.
     */
    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
