/*
 * Part of the stand-in for the booking API server (see BookingServer): flight search, availability
 * check and fare rules, computed from the request on the server's own data set (ReferenceData).
 * Answers have the shapes of the app's FaresType and CheckAvailabilityType.
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Flights {

    private static final String[] AIRPLANES = {"Airbus A320", "Boeing 737-800", "Sukhoi Superjet 100"};
    /** Each Moscow airport's Aeroexpress station. */
    private static final Map<String, String> AEROEXPRESS_STATIONS =
            Map.of("SVO", "Москва, Белорусский вокзал", "DME", "Москва, Павелецкий вокзал", "VKO", "Москва, Киевский вокзал");

    static final String RULES_RU = "ПРАВИЛА ТАРИФА. Возврат билета до вылета разрешён со сбором 2500 руб. "
            + "Обмен до вылета разрешён со сбором 1500 руб. плюс разница в тарифе. Неявка на рейс: билет не возвращается.";
    static final String RULES_EN = "FARE RULES. Refund before departure is permitted for a fee of RUB 2500. "
            + "Changes before departure are permitted for a fee of RUB 1500 plus any fare difference. No-show: non-refundable.";

    /** One fare search: the parsed query and the fares answered. */
    static final class Search {
        String responseId;
        final List<String[]> route = new ArrayList<>();   // {from code, to code}
        final List<LocalDate> dates = new ArrayList<>();
        int adults, children, infants;
        String travelClass;                                // ECONOMY, BUSINESS, FIRST
        final List<JsonObject> fares = new ArrayList<>();
        final List<double[]> prices = new ArrayList<>();  // per fare: adult base, adult taxes, child base, child taxes, infant base
        boolean international;
    }

    /** A checked fare: what a booking refers to by its ResponseId. */
    static final class Selection {
        String responseId;
        Search search;
        JsonObject fare;
        double[] prices;
        final List<JsonObject> flights = new ArrayList<>();
        JsonArray insurances;
        JsonArray transfers;

        double total() {
            return search.adults * (prices[0] + prices[1]) + search.children * (prices[2] + prices[3]) + search.infants * prices[4];
        }

        boolean international() {
            return search.international;
        }
    }

    private final Map<String, Search> mSearches = new ConcurrentHashMap<>();
    private final Map<String, Selection> mSelections = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger(1);

    Selection selection(String responseId) {
        return responseId == null ? null : mSelections.get(responseId);
    }

    /**
     * query: "FROM-TO/yyyy-MM-dd[/FROM-TO/yyyy-MM-dd...]/adults-children-infants/class/direct".
     * Returns null for a query that does not have that form; unknown places give no fares.
     */
    JsonObject search(String query) {
        String[] parts = query.split("/");
        if (parts.length < 5 || (parts.length - 3) % 2 != 0) return null;
        Search s = new Search();
        try {
            for (int i = 0; i < parts.length - 3; i += 2) {
                String[] fromTo = parts[i].split("-");
                if (fromTo.length != 2) return null;
                s.route.add(fromTo);
                s.dates.add(LocalDate.parse(parts[i + 1], Json.DATE));
            }
            String[] pax = parts[parts.length - 3].split("-");
            s.adults = Integer.parseInt(pax[0]);
            s.children = Integer.parseInt(pax[1]);
            s.infants = Integer.parseInt(pax[2]);
        } catch (DateTimeParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        s.travelClass = parts[parts.length - 2].toUpperCase();
        s.responseId = "fares-" + mIds.getAndIncrement();

        List<String> airlines = new ArrayList<>();
        airlines.add("SU");
        boolean known = s.adults + s.children > 0;
        for (String[] fromTo : s.route) {
            for (String code : fromTo) {
                ReferenceData.City c = ReferenceData.city(code);
                if (c == null) {
                    known = false;
                } else if (!c.countryId.equals("1")) {
                    s.international = true;
                    String airline = c == ReferenceData.PAR ? "AF" : c == ReferenceData.BER ? "LH" : null;
                    if (airline != null && !airlines.contains(airline)) airlines.add(airline);
                }
            }
            if (known && ReferenceData.city(fromTo[0]) == ReferenceData.city(fromTo[1])) known = false;
        }
        if (!s.international) {
            airlines.add("S7");
            airlines.add("UT");
        }

        JsonArray data = new JsonArray();
        JsonArray references = new JsonArray();
        if (known) {
            for (int f = 0; f < airlines.size(); f++) {
                JsonObject fare = fare(s, f, airlines.get(f));
                s.fares.add(fare);
                data.add(fare);
                references.add(Json.obj("Code", airlines.get(f), "Name", ReferenceData.airlineName(airlines.get(f))));
            }
            // two cheaper fares with one change, via the cities of the shortest detour: 1 h 30 and 5 h 10 on the ground
            for (int c = 0; c < 2; c++) {
                String airline = c == 0 ? "UT" : "S7";
                JsonObject fare = connectingFare(s, airlines.size() + c, airline, c, c == 0 ? 90 : 310);
                s.fares.add(fare);
                data.add(fare);
                if (!airlines.contains(airline)) references.add(Json.obj("Code", airline, "Name", ReferenceData.airlineName(airline)));
            }
            mSearches.put(s.responseId, s);
        }
        return Json.obj("ResponseId", s.responseId, "Data", data,
                "References", Json.obj("TopAirlines", null, "Airlines", references, "Timetable", timetable(s)));
    }

    private JsonObject fare(Search s, int f, String airline) {
        double km = 0;
        JsonArray segments = new JsonArray();
        for (int si = 0; si < s.route.size(); si++) {
            ReferenceData.Airport from = pick(s.route.get(si)[0], airline);
            ReferenceData.Airport to = pick(s.route.get(si)[1], airline);
            double distance = ReferenceData.distanceKm(from.lat, from.lon, to.lat, to.lon);
            km += distance;
            long minutes = Math.round((45 + distance / 750 * 60) / 5) * 5;
            JsonArray flights = new JsonArray();
            for (int k = 0; k < 2; k++) {
                LocalDateTime departure = s.dates.get(si).atTime(LocalTime.of(7 + 2 * f + 10 * k, 5 + 10 * f));
                flights.add(flight(s, si * 10 + k, airline, 100 + 100 * f + 10 * si + k, from, to, departure, minutes, f));
            }
            segments.add(Json.obj("indexSegment", si, "stopsCount", 0, "flights", flights));
        }
        double classFactor = "BUSINESS".equals(s.travelClass) ? 3 : "FIRST".equals(s.travelClass) ? 5 : 1;
        double adultBase = round10((1500 + 3.5 * km) * classFactor * (1 + 0.08 * f) * dayFactor(s.dates));
        double adultTaxes = round10(adultBase * 0.12) + (s.international ? 1500 : 500);
        double childBase = round10(adultBase * 0.75);
        double infantBase = round10(adultBase * 0.1);
        double[] prices = {adultBase, adultTaxes, childBase, adultTaxes, infantBase};
        s.prices.add(prices);
        double total = s.adults * (adultBase + adultTaxes) + s.children * (childBase + adultTaxes) + s.infants * infantBase;
        return Json.obj("index", f, "magicprice", null, "airlines", ReferenceData.airlineName(airline), "airlinesCode", airline,
                "serviceClass", s.travelClass, "prices", Json.arr(total), "segments", segments);
    }

    /** A fare whose flights change in the via-th nearest city off the direct line, at 85% (then 80%) of the direct price. */
    private JsonObject connectingFare(Search s, int f, String airline, int via, int stopMinutes) {
        double km = 0;
        JsonArray segments = new JsonArray();
        for (int si = 0; si < s.route.size(); si++) {
            ReferenceData.Airport from = pick(s.route.get(si)[0], airline);
            ReferenceData.Airport to = pick(s.route.get(si)[1], airline);
            km += ReferenceData.distanceKm(from.lat, from.lon, to.lat, to.lon);
            List<ReferenceData.City> hubs = new ArrayList<>();
            for (ReferenceData.City c : ReferenceData.CITIES) if (c != from.city && c != to.city) hubs.add(c);
            hubs.sort(java.util.Comparator.comparingDouble(c -> ReferenceData.distanceKm(from.lat, from.lon, c.lat, c.lon)
                    + ReferenceData.distanceKm(c.lat, c.lon, to.lat, to.lon)));
            ReferenceData.Airport hub = pick(hubs.get(via).iata, airline);
            long first = Math.round((45 + ReferenceData.distanceKm(from.lat, from.lon, hub.lat, hub.lon) / 750 * 60) / 5) * 5;
            long second = Math.round((45 + ReferenceData.distanceKm(hub.lat, hub.lon, to.lat, to.lon) / 750 * 60) / 5) * 5;
            JsonArray flights = new JsonArray();
            for (int k = 0; k < 2; k++) {
                LocalDateTime departure = s.dates.get(si).atTime(LocalTime.of(6 + 10 * k, 20 + 10 * via));
                JsonObject flight = flight(s, si * 10 + k, airline, 500 + 100 * via + 10 * si + k, from, hub, departure, first, f);
                LocalDateTime onward = departure.plusMinutes(first + stopMinutes + hub.city.offsetMinutes - from.city.offsetMinutes);
                JsonObject leg2 = flight(s, si * 10 + k, airline, 550 + 100 * via + 10 * si + k, hub, to, onward, second, f)
                        .getAsJsonArray("flightLegs").get(0).getAsJsonObject();
                flight.getAsJsonArray("flightLegs").add(leg2);
                flight.addProperty("time", Json.duration(first + stopMinutes + second));
                flight.add("stops", Json.arr(Json.obj("time", Json.duration(stopMinutes), "city", Json.obj(
                        "city", hub.city.nameRu, "airport", hub.nameRu, "code", hub.iata, "country", hub.city.countryIso()))));
                flights.add(flight);
            }
            segments.add(Json.obj("indexSegment", si, "stopsCount", 1, "flights", flights));
        }
        double classFactor = "BUSINESS".equals(s.travelClass) ? 3 : "FIRST".equals(s.travelClass) ? 5 : 1;
        double adultBase = round10((1500 + 3.5 * km) * classFactor * (0.85 - 0.05 * via) * dayFactor(s.dates));
        double adultTaxes = round10(adultBase * 0.12) + (s.international ? 1500 : 500);
        double[] prices = {adultBase, adultTaxes, round10(adultBase * 0.75), adultTaxes, round10(adultBase * 0.1)};
        s.prices.add(prices);
        double total = s.adults * (prices[0] + prices[1]) + s.children * (prices[2] + prices[3]) + s.infants * prices[4];
        return Json.obj("index", f, "magicprice", null, "airlines", ReferenceData.airlineName(airline), "airlinesCode", airline,
                "serviceClass", s.travelClass, "prices", Json.arr(total), "segments", segments);
    }

    /** For a city with several airports each airline flies from its own hub there. */
    private static ReferenceData.Airport pick(String code, String airline) {
        List<ReferenceData.Airport> airports = ReferenceData.airports(code);
        int hub = 0;
        for (String[] a : ReferenceData.AIRLINES) if (a[0].equals(airline)) hub = Integer.parseInt(a[2]);
        return airports.get(hub % airports.size());
    }

    private static JsonObject flight(Search s, int index, String airline, int number, ReferenceData.Airport from,
                                     ReferenceData.Airport to, LocalDateTime departure, long minutes, int f) {
        // times are local at each end
        LocalDateTime arrival = departure.plusMinutes(minutes + to.city.offsetMinutes - from.city.offsetMinutes);
        String classCode = "BUSINESS".equals(s.travelClass) ? "C" : "FIRST".equals(s.travelClass) ? "F" : "Y";
        int seats = index % 10 == 0 ? 9 : 4;   // the later flight of a segment has fewer seats left
        JsonObject leg = Json.obj(
                "from", point(from), "to", point(to),
                "fromDate", departure.format(Json.DATE), "toDate", arrival.format(Json.DATE),
                "fromTime", departure.format(Json.TIME), "toTime", arrival.format(Json.TIME),
                "flightNo", String.valueOf(number), "airplane", AIRPLANES[f % AIRPLANES.length],
                "classCode", classCode, "operatingAirlineCode", airline, "flightClass", s.travelClass,
                "airline", ReferenceData.airlineName(airline), "airlineCode", airline, "fareBasis", classCode + "FLX",
                "availSeats", String.valueOf(seats), "time", Json.duration(minutes),
                "LuggageInfo", Json.obj("title", "Багаж", "info", "1 место до 23 кг"),
                "FareFamilyFeature", null, "techLandings", new JsonArray(), "TransitVisaInfoText", null);
        return Json.obj("index", index, "minAvailSeats", seats, "time", Json.duration(minutes), "stops", new JsonArray(),
                "flightLegs", Json.arr(leg));
    }

    /** A leg's flight as orders and cards name it: the airline code, then the number ("S7 600"). */
    static String flightName(JsonObject leg) {
        return leg.get("operatingAirlineCode").getAsString() + " " + leg.get("flightNo").getAsString();
    }

    private static JsonObject point(ReferenceData.Airport a) {
        return Json.obj("terminal", a.city == ReferenceData.MOW ? "D" : null, "city", a.city.nameRu, "airport", a.nameRu,
                "code", a.iata, "country", ReferenceData.countryIso(a.city.countryId));
    }

    /** Midweek flights are cheaper, Friday and Sunday ones dearer; a trip takes the mean of its days. */
    static double dayFactor(List<LocalDate> dates) {
        double[] byDay = {1.0, 0.9, 0.85, 1.0, 1.15, 1.05, 1.2};   // Monday .. Sunday
        double sum = 0;
        for (LocalDate d : dates) sum += byDay[d.getDayOfWeek().getValue() - 1];
        return sum / dates.size();
    }

    /**
     * Prices for the days around the search: one table per outbound day (±3 days); each holds the
     * return days (±3) of a round trip, or the day itself for one way. Each is the cheapest fare
     * found, priced for those days.
     */
    private static JsonArray timetable(Search s) {
        JsonArray tables = new JsonArray();
        if (s.fares.isEmpty()) return tables;
        double min = Double.MAX_VALUE;
        for (JsonObject fare : s.fares) min = Math.min(min, fare.getAsJsonArray("prices").get(0).getAsDouble());
        for (int d = -3; d <= 3; d++) {
            LocalDate day = s.dates.get(0).plusDays(d);
            JsonArray values = new JsonArray();
            if (s.dates.size() == 1) {
                values.add(Json.obj("Price", round10(min * dayFactor(List.of(day)) / dayFactor(s.dates)), "OperationalDay", Json.dateTime(day)));
            } else {
                for (int r = -3; r <= 3; r++) {
                    LocalDate back = s.dates.get(1).plusDays(r);
                    if (back.isBefore(day)) continue;
                    values.add(Json.obj("Price", round10(min * dayFactor(List.of(day, back)) / dayFactor(s.dates)),
                            "OperationalDay", Json.dateTime(back)));
                }
            }
            tables.add(Json.obj("OperationalDay", Json.dateTime(day), "Values", values));
        }
        return tables;
    }

    /**
     * The availability answer for one fare and one flight per segment ("2,11"), or null when the
     * search, the fare or the flights are not known.
     */
    JsonObject checkAvailability(String responseId, int fareIndex, String flightIndexes) {
        Search s = responseId == null ? null : mSearches.get(responseId);
        if (s == null || fareIndex < 0 || fareIndex >= s.fares.size() || flightIndexes == null) return null;
        JsonObject fare = s.fares.get(fareIndex);
        String[] wanted = flightIndexes.split(",");
        JsonArray segments = fare.getAsJsonArray("segments");
        if (wanted.length != segments.size()) return null;

        Selection sel = new Selection();
        sel.search = s;
        sel.fare = fare;
        sel.prices = s.prices.get(fareIndex);
        JsonArray termSegments = new JsonArray();
        for (int si = 0; si < segments.size(); si++) {
            JsonObject found = null;
            for (com.google.gson.JsonElement e : segments.get(si).getAsJsonObject().getAsJsonArray("flights")) {
                if (e.getAsJsonObject().get("index").getAsString().equals(wanted[si].trim())) found = e.getAsJsonObject();
            }
            if (found == null) return null;
            sel.flights.add(found);
            termSegments.add(Json.obj("indexSegment", si, "stopsCount", segments.get(si).getAsJsonObject().get("stopsCount"),
                    "flights", Json.arr(found)));
        }
        // more passengers with seats than a chosen flight has left: not available; each later flight
        // than a segment's first adds 10% to the base prices
        int later = 0, seats = Integer.MAX_VALUE;
        for (JsonObject flight : sel.flights) {
            if (flight.get("index").getAsInt() % 10 != 0) later++;
            seats = Math.min(seats, flight.get("minAvailSeats").getAsInt());
        }
        if (s.adults + s.children > seats) return Json.obj("IsAvailable", false, "ResponseId", null);
        if (later > 0) {
            sel.prices = sel.prices.clone();
            for (int i = 0; i < 5; i += 2) sel.prices[i] = round10(sel.prices[i] * (1 + 0.1 * later));
        }
        sel.responseId = "avia-" + mIds.getAndIncrement();

        JsonArray prices = new JsonArray();
        if (s.adults > 0) prices.add(price("Adult", s.adults, sel.prices[0], sel.prices[1]));
        if (s.children > 0) prices.add(price("Child", s.children, sel.prices[2], sel.prices[3]));
        if (s.infants > 0) prices.add(price("Infant", s.infants, sel.prices[4], 0));

        int people = s.adults + s.children + s.infants;
        sel.insurances = Json.arr(
                insurance("Medical", "Медицинская страховка в поездке", 350 * people, "Медицинские расходы", "до 50 000 EUR"),
                insurance("Accident", "Страхование от несчастного случая", 200 * people, "Несчастный случай", "до 500 000 руб."),
                insurance("Cancellation", "Страховка от невыезда", (int) Math.round(sel.total() * 0.05), "Отмена поездки",
                        "возврат стоимости билетов"));

        // Aeroexpress to the Moscow airports
        sel.transfers = new JsonArray();
        JsonObject firstLeg = sel.flights.get(0).getAsJsonArray("flightLegs").get(0).getAsJsonObject();
        String fromCode = firstLeg.getAsJsonObject("from").get("code").getAsString();
        String station = AEROEXPRESS_STATIONS.get(fromCode);
        if (station != null) {
            sel.transfers.add(Json.obj("Id", 1, "Date", firstLeg.get("fromDate").getAsString() + "T00:00:00",
                    "From", Json.obj("typeName", "Вокзал", "name", station),
                    "To", Json.obj("typeName", "Аэропорт", "name", ReferenceData.airport(fromCode).nameRu),
                    "Timeline", Json.arr(Json.obj("DayPeriod", "0", "Times", Json.arr(
                            Json.obj("d", "05:30", "a", "06:05"), Json.obj("d", "06:30", "a", "07:05"))),
                            Json.obj("DayPeriod", "1", "Times", Json.arr(
                                    Json.obj("d", "12:00", "a", "12:35"), Json.obj("d", "15:00", "a", "15:35")))),
                    "Price", 500 * (s.adults + s.children)));
        }
        mSelections.put(sel.responseId, sel);

        return Json.obj(
                "AvailabilityResponseId", sel.responseId,
                "ResponseId", sel.responseId,
                "IsAvailable", true,
                "Tariff", Json.obj("Charset", "LAT", "Gds", s.international ? "AMADEUS" : "SIRENA2000", "Prices", prices,
                        "segments", termSegments),
                "Documents", documents(s.international),
                "Insurances", sel.insurances,
                "AirlineRules", Json.arr(Json.obj("Text", "Регистрация на рейс закрывается за 40 минут до вылета.")),
                "InputValidation", Json.obj("Email", Json.obj(
                        "ErrorEmpty", "Укажите e-mail",
                        "ErrorIncorrect", "E-mail указан неверно",
                        "PatternTyping", "/^[^\\s@]*@?[^\\s@]*$/",
                        "PatternSubmit", "/^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$/")),
                "Upt", s.international ? RULES_EN : RULES_RU,   // the GDS of foreign flights writes its rules in English
                "BonusMessage", null,
                "TransferInfo", sel.transfers);
    }

    /** The fare rules of a checked fare translated into Russian, or null when the id is unknown. */
    JsonObject translation(String responseId) {
        return selection(responseId) == null ? null : Json.obj("Upt", RULES_RU);
    }

    private static JsonObject price(String type, int count, double base, double taxes) {
        return Json.obj("PassengerType", type, "Count", count, "BasePrice", base, "Taxes", taxes, "Discount", 0, "ExtraCharge", 0);
    }

    static JsonObject insurance(String type, String description, int total, String policyTitle, String policyDescription) {
        return Json.obj("Type", type, "Agency", "Alfa", "Descriptions", description, "TotalAmount", total,
                "Policies", Json.arr(Json.obj("Title", policyTitle, "Description", policyDescription)));
    }

    /** Accepted documents per age category (Min/Max in years, sent as strings like the real API). */
    static JsonArray documents(boolean international) {
        JsonObject passport = variant("Паспорт РФ", "/^\\d{10}$/", "10 цифр без пробелов", "Серия и номер, 10 цифр",
                "14", "", "PASSPORT", "False");
        JsonObject international_ = variant("Загранпаспорт", "/^\\d{9}$/", "9 цифр без пробелов", "Номер, 9 цифр",
                "", "", "INTERNATIONAL_PASSPORT", "True");
        JsonObject foreign = variant("Иностранный документ", "/^[A-Za-z0-9]{5,15}$/", "От 5 до 15 латинских букв и цифр",
                "Номер документа", "", "", "FOREIGN_PASSPORT", "True");
        JsonObject birth = variant("Свидетельство о рождении", "/^[IVXLCivxlc]{1,6}[А-Яа-яЁё]{2}\\d{6}$/",
                "Римские цифры, две русские буквы и 6 цифр", "Например, IVАБ123456", "", "14", "BIRTH_CERTIFICATE", "False");
        JsonArray adult = international ? Json.arr(international_, foreign) : Json.arr(passport, international_, foreign);
        JsonArray child = international ? Json.arr(international_, foreign) : Json.arr(birth, international_, foreign);
        return Json.arr(Json.obj("AgeCategory", "ADULT", "Documents", adult),
                Json.obj("AgeCategory", "CHILD", "Documents", child),
                Json.obj("AgeCategory", "INFANT", "Documents", child));
    }

    static JsonObject variant(String shortName, String pattern, String error, String tip, String min, String max, String sysName,
                              String expirable) {
        return Json.obj("ShortWebName", shortName, "Pattern", pattern, "ErrorText", error, "Tip", tip, "Min", min, "Max", max,
                "SysName", sysName, "Expirable", expirable);
    }

    static double round10(double value) {
        return Math.round(value / 10) * 10;
    }
}
