/*
 * Sends a user's feedback (contact, rating, message) to the server as a queued background request.
 * createRequestState packs the values into a JSON FeedbackRequestType stored with the request type
 * and user id. After the token refresh step, onAfterRefreshToken sends the three fields, stopping
 * the request on an OK response code and firing an unknown error otherwise. onStateChanged then
 * logs success and reports it, or runs performError.
 */
package travel.ozon.mobile.model.common.background_requests;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.background_requests.dto.FeedbackRequestType;
import travel.ozon.mobile.network.OnlyResponseCodeHandler;
import travel.ozon.mobile.utils.CommonUtils;

public class FeedbackRequest
        extends BaseRequestWithRefreshToken<FeedbackRequestType, RefreshToken.Error>
        implements ModelBase.Listener {
    /**
     * Must match the case label in RequestsFactory, or stored feedback requests cannot be
     * recreated.
     */
    public static final String FEEDBACK_REQUEST_TYPE = "Feedback";

    public FeedbackRequest(BackgroundRequestsModel backgroundRequestsModel, BackgroundRequestsDatabaseModel.RequestState requestState, RefreshToken refreshToken) {
        super(backgroundRequestsModel, FeedbackRequestType.class, requestState, refreshToken, RefreshToken.Error.NotAuthorized);
    }

    /**
     * contactValue is stored in the email field whatever kind of contact it is; no internalId is
     * set, unlike the order-based requests.
     */
    public static BackgroundRequestsDatabaseModel.RequestState createRequestState(String userId, String contactValue, int rate, String comment) {
        BackgroundRequestsDatabaseModel.RequestState requestState = new BackgroundRequestsDatabaseModel.RequestState();
        requestState.type = FEEDBACK_REQUEST_TYPE;
        requestState.userId = userId;

        FeedbackRequestType request = new FeedbackRequestType();
        request.email = contactValue;
        request.rating = rate;
        request.message = comment;

        requestState.data = App.getGson().toJson(request);
        return requestState;
    }

    @Override
    protected void onAfterRefreshToken() {
        // Only the response code is checked; the server body is not parsed.
        mWebClient.sendFeedback(mData.email, mData.rating, mData.message, new OnlyResponseCodeHandler(this) {
            @Override
            public void onReceiveResult(boolean isOk) {
                // A failed code becomes an unknown error rather than a specific one, so
                // onStateChanged takes the performError path.
                if (isOk) {
                    stopRequest();
                } else {
                    fireUnknownError();
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        // Success is logged with the stored state's id before the performed callback.
        if (getError() == null) {
            CommonUtils.logD("BackgroundRequests", FEEDBACK_REQUEST_TYPE + " request request PERFORM finished SUCCESSFUL" +
                    " - id - " + getRequestState().getId());
            onRequestPerformed(true, false);

        } else {
            performError();
        }
    }
}
