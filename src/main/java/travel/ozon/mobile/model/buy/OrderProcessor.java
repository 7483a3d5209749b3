/*
 * Runs the purchase flow for an order: booking an avia or railway order, loading payment options,
 * getting a payment gateway URL either directly or through card authorization, removing saved
 * cards, paying and cancelling a booking. Each public request goes through requestWithRefreshToken
 * with a State, then startRequest with a web client call. The call's handler stores the result in
 * one of three database models and either ends the request with stopRequest or chains into the
 * next step. Booking chains into payment options, and the card-authorize-URL step chains into the
 * private card authorization. currentOrderId and the gateway URL preference are shared across
 * steps.
 */
package travel.ozon.mobile.model.buy;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.dto.BuyCardType;
import travel.ozon.mobile.model.buy.dto.CardSaveRemoveResponseType;
import travel.ozon.mobile.model.buy.dto.OrderBookingType;
import travel.ozon.mobile.model.buy.dto.OrderGatewayType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PaymentOptionsType;
import travel.ozon.mobile.model.buy.dto.PaymentType;
import travel.ozon.mobile.model.buy.dto.RailwayBookingRequestType;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.RefreshTokenPerformerModel;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.preferences.BoolPreference;
import travel.ozon.mobile.model.common.preferences.StringPreference;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.OnlyResponseCodeHandler;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.BaseActivity;

public class OrderProcessor extends RefreshTokenPerformerModel<OrderProcessor.Error, OrderProcessor.State>  {

	/**
	 * Tag of the dialog that requestPay shows when a successful payment returns an "ok" info code
	 * with a message.
	 */
	public final static String DIALOG_PROMO_CODE = "dialogPromoCode";

	/**
	 * Each value labels one kind of request and is passed to requestWithRefreshToken and
	 * startRequest; CardAuthorize is passed to CardAuthorizeRequestPerformer.start by both
	 * requestCardAuthorize overloads.
	 */
	public enum State
	{
		Booking,
		PaymentOptions,
        Gateway,
		CardAuthorizeUrl,
		CardAuthorize,
		CardRemove,
        CancelOrderBooking,
		Payment,
	}	
	
	/**
	 * GatewayError comes from the gateway and card authorization steps and is also reported to
	 * analytics in fireError; requestPay chooses between PaymentError and PromoCodePaymentError.
	 */
	public enum Error
	{
		NotAuthorized,
        GatewayError,
		PaymentError,
        PromoCodePaymentError
	}

	private final OrderGatewayDatabaseModel orderGatewayDatabaseModel;

	/**
	 * Persisted gateway URL, null until set. requestGateway and both card authorization handlers
	 * write it and getGatewayUrl reads it; clear() does not reset it.
	 */
	private final StringPreference gatewayUrlPreference =
			new StringPreference("gatewayGatewayUrl", null);

	private final OrderBookingDatabaseModel orderBookingDatabaseModel;
	private final PaymentOptionsDatabaseModel paymentOptionsDatabaseModel;
    /**
     * Set back to false at the start of every requestPaymentOptions call; otherwise only the
     * setter changes it.
     */
    private final BoolPreference isBuyFromExistingCardPreference =
            new BoolPreference("isBuyFromExistingCard", false);

	/**
	 * Fallback for getBookingOrderId when no booked order id is stored. requestPaymentOptions sets
	 * it at once; the other requests set it only when their Runnable runs.
	 */
	private String currentOrderId;
	
	public OrderProcessor(RefreshToken refreshToken,
			OrderBookingDatabaseModel orderBookingDatabaseModel,
			PaymentOptionsDatabaseModel paymentOptionsDatabaseModel,
			OrderGatewayDatabaseModel orderGatewayDatabaseModel)
	{
		super(refreshToken, Error.NotAuthorized);
		this.orderBookingDatabaseModel = orderBookingDatabaseModel;
		this.paymentOptionsDatabaseModel = paymentOptionsDatabaseModel;
		this.orderGatewayDatabaseModel = orderGatewayDatabaseModel;
	}
	
	/**
	 * Clears the three database models after the base state; the two preferences and
	 * currentOrderId keep their values.
	 */
	@Override
	public void clear()
	{
		super.clear();
		
		orderBookingDatabaseModel.clear();
		paymentOptionsDatabaseModel.clear();
		orderGatewayDatabaseModel.clear();
	}
	
	/**
	 * On a valid result the booking is stored, the analytics booking count goes up and
	 * requestPaymentOptions is called with afterAuthorization true. The flow therefore moves from
	 * Booking to PaymentOptions without a stopRequest in between.
	 */
	public void requestBookOrder(boolean afterAuthorization, final String checkAvailabilityResponseId, final String email,
			final String phone, final boolean latinNameAllowed,	final Passenger[] passengers,
			final Calendar lastLegToDateMinusDay, final BookingHolder.CheckAvailability.DocumentTypesResult documentTypesResult, final List<Insurance> insurances,
			final List<Integer> aeroexpresses)
	{
		requestWithRefreshToken(State.Booking, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				startRequest(State.Booking, mWebClient.requestBookAviaOrder(checkAvailabilityResponseId, email, phone,
						latinNameAllowed, passengers, lastLegToDateMinusDay, documentTypesResult, insurances, aeroexpresses,
						new ModelHandler<OrderBookingType>(OrderBookingType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(OrderBookingType data) {
								orderBookingDatabaseModel.set(data);
								App.getInstance().getAnalytics().getAnalyticDataHelper().incrementBookingCount();
								// Переход к запросу способов оплаты
								requestPaymentOptions(true, data.orderId);
							}
						}));
			}
		});		
	}

    /**
     * Same chaining as the avia booking: the booking is stored, counted in analytics, then payment
     * options are requested for the new order id.
     */
    public void requestRailwayBooking(boolean afterAuthorization, final RailwayBookingRequestType params)
    {
        requestWithRefreshToken(State.Booking, afterAuthorization, new Runnable() {
            @Override
            public void run() {
                startRequest(State.Booking, mWebClient.requestRailwayBooking(params,
                        new ModelHandler<OrderBookingType>(OrderBookingType.class, OrderProcessor.this) {
                            @Override
                            public void onReceiveValidResult(OrderBookingType data) {
                                orderBookingDatabaseModel.set(data);
                                App.getInstance().getAnalytics().getAnalyticDataHelper().incrementBookingCount();
                                // Переход к запросу способов оплаты
                                requestPaymentOptions(true, data.orderId);
                            }
                        }));
            }
        });
    }
	
	/**
	 * The flag reset and the clearing of stored options happen before the request is sent. This
	 * keeps getPaymentOptions from returning a previous order's options while the new ones load.
	 * The response replaces them and ends the request.
	 */
	public void requestPaymentOptions(boolean afterAuthorization, final String orderId)
	{
        setIsBuyFromExistingCardPreference(false);
		paymentOptionsDatabaseModel.clear();
		currentOrderId = orderId;
		requestWithRefreshToken(State.PaymentOptions, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				startRequest(State.PaymentOptions, mWebClient.requestPaymentOptions(orderId, 
						new ModelHandler<PaymentOptionsType>(PaymentOptionsType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(PaymentOptionsType data) {
								paymentOptionsDatabaseModel.set(data);
								stopRequest();
							}
					}));
			}
		});		
	}

	/**
	 * Two steps. First the gateway data for the order is fetched. If its successed flag is set,
	 * that data is stored and card authorization starts with its gatewayUrl and toPay amount. A
	 * failed flag or an unknown error fires GatewayError. The URL preference is written only when
	 * the authorization handler returns.
	 */
	public void requestCardAuthorizeUrl(boolean afterAuthorization, final String orderId,
										final BuyCardType card, final String cardSecureCode)
	{
		requestWithRefreshToken(State.CardAuthorizeUrl, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				currentOrderId = orderId;
				startRequest(State.CardAuthorizeUrl, mWebClient.requestCardAuthorizeUrl(orderId,
						new ModelHandler<OrderGatewayType>(OrderGatewayType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(OrderGatewayType data) {
								if (data.successed) {
									orderGatewayDatabaseModel.set(data);
									requestCardAuthorize(data.gatewayUrl, card, cardSecureCode, data.toPay);
								} else {
									fireError(Error.GatewayError);
								}
							}

							@Override
							public void onUnknownError() {
								fireError(Error.GatewayError);
							}
						}));
			}
		});
	}

	/**
	 * Sends the card data, secure code and amount to the given URL; the URL returned by the
	 * authorization replaces the stored gateway URL.
	 */
	private void requestCardAuthorize(final String url, final BuyCardType card,
									  final String cardSecureCode, double toPayPrice)
	{
		new CardAuthorizeRequestPerformer(this, url, card, cardSecureCode, toPayPrice,
				new ResponseHandler<String>(this) {
					@Override
					public void onHandle(String cardAuthorizeGatewayUrl)
					{
						gatewayUrlPreference.set(cardAuthorizeGatewayUrl);
					}

					@Override
					public void onUnknownError()
					{
						fireError(Error.GatewayError);
					}
				}).start(State.CardAuthorize);
	}

	/**
	 * Variant that sends only a URL, with the same handler and the same CardAuthorize state.
	 */
	public void requestCardAuthorize(final String url) {
		new CardAuthorizeRequestPerformer(this, url,
				new ResponseHandler<String>(this) {
			@Override
			public void onHandle(String cardAuthorizeGatewayUrl)
			{
				gatewayUrlPreference.set(cardAuthorizeGatewayUrl);
			}

			@Override
			public void onUnknownError()
			{
				fireError(Error.GatewayError);
			}
		}).start(State.CardAuthorize);
	}

	/**
	 * Direct route without card data: on success the gateway data and its gatewayUrl are stored
	 * and the request ends; a failed flag or an unknown error fires GatewayError.
	 */
	public void requestGateway(boolean afterAuthorization, final String orderId)
	{
		requestWithRefreshToken(State.Gateway, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				currentOrderId = orderId;
				startRequest(State.Gateway, mWebClient.requestGateway(orderId, 
						new ModelHandler<OrderGatewayType>(OrderGatewayType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(OrderGatewayType data) {
								if (data.successed) {
									orderGatewayDatabaseModel.set(data);
									OrderProcessor.this.gatewayUrlPreference.set(data.gatewayUrl);
									stopRequest();
								} else {
									fireError(Error.GatewayError);
								}
							}

							@Override
							public void onUnknownError() {
								fireError(Error.GatewayError);
							}
					}));
			}
		});
	}

	/**
	 * After the server confirms removal, the card at position is removed from the stored options'
	 * cardList, which is then saved back. position must be the card's index in that stored list.
	 * An unsuccessful response fires an unknown error.
	 */
	public void requestCardRemove(boolean afterAuthorization, final BuyCardType card, final int position)
	{
		requestWithRefreshToken(State.CardRemove, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				startRequest(State.CardRemove, mWebClient.requestCardRemove(card.token, card.paymentId,
						new ModelHandler<CardSaveRemoveResponseType>(CardSaveRemoveResponseType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(CardSaveRemoveResponseType data) {
								if (data.successed) {
									PaymentOptionsType paymentOptions = paymentOptionsDatabaseModel.get();
									paymentOptions.cardList.remove(position);
									paymentOptionsDatabaseModel.set(paymentOptions);
									stopRequest();
								} else {
									fireUnknownError();
								}
							}
					}));
			}
		});
	}

	/**
	 * On success, info, balance, order and bonusMessage from the response are merged into the
	 * stored payment options and the request ends. The promo dialog is shown only if the info
	 * code, lowercased, is "ok" and a message is present.
	 */
	public void requestPay(final BaseActivity activity, boolean afterAuthorization, final String orderId,
			final int personalAmount, final int bonusAmount, final String promoCode)
	{
		requestWithRefreshToken(State.Payment, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				currentOrderId = orderId;
				startRequest(State.Payment, mWebClient.requestPay(orderId, personalAmount, bonusAmount, promoCode,
						new ModelHandler<PaymentType>(PaymentType.class, OrderProcessor.this) {
							@Override
							public void onReceiveValidResult(PaymentType data) {
								if (data.success)
								{
									PaymentOptionsType paymentOptions = paymentOptionsDatabaseModel.get();
									paymentOptions.info = data.info;
									paymentOptions.balance = data.balance;
                                    paymentOptions.order = data.order;
                                    paymentOptions.bonusMessage = data.bonusMessage;
									paymentOptionsDatabaseModel.set(paymentOptions);
									stopRequest();

									if (data != null && data.info != null && data.info.Code != null &&
											"ok".equals(data.info.Code.toLowerCase())) {
										if (data.info.Message != null) {
											AlertDialogFragment.show(activity,
													DIALOG_PROMO_CODE, 0, 0, data.info.Message, R.string.common_ok,
													0, 0, true);
										}
									}
								} else if (data.errors != null && data.errors.size() > 0){
									// The first server error message is passed on. For example, an
									// empty promoCode gives PaymentError and "SALE" gives
									// PromoCodePaymentError.
									Error e = TextUtils.isEmpty(promoCode) ? Error.PaymentError : Error.PromoCodePaymentError;
									fireError(e, data.errors.get(0).message);
								} else {
									fireUnknownError();
								}
							}
						}));
			}
		});
	}

	/**
	 * The handler only reports whether the response code counts as success: true ends the request,
	 * false fires an unknown error. Stored models are not cleared here.
	 */
	public void requestCancelBookOrder(boolean afterAuthorization, final String orderId)
	{
		requestWithRefreshToken(State.CancelOrderBooking, afterAuthorization, new Runnable() {
			@Override
			public void run() {
				currentOrderId = orderId;
				startRequest(State.CancelOrderBooking, mWebClient.requestCancelBookOrder(orderId,
						new OnlyResponseCodeHandler(OrderProcessor.this) {
							@Override
							public void onReceiveResult(boolean result) {
								if (result)
								{
									stopRequest();
								}
								else
								{
									fireUnknownError();
								}
							}
						}));
			}
		});
	}

	/**
	 * The base class records the error first; for GatewayError an analytics event is then sent,
	 * with a map built from getError().
	 */
	@Override
	public void fireError(Error error) {
		super.fireError(error);
		if (error == Error.GatewayError) {
			App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.GatewayError,
					App.getInstance().getAnalytics().getGAAnalytics().getGatewayErrorEventMap(getError()));
		}
	}

	public OrderGatewayDatabaseModel getOrderGatewayDatabaseModel()
	{
		return orderGatewayDatabaseModel;
	}

	public String getGatewayUrl()
	{
		return gatewayUrlPreference.get();
	}

    /**
     * Bonus message from the stored gateway data, or null when no gateway data is stored.
     */
    public String getGatewayOrderBonusMessage()
    {
        OrderGatewayType order = orderGatewayDatabaseModel.get();
        return order == null ? null : order.bonusMessage;
    }
	
	/**
	 * Prefers the order id of the stored booking. For example, with no booking stored, after
	 * requestPay for order "A" this returns "A" through currentOrderId.
	 */
	public String getBookingOrderId()
	{
		return orderBookingDatabaseModel.get() == null || orderBookingDatabaseModel.get().orderId == null ?
				currentOrderId :
				orderBookingDatabaseModel.get().orderId;
	}
	
	public OrderBookingType getOrderBooking()
	{
		return orderBookingDatabaseModel.get();
	}

	public PaymentOptionsType getPaymentOptions()
	{
		return paymentOptionsDatabaseModel.get();
	}

    public void setIsBuyFromExistingCardPreference(boolean isBuyFromExistingCard)
    {
        isBuyFromExistingCardPreference.set(isBuyFromExistingCard);
    }

    public boolean getIsBuyFromExistingCardPreference()
    {
        return isBuyFromExistingCardPreference.get();
    }
}
