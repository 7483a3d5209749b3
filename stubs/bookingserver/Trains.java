/*
 * Part of the stand-in for the booking API server (see BookingServer): train search and the
 * availability check with carriages and their seat schemes (Railcar / Storey / Block / Coupe /
 * Berth / Seat, keys as the app's train_dto classes read them), computed from the request on the
 * server's own stations (ReferenceData). Seats booked through the server are no longer offered.
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class Trains {

    static final class Carriage {
        final int index, number, seats;
        final String category;

        Carriage(int index, int number, String category) {
            this.index = index;
            this.number = number;
            this.category = category;
            this.seats = "COUPE".equals(category) ? 36 : "PLATZKART".equals(category) ? 54 : 72;
        }
    }

    static final class SeatSet {
        final int index;
        final String category;
        final double adultTariff;
        final List<Carriage> carriages = new ArrayList<>();

        SeatSet(int index, String category, double adultTariff) {
            this.index = index;
            this.category = category;
            this.adultTariff = adultTariff;
        }
    }

    static final class Train {
        int index;
        String number, displayNumber, name, category;
        ReferenceData.Station from, to;
        LocalDateTime departure, arrival;
        final List<SeatSet> seatSets = new ArrayList<>();

        long minutes() {
            return Duration.between(departure, arrival).toMinutes();
        }

        /** Seats are kept per train run, so two searches of the same train see the same bookings. */
        String key(int carriageNumber) {
            return number + "/" + departure.toLocalDate() + "/" + carriageNumber;
        }
    }

    static final class Search {
        String responseId;
        ReferenceData.Station from, to;
        LocalDate date;
        int adults, children, infants;
        final List<Train> trains = new ArrayList<>();

        int seats() {
            return adults + children;
        }
    }

    /** A checked seat set of one train: what a railway booking refers to by its ResponseId. */
    static final class Selection {
        String responseId;
        Search search;
        Train train;
        SeatSet seatSet;
        JsonArray insurances;
    }

    private final Map<String, Search> mSearches = new ConcurrentHashMap<>();
    private final Map<String, Selection> mSelections = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> mTaken = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger(1);

    Selection selection(String responseId) {
        return responseId == null ? null : mSelections.get(responseId);
    }

    /** Trains from one station to another on a date ("yyyy-MM-dd"); null for a malformed request. */
    JsonObject search(String fromCode, String toCode, String date, int adults, int children, int infants) {
        Search s = new Search();
        try {
            s.date = LocalDate.parse(date, Json.DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
        s.from = ReferenceData.station(fromCode);
        s.to = ReferenceData.station(toCode);
        s.adults = adults;
        s.children = children;
        s.infants = infants;
        s.responseId = "trains-" + mIds.getAndIncrement();
        if (s.from != null && s.to != null && s.from.city != s.to.city && s.seats() > 0) {
            ReferenceData.Station from = s.from.nameEn.contains("(all stations)") ? ReferenceData.mainStation(s.from.city) : s.from;
            ReferenceData.Station to = s.to.nameEn.contains("(all stations)") ? ReferenceData.mainStation(s.to.city) : s.to;
            double km = 1.2 * ReferenceData.distanceKm(from.lat, from.lon, to.lat, to.lon);
            String letter = from.city == ReferenceData.MOW ? "А" : "Ч";
            s.trains.add(train(0, "002" + letter, "Красная стрела", "FIRM", from, to, s.date.atTime(23, 30), km / 65,
                    new String[]{"COUPE", "PLATZKART"}, new double[]{1.9, 1.0}, km));
            if (km < 800) {
                s.trains.add(train(1, "752" + letter, "Сапсан", "HIGHSPEED", from, to, s.date.atTime(7, 0), km / 160,
                        new String[]{"SITTING"}, new double[]{2.2}, km));
            } else {
                s.trains.add(train(1, "104" + letter, null, "FAST", from, to, s.date.atTime(12, 40), km / 80,
                        new String[]{"COUPE", "PLATZKART"}, new double[]{1.7, 0.9}, km));
            }
            s.trains.add(train(2, "056" + letter, null, "PASSENGER", from, to, s.date.atTime(15, 20), km / 60,
                    new String[]{"COUPE", "SITTING"}, new double[]{1.5, 0.7}, km));
            mSearches.put(s.responseId, s);
        }
        JsonArray trains = new JsonArray();
        for (Train t : s.trains) trains.add(trainJson(s, t, null, false));
        return availability(s, s.responseId, trains, null, null);
    }

    private static Train train(int index, String number, String name, String category, ReferenceData.Station from,
                               ReferenceData.Station to, LocalDateTime departure, double hours, String[] categories,
                               double[] tariffPerKm, double km) {
        Train t = new Train();
        t.index = index;
        t.number = number;
        t.displayNumber = number;
        t.name = name;
        t.category = category;
        t.from = from;
        t.to = to;
        t.departure = departure;
        t.arrival = departure.plusMinutes(Math.round(hours * 60 / 5) * 5);
        int carriageNumber = 1;
        for (int i = 0; i < categories.length; i++) {
            SeatSet set = new SeatSet(i, categories[i], Flights.round10(300 + tariffPerKm[i] * km));
            for (int c = 0; c < 2; c++) set.carriages.add(new Carriage(c, carriageNumber++, categories[i]));
            t.seatSets.add(set);
        }
        return t;
    }

    /** Seat n of a carriage is free unless the data set marks it sold or a booking took it. */
    private boolean isFree(Train t, Carriage c, int n) {
        Set<Integer> taken = mTaken.get(t.key(c.number));
        return (n * 7 + c.number * 3 + t.index) % 5 != 0 && (taken == null || !taken.contains(n));
    }

    /** Takes count free seats numbered from..to of a carriage; null (nothing taken) when there are not enough. */
    synchronized List<Integer> take(Train t, Carriage c, int from, int to, int count) {
        List<Integer> seats = new ArrayList<>();
        for (int n = Math.max(1, from); n <= Math.min(c.seats, to) && seats.size() < count; n++) {
            if (isFree(t, c, n)) seats.add(n);
        }
        if (seats.size() < count) return null;
        mTaken.computeIfAbsent(t.key(c.number), k -> new HashSet<>()).addAll(seats);
        return seats;
    }

    synchronized void release(Train t, Carriage c, List<Integer> seats) {
        Set<Integer> taken = mTaken.get(t.key(c.number));
        if (taken != null) taken.removeAll(seats);
    }

    /** Odd berths are the lower ones (platzkart side berths 37..54 too); seats count as lower. */
    static boolean isLower(String category, int n) {
        return "SITTING".equals(category) || n % 2 == 1;
    }

    /** Per seat of a set: adult tariff, adult service margin, child tariff, child margin (children pay 60 %). */
    static double[] seatPrice(SeatSet set, double factor) {
        double adult = Flights.round10(set.adultTariff * factor);
        double child = Flights.round10(adult * 0.6);
        return new double[]{adult, Flights.round10(adult * 0.05), child, Flights.round10(child * 0.05)};
    }

    /** Lower berths cost 15 % more than upper ones; seats of a sitting carriage all cost the same. */
    static double factor(SeatSet set, int seat) {
        return !"SITTING".equals(set.category) && isLower(set.category, seat) ? 1.15 : 1.0;
    }

    /** Price of a seat set for the searched passengers (infants ride free, without a seat). */
    private static JsonObject price(Search s, SeatSet set, double factor) {
        double[] p = seatPrice(set, factor);
        double total = s.adults * (p[0] + p[1]) + s.children * (p[2] + p[3]);
        JsonArray parts = new JsonArray();
        if (s.adults > 0) {
            parts.add(Json.obj("Code", "AdultPrice", "Value", p[0]));
            parts.add(Json.obj("Code", "AdultMargin", "Value", p[1]));
        }
        if (s.children > 0) {
            parts.add(Json.obj("Code", "ChildPrice", "Value", p[2]));
            parts.add(Json.obj("Code", "ChildMargin", "Value", p[3]));
        }
        return Json.obj("PriceSteps", Json.arr(Json.obj("Code", "OriginalPrice", "TotalPrice", total, "PriceParts", parts)),
                "Currency", "RUB", "TotalPrice", total);
    }

    private JsonObject trainJson(Search s, Train t, String onlyCategory, boolean withSchemes) {
        JsonArray seatSets = new JsonArray();
        for (SeatSet set : t.seatSets) {
            if (onlyCategory != null && !onlyCategory.equals(set.category)) continue;
            JsonArray carriages = new JsonArray();
            for (Carriage c : set.carriages) carriages.add(carriageJson(t, c, withSchemes));
            boolean berths = !"SITTING".equals(set.category);
            seatSets.add(Json.obj(
                    "Price", withSchemes ? price(s, set, 1.0) : null,
                    "MinPrice", price(s, set, 1.0),
                    "MaxPrice", berths ? price(s, set, 1.15) : null,
                    "Carriages", carriages,
                    "Category", set.category,
                    "OriginalServiceGrade", berths ? "2K" : "2C",
                    "ServiceGrade", berths ? "2K" : "2C",
                    "ServiceGradeDescription", berths ? "Постельное бельё, питание не включено" : "Без питания",
                    "Carrier", "ФПК", "Owner", "ФПК",
                    "TwoSeatsPrice", false, "BonusValueEnabled", 0, "BonusValue", 0, "FourSeatsPrice", false,
                    "NonSpeciality", false, "WOSeats", false, "Handicapped", false, "GenderDiff", false,
                    "Bedding", berths, "Meals", 0,
                    "index", set.index));
        }
        return Json.obj(
                "Number", t.number, "DisplayNumber", t.displayNumber, "Name", t.name == null ? "" : t.name,
                "From", t.from.nameRu, "FromStationCode", t.from.code, "FromStationTitle", t.from.nameRu,
                "PassengerFrom", t.from.nameRu, "PassengerFromCode", t.from.code,
                "To", t.to.nameRu, "ToStationCode", t.to.code, "ToStationTitle", t.to.nameRu,
                "PassengerTo", t.to.nameRu, "PassengerToCode", t.to.code,
                "DepartureDateTime", Json.dateTime(t.departure), "TrainDepartureDate", Json.dateTime(t.departure),
                "ArrivalDateTime", Json.dateTime(t.arrival),
                "Category", t.category, "Brand", t.name,
                "TrainTime", Json.obj("TimeSpanString", timeSpan(t.minutes())),
                "SeatSets", seatSets,
                "index", t.index,
                "RemoteCheckIn", true,
                "SpecialDiscount", 0);
    }

    /** "hh:mm", or "d.hh:mm" from a day on (the app's TimeSpanString forms). */
    private static String timeSpan(long minutes) {
        String hm = String.format("%02d:%02d", minutes % (24 * 60) / 60, minutes % 60);
        return minutes >= 24 * 60 ? (minutes / (24 * 60)) + "." + hm : hm;
    }

    private JsonObject carriageJson(Train t, Carriage c, boolean withScheme) {
        StringBuilder free = new StringBuilder();
        int total = 0, lower = 0, upper = 0;
        for (int n = 1; n <= c.seats; n++) {
            if (!isFree(t, c, n)) continue;
            if (free.length() > 0) free.append(',');
            free.append(n);
            total++;
            if (isLower(c.category, n)) lower++; else upper++;
        }
        boolean sitting = "SITTING".equals(c.category);
        return Json.obj(
                "Seats", free.toString(),
                "SittingCount", sitting ? total : 0,
                "LowerCount", sitting ? 0 : lower,
                "UpperCount", sitting ? 0 : upper,
                "TotalCount", total,
                "Category", c.category,
                "SchemaJson", withScheme ? scheme(t, c) : null,
                "Number", c.number,
                "RemoteCheckIn", true, "TwoStorey", false,
                "SideLowerCount", 0, "SideUpperCount", 0,
                "TwoSeatsPrice", false, "FourSeatsPrice", false, "IsDirectCarriage", false,
                "MaleCount", 0, "FemaleCount", 0, "EntireCount", 0, "MixedCount", 0,
                "index", c.index,
                "MiddleCount", 0, "SideMiddleCount", 0);
    }

    /**
     * The seat scheme drawn over the asset DB's templates: background "coupe_bg" / "platzkart_bg"
     * / "sitting_bg" (320 x 980, compartments of 100 from y = 40, aisle at x 140..180), berths
     * "lower|upper_left|right|side", seats "left|right".
     */
    private JsonObject scheme(Train t, Carriage c) {
        String type = c.category.toLowerCase();
        JsonObject storey;
        if ("SITTING".equals(c.category)) {
            JsonArray seats = new JsonArray();
            for (int n = 1; n <= c.seats; n++) {
                int row = (n - 1) / 4, place = (n - 1) % 4;
                int left = place < 2 ? 20 + 60 * place : 200 + 60 * (place - 2);
                int top = 50 + row * 50;
                JsonObject seat = Json.obj("@number", String.valueOf(n), "@align", place % 2 == 0 ? "left" : "right",
                        "@top", String.valueOf(top), "@left", String.valueOf(left));
                if (isFree(t, c, n)) seat.addProperty("@available", "1");
                seats.add(seat);
            }
            JsonObject block = Json.obj("@type", type, "@width", "320", "seat", seats);
            storey = Json.obj("@level", "1", "@bg-id", "1",
                    "block", Json.arr(Json.obj("@desc", "salon", "@length", "900", "blocks", Json.obj("block", Json.arr(block)))));
        } else {
            JsonArray coupes = new JsonArray();
            for (int k = 0; k < 9; k++) {
                JsonArray berths = new JsonArray();
                int y = 40 + 100 * k;
                for (int b = 0; b < 4; b++) {
                    int n = 4 * k + b + 1;
                    boolean lowerBerth = b % 2 == 0;
                    berths.add(berth(t, c, n, lowerBerth ? "lower" : "upper", b < 2 ? "left" : "right",
                            lowerBerth ? 20 : 80, b < 2 ? y + 15 : y + 55));
                }
                if ("PLATZKART".equals(c.category)) {
                    berths.add(berth(t, c, 37 + 2 * k, "lower", "side", 220, y + 35));
                    berths.add(berth(t, c, 38 + 2 * k, "upper", "side", 270, y + 35));
                }
                coupes.add(Json.obj("@type", type, "berth", berths));
            }
            storey = Json.obj("@level", "1", "@bg-id", "1", "block", Json.arr(Json.obj("@desc", "coupes", "@length", "900", "coupe", coupes)));
        }
        return Json.obj("railcar", Json.obj(
                "bgimages", Json.obj("bgimage", Json.arr(Json.obj("@id", "1", "@name", type + "_bg"))),
                "@name", type,
                "@xmlns", null,
                "storey", Json.arr(storey)));
    }

    private JsonObject berth(Train t, Carriage c, int n, String level, String align, int left, int top) {
        JsonObject berth = Json.obj("@number", String.valueOf(n), "@level", level, "@align", align,
                "@top", String.valueOf(top), "@left", String.valueOf(left));
        if (isFree(t, c, n)) berth.addProperty("@available", "1");
        return berth;
    }

    /**
     * The check of one train's seat set (by its category) in a search: the train with that seat
     * set only (priced for the searched passengers), its carriages with seat schemes, the route and
     * the documents; null when the search or train is unknown or it has no such seats left.
     */
    JsonObject checkAvailability(String responseId, int trainIndex, String category) {
        Search s = responseId == null ? null : mSearches.get(responseId);
        if (s == null) return null;
        Train train = null;
        for (Train t : s.trains) if (t.index == trainIndex) train = t;
        if (train == null) return null;
        SeatSet set = null;
        for (SeatSet x : train.seatSets) if (x.category.equals(category)) set = x;
        if (set == null) return null;
        int free = 0;
        for (Carriage c : set.carriages) for (int n = 1; n <= c.seats; n++) if (isFree(train, c, n)) free++;
        if (free < s.seats()) return null;

        Selection sel = new Selection();
        sel.responseId = "rail-" + mIds.getAndIncrement();
        sel.search = s;
        sel.train = train;
        sel.seatSet = set;
        sel.insurances = Json.arr(Flights.insurance("Accident", "Страхование от несчастного случая в поезде", 100 * s.seats(),
                "Несчастный случай", "до 1 000 000 руб."));
        mSelections.put(sel.responseId, sel);

        JsonObject route = Json.obj(
                "Route", Json.arr(Json.obj("Title", train.from.nameRu), Json.obj("Title", train.to.nameRu)),
                "DepartureDateTime", Json.dateTime(train.departure),
                "ArrivalDateTime", Json.dateTime(train.arrival),
                "DurationXml", Json.duration(train.minutes()),
                "Category", train.category);
        return availability(s, sel.responseId, Json.arr(trainJson(s, train, category, true)), route, sel.insurances);
    }

    private static JsonObject availability(Search s, String responseId, JsonArray trains, JsonObject route, JsonArray insurances) {
        JsonObject data = Json.obj(
                "Trains", trains,
                "Request", Json.obj("Adults", s.adults, "Children", s.children, "Infants", s.infants, "Seats", s.seats(),
                        "To", s.to == null ? null : s.to.code, "Date", Json.dateTime(s.date)),
                "Direction", "Туда",
                "Status", "OK",
                "AdultRestriction", restriction(Json.arr("PASSPORT", "INTERNATIONAL_PASSPORT", "FOREIGN_PASSPORT"), 10, 120),
                "ChildRestriction", restriction(Json.arr("BIRTH_CERTIFICATE", "INTERNATIONAL_PASSPORT", "FOREIGN_PASSPORT"), 5, 10),
                "InfantRestriction", restriction(Json.arr("BIRTH_CERTIFICATE"), 0, 5),
                "ResponseErrors", new JsonArray());
        JsonObject passport = Flights.variant("Паспорт РФ", "/^\\d{10}$/", "10 цифр без пробелов", "Серия и номер, 10 цифр",
                "14", "", "PASSPORT", "False");
        JsonObject international = Flights.variant("Загранпаспорт", "/^\\d{9}$/", "9 цифр без пробелов", "Номер, 9 цифр",
                "", "", "INTERNATIONAL_PASSPORT", "True");
        JsonObject foreign = Flights.variant("Иностранный документ", "/^[A-Za-z0-9]{5,15}$/", "От 5 до 15 латинских букв и цифр",
                "Номер документа", "", "", "FOREIGN_PASSPORT", "True");
        JsonObject birth = Flights.variant("Свидетельство о рождении", "/^[IVXLCivxlc]{1,6}[А-Яа-яЁё]{2}\\d{6}$/",
                "Римские цифры, две русские буквы и 6 цифр", "Например, IVАБ123456", "", "14", "BIRTH_CERTIFICATE", "False");
        JsonArray documents = Json.arr(
                Json.obj("AgeCategory", "Adult", "Documents", Json.arr(passport, international, foreign)),
                Json.obj("AgeCategory", "Child", "Documents", Json.arr(birth, international, foreign)),
                Json.obj("AgeCategory", "Infant", "Documents", Json.arr(birth)));
        return Json.obj("Documents", documents, "ResponseId", responseId, "SearchId", s.responseId, "Data", data,
                "Route", route, "Insurances", insurances == null ? new JsonArray() : insurances);
    }

    private static JsonObject restriction(JsonArray docTypes, int from, int to) {
        return Json.obj("AllowedDocTypes", docTypes, "Charset", "CYR", "PatronymicRequired", true, "AgeFrom", from, "AgeTo", to);
    }
}
