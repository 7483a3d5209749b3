/*
 * Builds every API call in the same three steps. First url() turns a path and optional params into
 * a full address. Then get, json or form wraps it in a WebRequest with no body, a Gson JSON body
 * or a form body. Finally perform adds the Bearer header where asked and hands the request to the
 * one WebRequestsPerformer. Nothing waits for the answer; each method returns the queued request
 * at once, and the result arrives through the handler.
 */
package travel.ozon.mobile.network;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.AviaOrderBookingRequestType;
import travel.ozon.mobile.model.buy.dto.CardAuthorizeRequestType;
import travel.ozon.mobile.model.buy.dto.FeedbackRequestType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PaymentRequestType;
import travel.ozon.mobile.model.buy.dto.PrepareForRequest;
import travel.ozon.mobile.model.buy.dto.RailwayBookingRequestType;
import travel.ozon.mobile.model.buy.dto.SupportRequestType;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.dto.ProfileType;
import travel.ozon.mobile.model.common.dto.TokenType;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.model.sync.dto.EmailRequestType;
import travel.ozon.mobile.model.sync.dto.InitRequestType;
import travel.ozon.mobile.utils.GcmHelper;
import travel.ozon.mobile.view.common.DevActivity;

/**
 * WebClient over HTTP. Each method builds a WebRequest for a path under Environment.getHost()
 * (or for a full URL the server handed out earlier), applies DevActivity.URL_REPLACE to it and
 * queues it on the WebRequestsPerformer. Calls made for a signed-in user carry the stored access
 * token as "Authorization: Bearer ..."; the token refresh sends the stored refresh token instead.
 */
public class RealWebClient implements WebClient {

    /**
     * Kept only to read the push registration id for avia bookings.
     */
    private final Context mContext;
    /**
     * One performer per client; every request built here goes through it.
     */
    private final WebRequestsPerformer mPerformer;

    public RealWebClient(Context context) {
        mContext = context;
        mPerformer = new WebRequestsPerformer(context);
    }

    // account

    @Override
    public WebRequest requestAuthorize(String login, String password, WebResponseHandler handler) {
        // The credentials go in a form body, not the query string. The call is unauthorized, since
        // no token exists before sign-in.
        WebRequestParamList params = new WebRequestParamList();
        params.add("Login", login);
        params.add("Password", password);
        return perform(form(url("/api/account/authorize", null), params), false, handler);
    }

    @Override
    public WebRequest requestRefreshToken(WebResponseHandler handler) {
        // Reads the stored token on each call. With no stored token, null is passed as the
        // refresh_token value.
        TokenType token = App.getInstance().model.tokenDatabaseModel.get();
        WebRequestParamList params = new WebRequestParamList();
        params.add("grant_type", "refresh_token");
        params.add("refresh_token", token == null ? null : token.getRefreshToken());
        // authorized is false, so no Bearer header is added; the refresh token in the body is the
        // credential.
        return perform(form(url("/api/account/token", null), params), false, handler);
    }

    @Override
    public WebRequest requestCheckEmail(String email, WebResponseHandler handler) {
        EmailRequestType body = new EmailRequestType();
        body.address = email;
        return perform(json(url("/api/account/email", null), body), false, handler);
    }

    @Override
    public WebRequest requestRegisterProfile(String email, String phone, String firstName, String lastName, String middleName,
                                             Passenger.GenderType gender, boolean mailDelivery, WebResponseHandler handler) {
        ProfileType body = new ProfileType(email, phone, firstName, lastName, middleName, gender, mailDelivery);
        // Sent without a token, since the account does not exist yet.
        return perform(json(url("/api/account/register", null), body), false, handler);
    }

    @Override
    public WebRequest requestProfile(WebResponseHandler handler) {
        // Authorized GET, so it carries the current access token when one is stored.
        return perform(get(url("/api/profile", null)), true, handler);
    }

    @Override
    public WebRequest requestAccount(WebResponseHandler handler) {
        return perform(get(url("/api/account", null)), true, handler);
    }

    // start-up

    @Override
    public WebRequest requestInit(String deviceId, String deviceType, String osVersion, String appVersionName, String lastSyncDate,
                                  String deviceToken, WebResponseHandler handler) {
        InitRequestType body = new InitRequestType();
        body.deviceId = deviceId;
        body.deviceType = deviceType;
        body.osVersion = osVersion;
        body.appVersionName = appVersionName;
        body.lastSyncDate = lastSyncDate;
        body.deviceToken = deviceToken;
        // Unauthorized start-up call. deviceToken is the push token RegistrationIntentService
        // stored, if any.
        return perform(json(url("/api/init", null), body), false, handler);
    }

    @Override
    public WebRequest requestSync(String lastImportDate, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        // With a null date the params stay empty, and url() adds no query string at all.
        if (lastImportDate != null) params.add("lastImportDate", lastImportDate);
        return perform(get(url("/api/sync", params)), false, handler);
    }

    // flights

    @Override
    public WebRequest requestFares(String requestQuery, WebResponseHandler handler) {
        // The query is already a path: "MOW-LED/2025-06-01/.../2-1-0/economy/false".
        return perform(get(url("/api/fares/" + requestQuery, null)), false, handler);
    }

    @Override
    public WebRequest requestCheckAvailability(String responseId, int fareIndex, String flightsIndexes, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        params.add("flights", flightsIndexes);
        // The id is encoded as one segment, e.g. "a b" becomes "a%20b". The fare index is a plain
        // int.
        return perform(get(url("/api/fares/" + Uri.encode(responseId) + "/" + fareIndex + "/availability", params)), false, handler);
    }

    @Override
    public WebRequest requestTranslate(String checkAvailabilityResponseId, WebResponseHandler handler) {
        // The id comes from the availability answer and is encoded as one path segment.
        return perform(get(url("/api/availability/" + Uri.encode(checkAvailabilityResponseId) + "/translation", null)), false, handler);
    }

    // railway

    @Override
    public WebRequest requestRailwayAvailability(String fromStationId, String toStationId, String date, int adults, int children,
                                                 int infants, String dayPart, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        params.add("adults", adults);
        params.add("children", children);
        params.add("infants", infants);
        if (dayPart != null) params.add("dayPart", dayPart);
        // Each of the three segments is encoded on its own, so a '/' inside an id becomes %2F
        // instead of starting a new segment. dayPart is sent only when given.
        return perform(get(url("/api/railway/" + Uri.encode(fromStationId) + "/" + Uri.encode(toStationId) + "/" + Uri.encode(date), params)),
                false, handler);
    }

    @Override
    public WebRequest requestRailwayCheckAvailability(String responseId, int index, String seatSetCategory, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        params.add("category", seatSetCategory);
        // The seat-set category goes in the query, the response id and index in the path.
        return perform(get(url("/api/railway/" + Uri.encode(responseId) + "/" + index + "/availability", params)), false, handler);
    }

    // booking and payment

    @Override
    public WebRequest requestBookAviaOrder(String checkAvailabilityResponseId, String email, String phone, boolean latinNameAllowed,
                                           Passenger[] passengers, Calendar lastLegToDateMinusDay,
                                           BookingHolder.CheckAvailability.DocumentTypesResult documentTypesResult,
                                           List<Insurance> insurances, List<Integer> aeroexpresses, WebResponseHandler handler) {
        AviaOrderBookingRequestType body = new AviaOrderBookingRequestType();
        body.checkAvailabilityResponseId = checkAvailabilityResponseId;
        body.email = email;
        body.phone = phone;
        // Latin names where the fare allows them, Cyrillic ones otherwise.
        body.passengers = PrepareForRequest.getPassengersInfo(passengers, latinNameAllowed);
        // A null list is sent as null; a non-null one is converted through
        // PrepareForRequest.getInsurances.
        body.insurances = insurances == null ? null : PrepareForRequest.getInsurances(insurances);
        body.aeroexpresses = aeroexpresses;
        // The push token GcmHelper has stored, read with the client's context.
        body.pushId = GcmHelper.getInstance().getRegistrationId(mContext);
        body.deviceId = Preferences.INSTANCE.deviceId.get();
        return perform(json(url("/api/orders/avia", null), body), true, handler);
    }

    @Override
    public WebRequest requestRailwayBooking(RailwayBookingRequestType params, WebResponseHandler handler) {
        // The caller builds the whole body; it is only serialized and posted here.
        return perform(json(url("/api/orders/railway", null), params), true, handler);
    }

    @Override
    public WebRequest requestPaymentOptions(String orderId, WebResponseHandler handler) {
        // orderPath encodes the order id, so the tail is appended to a single safe segment.
        return perform(get(url(orderPath(orderId, "/payment-options"), null)), true, handler);
    }

    @Override
    public WebRequest requestGateway(String orderId, WebResponseHandler handler) {
        return perform(get(url(orderPath(orderId, "/gateway"), null)), true, handler);
    }

    @Override
    public WebRequest requestCardAuthorizeUrl(String orderId, WebResponseHandler handler) {
        // The answer gives the address that both requestCardAuthorize variants then use.
        return perform(get(url(orderPath(orderId, "/card-authorize-url"), null)), true, handler);
    }

    /**
     * The first call for a card: posts the card token, secure code and amount to the url the
     * card-authorize-url answer gave.
     */
    @Override
    public WebRequest requestCardAuthorize(String url, String cardToken, String secureCode, double toPayPrice, WebResponseHandler handler) {
        CardAuthorizeRequestType body = new CardAuthorizeRequestType();
        body.device.deviceId = Preferences.INSTANCE.deviceId.get();
        // clientId is always the fixed CardAuthorizeRequestType.UUID_EMPTY value, not a per-user
        // id.
        body.device.clientId = CardAuthorizeRequestType.UUID_EMPTY;
        CardAuthorizeRequestType.Card card = new CardAuthorizeRequestType.Card();
        card.token = cardToken;
        card.secureCode = secureCode;
        card.toPayPrice = toPayPrice;
        // Exactly one card per request, in a fixed one-element list.
        body.cards = Collections.singletonList(card);
        // The address is a whole URL from the server, so only the developer replacement is
        // applied, not the host.
        return perform(json(replaceUrl(url), body), true, handler);
    }

    /**
     * Status poll of a card authorization already started at url.
     */
    @Override
    public WebRequest requestCardAuthorize(String url, WebResponseHandler handler) {
        // Same address as the first call, but a bodyless GET, used to poll the result.
        return perform(get(replaceUrl(url)), true, handler);
    }

    @Override
    public WebRequest requestCardSave(String orderId, WebResponseHandler handler) {
        // The method is set to Post explicitly, with no body; the order id alone names the card's
        // order.
        WebRequest request = new WebRequest(URI.create(url(orderPath(orderId, "/card"), null)));
        request.setHttpMethod(WebRequest.HttpMethod.Post);
        return perform(request, true, handler);
    }

    @Override
    public WebRequest requestCardRemove(String cardToken, String paymentId, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        if (paymentId != null) params.add("paymentId", paymentId);
        // A null token is turned into "", which gives the bare /api/cards/ path. paymentId is sent
        // only when given.
        WebRequest request = get(url("/api/cards/" + Uri.encode(cardToken == null ? "" : cardToken), params));
        // The request is built by get() and its method then changed to Delete.
        request.setHttpMethod(WebRequest.HttpMethod.Delete);
        return perform(request, true, handler);
    }

    @Override
    public WebRequest requestPay(String orderId, int personalAmount, int bonusAmount, String promoCode, WebResponseHandler handler) {
        // The amounts are ints and go in the JSON body together with the optional promo code.
        return perform(json(url(orderPath(orderId, "/pay"), null), new PaymentRequestType(personalAmount, bonusAmount, promoCode)), true, handler);
    }

    @Override
    public WebRequest requestCancelBookOrder(String orderId, WebResponseHandler handler) {
        // A bodyless POST; the order id in the path is the only input.
        WebRequest request = new WebRequest(URI.create(url(orderPath(orderId, "/cancel"), null)));
        request.setHttpMethod(WebRequest.HttpMethod.Post);
        return perform(request, true, handler);
    }

    // orders

    @Override
    public WebRequest requestOrders(int fromPos, int toPos, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        params.add("from", fromPos);
        // The requested range goes in the query as from and to.
        params.add("to", toPos);
        return perform(get(url("/api/orders", params)), true, handler);
    }

    @Override
    public WebRequest requestDocuments(String orderId, WebResponseHandler handler) {
        return perform(get(url(orderPath(orderId, "/documents"), null)), true, handler);
    }

    /**
     * url is an insurance file address from the documents answer.
     */
    @Override
    public WebRequest requestInsurance(String url, WebResponseHandler handler) {
        // A full address taken from the documents answer, so only the developer replacement is
        // applied.
        return perform(get(replaceUrl(url)), true, handler);
    }

    @Override
    public WebRequest requestInfoCards(String lastUpdate, WebResponseHandler handler) {
        WebRequestParamList params = new WebRequestParamList();
        // Sent only when given; with null the query string is left off.
        if (lastUpdate != null) params.add("lastUpdate", lastUpdate);
        return perform(get(url("/api/infocards", params)), true, handler);
    }

    // passengers

    @Override
    public WebRequest requestPassengers(WebResponseHandler handler) {
        return perform(get(url("/api/passengers", null)), true, handler);
    }

    @Override
    public WebRequest requestPassengerChange(PassengerSaveRequestType passenger, WebResponseHandler handler) {
        // Same path as requestPassengers; this call carries a JSON body.
        return perform(json(url("/api/passengers", null), passenger), true, handler);
    }

    @Override
    public WebRequest requestPassengerRemove(String passengerId, String documentId, WebResponseHandler handler) {
        // Both ids are encoded as separate segments, and the method is then switched to Delete.
        WebRequest request = get(url("/api/passengers/" + Uri.encode(passengerId) + "/documents/" + Uri.encode(documentId), null));
        request.setHttpMethod(WebRequest.HttpMethod.Delete);
        return perform(request, true, handler);
    }

    // messages

    @Override
    public WebRequest sendFeedback(String email, int rating, String message, WebResponseHandler handler) {
        FeedbackRequestType body = new FeedbackRequestType();
        body.email = email;
        body.rating = rating;
        body.message = message;
        // The device id is read from preferences on each call, so it matches the id init sent.
        body.deviceId = Preferences.INSTANCE.deviceId.get();
        return perform(json(url("/api/feedback", null), body), true, handler);
    }

    @Override
    public WebRequest requestSentSupport(SupportRequestType supportRequestType, WebResponseHandler handler) {
        return perform(json(url("/api/support", null), supportRequestType), true, handler);
    }

    // plain GETs

    @Override
    public WebRequest sendGetRequest(String path, WebRequestParamList params, WebResponseHandler handler) {
        // Always unauthorized. A path starting with "/" goes under the host and anything else is
        // taken as a full URL.
        return perform(get(url(path, params)), false, handler);
    }

    @Override
    public WebRequest sendGetRequest(String path, WebResponseHandler handler) {
        // Same as passing null params: no query string is added.
        return sendGetRequest(path, null, handler);
    }

    // helpers

    private static String orderPath(String orderId, String tail) {
        // E.g. orderId "12/3" with tail "/pay" gives "/api/orders/12%2F3/pay", so the id stays one
        // segment.
        return "/api/orders/" + Uri.encode(orderId) + tail;
    }

    /**
     * A path starting with "/" is put under the host; anything else is taken as a whole URL. The
     * params become the query string.
     */
    private static String url(String path, WebRequestParamList params) {
        // Plain concatenation, so Environment.getHost() must not end in '/', or the path gets a
        // double slash.
        String url = path.startsWith("/") ? Environment.getHost() + path : path;
        // An empty list is treated like null, so no bare '?' is appended.
        if (params != null && !params.getList().isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            params.populateBuilder(builder);
            url = builder.build().toString();
        }
        // The replacement runs after the query string is built, so its find text can also match
        // inside query values.
        return replaceUrl(url);
    }

    /**
     * Applies the developer setting "find=replace" (split at the first '='): every occurrence of
     * find in the url becomes replace. An empty setting or one without '=' changes nothing.
     */
    private static String replaceUrl(String url) {
        String replace = DevActivity.URL_REPLACE.getText();
        // A null setting gives -1 and falls through with the url unchanged.
        int separator = replace == null ? -1 : replace.indexOf('=');
        // Requiring separator > 0 skips "=x", whose empty find text would make String.replace
        // insert x between every character. E.g. "prod=test" gives separator 4, and every "prod"
        // becomes "test"; "a=" deletes every "a".
        if (separator > 0) {
            url = url.replace(replace.substring(0, separator), replace.substring(separator + 1));
        }
        return url;
    }

    private static WebRequest get(String url) {
        // URI.create throws IllegalArgumentException for text that is not a valid URI, such as an
        // unencoded space.
        return new WebRequest(URI.create(url));
    }

    private static WebRequest json(String url, Object body) {
        WebRequest request = new WebRequest(URI.create(url));
        // Only JSON bodies get this header; form() sets none here.
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        // Serialized with the app-wide Gson, then encoded as UTF-8 bytes.
        request.setBody(bytes(App.getGson().toJson(body)));
        return request;
    }

    private static WebRequest form(String url, WebRequestParamList params) {
        WebRequest request = new WebRequest(URI.create(url));
        // The body is the params' form-encoded text from preparePostQuery.
        request.setBody(bytes(params.preparePostQuery()));
        return request;
    }

    private static byte[] bytes(String text) {
        try {
            // Every Java platform must support UTF-8, so the exception is only wrapped to satisfy
            // the checked signature.
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An authorized call carries the stored access token; without one it goes out bare and the
     * server answers 401.
     */
    private WebRequest perform(WebRequest request, boolean authorized, WebResponseHandler handler) {
        if (authorized) {
            // The token is read on every call, so a refreshed token applies to the next request
            // without recreating the client.
            TokenType token = App.getInstance().model.tokenDatabaseModel.get();
            if (token != null && token.getAccessToken() != null) {
                request.addHeader("Authorization", "Bearer " + token.getAccessToken());
            }
        }
        // Queued, not awaited. The same object is returned, so the caller holds the request the
        // performer was given.
        mPerformer.sendRequest(request, handler);
        return request;
    }
}
