/*
 * Offline WebClient that sends nothing over the network. handleRequest simulates a call: it fixes
 * up front, from DevActivity switches, whether the call fails, then on an AsyncTask waits the
 * configured delay, builds the payload from a DataGenerator and hands it to the handler with
 * status 200 or reports a network error. The random helpers produce dates, enum values and
 * pronounceable text for such payloads. Every other WebClient request method returns null, and
 * both sendGetRequest overloads only wrap the URL in a WebRequest.
 */
package travel.ozon.mobile.network;

import android.os.AsyncTask;

import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import travel.ozon.mobile.Environment;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.RailwayBookingRequestType;
import travel.ozon.mobile.model.buy.dto.SupportRequestType;
import travel.ozon.mobile.model.common.background_requests.dto.PassengerSaveRequestType;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.DevActivity;

public class MockWebClient implements WebClient
{

	private static final String TAG = "MockWebClient";

	/**
	 * Airport constants come in code and name pairs, e.g. SVO with Sheremetyevo; the city block
	 * below pairs MOW with Moscow the same way.
	 */
	private static final String	AIRPORT_CODE_SHEREMETYEVO	= "SVO";

	private static final String	AIRPORT_CODE_DOMODEDOVO	= "DME";

	private static final String	AIRPORT_NAME_SHEREMETYEVO	= "Sheremetyevo";

	private static final String	AIRPORT_NAME_DOMODEDOVO	= "Domodedovo";

	private static final String	AIRPORT_CODE_NARITA	= "NRT";

	private static final String	AIRPORT_CODE_JFK = "JFK";

	private static final String AIRPORT_NAME_NARITA = "Narita";

	private static final String AIRPORT_NAME_JFK = "John F Kennedy";

	private static final String	AIRPORT_CODE_STANSTED	= "STN";
	
	private static final String	AIRPORT_CODE_HEATHROW	= "LHR";
	
	private static final String AIRPORT_NAME_STANSTED = "Stansted";
	
	private static final String AIRPORT_NAME_HEATHROW = "Heathrow";


	private static final String	CITY_CODE_MOSCOW = "MOW";
	
	private static final String	CITY_NAME_MOSCOW = "Moscow";

	private static final String	CITY_CODE_NEW_YORK = "NYC";
	
	private static final String	CITY_NAME_NEW_YORK = "New York";

	private static final String	CITY_CODE_LONDON = "LON";
	
	private static final String	CITY_NAME_LONDON = "London";


	private static final String	COUNTRY_NAME_RUSSIA = "Russia";

	private static final String	COUNTRY_NAME_USA = "USA";
	
	private static final String	COUNTRY_NAME_UK = "United Kingdom";

	private static final String	COUNTRY_NAME_JAPAN = "Japan";


	private static final String CITY_NAME_TOKYO = "Tokyo";

	private static final double	TOKYO_LATITUDE = 35.68950653076172;

	private static final double	TOKYO_LONGTITUDE = 139.6916961669922;

	/**
	 * Shared by the instance helpers and by the failure roll in handleRequest; the static
	 * getDummyText methods cannot reach it and create their own Random per call.
	 */
	private final Random mRandom = new Random();


	/**
	 * Returns now moved forward by 0 to 355 whole days, because nextInt(356) excludes 356; the
	 * time of day stays that of the call.
	 */
	public Calendar getRandomCalendar()
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, mRandom.nextInt(356)); // случайный сдвиг вперёд в пределах года
		return cal;
	}
	
	/**
	 * Picks one constant uniformly, e.g. index 0 to 2 for a three-constant enum. A non-enum class
	 * makes getEnumConstants return null and an empty enum makes nextInt(0) throw, so the argument
	 * must be an enum with at least one constant.
	 */
	public <T> T getRandomEnum(Class<T> enumClass)
	{
		return enumClass.getEnumConstants()[mRandom.nextInt(enumClass.getEnumConstants().length)];
	}

	/**
	 * Builds one three-letter uppercase word whose letters alternate between vowels (a, o, e, u,
	 * i, y) and consonants. When a letter has the same kind as the one before it, j steps back and
	 * that slot is redrawn: drawing b, c, a keeps b, redraws c, keeps a, then needs a consonant,
	 * giving e.g. BAK.
	 */
	public static String getDummyText()
	{
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		int numberOfWords = 1;
		for(int i = 0; i < numberOfWords; i++)
		{
			char[] text = new char[3];
			for (int j = 0; j < text.length; j++)
			{
				text[j] = (char)('a' + random.nextInt(26));
				if (j > 0)
				{
					boolean vowel1 = "aoeuiy".contains("" + text[j - 1]);
					boolean vowel2 = "aoeuiy".contains("" + text[j]);
					if (vowel1 == vowel2)
					{
						j--;
					}
				}
			}
			sb.append(text);
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Same alternating scheme for wordCount lowercase words of 1 to maxWordLength letters;
	 * maxWordLength below 1 makes nextInt throw. With more than one word a space follows each
	 * word, the last included, giving e.g. "ba tiko "; a single word gets no separator, and a
	 * count of zero or less gives an empty string.
	 */
	public static String getDummyText(int wordCount, int maxWordLength)
	{
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		int numberOfWords = wordCount;
		for(int i = 0; i < numberOfWords; i++)
		{
			char[] text = new char[random.nextInt(maxWordLength) + 1];
			for (int j = 0; j < text.length; j++)
			{
				text[j] = (char)('a' + random.nextInt(26));
				if (j > 0)
				{
					boolean vowel1 = "aoeuiy".contains("" + text[j - 1]);
					boolean vowel2 = "aoeuiy".contains("" + text[j]);
					if (vowel1 == vowel2)
					{
						j--;
					}
				}
			}
			sb.append(text).append(numberOfWords == 1 ? "" : " ");
		}
		return sb.toString();
	}

	/**
	 * Produces the simulated response body on the AsyncTask's background thread, and only when the
	 * call is not set to fail.
	 */
	private interface DataGenerator
	{
		Object getData();
	}

	/**
	 * Returns at once with a WebRequest for Environment.getHost(), made by sendGetRequest and
	 * never touched by the task; the handler is notified later from onPostExecute.
	 */
	private WebRequest handleRequest(final String requestDescription, final WebResponseHandler handler, final DataGenerator dataGenerator)
	{
		CommonUtils.logD(TAG, "Request start:    " + requestDescription);
		
		// Failure is decided before the task starts: with BAD_CONNECTION on, nextInt(3) == 0 fails
		// about one call in three, and a non-empty DROP_URL text found inside requestDescription
		// fails each matching call. Since && binds tighter than ||, the two pairs are OR-ed.
		final boolean error = (DevActivity.BAD_CONNECTION.isOn()) && mRandom.nextInt(3) == 0 ||
				(!DevActivity.DROP_URL.getText().isEmpty() && requestDescription.contains(DevActivity.DROP_URL.getText()));
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... params)
			{
				// The CONNECTION_DELAY value is treated as seconds and multiplied by 1000 for
				// sleep, so 3 pauses the background thread 3000 ms; an interrupt only ends the
				// wait early and the payload is still built.
				int connectionDelay = DevActivity.CONNECTION_DELAY.getNumberFromText(0);
				if (connectionDelay > 0)
				{
					try
					{
						Thread.sleep(connectionDelay * 1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				return (error) ? null : dataGenerator.getData();
			}
			
			// Runs on the UI thread, so callbacks arrive there; success reports 200 whatever the
			// payload, even a null one from the generator.
			@Override
			protected void onPostExecute(Object result)
			{
				if (error)
				{
					CommonUtils.logD(TAG, "Request error:    " + requestDescription);
					handler.onNetworkError();
				}
				else
				{
					CommonUtils.logD(TAG, "Request complete: " + requestDescription);
					handler.onReceiveResult(result, 200);
				}
			}
		}.execute();
		
		return sendGetRequest(Environment.getHost(), null, null);
	}

	/**
	 * Both overloads only parse url into a WebRequest; params and handler are ignored, nothing is
	 * sent and the handler never fires. URI.create throws IllegalArgumentException for a malformed
	 * url.
	 */
	@Override
	public WebRequest sendGetRequest(String url, WebRequestParamList params, WebResponseHandler handler)
	{
		return new WebRequest(URI.create(url));
	}

	@Override
	public WebRequest sendGetRequest(String url, WebResponseHandler handler)
	{
		return new WebRequest(URI.create(url));
	}

	/**
	 * This and each request method below return null and leave the handler uncalled, so callers
	 * get neither a WebRequest nor a callback.
	 */
	@Override
	public WebRequest requestFares(String requestQuery, WebResponseHandler handler)
	{
		return null;
	}

	@Override
	public WebRequest requestCheckAvailability(String responseId, int fareIndex, String flightsIndexes, WebResponseHandler handler)
	{
		return null;
	}

	@Override
	public WebRequest requestAuthorize(String login, String password, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCheckEmail(String email, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestRefreshToken(WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestRegisterProfile(String email, String phone, String firstName, String lastName, String middleName,
											 Passenger.GenderType gender, boolean mailDelivery, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestBookAviaOrder(String checkAvailabilityResponseId, String email, String phone, boolean latinNameAllowed,
										   Passenger[] passengers, Calendar lastLegToDateMinusDay,
										   BookingHolder.CheckAvailability.DocumentTypesResult documentTypesResult, List<Insurance> insurances, List<Integer> aeroexpresses,
										   WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestAccount(WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestGateway(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestInit(String deviceId, String deviceType, String osVersion, String appVersionName, String lastSyncDate, String deviceToken, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestSync(String lastImportDate, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestOrders(int fromPos, int toPos, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestProfile(WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCancelBookOrder(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestDocuments(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestInsurance(String url, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestPassengers(WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestTranslate(String checkAvalabilityResponseId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestPaymentOptions(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestPay(String orderId, int personalAmount, int bonusAmount, String promoCode, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestSentSupport(SupportRequestType requestType, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCardAuthorizeUrl(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCardAuthorize(String url, String cardToken, String secureCode, double toPayPrice, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCardAuthorize(String url, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCardSave(String orderId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestCardRemove(String cardToken, String paymentId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestRailwayAvailability(String fromStationId, String toStationId, String dateYyyy_mm_dd, int numberAdult,
			int numberChild, int numberInfant, String dayPart, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestRailwayCheckAvailability(String responseId, int index,
			String seatSetCategory, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestRailwayBooking(RailwayBookingRequestType params,
			WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest sendFeedback(String email, int rating, String message, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestPassengerChange(PassengerSaveRequestType passenger, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestPassengerRemove(String passengerId, String documentId, WebResponseHandler handler) {
		return null;
	}

	@Override
	public WebRequest requestInfoCards(String lastUpdate, WebResponseHandler handler) {
		return null;
	}
}
