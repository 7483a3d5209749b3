/*
 * Polls a card authorization endpoint until it reports a final status. start registers this
 * request with the OrderProcessor and sends the first call: with card token, secure code and price
 * when a card was given, otherwise a plain poll of the URL. After the first valid reply every
 * later call is URL-only. "ready" hands the response URL to the handler and "success" hands null,
 * and both stop the request on the processor. Pending statuses are polled again after a delay up
 * to a request limit, and any other outcome reports an unknown error.
 */
package travel.ozon.mobile.model.buy;

import android.os.Handler;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.dto.BuyCardType;
import travel.ozon.mobile.model.buy.dto.CardAuthorizeResponseType;
import travel.ozon.mobile.model.common.ResponseHandler;
import travel.ozon.mobile.network.Abortable;
import travel.ozon.mobile.network.ModelHandler;
import travel.ozon.mobile.network.WebClient;

public class CardAuthorizeRequestPerformer implements Abortable {

    /**
     * Ten seconds between polls, in milliseconds (10 * 1000 = 10000).
     */
    private static final int REQUEST_DELAY_MILLIS = 10 * 1000;
    /**
     * mRequestCount is incremented before each send, so at most six requests go out: if the sixth
     * reply is still "active", 6 < 6 fails and the error branch runs.
     */
    private static final int MAX_REQUEST_COUNT = 6;

    private final OrderProcessor mOrderProcessor;
    private final String mUrl;
    private String mCardSecureCode;
    private final ResponseHandler<String> mResponseHandler;
    /**
     * Created on the constructing thread, so delayed polls run on that thread's Looper.
     */
    private final Handler mHandler = new Handler();
    private final WebClient mWebClient = App.getInstance().model.getWebClient();

    private BuyCardType mCard;
    private boolean mIsInitialRequest;
    private int mRequestCount;
    private double mToPayPrice;

    /**
     * Without a card, mCard stays null and every request is a URL-only poll.
     */
    CardAuthorizeRequestPerformer(OrderProcessor orderProcessor, String url, ResponseHandler handler) {
        mOrderProcessor = orderProcessor;
        mUrl = url;
        mResponseHandler = handler;
    }

    CardAuthorizeRequestPerformer(
            OrderProcessor orderProcessor,
            String url,
            BuyCardType card,
            String cardSecureCode,
            double toPayPrice,
            ResponseHandler handler) {
        this(orderProcessor, url, handler);
        mCard = card;
        mCardSecureCode = cardSecureCode;
        mToPayPrice = toPayPrice;
    }

    void start(OrderProcessor.State state) {
        mOrderProcessor.startRequest(state, this);
        // The presence of a card decides whether the first call carries card details.
        mIsInitialRequest = mCard != null;
        requestCardAuthorize();
    }

    private void requestCardAuthorize() {
        // Counted before sending, so the check in onReceiveValidResult includes the request just
        // answered.
        mRequestCount++;

        if (mIsInitialRequest) {
            mWebClient.requestCardAuthorize(
                    mUrl,
                    mCard.token,
                    mCardSecureCode,
                    mToPayPrice,
                    new ModelHandler<CardAuthorizeResponseType>(CardAuthorizeResponseType.class, mOrderProcessor) {
                        @Override
                        public void onReceiveValidResult(CardAuthorizeResponseType data) {
                            CardAuthorizeRequestPerformer.this.onReceiveValidResult(data);
                        }

                        @Override
                        public void onUnknownError() {
                            mResponseHandler.onUnknownError();
                        }
                    }
            );

        } else {
            // URL-only poll used after the first reply or when no card was supplied.
            mWebClient.requestCardAuthorize(
                    mUrl,
                    new ModelHandler<CardAuthorizeResponseType>(CardAuthorizeResponseType.class, mOrderProcessor) {
                        @Override
                        public void onReceiveValidResult(CardAuthorizeResponseType data) {
                            CardAuthorizeRequestPerformer.this.onReceiveValidResult(data);
                        }

                        @Override
                        public void onUnknownError() {
                            mResponseHandler.onUnknownError();
                        }
                    }
            );
        }
    }

    private void onReceiveValidResult(CardAuthorizeResponseType data) {
        // From here on every further request is a plain poll, even if the first one carried card
        // data.
        mIsInitialRequest = false;
        if ("ready".equals(data.status)) {
            mResponseHandler.onHandle(data.url);
            // The processor is told to stop only after the handler has been notified.
            mOrderProcessor.stopRequest();
        } else if ("success".equals(data.status)) {
            mResponseHandler.onHandle(null);
            mOrderProcessor.stopRequest();
        } else if (
                mRequestCount < MAX_REQUEST_COUNT &&
                    ("active".equals(data.status) ||
                    "in_progress".equals(data.status) ||
                    "started".equals(data.status))) {
            // still pending: poll again after a delay
            postRequestCardAuthorize(REQUEST_DELAY_MILLIS);
        } else {
            // Reached for an unrecognised status or when a pending status arrives after the sixth
            // request.
            mResponseHandler.onUnknownError();
        }
    }

    private void postRequestCardAuthorize(long delay) {
        // Schedules the next poll on mHandler instead of sending right away, so polls are spaced
        // REQUEST_DELAY_MILLIS apart.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestCardAuthorize();
            }
        }, delay);
    }

    @Override
    public void abort() {

    }
}
