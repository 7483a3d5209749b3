/*
 * Part of the stand-in for the booking API server (see BookingServer): the configured test user's
 * existing trips, a data set of its own (flights, a train and a hotel stay; paid, booked and past),
 * which the server books for that user when it is built; the hotel stays' answers; and the info
 * cards (in the card XML the app's ozon360 Parser reads) and push messages the server computes
 * about a user's orders.
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class UserOrders {

    /** The service keeps its calendar in Moscow time: trip days count from today there. */
    static final ZoneOffset MOSCOW = ZoneOffset.ofHours(3);
    /** Card times with an RFC 822 offset ("+0300"): Android's and the JDK's SimpleDateFormat both read it for the app's ZZZZZ. */
    private static final DateTimeFormatter CARD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /** A hotel stay: the hotel, the room and the nights from the check-in day. */
    static final class Hotel {
        final long hotelId, cityId;
        final String name, city, room, mealRu, mealEn, cancelConditions;
        final int stars, nights;
        final double perNight;
        LocalDate dateIn;

        Hotel(long hotelId, String name, long cityId, String city, int stars, String room, String mealRu, String mealEn,
              String cancelConditions, int nights, double perNight) {
            this.hotelId = hotelId; this.name = name; this.cityId = cityId; this.city = city; this.stars = stars; this.room = room;
            this.mealRu = mealRu; this.mealEn = mealEn; this.cancelConditions = cancelConditions; this.nights = nights;
            this.perNight = perNight;
        }

        LocalDate dateOut() {
            return dateIn.plusDays(nights);
        }

        double price() {
            return nights * perNight;
        }
    }

    /** One trip: where and when, who travels, what was added, and how far it has come. */
    static final class Trip {
        final String kind, from, to;           // "avia" (airport or city codes), "rail" (station codes) or "hotel"
        final int days;                        // departure or check-in, days from today (Moscow)
        final int bookedHoursAgo;
        final String[][] people;               // last name, first name, age category
        final String[] insurances;
        final boolean aeroexpress, paid, scheduleChanged;
        Hotel hotel;

        Trip(String kind, String from, String to, int days, int bookedHoursAgo, String[][] people, String[] insurances,
             boolean aeroexpress, boolean paid, boolean scheduleChanged) {
            this.kind = kind; this.from = from; this.to = to; this.days = days; this.bookedHoursAgo = bookedHoursAgo;
            this.people = people; this.insurances = insurances; this.aeroexpress = aeroexpress; this.paid = paid;
            this.scheduleChanged = scheduleChanged;
        }

        /** Passengers in the shape of the app's booking requests. */
        JsonArray passengers() {
            JsonArray result = new JsonArray();
            for (int i = 0; i < people.length; i++) {
                result.add(Json.obj("LastName", people[i][0], "FirstName", people[i][1], "AgeCategory", people[i][2],
                        "DocumentType", "PASSPORT", "DocumentInfo", "45" + (10 + i) + "55" + (1000 + 37 * i), "DocumentExpiryDate", null));
            }
            return result;
        }

        JsonArray insuranceChoice() {
            JsonArray result = new JsonArray();
            for (String type : insurances) result.add(Json.obj("Type", type));
            return result;
        }
    }

    private static final String[] IVAN = {"Петров", "Иван", "ADULT"};
    private static final String[] ANNA = {"Петрова", "Анна", "ADULT"};
    private static final String[] MARIA = {"Сидорова", "Мария", "ADULT"};

    private UserOrders() {
    }

    static LocalDate today() {
        return LocalDate.now(MOSCOW);
    }

    /** The configured user's trips, in booking order (the newest last). */
    static List<Trip> trips() {
        Trip hotel = new Trip("hotel", "AER", "AER", 1, 9 * 24 - 1, new String[][]{IVAN, ANNA}, new String[0], false, true, false);
        hotel.hotel = new Hotel(5001, "Гранд Отель Жемчужина", 1003, "Сочи", 4, "Стандартный двухместный номер",
                "Завтрак включён", "Breakfast included", "Бесплатная отмена за 3 дня до заезда", 3, 6500);
        hotel.hotel.dateIn = today().plusDays(hotel.days);
        return Arrays.asList(
                new Trip("avia", "LED", "MOW", -40, 50 * 24, new String[][]{IVAN, MARIA}, new String[0], false, true, false),
                new Trip("avia", "MOW", "AER", 1, 9 * 24, new String[][]{IVAN, ANNA}, new String[]{"Medical", "Accident"}, true, true, false),
                hotel,
                new Trip("rail", "2000003", "2060500", 6, 3 * 24, new String[][]{IVAN, MARIA}, new String[]{"Accident"}, false, true, false),
                new Trip("rail", "2060500", "2000003", 12, 5, new String[][]{IVAN}, new String[0], false, false, false),
                new Trip("avia", "MOW", "LED", 20, 2, new String[][]{IVAN}, new String[0], false, false, true));
    }

    /** A hotel stay as the app's ClientOrderHotelSegmentType. */
    static JsonObject hotelSegment(BookingServer.Order o, long clientId) {
        Hotel h = o.hotel;
        return Json.obj("ClientOrderID", o.id, "ClientOrderPosID", o.posId, "ClientID", clientId,
                "DateIn", Json.dateTime(h.dateIn), "DateOut", Json.dateTime(h.dateOut()), "BookingDepth", "1",
                "Descript", h.room + ", " + h.nights + " ночи", "RoomType", h.room, "CancelConditions", h.cancelConditions,
                "BreakFastTypeRu", h.mealRu, "BreakFastTypeEn", h.mealEn, "MealTypeRu", h.mealRu, "MealTypeEn", h.mealEn,
                "StarRating", h.stars, "HotelID", h.hotelId, "HotelName", h.name, "CityID", h.cityId, "CityName", h.city);
    }

    // info cards

    /**
     * The cards about the given orders changed since lastUpdate (UTC, a date or date and time; null
     * for all) that are not over yet, as the infocards answer lists them: a cancelled order's cards
     * as deleted (Operation 0), so the app removes them.
     */
    static JsonArray cards(List<BookingServer.Order> orders, String host, String lastUpdate) {
        JsonArray result = new JsonArray();
        ZonedDateTime now = ZonedDateTime.now(MOSCOW);
        ZonedDateTime since = lastUpdate == null ? null
                : LocalDateTime.parse(lastUpdate.length() == 10 ? lastUpdate + "T00:00" : lastUpdate).atZone(ZoneOffset.UTC);
        for (BookingServer.Order o : orders) {
            if (since != null && zoned(o.changed).isBefore(since)) continue;
            int first = result.size();
            if (o.avia != null) {
                JsonObject leg = firstLeg(o);
                ZonedDateTime departure = local(leg.get("fromDate").getAsString(), leg.get("fromTime").getAsString(),
                        ReferenceData.airport(leg.getAsJsonObject("from").get("code").getAsString()).city);
                if (departure.isBefore(now)) continue;
                String flight = Flights.flightName(leg);
                String route = route(leg) + ", рейс " + flight;
                if (o.paid) {
                    // online check-in opens two days before departure and closes 40 minutes before it
                    String lastName = Json.str(o.passengers.get(0).getAsJsonObject(), "LastName");
                    String text = "Вылет " + departure.format(DAY_TIME) + ". Регистрация закрывается за 40 минут до вылета.";
                    result.add(card(o.id * 10 + 1, "chkin/" + o.id, o.posId, o.posId * 10, "Ozon360ChkIn",
                            departure.minusDays(2), departure.minusMinutes(40), "Открыта онлайн-регистрация", route,
                            label("Открыта онлайн-регистрация", true) + label(route, false) + label(text, false)
                                    + "<separator style=\"line\"/><div align_type=\"horizontal\" padding=\"16,16,8,8\">"
                                    + "<button action=\"A-CHECKIN\" font_color=\"button_caption\" bg_color=\"button_background\">Зарегистрироваться</button></div>",
                            "<action guid=\"A-CHECKIN\"><navigate type=\"GET\" url=\"" + xml(host + "/checkin?pnr=" + o.pnr) + "\"/><parameters>"
                                    + "<parameter index=\"0\" type=\"copy\" name=\"pnr\" title=\"Код бронирования\" value=\"" + xml(o.pnr) + "\"/>"
                                    + "<parameter index=\"1\" type=\"copy\" name=\"lastName\" title=\"Фамилия\" value=\"" + xml(lastName) + "\"/>"
                                    + "</parameters></action>"));
                    result.add(card(o.id * 10 + 2, "paid/" + o.id, o.posId, o.posId * 10, "Ozon360Info",
                            zoned(o.changed), departure.plusDays(1), "Заказ " + o.number + " оплачен", route,
                            label("Заказ " + o.number + " оплачен", true)
                                    + label("Электронные билеты отправлены на " + o.email + " и сохранены в разделе «Заказы».", false)
                                    + openOrder(), openOrderAction(o)));
                }
                if (o.scheduleChanged) {
                    String text = "Авиакомпания изменила расписание рейса " + flight + ". Проверьте время вылета в заказе " + o.number + ".";
                    result.add(card(o.id * 10 + 3, "schedule/" + o.id, o.posId, o.posId * 10, "Ozon360ChangedSchedule",
                            zoned(o.changed), departure, "Изменилось расписание", text,
                            label("Изменилось расписание", true) + label(route, false) + label(text, false) + openOrder(),
                            openOrderAction(o)));
                }
            } else if (o.rail != null && o.paid) {
                Trains.Train t = o.rail.train;
                ZonedDateTime departure = t.departure.atOffset(MOSCOW).toZonedDateTime();
                if (departure.isBefore(now)) continue;
                StringBuilder seats = new StringBuilder();
                for (Integer seat : o.seats) seats.append(seats.length() == 0 ? "" : ", ").append(seat);
                String details = "Поезд " + t.number + " " + t.from.nameRu + " — " + t.to.nameRu + ", отправление "
                        + departure.format(DAY_TIME) + ", вагон " + o.carriage.number + ", места " + seats + ". Заказ " + o.number + ".";
                result.add(card(o.id * 10 + 4, "sms/" + o.id, o.posId, o.posId * 10, "Ozon360SendSms",
                        zoned(o.changed), departure, "Детали поездки", details,
                        label("Детали поездки", true) + label(details, false)
                                + "<separator style=\"line\"/><div align_type=\"horizontal\" padding=\"16,16,8,8\">"
                                + "<button action=\"A-SMS\" font_color=\"button_caption\" bg_color=\"button_background\">Отправить по SMS</button></div>",
                        "<action guid=\"A-SMS\"><navigate type=\"INTERNAL\" url=\"ozontravel://SendSMS\"/><parameters>"
                                + "<parameter index=\"0\" name=\"title\" value=\"" + xml(o.phone) + "\"/>"
                                + "<parameter index=\"1\" name=\"body\" value=\"" + xml(details) + "\"/>"
                                + "</parameters></action>"));
            }
            for (int k = first; o.cancelled && k < result.size(); k++) result.get(k).getAsJsonObject().addProperty("Operation", 0);
        }
        return result;
    }

    /** The push messages (GCM "message" payloads) sent about the given orders: one per schedule change. */
    static List<JsonObject> pushes(List<BookingServer.Order> orders) {
        List<JsonObject> result = new ArrayList<>();
        for (com.google.gson.JsonElement e : cards(orders, "", null)) {
            JsonObject card = e.getAsJsonObject();
            if ("Ozon360ChangedSchedule".equals(Json.str(card, "CardTypeSysName")) && card.get("Operation").getAsInt() == 1) {
                result.add(Json.obj("type", "Ozon360ChangedSchedule", "cardId", Json.str(card, "CardID"),
                        "title", Json.str(card, "Title"), "body", Json.str(card, "Body")));
            }
        }
        return result;
    }

    private static JsonObject card(long cardId, String key, long posId, long segmentId, String type, ZonedDateTime from,
                                   ZonedDateTime till, String title, String body, String bodyXml, String actionXml) {
        String guid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String xml = "<card guid=\"" + guid + "\" sort_index=\"" + cardId % 10 + "\" type_sysname=\"" + type + "\"><conditions>"
                + "<active_from><parameter index=\"0\" name=\"date\" type=\"datetime\" value=\"" + from.format(CARD_TIME) + "\"/></active_from>"
                + "<active_till><parameter index=\"0\" name=\"date\" type=\"datetime\" value=\"" + till.format(CARD_TIME) + "\"/></active_till>"
                + "</conditions><body align_type=\"vertical\" bg_color=\"card_background\">" + bodyXml + "</body>"
                + "<actions>" + actionXml + "</actions></card>";
        return Json.obj("CardID", cardId, "CardGUID", guid, "SegmentStartID", segmentId, "ClientOrderPositionID", posId,
                "CardTypeSysName", type, "Operation", 1, "Title", title, "Body", body, "CardData", xml);
    }

    private static String label(String text, boolean heading) {
        return heading
                ? "<label align=\"l\" font_size=\"large\" font_scale=\"semibold\" font_color=\"h_text\" padding=\"16,16,16,4\">" + xml(text) + "</label>"
                : "<label align=\"l\" font_color=\"m_text\" padding=\"16,16,0,8\">" + xml(text) + "</label>";
    }

    private static String openOrder() {
        return "<separator style=\"line\"/><div align_type=\"horizontal\" action=\"A-ORDER\" padding=\"16,16,8,8\">"
                + "<label align=\"l\" font_color=\"strong_label\">Открыть заказ</label></div>";
    }

    private static String openOrderAction(BookingServer.Order o) {
        return "<action guid=\"A-ORDER\"><navigate type=\"INTERNAL\" url=\"ozontravel://@OrderFormMainLayout\"/><parameters>"
                + "<parameter index=\"0\" name=\"ClientOrderID\" value=\"" + o.id + "\"/></parameters></action>";
    }

    private static JsonObject firstLeg(BookingServer.Order o) {
        return o.avia.flights.get(0).getAsJsonArray("flightLegs").get(0).getAsJsonObject();
    }

    private static String route(JsonObject leg) {
        JsonObject from = leg.getAsJsonObject("from"), to = leg.getAsJsonObject("to");
        return Json.str(from, "city") + " (" + Json.str(from, "code") + ") — " + Json.str(to, "city") + " (" + Json.str(to, "code") + ")";
    }

    /** A local date and time at a city (flight times are local at each end). */
    private static ZonedDateTime local(String date, String time, ReferenceData.City city) {
        return LocalDateTime.parse(date + "T" + time).atOffset(ZoneOffset.ofTotalSeconds(city.offsetMinutes * 60)).toZonedDateTime();
    }

    /** The server's own clock readings (orders' created and changed times) in Moscow time. */
    private static ZonedDateTime zoned(LocalDateTime serverTime) {
        return serverTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(MOSCOW);
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
