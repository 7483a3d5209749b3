/*
 * Stand-in for the booking API server that the app reaches at Environment.getHost() through
 * travel.ozon.mobile.network.RealWebClient (the real server cannot be had). It answers every path
 * RealWebClient uses with JSON in the shapes the app's DTOs parse, computed from the request on a
 * small data set of its own (ReferenceData, Flights, Trains); bookings, orders, saved passengers,
 * cards and messages are kept in memory. The configured user starts with the existing orders of
 * UserOrders, which also computes the info cards and push messages about a user's orders.
 *
 * Sign-in is a plain stand-in: it knows one user, the e-mail and password it is built with (and
 * the users registered through it); a refresh hands out a new token pair. Card and account payment
 * is billing: it answers unpaid unless a test calls setPaymentsSucceed(true).
 *
 * Plain JDK (com.sun.net.httpserver) and gson only, so it runs inside a Robolectric test JVM:
 *
 *   BookingServer server = new BookingServer("user@example.com", "secret");
 *   int port = server.start(0);                       // 0: any free port; bound to localhost only
 *   // DevActivity.URL_REPLACE = Environment.getHost() + "=" + server.getUrl()
 *   ...
 *   server.stop();
 */
package bookingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class BookingServer {

    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

    private static final class User {
        String id, email, password, phone, firstName, lastName, middleName;
        double deposit;
        boolean company;
        double creditLimit;
        final List<JsonObject> cards = new ArrayList<>();
        final Map<String, Person> passengers = new LinkedHashMap<>();
    }

    private static final class Person {
        String id, name, birth;
        int gender;
        final Map<String, JsonObject> documents = new LinkedHashMap<>();
    }

    static final class Order {
        long id, posId, transferPosId;
        String number, pnr, email, phone;
        User user;
        LocalDateTime created, changed, timeLimit;
        double fareAmount, transferAmount, paidAmount;
        boolean paid, cancelled, paidByCard;
        JsonArray passengers = new JsonArray();
        final List<JsonObject> insurances = new ArrayList<>();
        final List<Long> insurancePosIds = new ArrayList<>();
        Flights.Selection avia;
        Trains.Selection rail;
        UserOrders.Hotel hotel;
        boolean scheduleChanged;
        Trains.Carriage carriage;
        List<Integer> seats;

        double amount() {
            return fareAmount + transferAmount + insuranceAmount();
        }

        double insuranceAmount() {
            double total = 0;
            for (JsonObject i : insurances) total += i.get("TotalAmount").getAsDouble();
            return total;
        }

        /** Passenger i's seat, as the railway booking handed them out in order; null for an infant, who has none. */
        Integer seat(int i) {
            if ("INFANT".equals(Json.str(passengers.get(i).getAsJsonObject(), "AgeCategory"))) return null;
            int seat = 0;
            for (int k = 0; k < i; k++) if (!"INFANT".equals(Json.str(passengers.get(k).getAsJsonObject(), "AgeCategory"))) seat++;
            return seats.get(seat);
        }

        double toPay() {
            return paid || cancelled ? 0 : amount() - paidAmount;
        }

        String state() {
            return cancelled ? "Cancelled" : paid ? "Performed" : "ExpectsPayment";
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final String mUserEmail;
    private final Flights mFlights = new Flights();
    private final Trains mTrains = new Trains();
    private final Object mLock = new Object();
    private final AtomicLong mIds = new AtomicLong(100001);

    private final Map<String, User> mUsers = new HashMap<>();          // by lower-case e-mail
    private final Map<String, User> mAccessTokens = new HashMap<>();
    private final Map<String, User> mRefreshTokens = new HashMap<>();
    private final Map<Long, Order> mOrders = new LinkedHashMap<>();

    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> mFeedback = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> mSupport = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> mInits = Collections.synchronizedList(new ArrayList<JsonObject>());
    private volatile boolean mPaymentsSucceed;

    private HttpServer mServer;
    private ExecutorService mExecutor;

    /** A server that knows one user: the given e-mail and password. */
    public BookingServer(String userEmail, String userPassword) {
        mUserEmail = userEmail;
        User user = new User();
        user.id = String.valueOf(mIds.getAndIncrement());
        user.email = userEmail;
        user.password = userPassword;
        user.phone = "+79990000000";
        user.firstName = "Иван";
        user.lastName = "Петров";
        user.middleName = "Сергеевич";
        mUsers.put(userEmail.toLowerCase(), user);
        addExistingOrders(user);
        // cards saved on earlier purchases
        user.cards.add(Json.obj("Token", "card-saved-1", "PaymentID", "1", "CardNumber", "4276****5678", "CardHolder", "IVAN PETROV"));
        user.cards.add(Json.obj("Token", "card-saved-2", "PaymentID", "2", "CardNumber", "5469****4321", "CardHolder", "IVAN PETROV"));
        // passengers saved on earlier bookings
        savePassenger(user, Json.obj("FirstName", "Иван", "LastName", "Петров", "MiddleName", "Сергеевич", "Gender", 1,
                "DateBirth", "1979-08-21", "CertificateName", "4509654321", "CertificateTypeSysName", "InternalPassport"));
        savePassenger(user, Json.obj("FirstName", "Ольга", "LastName", "Петрова", "Gender", 0,
                "DateBirth", "2021-09-03", "CertificateName", "IIМЮ654321", "CertificateTypeSysName", "CertificateBirth"));
    }

    /** Adds a company client (pays from its account, then its credit limit) who signs in with the given e-mail and password. */
    public void addCompanyClient(String email, String password, double deposit, double creditLimit) {
        User user = new User();
        user.id = String.valueOf(mIds.getAndIncrement());
        user.email = email;
        user.password = password;
        user.phone = "+74950000000";
        user.firstName = "Анна";
        user.lastName = "Смирнова";
        user.company = true;
        user.deposit = deposit;
        user.creditLimit = creditLimit;
        synchronized (mLock) {
            mUsers.put(email.toLowerCase(), user);
        }
    }

    /** Binds to localhost at port (0: any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BookingServer");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** "http://localhost:PORT", what the app's host is to be replaced with. */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    /** Billing switch: card and account payments fail until this is set to true. */
    public void setPaymentsSucceed(boolean succeed) {
        mPaymentsSucceed = succeed;
    }

    /** Every request received, as "METHOD /path", in order. */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** Feedback messages received (keys "Desc", "Mark", "DeviceID", "Email"). */
    public List<JsonObject> getFeedback() {
        synchronized (mFeedback) {
            return new ArrayList<>(mFeedback);
        }
    }

    /** Support messages received (keys as the app's SupportRequestType fields). */
    public List<JsonObject> getSupportMessages() {
        synchronized (mSupport) {
            return new ArrayList<>(mSupport);
        }
    }

    /** Init requests received (keys as the app's InitRequestType: "DeviceUDID", "PushXGUID"...). */
    public List<JsonObject> getInits() {
        synchronized (mInits) {
            return new ArrayList<>(mInits);
        }
    }

    /** Push messages (the GCM "message" payloads) the server sends about the configured user's orders. */
    public List<JsonObject> getPushMessages() {
        synchronized (mLock) {
            return UserOrders.pushes(ordersOf(mUsers.get(mUserEmail.toLowerCase())));
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            byte[] body = readAll(exchange.getRequestBody());
            mRequests.add(method + " " + rawPath);
            List<String> path = new ArrayList<>();
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            synchronized (mLock) {
                response = route(method, path, query, body, exchange.getRequestHeaders(), host);
            }
        } catch (RuntimeException e) {
            response = json(500, Json.obj("Message", e.toString()));
        }
        if (response.location != null) exchange.getResponseHeaders().set("Location", response.location);
        if (response.contentType != null) exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
            out.close();
        }
        exchange.close();
    }

    private Response route(String method, List<String> p, Map<String, String> query, byte[] body, Headers headers, String host) {
        int n = p.size();
        boolean get = "GET".equals(method), post = "POST".equals(method), delete = "DELETE".equals(method);
        if (n >= 2 && p.get(0).equals("api")) {
            String what = p.get(1);
            // not signed in
            if (post && n == 2 && what.equals("init")) return init(jsonBody(body));
            if (get && n == 2 && what.equals("sync")) return json(200, ReferenceData.sync(query.get("lastImportDate")));
            if (get && what.equals("fares") && n == 5 && p.get(4).equals("availability")) {
                return orNotFound(mFlights.checkAvailability(p.get(2), parseInt(p.get(3)), query.get("flights")));
            }
            if (get && what.equals("fares") && n >= 7) {
                JsonObject fares = mFlights.search(String.join("/", p.subList(2, n)));
                return fares == null ? error(400, "Malformed search") : json(200, fares);
            }
            if (get && what.equals("availability") && n == 4 && p.get(3).equals("translation")) {
                return orNotFound(mFlights.translation(p.get(2)));
            }
            if (get && what.equals("railway") && n == 5 && p.get(4).equals("availability")) {
                return orNotFound(mTrains.checkAvailability(p.get(2), parseInt(p.get(3)), query.get("category")));
            }
            if (get && what.equals("railway") && n == 5) {
                JsonObject trains = mTrains.search(p.get(2), p.get(3), p.get(4), parseInt(query.get("adults")),
                        parseInt(query.get("children")), parseInt(query.get("infants")));
                return trains == null ? error(400, "Malformed search") : json(200, trains);
            }
            if (what.equals("account") && n == 3 && post) {
                switch (p.get(2)) {
                    case "authorize": return authorize(form(string(body)));
                    case "token": return refresh(form(string(body)));
                    case "email": return checkEmail(jsonBody(body));
                    case "register": return register(jsonBody(body));
                }
            }
            if (post && n == 2 && what.equals("feedback")) {
                mFeedback.add(jsonBody(body));
                return json(200, new JsonObject());
            }
            if (post && n == 2 && what.equals("support")) {
                mSupport.add(jsonBody(body));
                return json(200, Json.obj("Succesed", true));
            }

            // signed in
            User user = user(headers);
            if (user == null) return error(401, "Authorization has been denied for this request.");
            if (get && n == 2 && what.equals("account")) return json(200, Json.obj("Succesed", true, "Balance", balance(user)));
            if (get && n == 2 && what.equals("profile")) return json(200, profile(user));
            if (get && n == 2 && what.equals("infocards")) return json(200, Json.obj("Cards", UserOrders.cards(ordersOf(user), host, query.get("lastUpdate"))));
            if (what.equals("passengers")) {
                if (get && n == 2) return json(200, passengers(user));
                if (post && n == 2) return savePassenger(user, jsonBody(body));
                if (delete && n == 5 && p.get(3).equals("documents")) return removePassenger(user, p.get(2), p.get(4));
            }
            if (delete && n == 3 && what.equals("cards")) return removeCard(user, p.get(2), query.get("paymentId"));
            if (get && what.equals("files") && n >= 4 && (p.get(2).equals("insurance") || p.get(2).equals("aeroexpress"))) {
                Order o = order(user, p.get(3));
                if (o == null || !o.paid) return error(404, "No such file");
                return new Response(200, "application/pdf", PDF.getBytes(StandardCharsets.ISO_8859_1));
            }
            if (what.equals("orders")) {
                if (get && n == 2) return json(200, orders(user));
                if (post && n == 3 && p.get(2).equals("avia")) return bookAvia(user, jsonBody(body));
                if (post && n == 3 && p.get(2).equals("railway")) return bookRailway(user, jsonBody(body));
                if (n == 4) {
                    Order o = order(user, p.get(2));
                    if (o == null) return error(404, "No such order");
                    switch (p.get(3)) {
                        case "payment-options": return get ? json(200, paymentOptions(o)) : error(405, method);
                        case "gateway": return get ? gateway(o, host + "/pay/" + o.id) : error(405, method);
                        case "card-authorize-url": return get ? gateway(o, host + "/cardauth/" + o.id) : error(405, method);
                        case "pay": return post ? pay(o, jsonBody(body)) : error(405, method);
                        case "cancel": return post ? cancel(o) : error(405, method);
                        case "card": return post ? saveCard(o) : error(405, method);
                        case "documents": return get ? json(200, documents(o, host)) : error(405, method);
                    }
                }
            }
        }
        // the airline's online check-in page, which info cards link to
        if (get && n == 1 && p.get(0).equals("checkin")) {
            String html = "<html><head><meta charset=\"utf-8\"/></head><body><h3>Онлайн-регистрация</h3><form>"
                    + "<p>Код бронирования <input name=\"pnr\"/></p><p>Фамилия <input name=\"lastName\"/></p>"
                    + "<p><input type=\"submit\" value=\"Найти бронирование\"/></p></form></body></html>";
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        // the billing pages the app reaches by the URLs it was handed
        if (n >= 2 && p.get(0).equals("pay")) {
            Order o = mOrders.get(parseLong(p.get(1)));
            if (o == null) return error(404, "No such order");
            // the app's status poll (it signs its calls) after the page handed it the receipt
            if (get && n == 2 && user(headers) != null) return json(200, Json.obj("status", o.paid ? "success" : "declined", "url", null));
            if (get && n == 2) {
                String html = "<html><head><meta charset=\"utf-8\"/></head><body><h3>Оплата заказа " + o.number + "</h3>"
                        + "<p>К оплате: " + Math.round(o.toPay()) + " руб.</p><p><a href=\"/pay/" + o.id + "/submit\">Оплатить</a></p>"
                        + "<p><a href=\"/pay/" + o.id + "/bank\">Оплатить в приложении банка</a></p>"
                        + "</body></html>";
                return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
            if (get && n == 3 && p.get(2).equals("submit")) {
                boolean paid = chargeCard(o);
                Response r = new Response(302, null, new byte[0]);
                r.location = "ozontravelapp://payment/" + (paid ? "Success" : "Failed");
                return r;
            }
            // paid in the bank's app: the page hands the app the receipt, whose status the app then asks for
            if (get && n == 3 && p.get(2).equals("bank")) {
                chargeCard(o);
                Response r = new Response(302, null, new byte[0]);
                r.location = "ozontravelapp://payment/Receipt";
                return r;
            }
        }
        if (n == 2 && p.get(0).equals("cardauth")) {
            Order o = mOrders.get(parseLong(p.get(1)));
            if (o == null) return error(404, "No such order");
            if (post) chargeCard(o);
            return json(200, Json.obj("status", o.paid ? "success" : "declined", "url", null));
        }
        return error(404, "Unknown path " + method + " /" + String.join("/", p));
    }

    // accounts

    private Response init(JsonObject request) {
        mInits.add(request);
        String deviceId = Json.str(request, "DeviceUDID");
        String lastSync = Json.str(request, "LastSync");
        return json(200, Json.obj("DeviceId", deviceId != null ? deviceId : "device-" + mIds.getAndIncrement(),
                "Sync", lastSync == null || lastSync.compareTo(ReferenceData.LAST_IMPORT_DATE) < 0));
    }

    private Response authorize(Map<String, String> form) {
        String login = form.get("Login");
        User user = login == null ? null : mUsers.get(login.toLowerCase());
        if (user == null || user.password == null || !user.password.equals(form.get("Password"))) {
            return error(400, "Wrong e-mail or password");
        }
        return json(200, Json.obj("UserId", user.id, "Token", newToken(user)));
    }

    private Response refresh(Map<String, String> form) {
        User user = form.get("refresh_token") == null ? null : mRefreshTokens.remove(form.get("refresh_token"));
        if (user == null || !"refresh_token".equals(form.get("grant_type"))) {
            return json(400, Json.obj("error", "invalid_grant"));
        }
        // the refresh token is used up; access tokens already handed out stay valid (calls may be in flight)
        return json(200, newToken(user));
    }

    private JsonObject newToken(User user) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        mAccessTokens.put(access, user);
        mRefreshTokens.put(refresh, user);
        return Json.obj("access_token", access, "token_type", "bearer", "expires_in", "3600", "refresh_token", refresh);
    }

    private User user(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return mAccessTokens.get(authorization.substring("Bearer ".length()).trim());
    }

    private Response checkEmail(JsonObject request) {
        String email = Json.str(request, "EmailAddress");
        User user = email == null ? null : mUsers.get(email.toLowerCase());
        return json(200, Json.obj("Success", user != null, "Login", user == null ? null : user.email,
                "LoginEqualsEmail", user != null, "clientId", user == null ? null : user.id, "isOnTravel", user != null));
    }

    private Response register(JsonObject request) {
        String email = Json.str(request, "EmailAddress");
        if (email == null || !email.contains("@")) {
            return json(200, Json.obj("Succesed", false, "Errors", Json.arr(Json.obj("Type", "Validation", "Code", "20",
                    "Message", "Неверный e-mail"))));
        }
        if (mUsers.containsKey(email.toLowerCase())) {
            return json(200, Json.obj("Succesed", false, "Errors", Json.arr(Json.obj("Type", "Validation", "Code", "10",
                    "Message", "Пользователь с таким e-mail уже зарегистрирован"))));
        }
        User user = new User();
        user.id = String.valueOf(mIds.getAndIncrement());
        user.email = email;
        user.phone = Json.str(request, "PhoneNumber");
        user.firstName = Json.str(request, "FirstName");
        user.lastName = Json.str(request, "LastName");
        user.middleName = Json.str(request, "MiddleName");
        mUsers.put(email.toLowerCase(), user);
        return json(200, Json.obj("Succesed", true, "UserId", user.id, "Token", newToken(user), "Errors", null));
    }

    private static JsonObject profile(User user) {
        return Json.obj("EmailAddress", user.email, "PhoneNumber", user.phone, "FirstName", user.firstName,
                "LastName", user.lastName, "MiddleName", user.middleName, "IsPersonHuman", user.company ? "false" : "true");
    }

    /** The user's account: the money on it, and bonus points of 1% of each paid order (waiting while it is unpaid). */
    private JsonObject balance(User user) {
        double bonus = 0, waiting = 0;
        for (Order o : ordersOf(user)) {
            if (o.paid) bonus += Math.floor(o.amount() / 100);
            else if (!o.cancelled) waiting += Math.floor(o.amount() / 100);
        }
        return Json.obj("AccountSaldo", user.deposit, "BonusAccountSaldo", bonus, "ClientAccountSaldo", user.deposit,
                "BonusPointsWait", waiting, "CreditLimit", user.creditLimit, "Blocked", 0, "GiftCertificateAccountSaldo", 0, "Reserved", 0);
    }

    private List<Order> ordersOf(User user) {
        List<Order> result = new ArrayList<>();
        for (Order o : mOrders.values()) if (o.user == user) result.add(o);
        return result;
    }

    // saved passengers

    private static JsonArray passengers(User user) {
        JsonArray result = new JsonArray();
        for (Person person : user.passengers.values()) {
            result.add(Json.obj("ID", person.id, "Name", person.name, "Gender", person.gender, "DateBirth", person.birth,
                    "IdentityCertificates", Json.arr(new ArrayList<Object>(person.documents.values()))));
        }
        return result;
    }

    private Response savePassenger(User user, JsonObject r) {
        String personId = Json.str(r, "PersonHumanClientID");
        Person person = personId == null ? null : user.passengers.get(personId);
        if (person == null) {
            person = new Person();
            person.id = String.valueOf(mIds.getAndIncrement());
            user.passengers.put(person.id, person);
        }
        String first = Json.str(r, "FirstName"), last = Json.str(r, "LastName"), middle = Json.str(r, "MiddleName");
        person.name = (last + " " + first + (middle == null ? "" : " " + middle)).trim();
        person.gender = Json.integer(r, "Gender");
        person.birth = day(Json.str(r, "DateBirth"));

        String documentId = Json.str(r, "CertificateID");
        if (documentId == null || !person.documents.containsKey(documentId)) documentId = String.valueOf(mIds.getAndIncrement());
        boolean cyrillic = first != null && first.matches(".*[А-Яа-яЁё].*");
        String countryId = Json.str(r, "CertificateCountryID");
        person.documents.put(documentId, Json.obj(
                "ID", documentId,
                "Name", Json.str(r, "CertificateName"),
                "TypeSysName", Json.str(r, "CertificateTypeSysName") == null ? "InternalPassport" : Json.str(r, "CertificateTypeSysName"),
                "DateOut", day(Json.str(r, "CertificateDateOut")),
                "CountryCode", countryId == null ? "RU" : countryIso(countryId),
                "FirstNameDocEn", cyrillic ? null : first, "FirstNameDocRu", cyrillic ? first : null,
                "LastNameDocEn", cyrillic ? null : last, "LastNameDocRu", cyrillic ? last : null));

        JsonObject answer = r.deepCopy();
        answer.addProperty("PersonHumanClientID", person.id);
        answer.addProperty("CertificateID", documentId);
        return json(200, answer);
    }

    private static Response removePassenger(User user, String personId, String documentId) {
        Person person = user.passengers.get(personId);
        if (person == null || person.documents.remove(documentId) == null) return error(404, "No such passenger document");
        if (person.documents.isEmpty()) user.passengers.remove(personId);
        return json(200, new JsonObject());
    }

    /** "1990-05-01T00:00:00.0000000+00:00" or "1990-05-01" to "1990-05-01T00:00:00"; null stays null. */
    private static String day(String value) {
        return value == null || value.length() < 10 ? null : value.substring(0, 10) + "T00:00:00";
    }

    private static String countryIso(String countryId) {
        try {
            return ReferenceData.countryIso(countryId);
        } catch (RuntimeException e) {
            return "RU";
        }
    }

    // bookings

    private Order newOrder(User user, JsonObject request) {
        Order o = new Order();
        o.id = mIds.getAndIncrement();
        o.posId = mIds.getAndIncrement();
        o.number = "OT-" + o.id;
        o.pnr = Long.toString(o.id * 7919L, 36).toUpperCase();
        o.user = user;
        o.email = Json.str(request, "ContactEmail");
        o.phone = Json.str(request, "ContactPhone");
        o.created = LocalDateTime.now().withNano(0);
        o.changed = o.created;
        o.timeLimit = o.created.plusHours(24);
        if (request.has("Passengers") && request.get("Passengers").isJsonArray()) o.passengers = request.getAsJsonArray("Passengers");
        return o;
    }

    /** Adds the chosen insurances (matched by type and agency among those offered). */
    private void addInsurances(Order o, JsonObject request, JsonArray offered) {
        if (!request.has("Insurances") || !request.get("Insurances").isJsonArray() || offered == null) return;
        for (JsonElement chosen : request.getAsJsonArray("Insurances")) {
            for (JsonElement e : offered) {
                JsonObject insurance = e.getAsJsonObject();
                if (insurance.get("Type").getAsString().equals(Json.str(chosen.getAsJsonObject(), "Type"))) {
                    o.insurances.add(insurance);
                    o.insurancePosIds.add(mIds.getAndIncrement());
                }
            }
        }
    }

    private Response bookAvia(User user, JsonObject request) {
        Flights.Selection selection = mFlights.selection(Json.str(request, "CheckAvailabilityResponseId"));
        if (selection == null) return error(400, "The fare is no longer available");
        Order o = newOrder(user, request);
        if (o.passengers.size() == 0) return error(400, "No passengers");
        o.avia = selection;
        o.fareAmount = selection.total();
        addInsurances(o, request, selection.insurances);
        if (request.has("Aeroexpress") && request.get("Aeroexpress").isJsonArray()) {
            for (JsonElement id : request.getAsJsonArray("Aeroexpress")) {
                for (JsonElement t : selection.transfers) {
                    if (t.getAsJsonObject().get("Id").getAsInt() == id.getAsInt()) {
                        o.transferAmount += t.getAsJsonObject().get("Price").getAsDouble();
                        o.transferPosId = mIds.getAndIncrement();
                    }
                }
            }
        }
        mOrders.put(o.id, o);
        return json(200, booking(o));
    }

    private Response bookRailway(User user, JsonObject request) {
        Trains.Selection selection = mTrains.selection(Json.str(request, "CheckAvailabilityResponseId"));
        if (selection == null) return error(400, "The seats are no longer available");
        Order o = newOrder(user, request);
        int withSeat = 0;
        for (JsonElement passenger : o.passengers) {
            if (!"INFANT".equals(Json.str(passenger.getAsJsonObject(), "AgeCategory"))) withSeat++;
        }
        if (withSeat == 0) return error(400, "No passengers");
        int carriageIndex = Json.integer(request, "Carriage");
        if (carriageIndex < 0 || carriageIndex >= selection.seatSet.carriages.size()) return error(400, "No such carriage");
        Trains.Carriage carriage = selection.seatSet.carriages.get(carriageIndex);
        int from = 1, to = carriage.seats;
        String range = Json.str(request, "Seats");
        if (range != null && range.matches("\\d+-\\d+")) {
            from = Integer.parseInt(range.substring(0, range.indexOf('-')));
            to = Integer.parseInt(range.substring(range.indexOf('-') + 1));
        }
        List<Integer> seats = mTrains.take(selection.train, carriage, from, to, withSeat);
        if (seats == null) return error(400, "Not enough free seats in " + from + "-" + to);
        o.rail = selection;
        o.carriage = carriage;
        o.seats = seats;
        for (int i = 0; i < o.passengers.size(); i++) {
            Integer seat = o.seat(i);
            if (seat == null) continue;
            String age = Json.str(o.passengers.get(i).getAsJsonObject(), "AgeCategory");
            double[] price = Trains.seatPrice(selection.seatSet, Trains.factor(selection.seatSet, seat));
            o.fareAmount += "CHILD".equals(age) ? price[2] + price[3] : price[0] + price[1];
        }
        addInsurances(o, request, selection.insurances);
        mOrders.put(o.id, o);
        return json(200, booking(o));
    }

    /**
     * The configured user's existing orders (UserOrders' trips): booked through the same paths as
     * the app's bookings, then dated back and paid as the data set says.
     */
    private void addExistingOrders(User user) {
        user.deposit = 2500;   // a refund of an earlier trip, kept on the account
        for (UserOrders.Trip trip : UserOrders.trips()) {
            JsonObject request = Json.obj("ContactEmail", user.email, "ContactPhone", user.phone, "Passengers", trip.passengers(),
                    "Insurances", trip.insuranceChoice(), "Aeroexpress", trip.aeroexpress ? Json.arr(1) : null);
            Order o;
            if (trip.hotel != null) {
                o = newOrder(user, request);
                o.hotel = trip.hotel;
                o.fareAmount = trip.hotel.price();
                mOrders.put(o.id, o);
            } else {
                String day = UserOrders.today().plusDays(trip.days).format(Json.DATE);
                String people = String.valueOf(trip.people.length);
                JsonObject found = "rail".equals(trip.kind) ? mTrains.search(trip.from, trip.to, day, trip.people.length, 0, 0)
                        : mFlights.search(trip.from + "-" + trip.to + "/" + day + "/" + people + "-0-0/economy/false");
                JsonObject checked = "rail".equals(trip.kind) ? mTrains.checkAvailability(Json.str(found, "ResponseId"), 0, "COUPE")
                        : mFlights.checkAvailability(Json.str(found, "ResponseId"), 0, "0");
                request.addProperty("CheckAvailabilityResponseId", Json.str(checked, "ResponseId"));
                Response booked = "rail".equals(trip.kind) ? bookRailway(user, request) : bookAvia(user, request);
                o = mOrders.get(Long.parseLong(Json.str(jsonBody(booked.body), "ID")));
            }
            o.created = LocalDateTime.now().withNano(0).minusHours(trip.bookedHoursAgo);
            o.changed = o.created;
            o.timeLimit = o.created.plusHours(24);
            if (trip.paid) {
                o.paid = true;
                o.paidAmount = o.amount();
                o.changed = o.created.plusMinutes(20);
            }
            o.scheduleChanged = trip.scheduleChanged;
        }
    }

    private Order order(User user, String id) {
        Order o = mOrders.get(parseLong(id));
        return o != null && o.user == user ? o : null;
    }

    private static JsonObject booking(Order o) {
        return Json.obj("ID", String.valueOf(o.id), "StateID", "1", "DateCreate", Json.dateTime(o.created),
                "TimeLimitClient", Json.dateTime(o.timeLimit), "Name", o.number, "StateSysName", "ClientOrder" + o.state(),
                "Amount", o.amount(), "ToPay", o.toPay(), "OrderSum", o.amount());
    }

    private static JsonObject paymentOrder(Order o) {
        return Json.obj("ID", String.valueOf(o.id), "ClientID", o.user.id, "DateCreate", Json.dateTime(o.created),
                "Name", o.number, "StateSysName", "ClientOrder" + o.state(), "Amount", o.amount(), "ToPay", o.toPay(),
                "TimeLimitClient", Json.dateTime(o.timeLimit));
    }

    // payment (billing)

    private JsonObject paymentOptions(Order o) {
        JsonObject card = Json.obj("PaymentMethodID", 1, "PaymentMethodName", "Банковская карта", "PaymentMethodSysName", "BANKCARD_SIRENA",
                "NameForWeb", "Банковская карта", "AblativeNameForWeb", "банковской картой", "PaymentMethodGroupID", 1,
                "PaymentMethodGroupName", "Карты");
        JsonObject account = Json.obj("PaymentMethodID", 2, "PaymentMethodName", "Личный счёт", "PaymentMethodSysName", "ACCOUNT",
                "NameForWeb", "Личный счёт", "AblativeNameForWeb", "с личного счёта", "PaymentMethodGroupID", 2,
                "PaymentMethodGroupName", "Счёт");
        return Json.obj("PaymentMethods", Json.arr(card, account), "Order", paymentOrder(o), "Info", null,
                "Cards", Json.arr(new ArrayList<Object>(o.user.cards)), "Client", Json.obj("IsPersonHuman", o.user.company ? "false" : "true"),
                "Balance", balance(o.user));
    }

    private static Response gateway(Order o, String url) {
        if (o.paid || o.cancelled) {
            return json(200, Json.obj("Url", null, "ToPay", 0, "BonusMessage", null, "Succesed", false, "Error", "The order cannot be paid"));
        }
        return json(200, Json.obj("Url", url, "ToPay", o.toPay(), "BonusMessage", null, "Succesed", true, "Error", null));
    }

    /** A card charge: succeeds only while setPaymentsSucceed(true) is in force. */
    private boolean chargeCard(Order o) {
        if (!o.paid && !o.cancelled && mPaymentsSucceed) {
            o.paid = true;
            o.paidByCard = true;
            o.paidAmount = o.amount();
            o.changed = LocalDateTime.now().withNano(0);
        }
        return o.paid;
    }

    private Response pay(Order o, JsonObject request) {
        String promo = Json.str(request, "promoCode");
        if (promo != null && !promo.isEmpty()) {
            return json(200, Json.obj("Successed", false, "Errors", Json.arr(Json.obj("Type", "PromoCode", "Code", "404",
                    "Message", "Промокод не найден"))));
        }
        if (o.paid || o.cancelled || !mPaymentsSucceed) {
            return json(200, Json.obj("Successed", false, "Errors", Json.arr(Json.obj("Type", "Payment", "Code", "1",
                    "Message", "Недостаточно средств на счёте"))));
        }
        o.paidAmount += Json.integer(request, "personalAmount") + Json.integer(request, "bonusAmount");
        if (o.paidAmount >= o.amount() - 0.5) o.paid = true;
        o.changed = LocalDateTime.now().withNano(0);
        return json(200, Json.obj("Successed", true, "Order", paymentOrder(o), "Info", Json.obj("Type", "Info", "Code", "ok", "Message", null),
                "Balance", balance(o.user), "Bonuses", null, "Errors", null));
    }

    private Response saveCard(Order o) {
        if (!o.paidByCard) return json(200, Json.obj("Succesed", false, "Error", "The order was not paid by card"));
        String token = "card-" + o.id;
        for (JsonObject card : o.user.cards) if (token.equals(Json.str(card, "Token"))) return json(200, Json.obj("Succesed", true));
        o.user.cards.add(Json.obj("Token", token, "PaymentID", String.valueOf(o.id), "CardNumber", "4111****1111",
                "CardHolder", o.user.firstName == null ? "CARD HOLDER" : o.user.firstName.toUpperCase()));
        return json(200, Json.obj("Succesed", true, "Error", null));
    }

    private static Response removeCard(User user, String token, String paymentId) {
        for (Iterator<JsonObject> it = user.cards.iterator(); it.hasNext(); ) {
            if (token.equals(Json.str(it.next(), "Token"))) {
                it.remove();
                return json(200, Json.obj("Succesed", true, "Error", null));
            }
        }
        return json(200, Json.obj("Succesed", false, "Error", "No such card"));
    }

    private Response cancel(Order o) {
        if (o.paid || o.cancelled) return error(400, "The order cannot be cancelled");
        o.cancelled = true;
        o.changed = LocalDateTime.now().withNano(0);
        if (o.rail != null) mTrains.release(o.rail.train, o.carriage, o.seats);
        return json(200, new JsonObject());
    }

    // orders and documents

    private JsonObject orders(User user) {
        JsonArray rows = new JsonArray(), segments = new JsonArray(), costs = new JsonArray(), railSegments = new JsonArray(),
                tickets = new JsonArray(), hotelSegments = new JsonArray();
        for (Order o : mOrders.values()) {
            if (o.user != user) continue;
            boolean rail = o.rail != null;
            if (o.hotel != null) {
                rows.add(row(o, o.posId, "Hotel", "Гостиница", "Hotel", o.fareAmount, o.passengers.size(), o.pnr, null));
                hotelSegments.add(UserOrders.hotelSegment(o, Long.parseLong(o.user.id)));
            } else {
                String kind = rail ? "Railway" : "Avia";
                rows.add(row(o, o.posId, kind, rail ? "Ж/д билеты" : "Авиабилеты", rail ? "Railway tickets" : "Air tickets",
                        o.fareAmount, o.passengers.size(), o.pnr, rail ? "UFS" : o.avia.international() ? "Amadeus" : "SIRENA2000"));
            }
            for (int i = 0; i < o.insurances.size(); i++) {
                JsonObject insurance = o.insurances.get(i);
                rows.add(row(o, o.insurancePosIds.get(i), "Insurance", "Страховка", "Insurance",
                        insurance.get("TotalAmount").getAsDouble(), o.passengers.size(), insurance.get("Descriptions").getAsString(), null));
            }
            if (o.transferAmount > 0) {
                rows.add(row(o, o.transferPosId, "Transfer", "Аэроэкспресс", "Aeroexpress", o.transferAmount, o.passengers.size(),
                        "Аэроэкспресс", null));
            }
            if (rail) {
                railSegments.add(railSegment(o));
                for (int i = 0; i < o.passengers.size(); i++) {   // a ticket for each passenger; an infant's has no seat
                    Integer n = o.seat(i);
                    String age = Json.str(o.passengers.get(i).getAsJsonObject(), "AgeCategory");
                    tickets.add(Json.obj("ClientOrderPosID", o.posId, "TicketID", o.posId * 10 + i, "Seat", n == null ? "" : String.format("%02d", n),
                            "PassengerID", o.id * 10 + i, "ClientID", Long.parseLong(o.user.id),
                            "Bedding", !"SITTING".equals(o.carriage.category),
                            "TypeCode", n == null ? "PassangerInfant" : "CHILD".equals(age) ? "PassangerChild" : "PassangerAdult",
                            "SeatLevel", n == null ? null : Trains.isLower(o.carriage.category, n) ? "lower" : "upper",
                            "SeatSide", n != null && n > 36, "TwoSeats", false, "RemoteCheckInAvailable", true,
                            "RemoteCheckInConductive", false, "RemoteCheckInReg", o.paid));
                }
            } else if (o.avia != null) {
                for (int si = 0; si < o.avia.flights.size(); si++) {
                    JsonArray legs = o.avia.flights.get(si).getAsJsonArray("flightLegs");
                    for (int li = 0; li < legs.size(); li++) segments.add(aviaSegment(o, si, li, legs.get(li).getAsJsonObject()));
                }
            }
            for (int i = 0; i < o.passengers.size(); i++) costs.add(cost(o, i));
        }
        return Json.obj("ClientOrder", rows, "ClientOrderSegments", segments, "ClientOrderBookingCost", costs,
                "ClientOrderRailwaySegments", railSegments, "ClientOrderHotelSegments", hotelSegments,
                "ClientOrderTransferSegments", new JsonArray(), "ClientOrderRailwayTickets", tickets);
    }

    private static JsonObject row(Order o, long posId, String kind, String descRu, String descEn, double price, int passengers,
                                  String bookingName, String bookingSystem) {
        String state = o.state();
        String stateRu = o.cancelled ? "Аннулирован" : o.paid ? "Выполнен" : "Ожидает оплаты";
        String stateEn = o.cancelled ? "Cancelled" : o.paid ? "Performed" : "Awaiting payment";
        return Json.obj(
                "ClientOrderID", String.valueOf(o.id), "ClientOrderPosID", String.valueOf(posId),
                "BookingName", bookingName, "BookingPassengerCount", passengers, "Price", price,
                "CreateDate", Json.dateTime(o.created), "ChangeDt", Json.dateTime(o.changed),
                "Paid", o.paid ? price : 0,
                "StateName", stateRu, "StateNameEn", stateEn, "PosStateName", stateRu, "PosStateNameEn", stateEn,
                "StateSysName", "ClientOrder" + state, "PosStateSysName", "ClientOrderPosition" + kind + state,
                "ClientOrderTypeDesc", descRu, "ClientOrderTypeDescEn", descEn, "ClientOrderType", "ClientOrderPosition" + kind,
                "ClientOrderNumber", o.number, "BookingSystem", bookingSystem);
    }

    private static JsonObject aviaSegment(Order o, int segment, int leg, JsonObject l) {
        JsonObject from = l.getAsJsonObject("from"), to = l.getAsJsonObject("to");
        String airline = l.get("airlineCode").getAsString();
        String duration = l.get("time").getAsString();
        return Json.obj(
                "AirlineCode", airline, "AirlineName", ReferenceData.airlineName(airline), "BookingDepth", 1,
                "ClientOrderID", String.valueOf(o.id), "ChangeDt", Json.dateTime(o.changed), "ClientOrderPosID", String.valueOf(o.posId),
                "FlightClassName", l.get("flightClass").getAsString(), "FlightNumber", Flights.flightName(l),
                "FromAirportName", Json.str(from, "airport"), "FromCode", Json.str(from, "code"), "FromTerminal", Json.str(from, "terminal"),
                "FromDate", l.get("fromDate").getAsString(), "StartTime", l.get("fromTime").getAsString(),
                "ToAirportName", Json.str(to, "airport"), "ToCode", Json.str(to, "code"), "ToTerminal", Json.str(to, "terminal"),
                "ToDate", l.get("toDate").getAsString(), "ToTime", l.get("toTime").getAsString(),
                "SegmentAviaID", String.valueOf(o.posId * 10 + segment), "SegmentNumber", segment, "NumberLeg", leg,
                "WaitTime", null, "FlightDuration", minutes(duration), "StateSysName", "ClientOrderPositionAvia" + o.state());
    }

    private static int minutes(String isoDuration) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([DHM])").matcher(isoDuration);
        int result = 0;
        while (m.find()) {
            int v = Integer.parseInt(m.group(1));
            result += m.group(2).equals("D") ? v * 1440 : m.group(2).equals("H") ? v * 60 : v;
        }
        return result;
    }

    private static JsonObject railSegment(Order o) {
        Trains.Train t = o.rail.train;
        return Json.obj(
                "ClientOrderID", o.id, "ClientOrderPosID", o.posId, "ClientID", Long.parseLong(o.user.id),
                "SegmentRailwayID", o.posId * 10,
                "RailwayStationStartCode", t.from.code, "CountryStartID", Long.parseLong(t.from.city.countryId),
                "RailwayStationStartName", t.from.nameRu,
                "StartDate", Json.dateTime(t.departure), "StartTime", t.departure.format(Json.TIME),
                "RailwayStationEndCode", t.to.code, "CountryEndID", Long.parseLong(t.to.city.countryId),
                "RailwayStationEndName", t.to.nameRu,
                "EndDate", Json.dateTime(t.arrival), "EndTime", t.arrival.format(Json.TIME),
                "TrainNumber", t.number, "TrainStartDate", Json.dateTime(t.departure), "TrainStartTime", t.departure.format(Json.TIME),
                "TrainStartRailwayStationName", t.from.nameRu, "TrainEndRailwayStationName", t.to.nameRu,
                "BookingDepth", 1, "SeparateCompartment", "0", "FirmTrainCategoryName", t.category,
                "CarriageTypeName", o.carriage.category.toLowerCase(), "ServiceTypeName", "COUPE".equals(o.carriage.category) ? "2K" : "2C",
                "CarriageNumber", o.carriage.number, "IsECheckInAviable", 1, "RideDuration", t.minutes(),
                "StateSysName", "ClientOrderPositionRailway" + o.state());
    }

    private static JsonObject cost(Order o, int i) {
        JsonObject p = o.passengers.get(i).getAsJsonObject();
        String age = Json.str(p, "AgeCategory");
        double tariff, taxes, insurance = 0;
        if (o.rail != null) {
            Integer seat = o.seat(i);
            double[] price = Trains.seatPrice(o.rail.seatSet, seat == null ? 1.0 : Trains.factor(o.rail.seatSet, seat));
            tariff = "INFANT".equals(age) ? 0 : "CHILD".equals(age) ? price[2] : price[0];
            taxes = "INFANT".equals(age) ? 0 : "CHILD".equals(age) ? price[3] : price[1];
            // the train's insurances are priced by seat: each passenger with a seat carries an equal share
            if (seat != null) insurance = o.insuranceAmount() / o.seats.size();
        } else if (o.hotel != null) {
            tariff = o.fareAmount / o.passengers.size();
            taxes = 0;
        } else {
            double[] price = o.avia.prices;
            tariff = "INFANT".equals(age) ? price[4] : "CHILD".equals(age) ? price[2] : price[0];
            taxes = "INFANT".equals(age) ? 0 : "CHILD".equals(age) ? price[3] : price[1];
        }
        String first = Json.str(p, "FirstName"), last = Json.str(p, "LastName");
        return Json.obj(
                "ClientID", Long.parseLong(o.user.id), "ClientOrderID", String.valueOf(o.id), "ClientOrderPosID", o.posId,
                "CountryID", "1", "PassengerID", String.valueOf(o.id * 10 + i), "ChangeDt", Json.dateTime(o.changed),
                "PassengerName", last + " " + first, "FirstName", first, "LastName", last,
                "TariffAmount", tariff, "TaxAndFeesAmount", taxes, "MarginAmount", insurance,
                "TicketID", o.paid ? String.valueOf(o.posId * 10 + i) : null,
                "TicketNumber", o.paid ? "555" + (o.id * 10 + i) : null,
                "DocType", Json.str(p, "DocumentType"), "TozonGDSDocNumber", Json.str(p, "DocumentInfo"),
                "TozonGDSDocExpiryDate", Json.str(p, "DocumentExpiryDate"));
    }

    /** Fare rules always; the receipt, insurance policies and aeroexpress tickets once the order is paid. */
    private static JsonObject documents(Order o, String host) {
        JsonObject result = Json.obj("FareConditions", Json.obj("title", "Условия тарифа", "conditions",
                Json.arr(Json.obj("ClientOrderPositionID", String.valueOf(o.posId),
                        "ConditionBooking", o.hotel != null ? o.hotel.cancelConditions
                                : o.rail != null ? "Возврат билета возможен до отправления поезда." : Flights.RULES_RU))));
        if (o.paid) {
            StringBuilder receipt = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body><h3>")
                    .append(o.rail != null ? "Электронный билет" : "Маршрутная квитанция").append(" ").append(o.number)
                    .append("</h3><p>Бронь ").append(o.pnr).append("</p><ul>");
            for (JsonElement p : o.passengers) {
                receipt.append("<li>").append(Json.str(p.getAsJsonObject(), "LastName")).append(" ")
                        .append(Json.str(p.getAsJsonObject(), "FirstName")).append("</li>");
            }
            receipt.append("</ul></body></html>");
            result.add("RouteReceipt", Json.obj("title", o.rail != null ? "Электронный билет" : "Маршрутная квитанция",
                    "receipt", Json.obj("ItineraryReceipt", receipt.toString())));
            // the railway coupon and the hotel voucher repeat the receipt for the train or the stay
            if (o.rail != null) {
                result.add("CheckCoupon", Json.obj("title", "Контрольный купон", "text", receipt.toString()
                        .replace("</ul>", "</ul><p>Поезд " + o.rail.train.number + ", вагон " + o.carriage.number + ", места " + o.seats + "</p>")));
            }
            if (o.hotel != null) {
                result.add("HotelCoupon", Json.obj("title", "Ваучер на проживание", "text", receipt.toString()
                        .replace("</ul>", "</ul><p>" + o.hotel.name + ", " + o.hotel.city + ": " + o.hotel.dateIn + " — " + o.hotel.dateOut() + "</p>")));
            }
            // a policy and an aeroexpress ticket for each passenger
            JsonArray insurances = new JsonArray();
            for (int i = 0; i < o.insurances.size(); i++) {
                for (int j = 0; j < o.passengers.size(); j++) {
                    JsonObject p = o.passengers.get(j).getAsJsonObject();
                    insurances.add(Json.obj("type", o.insurances.get(i).get("Type").getAsString(),
                            "title", o.insurances.get(i).get("Descriptions").getAsString(),
                            "url", host + "/api/files/insurance/" + o.id + "/" + i + "/" + j,
                            "passangerId", String.valueOf(o.id * 10 + j),
                            "passangerName", Json.str(p, "LastName") + " " + Json.str(p, "FirstName")));
                }
            }
            result.add("Insurances", insurances);
            if (o.transferAmount > 0) {
                JsonArray tickets = new JsonArray();
                for (int j = 0; j < o.passengers.size(); j++) tickets.add(Json.obj("url", host + "/api/files/aeroexpress/" + o.id + "/" + j));
                result.add("Aeroexpress", Json.obj("title", "Аэроэкспресс", "tickets", tickets));
            }
        }
        return result;
    }

    // plumbing

    private static Response orNotFound(JsonObject body) {
        return body == null ? error(404, "Not found") : json(200, body);
    }

    private static Response error(int status, String message) {
        return json(status, Json.obj("Message", message));
    }

    private static Response json(int status, JsonObject body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response json(int status, JsonArray body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String string(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static JsonObject jsonBody(byte[] body) {
        String text = string(body).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** "a=1&b=2" (query string or form body) to a map; later duplicates win. */
    private static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) return result;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
