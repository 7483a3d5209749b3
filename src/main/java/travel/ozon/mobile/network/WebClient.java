/*
 * Declares the backend calls the app can make, covering session set-up, search, booking, payment,
 * profile, saved passengers and railway. Each method takes the arguments for its call plus a
 * WebResponseHandler that receives the outcome. Each returns the WebRequest built for the call;
 * its abort() sets a flag that WebRequestsPerformer checks before each attempt. Nothing here fixes
 * a call's URL, HTTP method or parameter encoding; the implementing class decides those.
 */
package travel.ozon.mobile.network;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.RailwayBookingRequestType;
import travel.ozon.mobile.model.buy.dto.SupportRequestType;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.model.common.dto.Insurance;

public interface WebClient {

    /**
     * The final modifiers on login and pass only stop an implementation from reassigning those
     * parameters; they place no rule on callers.
     */
    WebRequest requestAuthorize(final String login, final String pass, WebResponseHandler handler);

    WebRequest requestInit(String language, String currency, String country, String appName, String appVersion, String deviceId, WebResponseHandler handler);

    WebRequest requestSync(String sessionId, WebResponseHandler handler);

    WebRequest requestGateway(String sessionId, WebResponseHandler handler);
    
    WebRequest requestSentSupport(SupportRequestType supportRequestType, WebResponseHandler handler);
    
    WebRequest requestCheckEmail(String email, WebResponseHandler handler);

    WebRequest requestFares(String requestQuery, WebResponseHandler handler);

    WebRequest requestCheckAvailability(String search, int countries, String token, WebResponseHandler handler);

    /**
     * Passengers arrive as an array while insurances and segments arrive as lists; the signature
     * sets no length for any of them, so an implementation must accept whatever sizes the caller
     * passes.
     */
    WebRequest requestBookAviaOrder(String search, String offer, String phone, boolean needInsurance, Passenger[] mOrderPassengers, Calendar calendar,
                                    BookingHolder.CheckAvailability.DocumentTypesResult result, List<Insurance> insurances, List<Integer> segments, WebResponseHandler pHandler);

    /**
     * This overload carries query values in a WebRequestParamList, whose populateBuilder appends
     * each non-null entry to a Uri.Builder in insertion order; the overload below takes only the
     * path.
     */
    WebRequest sendGetRequest(String path, WebRequestParamList params, WebResponseHandler handler);

    WebRequest sendGetRequest(String path, WebResponseHandler handler);

    WebRequest requestPaymentOptions(String orderId, WebResponseHandler handler);

    WebRequest requestCardAuthorizeUrl(String returnUrl, WebResponseHandler handler);

    /**
     * Overloaded with the later requestCardAuthorize(String, handler); Java picks by argument
     * list, so this card-details form and the single cardId form cannot be confused at a call
     * site.
     */
    WebRequest requestCardAuthorize(String cardNumber, String name, String cvv, double price, WebResponseHandler handler);

    WebRequest requestPay(String orderId, int price, int feeSum, String cvc, WebResponseHandler handler);

    WebRequest requestInsurance(String orderId, WebResponseHandler handler);

    WebRequest requestAccount(WebResponseHandler handler);

    WebRequest requestProfile(WebResponseHandler handler);

    WebRequest requestRegisterProfile(String phone, String email, String firsName, String lastName, String middleName, Passenger.GenderType gender, boolean accept, WebResponseHandler handler);

    WebRequest requestOrders(int limit, int offset, WebResponseHandler handler);

    WebRequest requestDocuments(String orderId, WebResponseHandler handler);

    WebRequest requestCardSave(String returnUrl, WebResponseHandler handler);

    WebRequest requestCardRemove(String cardId, String pin, WebResponseHandler handler);

    WebRequest requestCardAuthorize(String cardId, WebResponseHandler handler);

    WebRequest requestRefreshToken(WebResponseHandler handler);

    WebRequest requestInfoCards(String username, WebResponseHandler handler);

    WebRequest requestTranslate(String text, WebResponseHandler handler);

    WebRequest sendFeedback(String email, int score, String type, WebResponseHandler handler);
    
    WebRequest requestCancelBookOrder(String orderId, WebResponseHandler handler);
    
    //passengers //////
    WebRequest requestPassengers(WebResponseHandler handler);

    WebRequest requestPassengerChange(PassengerSaveRequestType passenger, WebResponseHandler handler);

    WebRequest requestPassengerRemove(String orderId, String pin, WebResponseHandler handler);

    //railway
    WebRequest requestRailwayAvailability(String from, String to, String when, int adults, int kids, int babies, String countries, WebResponseHandler handler);

    /**
     * Shares its exact parameter list with requestCheckAvailability, so a caller must pick the
     * railway variant by name; the types give no hint.
     */
    WebRequest requestRailwayCheckAvailability(String search, int countries, String token, WebResponseHandler handler);

    /**
     * Unlike requestBookAviaOrder, the whole booking travels as one RailwayBookingRequestType, so
     * a new booking field changes that type rather than this signature.
     */
    WebRequest requestRailwayBooking(RailwayBookingRequestType railwayBookRequest, WebResponseHandler webResponseHandler);

}
