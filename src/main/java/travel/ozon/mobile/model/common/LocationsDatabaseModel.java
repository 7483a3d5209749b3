/*
 * Keeps the local location database of countries, cities, airports, railway stations, search
 * ratings and a full-text Search index, and turns its rows into Location and RailwayStation
 * objects. Read methods build raw SQL with String.format, run it through the inherited database
 * wrapper and map each cursor row with getLocation or one of the railway row readers. Code lookups
 * chain the airport query and the city query. Sync methods upsert or delete one incoming record at
 * a time and keep the Search rows of airports and cities in step. Alt-name work is deferred:
 * syncSearch and syncAltName fill two source-id sets, syncAltNamesWhenAirportsAndCitiesSyncIsDone
 * rebuilds Search rows from them, and onSyncStopped empties them.
 */
package travel.ozon.mobile.model.common;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import travel.ozon.mobile.model.sync.dto.Airport;
import travel.ozon.mobile.model.sync.dto.AltName;
import travel.ozon.mobile.model.sync.dto.City;
import travel.ozon.mobile.model.sync.dto.Country;
import travel.ozon.mobile.model.sync.dto.RailwayEntityDict;
import travel.ozon.mobile.model.sync.dto.RailwaySearchRating;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.model.sync.dto.SearchRating;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.GeoLocationUtils;
import travel.ozon.mobile.utils.TimeMark;
import travel.ozon.mobile.utils.TranslitUtils;

/**
 * Reads go through the inherited wrapper's rawQuery and query, and writes through its update,
 * insert and delete. Only city syncs and each alt-name source rebuild are wrapped in
 * beginTransaction and endTransactionSuccessful; the other sync methods write row by row.
 */
public class LocationsDatabaseModel extends DatabaseBase.DatabaseModel {
    private static final String TAG = "LocationsDatabaseModel";
    private static final String TABLE_AIRPORTS = "Airport";
    private static final String TABLE_CITIES = "City";
    private static final String TABLE_COUNTRIES = "Country";
    /**
     * Full-text table queried with MATCH. Its rows hold a lowercased Code and Name with a space
     * after every character, plus ObjID, TypeID and SourceID, and they are written only by
     * syncSearch and syncAltNamesWhenAirportsAndCitiesSyncIsDone.
     */
    private static final String TABLE_SEARCH = "Search";
    private static final String TABLE_ALT_NAMES = "AltNames";
    private static final String TABLE_SEARCH_RATINGS = "SearchRating";
    private static final String TABLE_RAILWAY_SEARCH_RATING = "RailwaySearchRating";
    private static final String TABLE_RAILWAY_ENTITY = "EntityDictionary";
    private static final String TABLE_RAILWAY_STATION = "RailwayStation";
    private static final String KEY_AIRPORT_ID = "AirportID";
    private static final String KEY_AIRPORT_NAME_EN = "AirportNameEng";
    private static final String KEY_AIRPORT_NAME_RU = "AirportName";
    /**
     * Holds the same column name as KEY_CITY_ID, because the airport table refers to its city
     * through a column of that name.
     */
    private static final String KEY_AIRPORT_CITY_ID = "CityID";
    private static final String KEY_CITY_ID = "CityID";
    private static final String KEY_TIME_ZONE_OFFSET = "TimeOffset";
    private static final String KEY_CITY_NAME_EN = "CityNameEng";
    private static final String KEY_CITY_NAME_RU = "CityName";
    private static final String KEY_COUNTRY_ID = "CountryID";
    private static final String KEY_COUNTRY_NAME_EN = "CountryNameEng";
    private static final String KEY_COUNTRY_NAME_RU = "CountryName";
    private static final String KEY_COUNTRY_ISO = "ISOCode";
    private static final String KEY_CODE = "Code";
    private static final String KEY_CODE_IATA = "IATACode";
    private static final String KEY_CODE_CRT = "CRTCode";
    private static final String KEY_LAT = "Latitude";
    private static final String KEY_LON = "Longitude";
    private static final String KEY_OBJ_ID = "ObjID";
    private static final String KEY_TYPE_ID = "TypeID";
    private static final String KEY_NAME = "Name";
    private static final String KEY_SOURCE_ID = "SourceID";
    private static final String KEY_CNT = "Cnt";
    private static final String KEY_RAILWAY_STATION_ID = "RailwayStationID";
    private static final String KEY_RAILWAY_STATION_ENG_NAME = "RailwayStationNameEng";
    private static final String KEY_RAILWAY_STATION_NAME = "RailwayStationName";
    private static final String KEY_RAILWAY_ENTITY_TYPE_CODE = "EntityTypeCode";
    private static final String KEY_RAILWAY_ENTITY_VALUE = "EntityValue";
    private static final String KEY_RAILWAY_ENTITY_RESULT = "EntityResult";
    private static final String KEY_SEARCH_RAIWAY_COUNTRY = "Cnt";
    private static final String KEY_SEARCH_RAILWAY_CODE = "Code";
    private static final String KEY_SEARCH_RAILWAY_NAME_EN = "RailwayStationNameEn";
    /**
     * The KEY_SEARCH_* values are column aliases selected by the location queries below.
     * getLocation reads rows only by these aliases, so any query whose cursor is passed to it must
     * select them under exactly these names.
     */
    private static final String KEY_SEARCH_CITY_ID = "cityId";
    private static final String KEY_SEARCH_CITY_CODE_IATA = "cityCodeIATA";
    private static final String KEY_SEARCH_CITY_CODE_CRT = "cityCodeCrt";
    private static final String KEY_SEARCH_CITY_NAME_EN = "cityNameEn";
    private static final String KEY_SEARCH_CITY_NAME_RU = "cityNameRu";
    private static final String KEY_SEARCH_COUNTRY_NAME_EN = "countryNameEn";
    private static final String KEY_SEARCH_COUNTRY_NAME_RU = "countryNameRu";
    private static final String KEY_SEARCH_AIRPORT_ID = "airportId";
    private static final String KEY_SEARCH_AIRPORT_CODE_IATA = "airportCodeIATA";
    private static final String KEY_SEARCH_AIRPORT_CODE_CRT = "airportCodeCrt";
    private static final String KEY_SEARCH_AIRPORT_NAME_EN = "airportNameEn";
    private static final String KEY_SEARCH_AIRPORT_NAME_RU = "airportNameRu";
    private static final String KEY_SEARCH_TIME_ZONE_OFFSET = "timeOffset";
    private static final String KEY_SEARCH_LAT = "lat";
    private static final String KEY_SEARCH_LON = "lon";
    /**
     * Alias of the squared coordinate difference computed by the nearest-location queries. It is
     * measured in square degrees, not metres.
     */
    private static final String KEY_SEARCH_DISTANCE_CODE = "distance";
    private static final String KEY_SEARCH_CODE_IATA = "codeIATA";
    private static final String KEY_SEARCH_STATION_CODE = "railwayStationCODE";
    private static final String KEY_SEARCH_CITY_CODE_RAILWAY = "CODE";
    /**
     * Joins stations to their railway rating by code and skips the codes filled into %s and
     * stations missing either coordinate. The %s receives a comma-separated list of quoted codes.
     */
    private static final String POPULAR_RAILWAY_STATIONS_SEARCH_QUERY =
            "SELECT * FROM " + TABLE_RAILWAY_STATION + " INNER JOIN " + TABLE_RAILWAY_SEARCH_RATING
                    + " ON " + TABLE_RAILWAY_STATION + "." +KEY_SEARCH_RAILWAY_CODE+ " = " + TABLE_RAILWAY_SEARCH_RATING + "."+KEY_CODE+" WHERE  "
                    + TABLE_RAILWAY_STATION + "." +KEY_SEARCH_RAILWAY_CODE +" not in (%s) and  "
                    + TABLE_RAILWAY_STATION +"."+ KEY_LAT +" not null and " + TABLE_RAILWAY_STATION + "." + KEY_LON
                    + " not null";

    /**
     * Returns the whole railway rating table; getPopularRailwayStationCodes reads only its Code
     * column.
     */
    private static final String POPULAR_RAILWAY_LOCATION_CODES_SEARCH_QUERY =
            "SELECT * FROM " + TABLE_RAILWAY_SEARCH_RATING;
    private static final String RAILWAY_STATIONS_SEARCH_QUERY =
                    "SELECT * FROM " + TABLE_RAILWAY_STATION;
    /**
     * Prefix search over the Russian and English station names, ordered by code and capped at 30
     * rows. Both %s placeholders receive the same quoted pattern ending in %. SQLite LIKE ignores
     * case only for ASCII letters.
     */
    private static final String MY_RAILWAY_SEARCH_QUERY =
            "SELECT * FROM " + TABLE_RAILWAY_STATION+ " where "+KEY_RAILWAY_STATION_NAME+" LIKE %s or "+KEY_RAILWAY_STATION_ENG_NAME+" LIKE %s "
                    + " order By " + " " + KEY_SEARCH_RAILWAY_CODE + " LIMIT 30";
    /**
     * The code is placed into the WHERE clause without quotes.
     */
    private static final String RAILWAY_STATION_BY_CODE_SEARCH_QUERY =
            "SELECT * FROM "+ TABLE_RAILWAY_STATION+ " where "+TABLE_RAILWAY_STATION+"."+KEY_SEARCH_RAILWAY_CODE+" = %s";
    /**
     * Returns at most one CountryID for an ISO code, which goes between the single quotes.
     */
    private static final String COUNTRY_ID_BY_ISO_QUERY = "select " + KEY_COUNTRY_ID +
            " from " + TABLE_COUNTRIES + " where " + KEY_COUNTRY_ISO + "='%s' limit 1";
    /**
     * Resolves one city together with its country names. The first %s is the alias to filter on
     * (cityId, cityCodeIATA or cityCodeCrt) and the second is the value, so the WHERE clause
     * relies on SQLite accepting result aliases there. The left join keeps the city row even when
     * its country is missing.
     */
    private static final String LOCATION_FROM_CITIES_SEARCH_QUERY =
            "select " + TABLE_CITIES + "." + KEY_CITY_ID + " as " + KEY_SEARCH_CITY_ID + ","
                    + TABLE_CITIES + "." + KEY_CODE_IATA + " as " + KEY_SEARCH_CITY_CODE_IATA + ","
                    + TABLE_CITIES + "." + KEY_CODE_CRT + " as " + KEY_SEARCH_CITY_CODE_CRT + ","
                    + TABLE_CITIES + "." + KEY_CITY_NAME_EN + " as " + KEY_SEARCH_CITY_NAME_EN + ","
                    + TABLE_CITIES + "." + KEY_CITY_NAME_RU + " as " + KEY_SEARCH_CITY_NAME_RU + ","
                    + TABLE_COUNTRIES + "." + KEY_COUNTRY_NAME_EN + " as " + KEY_SEARCH_COUNTRY_NAME_EN + ","
                    + TABLE_COUNTRIES + "." + KEY_COUNTRY_NAME_RU + " as " + KEY_SEARCH_COUNTRY_NAME_RU + ","
                    + TABLE_CITIES + "." + KEY_LAT + " as " + KEY_SEARCH_LAT + ","
                    + TABLE_CITIES + "." + KEY_LON + " as " + KEY_SEARCH_LON + ","
                    + TABLE_CITIES + "." + KEY_TIME_ZONE_OFFSET + " as " + KEY_SEARCH_TIME_ZONE_OFFSET +
                    " from " + TABLE_CITIES +
                    " left join " + TABLE_COUNTRIES +
                    " on " + TABLE_CITIES + "." + KEY_COUNTRY_ID + "=" + TABLE_COUNTRIES + "." + KEY_COUNTRY_ID +
                    " where %s='%s' limit 1";
    /**
     * Resolves one airport. Coordinates and time offset fall back to the airport's city when the
     * airport's own value is null. The country comes from the airport, or from the city when the
     * airport has none. The first %s picks airportCodeIATA or airportCodeCrt as the filter column.
     */
    private static final String LOCATION_FROM_AIRPORTS_SEARCH_QUERY =
            "select " + TABLE_AIRPORTS + "." + KEY_AIRPORT_ID + " as " + KEY_SEARCH_AIRPORT_ID + ","
                    + TABLE_AIRPORTS + "." + KEY_AIRPORT_CITY_ID + " as " + KEY_SEARCH_CITY_ID + ","
                    + TABLE_AIRPORTS + "." + KEY_CODE_IATA + " as " + KEY_SEARCH_AIRPORT_CODE_IATA + ","
                    + TABLE_AIRPORTS + "." + KEY_CODE_CRT + " as " + KEY_SEARCH_AIRPORT_CODE_CRT + ","
                    + TABLE_AIRPORTS + "." + KEY_AIRPORT_NAME_EN + " as " + KEY_SEARCH_AIRPORT_NAME_EN + ","
                    + TABLE_AIRPORTS + "." + KEY_AIRPORT_NAME_RU + " as " + KEY_SEARCH_AIRPORT_NAME_RU + ","
                    + TABLE_CITIES + "." + KEY_CODE_IATA + " as " + KEY_SEARCH_CITY_CODE_IATA + ","
                    + TABLE_CITIES + "." + KEY_CODE_CRT + " as " + KEY_SEARCH_CITY_CODE_CRT + ","
                    + TABLE_CITIES + "." + KEY_CITY_NAME_EN + " as " + KEY_SEARCH_CITY_NAME_EN + ","
                    + TABLE_CITIES + "." + KEY_CITY_NAME_RU + " as " + KEY_SEARCH_CITY_NAME_RU + ","
                    + TABLE_COUNTRIES + "." + KEY_COUNTRY_NAME_EN + " as " + KEY_SEARCH_COUNTRY_NAME_EN + ","
                    + TABLE_COUNTRIES + "." + KEY_COUNTRY_NAME_RU + " as " + KEY_SEARCH_COUNTRY_NAME_RU + ","
                    + "case when " + TABLE_AIRPORTS + "." + KEY_LAT + " is null then "
                    + TABLE_CITIES + "." + KEY_LAT + " else " + TABLE_AIRPORTS + "." + KEY_LAT + " end as " + KEY_SEARCH_LAT + ","
                    + "case when " + TABLE_AIRPORTS + "." + KEY_LON + " is null then "
                    + TABLE_CITIES + "." + KEY_LON + " else " + TABLE_AIRPORTS + "." + KEY_LON + " end as " + KEY_SEARCH_LON + ","
                    + "case when " + TABLE_AIRPORTS + "." + KEY_TIME_ZONE_OFFSET + " is null then "
                    + TABLE_CITIES + "." + KEY_TIME_ZONE_OFFSET + " else " +
                    TABLE_AIRPORTS + "." + KEY_TIME_ZONE_OFFSET + " end as " + KEY_SEARCH_TIME_ZONE_OFFSET +
                    " from " + TABLE_AIRPORTS +
                    " left join " + TABLE_CITIES +
                    " on " + TABLE_AIRPORTS + "." + KEY_AIRPORT_CITY_ID + "=" + TABLE_CITIES + "." + KEY_CITY_ID +
                    // If Airport_CountryId is null then use City_CountryId else use Airport_CountryId
                    " left join " + TABLE_COUNTRIES +
                    " on (case when " + TABLE_AIRPORTS + "." + KEY_COUNTRY_ID + " is null then " +
                    TABLE_CITIES + "." + KEY_COUNTRY_ID + " else " +
                    TABLE_AIRPORTS + "." + KEY_COUNTRY_ID + " end) =" +
                    TABLE_COUNTRIES + "." + KEY_COUNTRY_ID +
                    " where %s='%s' limit 1";
    /**
     * Full-text railway search. The inner query matches Search rows of TypeID 5 whose ObjId equals
     * a station Code, then takes country and coordinates from the station and falls back to its
     * city when they are null. The outer query adds country names and the railway rating. Stations
     * without a rating have a null Cnt, which SQLite sorts last under DESC.
     */
    private static final String RAILWAY_SEARCH_QUERY_NEW =
            "SELECT  RailwayStationID\n"
                    + "   , RailwayStationCode AS Code\n"
                    + "   , Country.CountryID AS CountryID\n"
                    + "   , CityID\n"
                    + "   , CountryName\n"
                    + "   , CountryNameEng  AS CountryNameEn\n"
                    + "   , CityName\n"
                    + "   , CityNameEn\n"
                    + "   , RailwayStationName\n"
                    + "   , RailwayStationNameEn\n"
                    + "   , TimeOffset\n"
                    + "   , Lon AS " + KEY_LON + "\n"
                    + "   , Lat AS " + KEY_LAT + "\n"
                    + "FROM (\n"
                    + " SELECT RailwayStationID     , RailwayStation.Code            AS RailwayStationCode\n"
                    + "    , CASE WHEN City.CountryID IS NULL THEN RailwayStation.CountryID ELSE City.CountryID"
                    + " END    AS CountryID\n"
                    + "    , RailwayStation.CityID           AS CityID\n"
                    + "    , City.CityName            AS CityName\n"
                    + "    , City.CityNameEng           AS CityNameEn\n"
                    + "    , City.TimeOffset            AS TimeOffset\n"
                    + "    , RailwayStation.RailwayStationName         AS RailwayStationName\n"
                    + "    , RailwayStation.RailwayStationNameEng         AS RailwayStationNameEn\n"
                    + "    , CASE WHEN RailwayStation.Longitude IS NULL THEN City.Longitude"
                    + " ELSE RailwayStation.Longitude END AS Lon\n"
                    + "    , CASE WHEN RailwayStation.Latitude IS NULL THEN City.Latitude"
                    + " ELSE RailwayStation.Latitude END   AS Lat\n"
                    + " FROM Search \n"
                    + " LEFT JOIN RailwayStation ON RailwayStation.Code = Search.ObjId\n"
                    + " LEFT JOIN City ON City.CityID = RailwayStation.CityID\n"
                    + " WHERE Search MATCH '%s' AND Search.TypeID = 5\n"
                    + ") AS s\n"
                    + "LEFT JOIN Country ON Country.CountryID = s.CountryID\n"
                    + "LEFT JOIN RailwaySearchRating ON RailwaySearchRating.Code = S.RailwayStationCode\n"
                    + "ORDER BY Cnt DESC";
    /**
     * Full-text search over Search rows of TypeID 2 and 3, joined to City and Airport by ObjID.
     * Airports borrow city fields through the AirportCity alias. The inner GROUP BY keeps one row
     * per indexed Code. The outer GROUP BY keeps one row per codeIATA, preferring the city code,
     * so a city and its airports sharing it collapse into one result carrying the highest rating.
     * Results are ordered by rating and capped at 30.
     */
    private static final String SEARCH_QUERY =
            "   SELECT          airportId"
                    + "        , cityId"
                    + "        , airportCodeIATA"
                    + "        , airportCodeCrt"
                    + "        , cityCodeIATA"
                    + "        , cityCodeCrt"
                    + "        , airportNameEn"
                    + "        , airportNameRu"
                    + "        , cityNameEn"
                    + "        , cityNameRu"
                    + "        , timeOffset"
                    + "        , lat"
                    + "        , lon"
                    + "        , Country.CountryNameEng as countryNameEn"
                    + "        , Country.CountryName as countryNameRu"
                    + "        , MAX(SearchRating.Cnt) cnt"
                    + "        FROM ("
                    + "              SELECT"
                    + "              CASE WHEN City.IATACode IS NULL THEN Airport.IATACode ELSE City.IATACode END                     AS codeIATA"
                    + "              , Airport.IATACode                                                                               AS airportCodeIATA"
                    + "              , Airport.CRTCode                                                                                AS airportCodeCrt"
                    + "              , CASE WHEN City.IATACode IS NULL THEN AirportCity.IATACode ELSE City.IATACode END\t\t\t\tAS cityCodeIATA"
                    + "              , CASE WHEN City.CRTCode IS NULL THEN AirportCity.CRTCode ELSE City.CRTCode END                  AS cityCodeCrt"
                    + "              , CASE WHEN City.CountryID IS NULL THEN Airport.CountryID ELSE City.CountryID END                AS CountryId"
                    + "              , CASE WHEN City.CityNameEng IS NULL THEN AirportCity.CityNameEng ELSE City.CityNameEng END      AS cityNameEn"
                    + "              , CASE WHEN City.CityName IS NULL THEN AirportCity.CityName ELSE City.CityName END               AS cityNameRu"
                    + "\t\t\t   , Airport.AirportId                                                                              AS airportId"
                    + "       \t   , CASE WHEN City.CityID IS NULL THEN AirportCity.CityID ELSE City.CityID END\t\t\t\t\t\tAS cityId"
                    + "              , Airport.AirportNameEng                                                                         AS airportNameEn"
                    + "              , Airport.AirportName                                                                            AS airportNameRu"
                    + "              , CASE WHEN Airport.TimeOffset IS NULL THEN City.TimeOffset ELSE Airport.TimeOffset END          AS timeOffset"
                    + "              , CASE WHEN Airport.Latitude IS NULL THEN City.Latitude ELSE Airport.Latitude END                AS lat"
                    + "              , CASE WHEN Airport.Longitude IS NULL THEN City.Longitude ELSE Airport.Longitude END             AS lon"
                    + "              , Search.ObjID"
                    + "              , MIN(Search.TypeID)"
                    + "              FROM Search"
                    + "              LEFT JOIN City ON City.CityID = Search.ObjID"
                    + "              LEFT JOIN Airport ON Airport.AirportID = Search.ObjID"
                    + "              LEFT JOIN City AS AirportCity ON AirportCity.CityID = Airport.CityID"
                    + "              WHERE Search MATCH '%s' AND TypeID IN (2, 3)"
                    + "              GROUP BY Search.Code"
                    + "              ) AS SQ"
                    + "        LEFT JOIN Country ON Country.CountryID = SQ.CountryID"
                    + "        LEFT JOIN SearchRating ON SearchRating.IATACode = SQ.codeIATA"
                    + "        GROUP BY SQ.codeIATA"
                    + "        ORDER BY Cnt DESC"
                    + "        LIMIT 30";
    /**
     * Matches a key made only of lowercase Latin letters. find and findRailway lowercase the key
     * first, so any all-letter Latin input qualifies, while spaces, digits or Cyrillic letters
     * fail the test.
     */
    private static final String EN_PATTERN = "^[a-z]+$";

    /**
     * Top 10 rated codes that are not in the %s list. Each rated IATA code is resolved as a city
     * first and otherwise as an airport. airportId is forced to null when a city matched, so
     * getLocation builds a city Location for that row.
     */
    private static final String POPULAR_LOCATIONS_SEARCH_QUERY =
            "\tSELECT   "
                    + "\tCASE WHEN CityIATACode.IATACode IS NULL THEN AirportIATACode.IATACode ELSE CityIATACode.IATACode END                AS codeIATA       "
                    + ",   AirportIATACode.IATACode                                                                                        AS airportCodeIATA       "
                    + ",\tCASE WHEN CityIATACode.IATACode IS NULL THEN AirportIATACity.IATACode ELSE CityIATACode.IATACode END\t\t\tAS cityCodeIATA       "
                    + ",\tCountry.CountryNameEng \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tAS countryNameEn       "
                    + ",\tCountry.CountryName \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tAS countryNameRu       "
                    + ",\tCASE WHEN CityIATACode.CityID IS NULL THEN AirportIATACode.CityID ELSE CityIATACode.CityID END\t\t\t\t\tAS cityId       "
                    + ",\tCASE WHEN CityIATACode.CityNameEng IS NULL THEN AirportIATACity.CityNameEng ELSE CityIATACode.CityNameEng END\tAS cityNameEn       "
                    + ",\tCASE WHEN CityIATACode.CityName IS NULL THEN AirportIATACity.CityName ELSE CityIATACode.CityName END\t\t\tAS cityNameRu       "
                    + ",\tCASE WHEN CityIATACode.IATACode IS NOT NULL THEN NULL ELSE AirportIATACode.AirportId END\t\t\t\t\t\tAS airportId       "
                    + ",\tAirportIATACode.AirportNameEng\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tAS airportNameEn       "
                    + ",\tAirportIATACode.AirportName\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tAS airportNameRu       "
                    + ",\tCASE WHEN AirportIATACode.TimeOffset IS NULL THEN CityIATACode.TimeOffset ELSE AirportIATACode.TimeOffset END\tAS timeOffset       "
                    + ",\tCASE WHEN AirportIATACode.Latitude IS NULL THEN CityIATACode.Latitude ELSE AirportIATACode.Latitude END\t\t\tAS lat       "
                    + ",\tCASE WHEN AirportIATACode.Longitude IS NULL THEN CityIATACode.Longitude ELSE AirportIATACode.Longitude END\t\tAS lon       "
                    + "FROM SearchRating       "
                    + "LEFT JOIN City AS CityIATACode ON CityIATACode.IATACode = SearchRating.IATACode       "
                    + "LEFT JOIN Airport AS AirportIATACode ON AirportIATACode.IATACode = SearchRating.IATACode       "
                    + "LEFT JOIN City AS AirportIATACity ON AirportIATACity.CityID = AirportIATACode.CityID   \t"
                    + "LEFT JOIN Country ON Country.CountryID = (CASE WHEN CityIATACode.CountryID IS NULL THEN AirportIATACode.CountryID "
                    + "ELSE CityIATACode.CountryID END)   \t"
                    + "WHERE codeIATA IS NOT NULL   \t"
                    + "AND codeIATA not in (%s)       "
                    + "ORDER BY SearchRating.Cnt DESC   \t"
                    + "LIMIT 10";

    /**
     * Returns the code of the airport with the smallest squared latitude and longitude difference,
     * preferring its city's IATA code. The four %s receive signed offsets from
     * getLatitudeOrLongitudeStr, so each product is the squared difference of that coordinate.
     */
    private static final String SEARCH_NEAREST_LOCATION_IATA =
            "   SELECT       " +
                    "CASE WHEN City.IATACode IS NULL THEN Airport.IATACode ELSE City.IATACode END" +
                    " AS codeIATA,       " +
                    "((Airport.Latitude%s)*(Airport.Latitude%s)" +
                    "+(Airport.Longitude%s)*(Airport.Longitude%s)) as distance       " +
                    "FROM           " +
                    "Airport\t\t" +
                    "LEFT JOIN City ON Airport.CityID=City.CityID       " +
                    "WHERE Airport.IATACode IS NOT NULL AND             " +
                    "Airport.Latitude IS NOT NULL AND\t\t" +
                    "      Airport.Longitude IS NOT NULL       " +
                    "ORDER BY distance asc\t    " +
                    "LIMIT 1";

    /**
     * Lists airports whose squared degree distance is below 10, about 3.16 degrees of combined
     * difference, ordered nearest first and grouped so that each airport code appears once.
     * findNearestLocationForAirport recomputes the real distance of these rows.
     */
    private static final String SEARCH_NEAREST_AIRPORTS =
            "   SELECT       " +
                    "City.IATACode AS cityCodeIATA,       " +
                    "Airport.IATACode AS airportCodeIATA,       " +
                    "((Airport.Latitude%s)*(Airport.Latitude%s)" +
                    "+(Airport.Longitude%s)*(Airport.Longitude%s)) as distance,       " +
                    "Airport.Latitude as lat,       " +
                    "Airport.Longitude as lon       " +
                    "FROM           " +
                    "Airport\t\t" +
                    "LEFT JOIN City ON Airport.CityID=City.CityID       " +
                    "WHERE Airport.IATACode IS NOT NULL AND             " +
                    "Airport.Latitude IS NOT NULL AND\t\t" +
                    "      Airport.Longitude IS NOT NULL AND\t\t\t  distance<10\t\t" +
                    "      GROUP BY airportCodeIATA       " +
                    "ORDER BY distance asc";

    /**
     * Lists stations whose squared degree distance is below 1, one per code, nearest first. The
     * last %s is the row limit.
     */
    private static final String SEARCH_NEAREST_RAILWAY = "SELECT RailwayStationID, CountryID, " +
            "CityID, Code, RailwayStationName, RailwayStationNameEng, Latitude as lat, " +
            "Longitude as lon, ((Latitude %s) * (Latitude %s) + (Longitude %s) * (Longitude %s)) as distance " +
            "from RailwayStation WHERE " +
            "Latitude IS NOT NULL AND Longitude IS NOT NULL AND distance <1 " +
            "  GROUP BY Code ORDER BY distance asc limit %s";

    private static final String RAILWAY_STATION_CODE = "RailwayStationCode";
    /**
     * Caps the number of city or airport groups gathered in airport mode and is the row limit of
     * the railway query.
     */
    private static final int NEAREST_LOCATIONS_MAX_COUNT = 5;
    /**
     * Width of the window, measured from the first airport read, within which further airports of
     * other cities are still accepted.
     */
    private static final int NEAREST_LOCATIONS_MAX_DISTANCE_DELTA_METERS = 50000;

    /**
     * Source ids whose Search rows must be rebuilt from alt names. syncSearch and syncAltName add
     * to it, and onSyncStopped empties it.
     */
    private final Set<String> mSearchUpdatedSourceIds = new HashSet<>();
    /**
     * Source ids whose alt names were deleted. syncAltName fills it,
     * syncAltNamesWhenAirportsAndCitiesSyncIsDone deletes their Search rows, and onSyncStopped
     * empties it.
     */
    private final Set<String> mSearchRemovedSourceIds = new HashSet<>();

    /**
     * Puts a space after every character, the last one included, so "abc" becomes "a b c " and an
     * empty key gives "". Search rows are stored in the same shape, so each character is its own
     * full-text token and a quoted phrase of spaced characters matches a run of characters inside
     * a code or name.
     */
    private String appendSpaces(String key) {
        String result = "";
        for (int i = 0; i < key.length(); i++) {
            result += key.charAt(i) + (i == key.length() ? "" : " ");
        }
        return result;
    }

    /**
     * Returns rated cities and airports, most popular first, leaving out the given IATA codes;
     * each row becomes a Location through getLocation. The elapsed time is logged at debug level.
     */
    public List<Location> getPopularLocations(Set<String> excludedCodes) {
        TimeMark time = TimeMark.now();
        String exclude = "";
        int i = 0;
        for (String code : excludedCodes) {
            // Builds the IN list by quoting each code and adding a comma after all but the last.
            // For example, {"AAA", "BBB"} gives 'AAA','BBB'.
            exclude += '\'' + code + '\'' + (i == excludedCodes.size() - 1 ? "" : ',');
            i++;
        }
        String query = String.format(POPULAR_LOCATIONS_SEARCH_QUERY, exclude);
        List<Location> result = new ArrayList<>();
        DatabaseBase.CursorWrapper cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            result.add(getLocation(cursor));
        }
        cursor.close();
        CommonUtils.logD(TAG, "find request " + time.elapsedMillis());
        return result;
    }

    /**
     * Reads every station row into a RailwayStation through the column reader of the table itself.
     * The cursor is closed in finally even if mapping throws.
     */
    public List<RailwayStation> getRailwayStations(Set<String> excludedCodes) {
        TimeMark time = TimeMark.now();
        List<RailwayStation> result = new ArrayList<>();
        DatabaseBase.CursorWrapper cursor = database.rawQuery(RAILWAY_STATIONS_SEARCH_QUERY, null);
        try {
        while (cursor.moveToNext()) {
            result.add(getRailwayStationFromMySearch(cursor));
        }
        }
        finally {
            cursor.close();
        }
        CommonUtils.logD(TAG, "getRailwayStations request " + time.elapsedMillis());
        return result;
    }

    /**
     * Returns stations that have a railway rating, skipping the given codes and any station
     * lacking either coordinate, with each row mapped by getRailwayStationFromMySearch.
     */
    public List<RailwayStation> getPopularRailwayStations(Set<String> excludedCodes) {
        TimeMark time = TimeMark.now();
        List<RailwayStation> result = new ArrayList<>();
        String exclude = "";
        int i = 0;
        for (String code : excludedCodes) {
            // Same quoting as getPopularLocations: each code is single-quoted and separated by
            // commas.
            exclude += '\'' + code + '\'' + (i == excludedCodes.size() - 1 ? "" : ',');
            i++;
        }
        String query = String.format(POPULAR_RAILWAY_STATIONS_SEARCH_QUERY, exclude);
        DatabaseBase.CursorWrapper cursor = database.rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                result.add(getRailwayStationFromMySearch(cursor));
            }
        }
        finally {
            cursor.close();
        }
        CommonUtils.logD(TAG, "getPopularRailwayStations request " + time.elapsedMillis());
        return result;
    }


    /**
     * Returns the code of every rated station as a long, in the order of the table.
     */
    public List<Long> getPopularRailwayStationCodes(Set<String> excludedCodes) {
        TimeMark time = TimeMark.now();
        List<Long> result = new ArrayList<>();
        DatabaseBase.CursorWrapper cursor = database.rawQuery(POPULAR_RAILWAY_LOCATION_CODES_SEARCH_QUERY, null);
        try {
            while (cursor.moveToNext()) {
                // Long.parseLong throws NumberFormatException when a Code is null or not numeric,
                // which ends the loop after the cursor is closed.
                result.add (getPopularRailwayStationCode(cursor));
            }
        }
        finally {
            cursor.close();
        }
        CommonUtils.logD(TAG, "getPopularRailwayStationCodes request " + time.elapsedMillis());
        return result;
    }

    /**
     * Finds the code of the closest airport, or of its city when the city has an IATA code, then
     * resolves that code through getLocation(String), which tries airports before cities. Returns
     * null when no airport has both coordinates and an IATA code.
     */
    public Location findNearestLocation(double latitude, double longitude) {
        Location location = null;
        String latitudeStr = getLatitudeOrLongitudeStr(latitude);
        String longitudeStr = getLatitudeOrLongitudeStr(longitude);
        String query = String.format(SEARCH_NEAREST_LOCATION_IATA, latitudeStr, latitudeStr, longitudeStr, longitudeStr);
        DatabaseBase.CursorWrapper cursor = database.rawQuery(query, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            // The code is read before the cursor is closed, because getLocation(String) runs
            // queries of its own.
            String codeIATA = cursor.getString(KEY_SEARCH_CODE_IATA);
            cursor.close();
            location = getLocation(codeIATA);
        }
        return location;
    }

    /**
     * Fills the nearest-location query with signed coordinate offsets, then hands the open cursor
     * to the airport or railway builder, which reads it and closes it. The list is pre-sized for
     * NEAREST_LOCATIONS_MAX_COUNT entries and is filled by that builder.
     */
    public List<NearestLocation> findNearestLocations(double latitude, double longitude, int distanceToDeparturePoint, int searchDistance, boolean isAirportMode) {
        String latitudeStr = getLatitudeOrLongitudeStr(latitude);
        String longitudeStr = getLatitudeOrLongitudeStr(longitude);
        List<NearestLocation> nearestLocations = new ArrayList<>(NEAREST_LOCATIONS_MAX_COUNT);
        DatabaseBase.CursorWrapper cursor;
        String query;
        if (isAirportMode) {
            query = String.format(SEARCH_NEAREST_AIRPORTS, latitudeStr, latitudeStr, longitudeStr, longitudeStr, searchDistance);
        } else {
            query = String.format(SEARCH_NEAREST_RAILWAY, latitudeStr, latitudeStr, longitudeStr, longitudeStr, NEAREST_LOCATIONS_MAX_COUNT);
        }
        cursor = database.rawQuery(query, null);
        return isAirportMode ?
                findNearestLocationForAirport(latitude, longitude, distanceToDeparturePoint, nearestLocations, cursor) :
                findNearestLocationForRailway(latitude, longitude, distanceToDeparturePoint, nearestLocations, cursor);
    }

    /**
     * Groups the nearby airports by city, measured in real distance, and returns either the single
     * nearest airport, when it lies within distanceToDeparturePoint kilometres, or a list of city
     * headers and airports. Closes the cursor it is given, and adds to the list it is given.
     */
    @NonNull
    public List<NearestLocation> findNearestLocationForAirport(double latitude, double longitude,
            int distanceToDeparturePoint, List<NearestLocation> nearestLocations,
            DatabaseBase.CursorWrapper cursor) {
        // One airport row with its city code and distance. Its natural order is ascending
        // distance.
        class Result implements Comparable<Result> {
            final String cityCodeIATA;
            final String airportCodeIATA;
            final double distance;

            Result(String cityCodeIATA, String airportCodeIATA, double distance) {
                this.cityCodeIATA = cityCodeIATA;
                this.airportCodeIATA = airportCodeIATA;
                this.distance = distance;
            }

            @Override
            public int compareTo(Result another) {
                // Compares the distances directly instead of subtracting them, so the result is
                // always -1, 0 or 1.
                return distance > another.distance ? 1 : distance < another.distance ? -1 : 0;
            }
        }
        // Keys are city IATA codes; the null key collects airports that have no city code.
        Map<String, List<Result>> resultsMap = new HashMap<>();
        // Counts distinct groups taken so far. Reading stops when it reaches
        // NEAREST_LOCATIONS_MAX_COUNT.
        int locationsCount = 0;
        // City code of the last accepted row. Consecutive rows of the same city extend the current
        // group without counting a new one.
        String prevCityCodeIATA = null;
        // Distance of the first row read, used as the base of the 50,000 window.
        Double firstLocationDistance = null;
        while (true) {
            if (locationsCount >= NEAREST_LOCATIONS_MAX_COUNT || !cursor.moveToNext()) break;
            String cityCodeIATA = cursor.getString(KEY_SEARCH_CITY_CODE_IATA);
            String airportCodeIATA = cursor.getString(KEY_SEARCH_AIRPORT_CODE_IATA);
            double lat = cursor.getDouble(KEY_SEARCH_LAT);
            double lon = cursor.getDouble(KEY_SEARCH_LON);
            // The SQL orders rows by squared degree difference, so the order is only approximate.
            // The distance computed here is the one used for the window, for the sorting below and
            // in the results.
            double distance = GeoLocationUtils.getDistance(latitude, longitude, lat, lon);
            if (firstLocationDistance == null) {
                firstLocationDistance = distance;
            }
            // A row is kept if it belongs to the same city as the previous row, at any distance,
            // or if it is no more than 50,000 beyond the first row. For example, with a first row
            // at 12,000 a row of another city at 70,000 is 58,000 beyond it, so the loop stops
            // there and later rows are not read.
            if (prevCityCodeIATA != null && prevCityCodeIATA.equals(cityCodeIATA) ||
                    !(distance - firstLocationDistance > NEAREST_LOCATIONS_MAX_DISTANCE_DELTA_METERS)) {
                List<Result> resultsForCity = resultsMap.get(cityCodeIATA);
                if (resultsForCity == null) {
                    resultsForCity = new ArrayList<>(NEAREST_LOCATIONS_MAX_COUNT);
                    resultsMap.put(cityCodeIATA, resultsForCity);
                }
                resultsForCity.add(new Result(cityCodeIATA, airportCodeIATA, distance));
                // A cityless airport always counts as a new group, as does a change of city. Rows
                // A and B of city X followed by two cityless airports give a count of 3. A city
                // that reappears after a different city is counted again but still goes into the
                // same map list.
                if (cityCodeIATA == null || prevCityCodeIATA == null || !prevCityCodeIATA.equals(cityCodeIATA)) {
                    locationsCount++;
                }
                prevCityCodeIATA = cityCodeIATA;
            } else {
                break;
            }
        }
        cursor.close();
        // Each city's airports become one list sorted by distance. Every cityless airport becomes
        // a list of its own, so it is ranked and shown independently.
        List<List<Result>> resultsListList = new ArrayList<>(resultsMap.size());
        for (Map.Entry<String, List<Result>> entry : resultsMap.entrySet()) {
            List<Result> list = entry.getValue();
            if (entry.getKey() == null) {
                // Airports without cities add separately to list
                for (Result result : list) {
                    resultsListList.add(new ArrayList<Result>(1));
                    resultsListList.get(resultsListList.size() - 1).add(result);
                }
            } else {
                Collections.sort(list);
                resultsListList.add(list);
            }
        }
        // Orders the groups by their first element, which is their nearest airport because each
        // list was sorted first. Every list holds at least one result, so get(0) cannot fail here.
        Collections.sort(resultsListList, new Comparator<List<Result>>() {
            @Override
            public int compare(List<Result> lhsList, List<Result> rhsList) {
                double lhs = lhsList.get(0).distance;
                double rhs = rhsList.get(0).distance;
                return lhs > rhs ? 1 : lhs < rhs ? -1 : 0;
            }
        });
        if (!resultsListList.isEmpty()) {
            // This is the nearest accepted airport overall.
            Result result = resultsListList.get(0).get(0);
            // distanceToDeparturePoint is in kilometres and is multiplied by 1000 to match the
            // distance unit, so 30 allows up to 30,000.
            if (result.distance <= distanceToDeparturePoint * 1000) {
                // The airport alone is returned as an airport Location, with no city header and no
                // indent.
                nearestLocations.add(new NearestLocation(getLocationFromAirports(result.airportCodeIATA), null, false, result.distance,false));
            }
        }
        // Reached only when the nearest airport lies beyond the threshold or nothing was found; in
        // the second case the list stays empty.
        if (nearestLocations.isEmpty()) {
            for (List<Result> resultsList : resultsListList) {
                for (int i = 0; i < resultsList.size(); i++) {
                    Result result = resultsList.get(i);
                    // Cityless airports are shown as airport Locations.
                    if (result.cityCodeIATA == null) {
                        nearestLocations.add(new NearestLocation(getLocationFromAirports(result.airportCodeIATA), null, false, result.distance,false));
                    } else if (resultsList.size() == 1) {
                        nearestLocations.add(new NearestLocation(getLocationFromCities(result.cityCodeIATA), null, false, result.distance,false));
                    } else {
                        // A city with several nearby airports gets one header at its nearest
                        // airport's distance, flagged isCityWithFewAirports, followed by each
                        // airport with needIndent set.
                        if (i == 0) {
                            nearestLocations.add(new NearestLocation(getLocationFromCities(result.cityCodeIATA), null, false, result.distance,true));
                        }
                        nearestLocations.add(new NearestLocation(getLocationFromAirports(result.airportCodeIATA), null, true, result.distance,false));
                    }

                }
            }
        }
        return nearestLocations;
    }


    /**
     * Turns every row into a station looked up again by its code through getStationByCode, which
     * costs one extra query per row, then closes the cursor. The distance stored is the squared
     * degree value from the SQL, not a distance in metres.
     */
    @NonNull
    public List<NearestLocation> findNearestLocationForRailway(double latitude, double longitude,
            int distanceToDeparturePoint, List<NearestLocation> nearestLocations,
            DatabaseBase.CursorWrapper cursor) {
        while (cursor.moveToNext()) {
            // getCount is the size of the whole result, so every entry gets the same flag: false
            // when exactly one station was found and true when several were.
            if (cursor.getCount() == 1) {
                nearestLocations.add(new NearestLocation(null, getStationByCode(cursor.getString(KEY_CODE)), false, cursor.getDouble("distance"),false));
            } else {
                nearestLocations.add(new NearestLocation(null, getStationByCode(cursor.getString(KEY_CODE)), false, cursor.getDouble("distance"),true));
            }
        }
        cursor.close();
        return nearestLocations;
    }

    /**
     * Returns the negated coordinate with an explicit sign, so that "Latitude" + result reads as a
     * subtraction. 55.5 gives "-55.5" and -37.2 gives "+37.2".
     */
    private String getLatitudeOrLongitudeStr(double coord) {
        return coord < 0 ? "+" + -coord : "-" + coord;
    }

    /**
     * Full-text search over cities and airports. A key that is empty after trimming returns an
     * empty list without a query; otherwise rows come back in rating order, at most 30.
     */
    public List<Location> find(String key) {
        key = key.trim().toLowerCase();
        String searchKey;
        List<Location> result = new ArrayList<>();
        if (!key.isEmpty()) {
            // An all-Latin key is searched both as typed and in its Russian transliteration,
            // joined by OR, so a key typed in the wrong layout still finds names.
            if (key.matches(EN_PATTERN)) {
                String translit = TranslitUtils.translitENRU(key);
                // For "abc" this gives "a b c " OR the spaced transliteration, each side being a
                // quoted phrase.
                searchKey = "\"" + appendSpaces(key) + "\" OR \"" + appendSpaces(translit) + "\"";
            } else {
                searchKey = "\"" + appendSpaces(key) + "\"";
            }
            // single quotes are doubled so the key stays inside the SQL literal
            String query = String.format(SEARCH_QUERY, searchKey.replace("'", "''"));
            TimeMark time = TimeMark.now();
            DatabaseBase.CursorWrapper cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                result.add(getLocation(cursor));
            }
            cursor.close();
            CommonUtils.logD(TAG, "find request " + time.elapsedMillis());
        }
        return result;
    }

    /**
     * Station search. With newdb false it runs a LIKE prefix match over the station table; with
     * newdb true it runs the full-text query and maps rows with the reader matching that query's
     * aliases. An empty key returns an empty list.
     */
    public List<RailwayStation> findRailway(String key, boolean newdb) {
        key = key.trim().toLowerCase();
        String searchKey;
        List<RailwayStation> result = new ArrayList<>();
        if (!key.isEmpty()) {
            String query ;
            if (!newdb) {
                if (key.matches(EN_PATTERN)) {
                    // Only the transliteration is searched here, not the Latin text as typed, and
                    // it is wrapped in double quotes with a trailing % for a prefix match.
                    searchKey = '\"' + TranslitUtils.translitENRU(key) + '%' + '\"';
                } else {
                    // double quotes are doubled so the key stays inside the quoted pattern
                    searchKey = '\"' + key.replace("\"", "\"\"") + '%' + '\"';
                }
                query = String.format(MY_RAILWAY_SEARCH_QUERY, searchKey, searchKey);
            }
            else {
                // Same phrase building as find, applied to the railway full-text query.
                if (key.matches(EN_PATTERN)) {
                    String translit = TranslitUtils.translitENRU(key);
                    searchKey = "\"" + appendSpaces(key) + "\" OR \"" + appendSpaces(translit) + "\"";
                } else {
                    searchKey = "\"" + appendSpaces(key) + "\"";
                }
                // single quotes are doubled so the key stays inside the SQL literal
                query = String.format(RAILWAY_SEARCH_QUERY_NEW, searchKey.replace("'", "''"));
            }
            TimeMark time = TimeMark.now();
            DatabaseBase.CursorWrapper cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                result.add(newdb ? getRailwayStationfromNewSearch(cursor) : getRailwayStationFromMySearch(cursor));
            }
            cursor.close();
            CommonUtils.logD(TAG, "find request " + time.elapsedMillis());
        }
        return result;
    }

    /**
     * Maps a row that carries the station table's own column names. Station id, city id and
     * coordinates are set only when not null, so null columns leave the RailwayStation defaults.
     */
    public RailwayStation getRailwayStationFromMySearch(DatabaseBase.CursorWrapper cursor) {
        RailwayStation rs = new RailwayStation();
        if (!cursor.isNull(cursor.getColumnIndex(KEY_RAILWAY_STATION_ID))) {
            rs.stationId = cursor.getInt(KEY_RAILWAY_STATION_ID);
        }
        if (!cursor.isNull(cursor.getColumnIndex(KEY_CITY_ID))) {
            rs.cityId = cursor.getInt(KEY_CITY_ID);
        }
        rs.code = cursor.getString(KEY_CODE);
        rs.name = cursor.getString(KEY_RAILWAY_STATION_NAME);
        rs.engName = cursor.getString(KEY_RAILWAY_STATION_ENG_NAME);
        if (!cursor.isNull(cursor.getColumnIndex(KEY_LAT))) {
            rs.latitude = cursor.getDouble(KEY_LAT);
        }
        if (!cursor.isNull(cursor.getColumnIndex(KEY_LON))) {
            rs.longitude = cursor.getDouble(KEY_LON);
        }
        rs.sourceId = cursor.getString(KEY_SOURCE_ID);
        return rs;
    }

    /**
     * Same mapping as getRailwayStationFromMySearch for rows of the full-text railway query.
     */
    public RailwayStation getRailwayStationfromNewSearch(DatabaseBase.CursorWrapper cursor) {
        RailwayStation rs = new RailwayStation();
        if (!cursor.isNull(cursor.getColumnIndex(KEY_RAILWAY_STATION_ID))) {
            rs.stationId = cursor.getInt(KEY_RAILWAY_STATION_ID);
        }
        if (!cursor.isNull(cursor.getColumnIndex(KEY_CITY_ID))) {
            rs.cityId = cursor.getInt(KEY_CITY_ID);
        }
        rs.code = cursor.getString(KEY_CODE);
        rs.name = cursor.getString(KEY_RAILWAY_STATION_NAME);
        // The English name is read from the RailwayStationNameEn alias, because the full-text
        // query renames that column.
        rs.engName = cursor.getString(KEY_SEARCH_RAILWAY_NAME_EN);
        if (!cursor.isNull(cursor.getColumnIndex(KEY_LAT))) {
            rs.latitude = cursor.getDouble(KEY_LAT);
        }
        if (!cursor.isNull(cursor.getColumnIndex(KEY_LON))) {
            rs.longitude = cursor.getDouble(KEY_LON);
        }
        rs.sourceId = cursor.getString(KEY_SOURCE_ID);
        return rs;
    }

    /**
     * Parses the Code column of a rating row.
     */
    public long getPopularRailwayStationCode(DatabaseBase.CursorWrapper cursor) {
        return Long.parseLong(cursor.getString(KEY_CODE));
    }

    /**
     * Builds a Location from a row that uses the KEY_SEARCH_* aliases. A non-null airportId makes
     * it an airport; otherwise it is a city. City fields are read only when cityId is present and
     * stay null otherwise.
     */
    public Location getLocation(DatabaseBase.CursorWrapper cursor) {
        String airportId = cursor.getString(KEY_SEARCH_AIRPORT_ID);
        String cityId = cursor.getString(KEY_SEARCH_CITY_ID);
        boolean isAirport = airportId != null;
        String airportCodeIATA = null;
        String airportCodeCRT = null;
        String airportNameEn = null;
        String airportNameRu = null;
        if (isAirport) {
            airportCodeIATA = cursor.getString(KEY_SEARCH_AIRPORT_CODE_IATA);
            airportCodeCRT = cursor.getString(KEY_SEARCH_AIRPORT_CODE_CRT);
            airportNameEn = cursor.getString(KEY_SEARCH_AIRPORT_NAME_EN);
            airportNameRu = cursor.getString(KEY_SEARCH_AIRPORT_NAME_RU);
        }
        String cityCodeIATA = null;
        String cityCodeCRT = null;
        String cityNameEn = null;
        String cityNameRu = null;
        if (cityId != null) {
            cityCodeIATA = cursor.getString(KEY_SEARCH_CITY_CODE_IATA);
            cityCodeCRT = cursor.getString(KEY_SEARCH_CITY_CODE_CRT);
            cityNameEn = cursor.getString(KEY_SEARCH_CITY_NAME_EN);
            cityNameRu = cursor.getString(KEY_SEARCH_CITY_NAME_RU);
        }
        Location.Country country = new Location.Country(cursor.getString(KEY_SEARCH_COUNTRY_NAME_EN),
                cursor.getString(KEY_SEARCH_COUNTRY_NAME_RU));
        // If either coordinate is null, both are set to 0 so that no Location gets a single
        // coordinate.
        Double lat = cursor.getDouble(KEY_SEARCH_LAT);
        Double lon = cursor.getDouble(KEY_SEARCH_LON);
        if (lat == null || lon == null) {
            lat = 0.;
            lon = 0.;
        }
        // A missing offset becomes Long.MAX_VALUE, which stands for an unknown offset;
        // getOffsetFromGmt0 returns the same value. A stored 180 becomes 10,800,000 ms.
        Long timeZoneOffset = cursor.getLong(KEY_SEARCH_TIME_ZONE_OFFSET);
        // offset is stored in minutes
        timeZoneOffset = timeZoneOffset == null ? Long.MAX_VALUE : timeZoneOffset * 60000L;
        // An airport Location nests a city Location built from the city fields only when cityId
        // exists. A city Location takes the row's country, coordinates and offset directly.
        return isAirport ?
                new Location(cityId == null ? null : new Location(cityCodeIATA, cityCodeCRT, cityNameEn,
                    cityNameRu, cityId), airportCodeIATA, airportCodeCRT, airportNameEn, airportNameRu,
                        country, lat, lon, timeZoneOffset, airportId) :
                new Location(cityCodeIATA, cityCodeCRT, cityNameEn,
                    cityNameRu, country, lat, lon, timeZoneOffset, cityId);
    }

    /**
     * Returns null for a null or empty code without querying. Airports are tried before cities,
     * each by IATA code first and then by CRT code, so a code shared by an airport and a city
     * resolves to the airport.
     */
    public Location getLocation(String code) {
        Location location;
        if (TextUtils.isEmpty(code)) {
            location = null;
        } else {
            location = getLocationFromAirports(code);
            if (location == null) {
                location = getLocationFromCities(code);
            }
        }
        return location;
    }

    /**
     * Same chain as getLocation(String) in the opposite order, so a shared code resolves to the
     * city. There is no empty-code guard, so an empty code still runs the queries.
     */
    public Location getLocationFromCitiesThenFromAirports(String code) {
        Location location = getLocationFromCities(code);
        if (location == null) {
            location = getLocationFromAirports(code);
        }
        return location;
    }

    /**
     * Returns the first station with the given code, or null when there is none, mapped with the
     * station-table reader. The cursor is closed in finally on both paths.
     */
    public RailwayStation getStationByCode(String code) {
        RailwayStation station = null;
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(String.format(RAILWAY_STATION_BY_CODE_SEARCH_QUERY, code), null);
            if (!cursor.moveToFirst()) {
                return station;
            }
            return getRailwayStationFromMySearch(cursor);
        } finally {
            cursor.close();
        }
    }


    /**
     * Looks the code up as an airport IATA code and, when no row matches, as a CRT code. Returns
     * null when both miss. The finally block closes whichever cursor is current, because the first
     * one is closed before the second replaces it.
     */
    public Location getLocationFromAirports(String code) {
        Location location = null;
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(String.format(LOCATION_FROM_AIRPORTS_SEARCH_QUERY, KEY_SEARCH_AIRPORT_CODE_IATA, code), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = database.rawQuery(String.format(LOCATION_FROM_AIRPORTS_SEARCH_QUERY, KEY_SEARCH_AIRPORT_CODE_CRT, code), null);
                if (!cursor.moveToFirst()) {
                    return location;
                }
            }
            return getLocation(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Same IATA-then-CRT lookup against cities, returning null when neither matches.
     */
    public Location getLocationFromCities(String code) {
        Location location = null;
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(String.format(LOCATION_FROM_CITIES_SEARCH_QUERY, KEY_SEARCH_CITY_CODE_IATA, code), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = database.rawQuery(String.format(LOCATION_FROM_CITIES_SEARCH_QUERY, KEY_SEARCH_CITY_CODE_CRT, code), null);
                if (!cursor.moveToFirst()) {
                    return location;
                }
            }
            return getLocation(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks a city up by its CityID, through the cityId alias, and returns null when it is absent.
     */
    public Location getLocationFromCitiesByCityId(String cityId) {
        Location location = null;
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = database.rawQuery(String.format(LOCATION_FROM_CITIES_SEARCH_QUERY, KEY_SEARCH_CITY_ID, cityId), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = database.rawQuery(String.format(LOCATION_FROM_CITIES_SEARCH_QUERY, KEY_SEARCH_CITY_ID, cityId), null);
                if (!cursor.moveToFirst()) {
                    return location;
                }
            }
            return getLocation(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the offset of the code's airport or city in milliseconds. Long.MAX_VALUE means the
     * code is unknown or has no offset.
     */
    public long getOffsetFromGmt0(String code) {
        Location location = getLocation(code);
        return location != null && location.getTimeZoneOffsetMillis() != null ?
                location.getTimeZoneOffsetMillis() : Long.MAX_VALUE;
    }

    /**
     * Returns the country id for an ISO code, or null when no country has it.
     */
    public String getCountryId(String countryISOCode) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            cursor = rawQuery(String.format(COUNTRY_ID_BY_ISO_QUERY, countryISOCode));
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(KEY_COUNTRY_ID);
        } finally {
            cursor.close();
        }
    }

    /**
     * Supplies no create statements to the base class.
     */
    @Override
    protected String[] getCreateTablesIfNotExistSql() {
        return null;
    }

    /**
     * Supplies no drop statements to the base class.
     */
    @Override
    protected String[] getDropTablesSql() {
        return null;
    }

    /**
     * Airports having neither an IATA nor a CRT code are ignored entirely: they are neither stored
     * nor deleted, and their Search rows are left unchanged.
     */
    public void syncAirport(Airport airport) {
        if (!CommonUtils.isStringEmpty(airport.iataCode) || !CommonUtils.isStringEmpty(airport.crtCode)) {
            if (airport.operation) {
                ContentValues values = new ContentValues();
                // Puts the CRT code into the DTO's IATA field, so both the stored IATACode and the
                // Search code use it when no IATA code exists.
                if (CommonUtils.isStringEmpty(airport.iataCode)) airport.iataCode = airport.crtCode;
                values.put(KEY_AIRPORT_ID, airport.airportId);
                values.put(KEY_AIRPORT_CITY_ID, airport.cityId);
                values.put(KEY_COUNTRY_ID, airport.countryId);
                values.put(KEY_AIRPORT_NAME_EN, airport.airportNameEng);
                values.put(KEY_AIRPORT_NAME_RU, airport.airportName);
                values.put(KEY_LAT, airport.latitude);
                values.put(KEY_LON, airport.longitude);
                values.put(KEY_TIME_ZONE_OFFSET, airport.timeOffset);
                values.put(KEY_CODE_IATA, CommonUtils.isStringEmpty(airport.iataCode) ? airport.crtCode : airport.iataCode);
                values.put(KEY_CODE_CRT, airport.crtCode);
                values.put(KEY_SOURCE_ID, airport.sourceId);
                // Upsert by airport id: the update runs first, and a result of zero changed rows
                // means the airport is new, so it is inserted.
                nextUpdate:
                {
                    if (database.update(TABLE_AIRPORTS, values, KEY_AIRPORT_ID + "='" + airport.airportId + "'", null) != 0) {
                        break nextUpdate;
                    }
                    database.insert(TABLE_AIRPORTS, null, values);
                }
            } else {
                // A false operation flag means deletion. syncSearch then removes the Search rows
                // of the airport as well.
                database.delete(TABLE_AIRPORTS, KEY_AIRPORT_ID + "='" + airport.airportId + "'", null);
            }
            // 3 is the search type of airports
            syncSearch(!airport.operation, airport.iataCode, airport.airportId,
                    3, airport.airportNameEng, airport.airportName, airport.sourceId);
        }
    }

    /**
     * Upserts or deletes a station keyed by Code rather than by station id. Search rows are not
     * touched here.
     */
    public void syncRailwayStation(RailwayStation station) {
        // The same condition is shared by the update and the delete.
        String where = String.format("%s='%s'", KEY_CODE, station.code);
        if (station.isUpdate()) {
            ContentValues values = new ContentValues();
            values.put(KEY_RAILWAY_STATION_ID, station.stationId);
            values.put(KEY_COUNTRY_ID, station.countryId);
            values.put(KEY_CITY_ID, station.cityId);
            values.put(KEY_CODE, station.code);
            values.put(KEY_RAILWAY_STATION_NAME, station.name);
            values.put(KEY_RAILWAY_STATION_ENG_NAME, station.engName);
            values.put(KEY_LAT, station.latitude);
            values.put(KEY_LON, station.longitude);
            values.put(KEY_SOURCE_ID, station.sourceId);
            nextUpdate:
            {
                if (database.update(TABLE_RAILWAY_STATION, values, where, null) != 0) {
                    break nextUpdate;
                }
                database.insert(TABLE_RAILWAY_STATION, null, values);
            }
        } else {
            database.delete(TABLE_RAILWAY_STATION, where, null);
        }
    }


    /**
     * Cities without an IATA code are ignored, neither stored nor deleted. Each city's table write
     * and its Search rows are committed as one transaction.
     */
    public void syncCity(City city) {
        if (!CommonUtils.isStringEmpty(city.iataCode)) {
            beginTransaction();
            if (city.operation) {
                ContentValues values = new ContentValues();
                values.put(KEY_CITY_ID, city.cityId);
                values.put(KEY_COUNTRY_ID, city.countryId);
                values.put(KEY_CITY_NAME_EN, city.cityNameEng);
                values.put(KEY_CITY_NAME_RU, city.cityName);
                values.put(KEY_LAT, city.latitude);
                values.put(KEY_LON, city.longitude);
                values.put(KEY_TIME_ZONE_OFFSET, city.timeOffset);
                values.put(KEY_CODE_IATA, city.iataCode);
                values.put(KEY_CODE_CRT, city.crtCode);
                values.put(KEY_SOURCE_ID, city.sourceId);
                nextUpdate:
                {
                    if (database.update(TABLE_CITIES, values, KEY_CITY_ID + "='" + city.cityId + "'", null) != 0) {
                        break nextUpdate;
                    }
                    database.insert(TABLE_CITIES, null, values);
                }
            } else {
                database.delete(TABLE_CITIES, KEY_CITY_ID + "='" + city.cityId + "'", null);
            }
            // 2 is the search type of cities
            syncSearch(!city.operation, city.iataCode, city.cityId, 2,
                    city.cityNameEng, city.cityName, city.sourceId);
            endTransactionSuccessful();
        }
    }

    /**
     * Lowercases the text, then spaces its characters. "ABC" becomes "a b c ".
     */
    private String toLowerCaseAndAppendSpaces(String text) {
        return appendSpaces(text.toLowerCase());
    }

    /**
     * Used for both airports and cities despite the parameter names; type is the Search TypeID.
     * The rows written depend on whether the object has a source id.
     */
    private void syncSearch(boolean needRemove, String iataCode, String id, int type,
                            String airportNameEng, String airportName, String sourceId) {
        // Deletion, or an object without an IATA code, removes every Search row of the object and
        // writes nothing new.
        if (needRemove || CommonUtils.isStringEmpty(iataCode)) {
            database.delete(TABLE_SEARCH, KEY_OBJ_ID + '=' + id, null);
        } else {
            // With no source id all rows of the object are replaced. With a source id only rows
            // lacking one are deleted, so the alt-name rows tagged with that source survive until
            // the rebuild.
            if (sourceId == null) {
                database.delete(TABLE_SEARCH, KEY_OBJ_ID + '=' + id, null);
            } else {
                database.delete(TABLE_SEARCH, KEY_SOURCE_ID + " is null and " + KEY_OBJ_ID + '=' + id, null);
            }
            ContentValues values = new ContentValues();
            // The code is stored lowercased and spaced, so "ABC" becomes "a b c ".
            values.put(KEY_CODE, toLowerCaseAndAppendSpaces(iataCode));
            values.put(KEY_OBJ_ID, id);
            values.put(KEY_TYPE_ID, type);
            // One row is written per available name, English and then Russian, reusing the same
            // values with Name overwritten. If both names are null, no name row is written.
            if (airportNameEng != null) {
                values.put(KEY_NAME, toLowerCaseAndAppendSpaces(airportNameEng));
                database.insert(TABLE_SEARCH, null, values);
            }
            if (airportName != null) {
                values.put(KEY_NAME, toLowerCaseAndAppendSpaces(airportName));
                database.insert(TABLE_SEARCH, null, values);
            }
            // Writes a nameless marker row tying the object to its source. The update rewrites
            // Code, TypeID and SourceID on every sourced row of the object, alt-name rows
            // included, and keeps their Name. Only when there is no sourced row yet is a new one
            // inserted.
            if (sourceId != null) {
                values.remove(KEY_NAME);
                values.put(KEY_SOURCE_ID, sourceId);
                nextUpdate:
                {
                    if (database.update(TABLE_SEARCH, values, KEY_SOURCE_ID + " is not null and " + KEY_OBJ_ID + '=' + id, null) != 0) {
                        break nextUpdate;
                    }
                    database.insert(TABLE_SEARCH, null, values);
                }
                // Queues the source so that its alt names are spread over this object in the later
                // rebuild.
                mSearchUpdatedSourceIds.add(sourceId);
            }
        }
    }

    /**
     * Upserts or deletes an alt name keyed by SourceID and queues the matching Search work for
     * syncAltNamesWhenAirportsAndCitiesSyncIsDone.
     */
    public void syncAltName(AltName altName) {
        if (altName.operation) {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, altName.name);
            values.put(KEY_SOURCE_ID, altName.sourceId);
            nextUpdate:
            {
                if (database.update(TABLE_ALT_NAMES, values, KEY_SOURCE_ID + "='" + altName.sourceId + "'", null) != 0) {
                    break nextUpdate;
                }
                database.insert(TABLE_ALT_NAMES, null, values);
            }
            mSearchUpdatedSourceIds.add(altName.sourceId);
            // A source deleted and then re-added within the same sync is no longer treated as
            // removed.
            if (mSearchRemovedSourceIds.contains((altName.sourceId))) {
                mSearchRemovedSourceIds.remove(altName.sourceId);
            }
        } else {
            database.delete(TABLE_ALT_NAMES, KEY_SOURCE_ID + "='" + altName.sourceId + "'", null);
            mSearchRemovedSourceIds.add(altName.sourceId);
        }
    }

    /**
     * Meant to run after the airport and city syncs of a pass, since it reads the Search rows they
     * wrote. It first drops the Search rows of removed sources, then rebuilds every updated source
     * in its own transaction. The two sets are not cleared here.
     */
    public void syncAltNamesWhenAirportsAndCitiesSyncIsDone() {
        for (String removedSourceId : mSearchRemovedSourceIds) {
            database.delete(TABLE_SEARCH, KEY_SOURCE_ID + "='" + removedSourceId + "'", null);
        }
        for (String updatedSourceId : mSearchUpdatedSourceIds) {
            beginTransaction();
            // Both the alt names and the object list are read before the delete below, because the
            // object list comes from the very rows that the delete removes.
            List<String> altNames = getAltNames(updatedSourceId);
            List<SearchItem> searchItems = getSearchItemsWithDifferentObjectIds(updatedSourceId);
            // Removes the marker rows and the old alt-name rows of this source. If the source has
            // no alt names, nothing is reinserted, so its objects keep no sourced rows.
            database.delete(TABLE_SEARCH, KEY_SOURCE_ID + "='" + updatedSourceId + "'", null);
            // Inserts one row per object and alt name; two objects with three names give six rows.
            // The code is copied as stored, since it is already spaced, while the names are spaced
            // here.
            for (SearchItem searchItem : searchItems) {
                for (String altName : altNames) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_CODE, searchItem.code);
                    values.put(KEY_OBJ_ID, searchItem.id);
                    values.put(KEY_TYPE_ID, searchItem.type);
                    values.put(KEY_NAME, toLowerCaseAndAppendSpaces(altName));
                    values.put(KEY_SOURCE_ID, updatedSourceId);
                    database.insert(TABLE_SEARCH, null, values);
                }
            }
            endTransactionSuccessful();
            CommonUtils.sleep(0);
        }
    }

    /**
     * Empties both pending sets, so nothing queued carries over into the next sync.
     */
    public void onSyncStopped() {
        mSearchRemovedSourceIds.clear();
        mSearchUpdatedSourceIds.clear();
    }

    /**
     * Returns the non-null alt names stored for a source.
     */
    private List<String> getAltNames(String sourceId) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            List<String> altNames = new ArrayList<>();
            cursor = query(TABLE_ALT_NAMES, KEY_SOURCE_ID + "='" + sourceId + "' and " +
                    KEY_NAME + " is not null", null);
            while (cursor.moveToNext()) {
                altNames.add(cursor.getString(KEY_NAME));
            }
            return altNames;
        } finally {
            cursor.close();
        }
    }

    /**
     * Grouping by ObjID yields one item per object, so an object holding several alt-name rows for
     * the source is not rebuilt more than once.
     */
    private List<SearchItem> getSearchItemsWithDifferentObjectIds(String sourceId) {
        DatabaseBase.CursorWrapper cursor = null;
        try {
            List<SearchItem> searchItems = new ArrayList<>();
            cursor = database.query(TABLE_SEARCH, null, KEY_SOURCE_ID + "='" + sourceId + "'",
                    null, KEY_OBJ_ID, null, null);
            while (cursor.moveToNext()) {
                SearchItem searchItem = new SearchItem();
                searchItem.code = cursor.getString(KEY_CODE);
                searchItem.id = cursor.getString(KEY_OBJ_ID);
                searchItem.type = cursor.getInt(KEY_TYPE_ID);
                searchItems.add(searchItem);
            }
            return searchItems;
        } finally {
            cursor.close();
        }
    }

    /**
     * Code, ObjID and TypeID of one sourced Search row, kept between reading and reinserting.
     */
    private static class SearchItem {
        String code;
        String id;
        int type;
    }

    /**
     * Upserts a country by id, or deletes it when the operation flag is false.
     */
    public void syncCountry(Country country) {
        if (country.operation) {
            ContentValues values = new ContentValues();
            values.put(KEY_COUNTRY_ID, country.countryId);
            values.put(KEY_COUNTRY_NAME_EN, country.countryNameEng);
            values.put(KEY_COUNTRY_NAME_RU, country.countryName);
            values.put(KEY_COUNTRY_ISO, country.isoCode);
            values.put(KEY_SOURCE_ID, country.sourceId);
            nextUpdate:
            {
                if (database.update(TABLE_COUNTRIES, values, KEY_COUNTRY_ID + "='" + country.countryId + "'", null) != 0) {
                    break nextUpdate;
                }
                database.insert(TABLE_COUNTRIES, null, values);
            }
        } else {
            database.delete(TABLE_COUNTRIES, KEY_COUNTRY_ID + "='" + country.countryId + "'", null);
        }
    }

    /**
     * Empties the air rating table, so that a fresh set of ratings can be inserted.
     */
    public void clearSearchRatings() {
        clearTable(TABLE_SEARCH_RATINGS);
    }

    /**
     * Always inserts and never checks for an existing row, so loading the same code twice leaves
     * two rows. SEARCH_QUERY takes the MAX of such rows.
     */
    public void syncSearchRating(SearchRating searchRating) {
        ContentValues values = new ContentValues();
        values.put(KEY_CNT, searchRating.cnt);
        values.put(KEY_CODE_IATA, searchRating.iataCode);
        values.put(KEY_CODE_CRT, searchRating.crtCode);
        values.put(KEY_COUNTRY_ISO, searchRating.isoCode);
        database.insert(TABLE_SEARCH_RATINGS, null, values);
    }

    /**
     * Empties the railway rating table before a fresh load.
     */
    public void clearRailwaySearchRating() {
        clearTable(TABLE_RAILWAY_SEARCH_RATING);
    }

    /**
     * Always inserts, like syncSearchRating.
     */
    public void syncRailwaySearchRating(RailwaySearchRating searchRating) {
        ContentValues v = new ContentValues();
        v.put(KEY_CODE, searchRating.code);
        v.put(KEY_CNT, searchRating.count);
        database.insert(TABLE_RAILWAY_SEARCH_RATING, null, v);
    }

        /**
         * Upserts or deletes a dictionary entry identified by the pair of type code and value.
         */
        public void syncRailwayEntityDict(RailwayEntityDict entity) {
        String where = String.format("%s='%s' and %s='%s'", KEY_RAILWAY_ENTITY_TYPE_CODE, entity.typeCode, KEY_RAILWAY_ENTITY_VALUE, entity.value);
        if (entity.isUpdate()) {
            ContentValues v = new ContentValues();
            v.put(KEY_RAILWAY_ENTITY_TYPE_CODE, entity.typeCode);
            v.put(KEY_RAILWAY_ENTITY_VALUE, entity.value);
            v.put(KEY_RAILWAY_ENTITY_RESULT,entity.result);
            nextUpdate:
            {
                if (database.update(TABLE_RAILWAY_ENTITY, v, where, null) != 0) {
                    break nextUpdate;
                }
                database.insert(TABLE_RAILWAY_ENTITY, null, v);
            }
        } else {
            database.delete(TABLE_RAILWAY_ENTITY, where, null);
        }
    }

    /**
     * One row of the nearest-location list. Airport mode sets location and leaves station null;
     * railway mode does the opposite.
     */
    public class NearestLocation {
        public final Location location;
        public final RailwayStation station;
        /**
         * Set on airports listed under a city header.
         */
        public final boolean needIndent;
        /**
         * Taken from GeoLocationUtils.getDistance in airport mode, and the squared degree value
         * from SQL in railway mode.
         */
        public final double distance;
        /**
         * In airport mode, marks the header of a city that has several nearby airports. In railway
         * mode, it is true whenever more than one station was found.
         */
        public final boolean isCityWithFewAirports;

        private NearestLocation(Location location,RailwayStation station, boolean needIndent,
                                double distance, boolean isCityWithFewAirports) {
            this.location = location;
            this.station = station;
            this.needIndent = needIndent;
            this.distance = distance;
            this.isCityWithFewAirports = isCityWithFewAirports;
        }
    }
}
