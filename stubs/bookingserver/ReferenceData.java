/*
 * Part of the stand-in for the booking API server (see BookingServer): the server's own small
 * reference data set. It holds the same countries, cities, airports and railway stations (same
 * ids and codes) as the app's shipped asset DB src/main/assets/ozon.travel.sqlite, and answers
 * the sync call from it.
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class ReferenceData {

    /** The date the data set was last changed (after the app's shipped database); a client synced at or after it gets no sections. */
    static final String LAST_IMPORT_DATE = "2026-11-01T00:00:00";

    // id, ISO code, name (ru), name (en)
    static final String[][] COUNTRIES = {
            {"1", "RU", "Россия", "Russia"}, {"2", "DE", "Германия", "Germany"}, {"3", "FR", "Франция", "France"},
            {"4", "BY", "Беларусь", "Belarus"}, {"5", "KZ", "Казахстан", "Kazakhstan"}, {"6", "UA", "Украина", "Ukraine"},
            {"7", "IT", "Италия", "Italy"}, {"8", "ES", "Испания", "Spain"}, {"9", "GB", "Великобритания", "United Kingdom"},
            {"10", "US", "США", "United States"}, {"11", "CN", "Китай", "China"}, {"12", "TR", "Турция", "Turkey"},
            {"13", "FI", "Финляндия", "Finland"}, {"14", "AM", "Армения", "Armenia"}, {"15", "UZ", "Узбекистан", "Uzbekistan"},
    };
    static final String[] ISO3 = {"RUS", "DEU", "FRA", "BLR", "KAZ", "UKR", "ITA", "ESP", "GBR", "USA", "CHN", "TUR", "FIN", "ARM", "UZB"};

    static final class City {
        final String id, countryId, nameRu, nameEn, iata, crt;
        final int offsetMinutes;
        final double lat, lon;

        City(String id, String countryId, String nameRu, String nameEn, String iata, String crt, int offsetMinutes, double lat, double lon) {
            this.id = id; this.countryId = countryId; this.nameRu = nameRu; this.nameEn = nameEn; this.iata = iata; this.crt = crt;
            this.offsetMinutes = offsetMinutes; this.lat = lat; this.lon = lon;
        }

        String countryIso() {
            return COUNTRIES[Integer.parseInt(countryId) - 1][1];
        }
    }

    static final class Airport {
        final String id, nameRu, nameEn, iata, crt;
        final City city;
        final double lat, lon;

        Airport(String id, City city, String nameRu, String nameEn, String iata, String crt, double lat, double lon) {
            this.id = id; this.city = city; this.nameRu = nameRu; this.nameEn = nameEn; this.iata = iata; this.crt = crt;
            this.lat = lat; this.lon = lon;
        }
    }

    static final class Station {
        final long id;
        final City city;
        final String code, nameRu, nameEn;
        final double lat, lon;

        Station(long id, City city, String code, String nameRu, String nameEn, double lat, double lon) {
            this.id = id; this.city = city; this.code = code; this.nameRu = nameRu; this.nameEn = nameEn; this.lat = lat; this.lon = lon;
        }
    }

    static final City MOW = new City("1001", "1", "Москва", "Moscow", "MOW", "МОВ", 180, 55.7558, 37.6173);
    static final City LED = new City("1002", "1", "Санкт-Петербург", "Saint Petersburg", "LED", "СПТ", 180, 59.9386, 30.3141);
    static final City AER = new City("1003", "1", "Сочи", "Sochi", "AER", "СОЧ", 180, 43.5855, 39.7231);
    static final City KZN = new City("1004", "1", "Казань", "Kazan", "KZN", "КЗН", 180, 55.7961, 49.1064);
    static final City BER = new City("1005", "2", "Берлин", "Berlin", "BER", "БЕР", 60, 52.52, 13.405);
    static final City PAR = new City("1006", "3", "Париж", "Paris", "PAR", "ПАР", 60, 48.8566, 2.3522);
    static final City[] CITIES = {MOW, LED, AER, KZN, BER, PAR};

    static final Airport[] AIRPORTS = {
            new Airport("2001", MOW, "Шереметьево", "Sheremetyevo", "SVO", "ШРМ", 55.9726, 37.4146),
            new Airport("2002", MOW, "Домодедово", "Domodedovo", "DME", "ДМД", 55.4088, 37.9063),
            new Airport("2003", MOW, "Внуково", "Vnukovo", "VKO", "ВНК", 55.5915, 37.2615),
            new Airport("2004", LED, "Пулково", "Pulkovo", "LED", "ПЛК", 59.8003, 30.2625),
            new Airport("2005", AER, "Сочи", "Sochi", "AER", "СОЧ", 43.4499, 39.9566),
            new Airport("2006", KZN, "Казань", "Kazan", "KZN", "КЗН", 55.6062, 49.2787),
            new Airport("2007", BER, "Тегель", "Tegel", "TXL", "ТГЛ", 52.5597, 13.2877),
            new Airport("2008", BER, "Шёнефельд", "Schoenefeld", "SXF", "ШНФ", 52.38, 13.5225),
            new Airport("2009", PAR, "Шарль-де-Голль", "Charles de Gaulle", "CDG", "ШДГ", 49.0097, 2.5479),
            new Airport("2010", PAR, "Орли", "Orly", "ORY", "ОРЛ", 48.7262, 2.3652),
    };

    static final Station[] STATIONS = {
            new Station(3001, MOW, "2000000", "Москва (все вокзалы)", "Moscow (all stations)", 55.7558, 37.6173),
            new Station(3002, MOW, "2006004", "Москва Ленинградский вокзал", "Moscow Leningradsky", 55.7765, 37.655),
            new Station(3003, MOW, "2000003", "Москва Казанский вокзал", "Moscow Kazansky", 55.774, 37.6563),
            new Station(3004, MOW, "2000002", "Москва Ярославский вокзал", "Moscow Yaroslavsky", 55.7767, 37.6573),
            new Station(3005, MOW, "2000001", "Москва Курский вокзал", "Moscow Kursky", 55.7574, 37.6614),
            new Station(3006, MOW, "2000005", "Москва Павелецкий вокзал", "Moscow Paveletsky", 55.7296, 37.6403),
            new Station(3007, MOW, "2000007", "Москва Киевский вокзал", "Moscow Kievsky", 55.7433, 37.5659),
            new Station(3008, MOW, "2000006", "Москва Белорусский вокзал", "Moscow Belorussky", 55.7766, 37.5817),
            new Station(3009, LED, "2004000", "Санкт-Петербург (все вокзалы)", "Saint Petersburg (all stations)", 59.9386, 30.3141),
            new Station(3010, LED, "2004001", "Санкт-Петербург Главный", "Saint Petersburg Glavny", 59.93, 30.3617),
            new Station(3011, KZN, "2060500", "Казань Пассажирская", "Kazan Passazhirskaya", 55.7877, 49.0998),
            new Station(3012, AER, "2064130", "Сочи", "Sochi", 43.5888, 39.7286),
            new Station(3013, AER, "2064788", "Адлер", "Adler", 43.4402, 39.9105),
    };

    // IATA code, name; each flies from its Moscow hub (index into AIRPORTS)
    static final String[][] AIRLINES = {
            {"SU", "Аэрофлот", "0"}, {"S7", "S7 Airlines", "1"}, {"UT", "ЮТэйр", "2"},
            {"AF", "Air France", "0"}, {"LH", "Lufthansa", "1"},
    };

    static final String[][] CARRIAGE_TYPES = {
            {"COMMON", "Общий"}, {"SITTING", "Сидячий"}, {"PLATZKART", "Плацкартный"}, {"COUPE", "Купе"}, {"LUX", "СВ"}, {"SOFT", "Мягкий"},
    };
    static final String[][] TRAIN_CATEGORIES = {
            {"PASSENGER", "Пассажирский"}, {"FAST", "Скорый"}, {"FIRM", "Фирменный"}, {"HIGHSPEED", "Скоростной"},
    };

    private ReferenceData() {
    }

    /** A city by its IATA code, or the city of an airport with that code; null when unknown. */
    static City city(String code) {
        for (City c : CITIES) if (c.iata.equalsIgnoreCase(code)) return c;
        Airport a = airport(code);
        return a == null ? null : a.city;
    }

    static Airport airport(String code) {
        for (Airport a : AIRPORTS) if (a.iata.equalsIgnoreCase(code)) return a;
        return null;
    }

    /** The airports a search code stands for: the airport itself, or all airports of a city. */
    static List<Airport> airports(String code) {
        List<Airport> result = new ArrayList<>();
        for (City c : CITIES) {
            if (c.iata.equalsIgnoreCase(code)) {
                for (Airport x : AIRPORTS) if (x.city == c) result.add(x);
                return result;
            }
        }
        Airport a = airport(code);
        if (a != null) result.add(a);
        return result;
    }

    static Station station(String code) {
        for (Station s : STATIONS) if (s.code.equals(code)) return s;
        return null;
    }

    /** The station a train of a city stops at: the first real station (not the "all stations" entry). */
    static Station mainStation(City city) {
        for (Station s : STATIONS) if (s.city == city && !s.nameEn.contains("(all stations)")) return s;
        return null;
    }

    static String airlineName(String code) {
        for (String[] a : AIRLINES) if (a[0].equals(code)) return a[1];
        return code;
    }

    static String countryIso(String countryId) {
        return COUNTRIES[Integer.parseInt(countryId) - 1][1];
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The sync answer: one object whose keys name sections (see the app's Sync). A client that
     * already has LAST_IMPORT_DATE gets only the settings section with that date.
     */
    static JsonObject sync(String lastImportDate) {
        JsonObject result = new JsonObject();
        boolean full = lastImportDate == null || lastImportDate.compareTo(LAST_IMPORT_DATE) < 0;
        if (full) {
            JsonArray countries = new JsonArray();
            JsonArray citizenships = new JsonArray();
            for (int i = 0; i < COUNTRIES.length; i++) {
                String[] c = COUNTRIES[i];
                countries.add(Json.obj("CountryID", c[0], "ISOCode", c[1], "CountryName", c[2], "CountryNameEng", c[3],
                        "SourceID", null, "Operation", true));
                citizenships.add(Json.obj("CitizenshipID", c[0], "ISOCode", c[1], "ISO3Code", ISO3[i], "CitizenshipName", c[2],
                        "CitizenshipNameEng", c[3]));
            }
            result.add("CountryLstGet", countries);
            result.add("CitizenshipLstGet", citizenships);

            JsonArray cities = new JsonArray();
            for (City c : CITIES) {
                cities.add(Json.obj("CityID", c.id, "CityName", c.nameRu, "CityNameEng", c.nameEn, "CountryID", c.countryId,
                        "IATACode", c.iata, "CRTCode", c.crt, "TimeOffset", c.offsetMinutes, "Latitude", c.lat, "Longitude", c.lon,
                        "SourceID", "S" + c.id, "Operation", true));
            }
            result.add("CityLstGet", cities);

            JsonArray airports = new JsonArray();
            for (Airport a : AIRPORTS) {
                airports.add(Json.obj("AirportID", a.id, "AirportName", a.nameRu, "AirportNameEng", a.nameEn, "CityID", a.city.id,
                        "CountryID", a.city.countryId, "IATACode", a.iata, "CRTCode", a.crt, "TimeOffset", a.city.offsetMinutes,
                        "Latitude", a.lat, "Longitude", a.lon, "SourceID", "S" + a.id, "Operation", true));
            }
            result.add("AirportLstGet", airports);

            JsonArray airlines = new JsonArray();
            for (int i = 0; i < AIRLINES.length; i++) {
                airlines.add(Json.obj("AirlineID", String.valueOf(i + 1), "AirlineName", AIRLINES[i][1], "IATACode", AIRLINES[i][0],
                        "ICAOCode", null, "CRTCode", null, "Operation", true));
            }
            result.add("AirlineLstGet", airlines);

            JsonArray ratings = new JsonArray();
            long count = 1000;
            for (City c : CITIES) {
                ratings.add(Json.obj("CRTCode", c.crt, "IATACode", c.iata, "ISOCode", c.countryIso(), "Cnt", count));
                count -= 100;
            }
            result.add("SearchRatingLstGet", ratings);

            JsonArray stations = new JsonArray();
            JsonArray stationRatings = new JsonArray();
            count = 1000;
            for (Station s : STATIONS) {
                stations.add(Json.obj("RailwayStationID", s.id, "RailwayStationName", s.nameRu, "RailwayStationNameEng", s.nameEn,
                        "SourceID", null, "CityID", Long.parseLong(s.city.id), "CountryID", Long.parseLong(s.city.countryId),
                        "Code", s.code, "Latitude", s.lat, "Longitude", s.lon, "Operation", true));
                stationRatings.add(Json.obj("Code", s.code, "Cnt", count));
                count -= 50;
            }
            result.add("RailwayStationLstGet", stations);
            result.add("SearchRatingRailwayLstGet", stationRatings);

            JsonArray dictionary = new JsonArray();
            dictionary.add(Json.obj("EntityTypeCode", "RailwayTicketType", "EntityValue", "ERegistration",
                    "EntityResult", "Электронная регистрация", "Operation", true));
            for (String[] t : CARRIAGE_TYPES) {
                dictionary.add(Json.obj("EntityTypeCode", "RailwayCarriageType", "EntityValue", t[0], "EntityResult", t[1], "Operation", true));
            }
            for (String[] t : TRAIN_CATEGORIES) {
                dictionary.add(Json.obj("EntityTypeCode", "RailwayTrainCategory", "EntityValue", t[0], "EntityResult", t[1], "Operation", true));
            }
            result.add("EntityDictionaryLstGet", dictionary);
        }
        result.add("MobileSettingsLstGet", Json.arr(Json.obj("SettingID", "LastImportDate", "SettingValue", LAST_IMPORT_DATE,
                "SettingData", null)));
        return result;
    }
}
